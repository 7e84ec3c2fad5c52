/*
 * Stops playback from the notification without showing anything, working on the player that the
 * main screen bound into MainActivity.srv, so that field must already be set.
 */
package com.privavel.streamingaudiopro;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by the notification's "Detener" action; it has no screen. It stops the stream, clears the
 * title as the stop button does, so the main screen's timer no longer re-posts the notification,
 * and removes the notification.
 */
public class Detener extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.srv.detener();
        MainActivity.var_titulo = "";
        MainActivity.srv.removeNotif();
        finish();
    }
}
