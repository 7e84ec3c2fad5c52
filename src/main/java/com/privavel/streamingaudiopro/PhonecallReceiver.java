/*
 * Turns raw phone-state broadcasts into call events. An outgoing-call broadcast only records the
 * dialled number. Each change of state, compared with the last one seen, picks one of five
 * abstract callbacks for the subclass. The state, start time, direction and number live in static
 * fields shared by every instance, so a call's start and end still match up when different
 * receiver instances report them.
 */
package com.privavel.streamingaudiopro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Follows the phone's calls from the outgoing-call and phone-state broadcasts and reports each
 * call's start and end to the subclass. Each manifest broadcast gets a new receiver, so the call
 * being followed is kept in static fields.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {
    /**
     * Starts at IDLE, so the first RINGING or OFFHOOK seen counts as a change.
     */
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // A repeated state, such as two OFFHOOK broadcasts in a row, reports nothing and leaves
        // lastState as it is.
        if (state.equals(lastState))
            return;
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            isIncoming = true;
            callStartTime = new Date();
            savedNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            onIncomingCallStarted(context, savedNumber, callStartTime);
        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // From RINGING this is an incoming call being answered: it started already.
            if (!lastState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                isIncoming = false;
                callStartTime = new Date();
                onOutgoingCallStarted(context, savedNumber, callStartTime);
            }
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            // RINGING straight to IDLE is a missed call; otherwise isIncoming, set when the call
            // began, picks the ended callback, e.g. RINGING, OFFHOOK, IDLE reports an incoming
            // call ended.
            if (lastState.equals(TelephonyManager.EXTRA_STATE_RINGING))
                onMissedCall(context, savedNumber, callStartTime);
            else if (isIncoming)
                onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
            else
                onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
        }
        lastState = state;
    }

    protected abstract void onIncomingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);
}
