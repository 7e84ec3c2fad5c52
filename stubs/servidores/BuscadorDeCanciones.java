/*
 * Stand-in for the song-search web service the app asks for cover art, a server that can't be had
 * here: a small HTTP server on this machine. The app's hosts stay as written; the JVM's
 * http.proxyHost and http.proxyPort settings send its requests here.
 *   /search?term=...  {"resultCount":n,"results":[{"artworkUrl100":".../100x100bb.png"}]} for the
 *                     catalogue title that the term names (letters and digits compared), else an
 *                     empty list.
 *   /portada/<n>/<size>bb.png  the cover of catalogue title n: a plain solid PNG of that size.
 *   anything else     404.
 *
 * java -cp target/classes servidores.BuscadorDeCanciones 8080 "Artista - Canción" ...
 */
package servidores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class BuscadorDeCanciones {
    private final HttpServer servidor;

    public BuscadorDeCanciones(int puerto, String... catalogo) throws Exception {
        servidor = HttpServer.create(new InetSocketAddress(puerto), 0);
        servidor.createContext("/search", intercambio -> {
            String consulta = intercambio.getRequestURI().getRawQuery();
            String termino = "";
            // Every parameter but term is ignored, so limit, media or entity change nothing here,
            // unlike the real search service, which filters by them; also unlike it, a term that
            // does not name a whole title, letter for letter, finds nothing instead of loosely
            // matching words.
            for (String parametro : (consulta == null ? "" : consulta).split("&"))
                if (parametro.startsWith("term="))
                    termino = URLDecoder.decode(parametro.substring(5), "UTF-8");
            String resultados = "";
            for (int n = 0; n < catalogo.length && resultados.isEmpty(); n++)
                if (letras(termino).equals(letras(catalogo[n])))
                    resultados = "{\"artworkUrl100\":\"http://" + intercambio.getRequestHeaders().getFirst("Host")
                            + "/portada/" + n + "/100x100bb.png\"}";
            responder(intercambio, "application/json", ("{\"resultCount\":" + (resultados.isEmpty() ? 0 : 1)
                    + ",\"results\":[" + resultados + "]}").getBytes(StandardCharsets.UTF_8));
        });
        servidor.createContext("/portada/", intercambio -> {
            String[] partes = intercambio.getRequestURI().getPath().split("/");
            int lado = Integer.parseInt(partes[3].substring(0, partes[3].indexOf('x')));
            BufferedImage imagen = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB);
            int[] color = new int[lado * lado];
            Arrays.fill(color, Color.HSBtoRGB(0.1f + 0.3f * Integer.parseInt(partes[2]), 0.8f, 0.9f));
            imagen.setRGB(0, 0, lado, lado, color, 0, lado);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(imagen, "png", png);
            responder(intercambio, "image/png", png.toByteArray());
        });
        servidor.start();
    }

    /** The text's letters and digits, in lower case: how a search term is matched to a title. */
    static String letras(String texto) {
        StringBuilder letras = new StringBuilder();
        for (char c : texto.toLowerCase().toCharArray())
            if (Character.isLetterOrDigit(c)) letras.append(c);
        return letras.toString();
    }

    private static void responder(HttpExchange intercambio, String tipo, byte[] cuerpo) throws java.io.IOException {
        intercambio.getResponseHeaders().set("Content-Type", tipo);
        intercambio.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }

    public int puerto() {
        return servidor.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        new BuscadorDeCanciones(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }
}
