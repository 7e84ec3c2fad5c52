/*
 * Resumes the stream from the notification through MainActivity.srv, checking playing first so a
 * second tap does not restart a stream that is already playing.
 */
package com.privavel.streamingaudiopro;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by the notification's "Reproducir" action; it has no screen. It starts the stream again
 * unless it is already playing, as the play button does.
 */
public class Reproducir extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!MainActivity.srv.playing)
            MainActivity.srv.play();
        finish();
    }
}
