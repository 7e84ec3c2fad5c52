package com.privavel.streamingaudiopro;

import static com.privavel.streamingaudiopro.Arranque.esperar;
import static com.privavel.streamingaudiopro.Arranque.iniciar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 14 and 15: the stream around calls, from the broadcasts the system sends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LlamadasTest {

    @After
    public void cerrar() throws Exception {
        Arranque.terminar();
    }

    /**
     * Every state intent carries the same incoming number; PhonecallReceiver reads it only on
     * RINGING.
     */
    private static Intent estado(String estado) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, estado)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "600111222");
    }

    private static Intent saliente() {
        return new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "600333444");
    }

    /**
     * Polls for up to 4 s; a false result means playing never reached the wanted value in that
     * time.
     */
    private static boolean sonando(boolean sonando) throws Exception {
        return esperar(() -> MainActivity.srv.playing == sonando, 4000);
    }

    @Test
    public void unaLlamadaSalienteParaYSuFinReanuda() throws Exception {
        Context app = iniciar(true).getApplication();
        assertTrue(sonando(true));
        // The outgoing-call broadcast only records the number; the OFFHOOK after it is what starts
        // the call.
        app.sendBroadcast(saliente());
        app.sendBroadcast(estado(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertTrue(sonando(false));
        app.sendBroadcast(estado(TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(sonando(true));
    }

    @Test
    public void unaLlamadaEntranteParaYAlColgarSeReanuda() throws Exception {
        Context app = iniciar(true).getApplication();
        assertTrue(sonando(true));
        app.sendBroadcast(estado(TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(sonando(false));
        app.sendBroadcast(estado(TelephonyManager.EXTRA_STATE_OFFHOOK));
        // Answering leaves the stream stopped, so this waits the whole 4 s to show that playing
        // stays false.
        assertFalse(sonando(true));
        app.sendBroadcast(estado(TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(sonando(true));
    }

    @Test
    public void conLaRadioDetenidaNingunaLlamadaLaPone() throws Exception {
        MainActivity actividad = iniciar(true);
        Context app = actividad.getApplication();
        assertTrue(sonando(true));
        actividad.stop();
        assertTrue(sonando(false));
        // An outgoing call, then a ringing call that is missed, all while the user has the radio
        // stopped.
        for (Intent intent : Arrays.asList(saliente(), estado(TelephonyManager.EXTRA_STATE_OFFHOOK), estado(TelephonyManager.EXTRA_STATE_IDLE),
                estado(TelephonyManager.EXTRA_STATE_RINGING), estado(TelephonyManager.EXTRA_STATE_IDLE)))
            app.sendBroadcast(intent);
        // Neither playing nor starting for 2 s: the end of a call must not bring back a stream the
        // user stopped.
        assertFalse(esperar(() -> MainActivity.srv.playing || MainActivity.srv.working, 2000));
    }

    @Test
    public void unaLlamadaSinElReproductorNoCierraLaApp() {
        // With no player bound, the broadcasts must run through without an exception; idle runs
        // them on the main looper.
        MainActivity.srv = null;
        Context app = RuntimeEnvironment.getApplication();
        for (Intent intent : Arrays.asList(estado(TelephonyManager.EXTRA_STATE_RINGING), estado(TelephonyManager.EXTRA_STATE_IDLE)))
            app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cadaCambioDeEstadoDaSuAviso() {
        List<String> avisos = new ArrayList<>();
        PhonecallReceiver receptor = new PhonecallReceiver() {
            protected void onIncomingCallStarted(Context ctx, String number, Date start) {
                avisos.add("entrante " + number);
            }
            protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
                avisos.add("saliente " + number);
            }
            protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
                // Adds antes only when the end came before the start, which the expected list
                // rules out.
                avisos.add("fin entrante " + number + (end.before(start) ? " antes" : ""));
            }
            protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
                avisos.add("fin saliente " + number + (end.before(start) ? " antes" : ""));
            }
            protected void onMissedCall(Context ctx, String number, Date start) {
                avisos.add("perdida " + number);
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        // Trace: RINGING gives entrante; IDLE right after RINGING gives perdida; RINGING again
        // gives entrante; OFFHOOK from RINGING gives nothing and the repeated OFFHOOK is skipped;
        // IDLE then gives fin entrante; the outgoing broadcast stores 600333444, OFFHOOK from IDLE
        // gives saliente and IDLE gives fin saliente.
        for (Intent intent : Arrays.asList(estado(TelephonyManager.EXTRA_STATE_RINGING), estado(TelephonyManager.EXTRA_STATE_IDLE),
                estado(TelephonyManager.EXTRA_STATE_RINGING), estado(TelephonyManager.EXTRA_STATE_OFFHOOK),
                estado(TelephonyManager.EXTRA_STATE_OFFHOOK), estado(TelephonyManager.EXTRA_STATE_IDLE),
                saliente(), estado(TelephonyManager.EXTRA_STATE_OFFHOOK), estado(TelephonyManager.EXTRA_STATE_IDLE)))
            receptor.onReceive(app, intent);
        assertEquals(Arrays.asList("entrante 600111222", "perdida 600111222", "entrante 600111222",
                "fin entrante 600111222", "saliente 600333444", "fin saliente 600333444"), avisos);
    }
}
