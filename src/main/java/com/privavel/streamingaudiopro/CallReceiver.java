package com.privavel.streamingaudiopro;

import android.content.Context;
import android.content.Intent;

import java.util.Date;

/**
 * Stops the stream when a call starts and, if that stopped it, resumes it when an outgoing call
 * ends or a call is missed.
 */
public class CallReceiver extends PhonecallReceiver {

    // Without the player, as on a call before the app is opened, there is nothing to do.
    @Override
    public void onReceive(Context context, Intent intent) {
        if (MainActivity.srv != null) super.onReceive(context, intent);
    }

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        if(MainActivity.srv.playing) {
            MainActivity.srv.stop();
            MainActivity.srv.detenidoPorLlamada = true;
        }
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        if(MainActivity.srv.playing) {
            MainActivity.srv.stop();
            MainActivity.srv.detenidoPorLlamada = true;
        }
    }

    /**
     * When an answered incoming call ends, playback is stopped, not resumed.
     */
    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        if(MainActivity.srv.playing) {
            MainActivity.srv.stop();
        }
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        if(!MainActivity.srv.playing && MainActivity.srv.detenidoPorLlamada) {
            MainActivity.srv.play();
        }
        MainActivity.srv.detenidoPorLlamada = false;
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        if(!MainActivity.srv.playing && MainActivity.srv.detenidoPorLlamada) {
            MainActivity.srv.play();
        }
        MainActivity.srv.detenidoPorLlamada = false;
    }
}
