package com.privavel.streamingaudiopro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback on RINGING and resumes it on IDLE. OFFHOOK leaves playback as it is. Both the
 * state extra and MainActivity.srv must be non-null.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                if(MainActivity.srv.playing) {
                    MainActivity.srv.stop();
                }
            }

            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            }

            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                if (!MainActivity.srv.playing) {
                    MainActivity.srv.play();
                }
            }
        }
    }
