package com.privavel.streamingaudiopro;

import static com.privavel.streamingaudiopro.Arranque.TITULOS;
import static com.privavel.streamingaudiopro.Arranque.esperar;
import static com.privavel.streamingaudiopro.Arranque.iniciar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 2–6, 12 and 13: the stream from the station stand-in, its title, cover and notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReproduccionTest {

    @After
    public void cerrar() throws Exception {
        Arranque.terminar();
    }

    private static void tocar(View boton) {
        long ahora = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at (1,1) is sent, with no up event or click, so the play and pause
        // views must act on the touch itself.
        boton.dispatchTouchEvent(MotionEvent.obtain(ahora, ahora, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static boolean estado(MainActivity actividad, String texto, long ms) throws Exception {
        return esperar(() -> texto.equals(actividad.pbCargando.getText().toString()), ms);
    }

    private static Notification notificacion(MainActivity actividad) {
        return shadowOf(actividad.getSystemService(NotificationManager.class)).getNotification(998877);
    }

    /** The image the logo view shows, or null while it shows none. */
    private static Bitmap imagenDelLogo(MainActivity actividad) {
        Drawable imagen = ((ImageView) actividad.findViewById(R.id.logo)).getDrawable();
        // A drawable that is not a BitmapDrawable counts as showing no image.
        return imagen instanceof BitmapDrawable ? ((BitmapDrawable) imagen).getBitmap() : null;
    }

    /** The colour in the middle of what the logo view shows, or 0 while it shows nothing. */
    private static int colorDelLogo(MainActivity actividad) {
        Bitmap imagen = imagenDelLogo(actividad);
        // Samples pixel (10,10); a transparent pixel there also reads as 0.
        return imagen == null ? 0 : imagen.getPixel(10, 10);
    }

    /** Sends a notification action as the system does and opens the activity it names. */
    private static void accion(MainActivity actividad, int numero) throws Exception {
        ShadowApplication app = shadowOf(actividad.getApplication());
        app.clearNextStartedActivities();
        // Action 0 is Detener and action 1 is Reproducir, as elTituloSeMuestraYSeNotifica checks.
        PendingIntent accion = notificacion(actividad).actions[numero].actionIntent;
        accion.send();
        // In Robolectric the pending intent only records the start; abrir creates the activity so
        // that its onCreate runs.
        Arranque.abrir(app.getNextStartedActivity());
    }

    @Test
    public void playCargaYLuegoReproduce() throws Exception {
        MainActivity actividad = iniciar(true);
        assertTrue(esperar(() -> MainActivity.srv.playing, 8000));
        // Stops the service directly rather than through a button, so the screen must follow the
        // player's state on its own.
        MainActivity.srv.stop();
        assertTrue(estado(actividad, "Detenido...", 3000));
        tocar(actividad.icPlay);
        // Checked at once, without waiting: touching play sets Cargando before any audio arrives.
        assertEquals("Cargando...", actividad.pbCargando.getText().toString());
        assertTrue(estado(actividad, "Reproduciendo...", 3000));
    }

    @Test
    public void detenerParaLaRadioYElTitulo() throws Exception {
        MainActivity actividad = iniciar(true);
        assertTrue(esperar(() -> MainActivity.srv.playing && !MainActivity.var_titulo.isEmpty(), 8000));
        tocar(actividad.icPause);
        assertTrue(estado(actividad, "Detenido...", 3000));
        // Pause also clears the shared title, which keeps the notification from being posted
        // again.
        assertEquals("", MainActivity.var_titulo);
        assertFalse(MainActivity.srv.playing);
    }

    @Test
    public void sinEmisoraSigueCargando() throws Exception {
        MainActivity actividad = iniciar(false);
        assertFalse(estado(actividad, "Reproduciendo...", 3000));
        // With nothing listening on the station port, the player reports an error and the screen
        // stays on Cargando.
        assertEquals("Cargando...", actividad.pbCargando.getText().toString());
        assertTrue(MainActivity.srv.error);
    }

    @Test
    public void elTituloSeMuestraYSeNotifica() throws Exception {
        MainActivity actividad = iniciar(true);
        assertTrue(esperar(() -> actividad.titulo.length() > 0 && notificacion(actividad) != null, 8000));
        String titulo = actividad.titulo.getText().toString();
        assertTrue(titulo.equals(TITULOS[0]) || titulo.equals(TITULOS[1]));
        Notification aviso = notificacion(actividad);
        // For example, the first title gives the notification text Los Prismas, then a space and a
        // line break, then Luz de Neón.
        String[] partes = titulo.split(" - ");
        assertEquals(partes[0] + " \n" + partes[1], shadowOf(aviso).getContentText().toString());
        assertEquals("Detener", aviso.actions[0].title.toString());
        assertEquals("Reproducir", aviso.actions[1].title.toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void unTituloDelCatalogoMuestraSuPortada() throws Exception {
        MainActivity actividad = iniciar(true);
        // The packaged logo's colour at the same pixel serves as the reference that tells the
        // cover apart from the logo.
        int logo = BitmapFactory.decodeResource(actividad.getResources(), R.drawable.logo).getPixel(10, 10);
        // Allows up to 12 s for the station's title changes to reach the first title with its
        // cover loaded.
        assertTrue(esperar(() -> colorDelLogo(actividad) != 0 && colorDelLogo(actividad) != logo
                && TITULOS[0].equals(MainActivity.var_titulo), 12000));
        // The cover as shown is 300 pixels wide.
        assertEquals(300, imagenDelLogo(actividad).getWidth());
    }

    @Test
    public void unTituloFueraDelCatalogoDejaElLogo() throws Exception {
        MainActivity actividad = iniciar(true);
        int logo = BitmapFactory.decodeResource(actividad.getResources(), R.drawable.logo).getPixel(10, 10);
        assertTrue(esperar(() -> TITULOS[1].equals(actividad.titulo.getText().toString()), 12000));
        // After the title that is not in the catalogue, the logo must be back within 1 s, even if
        // a cover was shown for the previous title.
        assertTrue(esperar(() -> colorDelLogo(actividad) == logo, 1000));
    }

    @Test
    public void laAccionDetenerParaYQuitaLaNotificacion() throws Exception {
        MainActivity actividad = iniciar(true);
        assertTrue(esperar(() -> MainActivity.srv.playing && notificacion(actividad) != null, 8000));
        accion(actividad, 0);
        assertTrue(estado(actividad, "Detenido...", 3000));
        // The notification stays gone for 1.5 s, so nothing posts it again once the title is
        // cleared.
        assertFalse(esperar(() -> notificacion(actividad) != null, 1500));
    }

    @Test
    public void laAccionReproducirVuelveAReproducir() throws Exception {
        MainActivity actividad = iniciar(true);
        assertTrue(esperar(() -> MainActivity.srv.playing && notificacion(actividad) != null, 8000));
        // Stopped first, since Reproducir only calls play when the player is not playing.
        MainActivity.srv.stop();
        assertTrue(estado(actividad, "Detenido...", 3000));
        accion(actividad, 1);
        assertTrue(estado(actividad, "Reproduciendo...", 3000));
    }
}
