package com.privavel.streamingaudiopro;

import android.content.Context;

import java.util.Date;

/**
 * Stops the stream when a call starts and resumes it when an outgoing call ends or a call is
 * missed. MainActivity.srv must already be set when any call event arrives.
 */
public class CallReceiver extends PhonecallReceiver {

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        if(MainActivity.srv.playing) {
            MainActivity.srv.stop();
        }
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        if(MainActivity.srv.playing) {
            MainActivity.srv.stop();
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
        if(!MainActivity.srv.playing) {
            MainActivity.srv.play();
        }
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        if(!MainActivity.srv.playing) {
            MainActivity.srv.play();
        }
    }
}
