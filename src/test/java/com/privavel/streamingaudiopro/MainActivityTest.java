/*
 * Exercises the main screen as the launcher opens it: what it starts on opening, its lifecycle,
 * the volume bar and the buttons that start other activities. Each test begins with
 * Arranque.iniciar(true) and ends in cerrar. Button effects are read as the intents the app asked
 * Robolectric to start, since nothing is really launched.
 */
package com.privavel.streamingaudiopro;

import static com.privavel.streamingaudiopro.Arranque.esperar;
import static com.privavel.streamingaudiopro.Arranque.iniciar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 1 and 7–11: the main screen as the launcher opens it, and its buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @After
    public void cerrar() throws Exception {
        Arranque.terminar();
    }

    /** The next activity the app started, after those it started before. */
    private static Intent pulsar(Activity actividad, int boton) {
        ShadowApplication app = shadowOf(actividad.getApplication());
        // Dropping earlier starts means a null result proves that this click started nothing.
        app.clearNextStartedActivities();
        actividad.findViewById(boton).performClick();
        return app.getNextStartedActivity();
    }

    @Test
    public void elLanzadorAbreLaPantallaYEmpiezaAReproducir() throws Exception {
        MainActivity actividad = iniciar(true);
        // The first activity the screen starts on opening is the request to skip battery
        // optimisation for this package.
        Intent bateria = shadowOf(actividad.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bateria.getAction());
        assertEquals("package:" + actividad.getPackageName(), bateria.getDataString());
        assertNotNull(shadowOf(actividad.getApplication()).getNextStartedService());
        // Either state is accepted, since the stream may still be connecting when iniciar returns.
        assertTrue(MainActivity.srv.working || MainActivity.srv.playing);
    }

    @Test
    public void trasVolverYCerrarseLaPantallaNadaLaSigueRefrescando() throws Exception {
        MainActivity actividad = iniciar(true);
        // Sends the screen to the background and back before terminar destroys it.
        Arranque.pantalla.pause().stop().start().resume();
        Arranque.terminar();
        actividad.pbCargando.setText("");
        actividad.titulo.setText("");
        // With the labels blank and a title to show, any refresh still running would write text
        // within the 2 s.
        MainActivity.var_titulo = Arranque.TITULOS[0];
        assertFalse(esperar(() -> actividad.pbCargando.length() + actividad.titulo.length() > 0, 2000));
    }

    @Test
    public void elVolumenSeAplicaAlSoltarLaBarra() throws Exception {
        MainActivity actividad = iniciar(true);
        AudioManager audio = actividad.getSystemService(AudioManager.class);
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), actividad.skVolume.getProgress());
        // Moving the bar alone must leave the system volume as it was; only onStopTrackingTouch
        // applies it.
        actividad.skVolume.setProgress(11);
        assertNotEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(actividad.skVolume).getOnSeekBarChangeListener().onStopTrackingTouch(actividad.skVolume);
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void compartirAbreElSelectorConElTexto() throws Exception {
        MainActivity actividad = iniciar(true);
        Intent selector = pulsar(actividad, R.id.compartir);
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("text/plain", envio.getType());
        assertEquals(actividad.getString(R.string.txt_compartir), envio.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void whatsappEnviaElTextoAlNumeroYSinWhatsappNoFalla() throws Exception {
        MainActivity actividad = iniciar(true);
        Intent envio = pulsar(actividad, R.id.whatsapp);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("com.whatsapp", envio.getPackage());
        assertEquals(actividad.getString(R.string.txt_whatsapp), envio.getStringExtra(Intent.EXTRA_TEXT));
        // The jid is the target number as digits followed by @s.whatsapp.net.
        assertTrue(envio.getStringExtra("jid").matches("[0-9]+@s\\.whatsapp\\.net"));

        // From here on, Robolectric refuses to start activities that nothing resolves, as when
        // WhatsApp is not installed; the click must then start nothing and not throw.
        shadowOf(actividad.getApplication()).checkActivities(true);
        assertNull(pulsar(actividad, R.id.whatsapp));
    }

    @Test
    public void infoAbreSuPantallaYAtrasVuelve() throws Exception {
        MainActivity actividad = iniciar(true);
        Intent intent = pulsar(actividad, R.id.info);
        assertEquals(Info.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not open started activities, so abrir builds Info from the intent
        // before Back is pressed.
        Activity info = Arranque.abrir(intent).get();
        info.onBackPressed();
        assertTrue(info.isFinishing());
        assertFalse(actividad.isFinishing());
    }

    @Test
    public void salirDetieneLaRadioYCierraLaTarea() throws Exception {
        MainActivity actividad = iniciar(true);
        // Waits for real playback first, so that exit is shown stopping a running stream and not a
        // connection in progress.
        assertTrue(esperar(() -> MainActivity.srv.playing, 8000));
        actividad.findViewById(R.id.exit).performClick();
        // The screen finishes at once; the stop of the stream is checked afterwards, since it ends
        // on the player's threads.
        assertTrue(actividad.isFinishing());
        assertTrue(esperar(() -> !MainActivity.srv.playing && !MainActivity.srv.working, 3000));
    }
}
