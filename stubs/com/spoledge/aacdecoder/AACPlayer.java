/*
 * Stand-in for the AAC decoder library's player (com.spoledge.aacdecoder), which no registry
 * reached here serves. It reads the stream over HTTP on a thread of its own and reports to the
 * callback as the player does: started, audio arriving, the stream's titles (Icecast/Shoutcast
 * in-stream metadata), errors and the stop. It decodes nothing and plays no sound, so it reports
 * no buffer sizes (0) and no performance figure (0).
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AACPlayer {
    private final PlayerCallback callback;
    private Lectura lectura;

    public AACPlayer(PlayerCallback callback) {
        this.callback = callback;
    }

    /** Starts reading url on a new thread, ending the read in progress, if any. */
    public synchronized void playAsync(String url) {
        stop();
        lectura = new Lectura(url);
        lectura.start();
    }

    /** Ends the read in progress; its thread then reports playerStopped. */
    public synchronized void stop() {
        if (lectura != null) lectura.detener();
        lectura = null;
    }

    private class Lectura extends Thread {
        private final String url;
        private volatile boolean detenida;
        private volatile HttpURLConnection conexion;

        Lectura(String url) {
            this.url = url;
        }

        void detener() {
            detenida = true;
            if (conexion != null) conexion.disconnect();
        }

        @Override
        public void run() {
            // playerAudioTrackCreated is never called here, unlike the library, whose player
            // reports through it the AudioTrack it creates for output.
            callback.playerStarted();
            try {
                conexion = (HttpURLConnection) new URL(url).openConnection();
                conexion.setRequestProperty("Icy-MetaData", "1");
                DataInputStream entrada = new DataInputStream(conexion.getInputStream());
                int metaint = conexion.getHeaderFieldInt("icy-metaint", 0);
                byte[] audio = new byte[4096];
                int faltan = metaint;
                String titulo = null;
                while (!detenida) {
                    int n = entrada.read(audio, 0, metaint > 0 ? Math.min(audio.length, faltan) : audio.length);
                    if (n < 0) break;
                    callback.playerPCMFeedBuffer(true, 0, 0);
                    faltan -= n;
                    if (metaint > 0 && faltan == 0) {
                        // Metadata block: a length byte counting 16-byte units, then StreamTitle='...';
                        byte[] bloque = new byte[entrada.readUnsignedByte() * 16];
                        entrada.readFully(bloque);
                        String texto = new String(bloque, "UTF-8");
                        int inicio = texto.indexOf("StreamTitle='");
                        int fin = texto.indexOf("';", inicio + 13);
                        if (inicio >= 0 && fin > 0 && !texto.substring(inicio + 13, fin).equals(titulo)) {
                            titulo = texto.substring(inicio + 13, fin);
                            callback.playerMetadata("StreamTitle", titulo);
                        }
                        faltan = metaint;
                    }
                }
                conexion.disconnect();
                callback.playerStopped(0);
            } catch (Exception e) {
                if (detenida) callback.playerStopped(0);
                else callback.playerException(e);
            }
        }
    }
}
