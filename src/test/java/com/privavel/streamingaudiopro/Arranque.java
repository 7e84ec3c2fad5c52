package com.privavel.streamingaudiopro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import servidores.BuscadorDeCanciones;
import servidores.Emisora;

/**
 * Starts the app in Robolectric, its host here, as the system would: the station and song-search
 * stand-ins serve on this machine, the player service answers the bind, and the manifest's launcher
 * intent opens the main screen. Not a test (surefire's default includes leave it out):
 * mvn test -Dtest=Arranque -Dsegundos=30
 * prints the status and title labels as they change and writes the window to target/pantalla.png.
 * The tests start the app through iniciar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {
    /** The station's titles; only the first is in the song search's catalogue. */
    static final String[] TITULOS = {"Los Prismas - Luz de Neón", "Banda Sin Portada - Tema Perdido"};
    static Emisora emisora;
    static BuscadorDeCanciones buscador;
    static ActivityController<? extends Activity> pantalla;

    @Test
    public void ejecutar() throws Exception {
        MainActivity actividad = iniciar(true);
        // Run length comes from the system property segundos, 20 when it is not set; -Dsegundos=30
        // gives 30000 ms.
        long fin = System.currentTimeMillis() + 1000L * Integer.getInteger("segundos", 20);
        String visto = "";
        while (System.currentTimeMillis() < fin) {
            esperar(() -> false, 200);
            String ahora = actividad.pbCargando.getText() + " | " + actividad.titulo.getText();
            // Prints only when the status or title text changes, so a screen that stays the same
            // prints one line.
            if (!ahora.equals(visto))
                System.out.println("[pantalla] " + (visto = ahora));
        }
        View ventana = actividad.getWindow().getDecorView();
        // Uses the window's laid-out size, so the PNG holds exactly what the decor view draws.
        Bitmap imagen = Bitmap.createBitmap(ventana.getWidth(), ventana.getHeight(), Bitmap.Config.ARGB_8888);
        ventana.draw(new Canvas(imagen));
        try (FileOutputStream archivo = new FileOutputStream("target/pantalla.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, archivo);
        }
        terminar();
    }

    /** Starts the stand-ins (the station only when asked for) and the app; returns its main screen. */
    static MainActivity iniciar(boolean conEmisora) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (buscador == null) {
            buscador = new BuscadorDeCanciones(0, TITULOS[0]);
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", "" + buscador.puerto());
        }
        if (conEmisora && emisora == null)
            emisora = new Emisora(Uri.parse(app.getString(R.string.url_streaming)).getPort(),
                    "audio de prueba ".getBytes("UTF-8"), TITULOS);
        if (!conEmisora && emisora != null) {
            emisora.detener();
            emisora = null;
        }
        // Cleared so that a player, title or cover left by an earlier test is not taken as this
        // run's.
        MainActivity.srv = null;
        MainActivity.var_titulo = "";
        MainActivity.var_cover = null;
        Intent enlace = new Intent(app, player.class);
        player servicio = Robolectric.buildService(player.class, enlace).create().get();
        // Makes the app's bindService for player receive this service's own binder, so
        // MainActivity.srv becomes this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, player.class), servicio.onBind(enlace));
        pantalla = abrir(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // srv is set once the bind reaches the screen; after 2 s iniciar returns anyway, and srv
        // may then still be null.
        esperar(() -> MainActivity.srv != null, 2000);
        return (MainActivity) pantalla.get();
    }

    /** Opens the activity that an intent names, as the system does with one the app started. */
    static ActivityController<? extends Activity> abrir(Intent intent) throws Exception {
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(clase, intent).setup();
    }

    /** Runs the main thread's work and lets time pass until the condition holds or ms are over. */
    static boolean esperar(BooleanSupplier condicion, long ms) throws InterruptedException {
        for (long fin = System.currentTimeMillis() + ms; System.currentTimeMillis() < fin; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condicion.getAsBoolean())
                return true;
        }
        return false;
    }

    /** Stops the stream and closes the main screen, so that nothing of it reaches the next test. */
    static void terminar() throws InterruptedException {
        if (pantalla == null)
            return;
        player servicio = MainActivity.srv;
        if (servicio != null) {
            servicio.stop();
            esperar(() -> !servicio.playing && !servicio.working, 2000);
        }
        pantalla.destroy();
        pantalla = null;
    }
}
