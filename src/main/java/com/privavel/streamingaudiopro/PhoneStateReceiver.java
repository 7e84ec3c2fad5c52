package com.privavel.streamingaudiopro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback on RINGING and resumes it on IDLE if a call stopped it. OFFHOOK leaves playback
 * as it is. The state extra must be non-null.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Without the player, as on a call before the app is opened, there is nothing to do.
        if (MainActivity.srv == null) return;
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                if(MainActivity.srv.playing) {
                    MainActivity.srv.stop();
                    MainActivity.srv.detenidoPorLlamada = true;
                }
            }

            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            }

            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                if (!MainActivity.srv.playing && MainActivity.srv.detenidoPorLlamada) {
                    MainActivity.srv.play();
                }
                MainActivity.srv.detenidoPorLlamada = false;
            }
        }
    }
