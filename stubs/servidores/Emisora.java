/*
 * Stand-in for the internet radio station the app plays, a server that can't be had here: a small
 * HTTP server on this machine serving one endless stream in the Icecast/Shoutcast form. A client
 * that sends "Icy-MetaData: 1" gets an icy-metaint header and, after every METAINT audio bytes, a
 * metadata block StreamTitle='...'; led by its length in 16-byte units and padded to them. The
 * audio bytes are the ones given, repeated; the title moves to the next given one every
 * MS_POR_TITULO milliseconds.
 *
 * java -cp target/classes servidores.Emisora 8000 <audio file> "Artista - Canción" ...
 */
package servidores;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class Emisora {
    static final int METAINT = 8192;
    static final long MS_POR_TITULO = 4000;
    private final HttpServer servidor;

    public Emisora(int puerto, byte[] audio, String... titulos) throws Exception {
        long inicio = System.currentTimeMillis();
        servidor = HttpServer.create(new InetSocketAddress(puerto), 0);
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.createContext("/", intercambio -> {
            boolean conMetadatos = "1".equals(intercambio.getRequestHeaders().getFirst("Icy-MetaData"));
            intercambio.getResponseHeaders().set("Content-Type", "audio/aac");
            if (conMetadatos) intercambio.getResponseHeaders().set("icy-metaint", "" + METAINT);
            intercambio.sendResponseHeaders(200, 0);
            try (OutputStream salida = intercambio.getResponseBody()) {
                for (long posicion = 0; ; posicion += METAINT) {
                    for (int i = 0; i < METAINT; i++)
                        salida.write(audio[(int) ((posicion + i) % audio.length)]);
                    // Unlike an Icecast or Shoutcast server, which sends a single zero length byte
                    // when the title has not changed, this one resends the full title block after
                    // every METAINT bytes.
                    if (conMetadatos) {
                        String titulo = titulos[(int) ((System.currentTimeMillis() - inicio) / MS_POR_TITULO % titulos.length)];
                        byte[] texto = ("StreamTitle='" + titulo + "';").getBytes(StandardCharsets.UTF_8);
                        int unidades = (texto.length + 15) / 16;
                        salida.write(unidades);
                        salida.write(Arrays.copyOf(texto, unidades * 16));
                    }
                    salida.flush();
                    // Paces the stream at roughly 32 KiB/s whatever the audio's bitrate, where a
                    // real station paces it at that bitrate.
                    Thread.sleep(250);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        servidor.start();
    }

    public void detener() {
        servidor.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new Emisora(Integer.parseInt(args[0]), Files.readAllBytes(Paths.get(args[1])),
                Arrays.copyOfRange(args, 2, args.length));
    }
}
