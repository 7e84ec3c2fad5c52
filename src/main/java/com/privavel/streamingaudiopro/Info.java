/*
 * Shows the fixed info layout and nothing else; Back ends it through the default activity
 * behaviour.
 */
package com.privavel.streamingaudiopro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Info screen opened by the main screen's info button. Back closes it and returns there.
 */
public class Info extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
    }
}
