/*
 * Fetches a URL with HttpURLConnection's default GET and returns the whole body decoded as UTF-8,
 * whatever charset the reply declares; the method argument is never read.
 */
package com.privavel.streamingaudiopro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls to web services. The callers put every parameter in the URL.
 */
public class WebRequest {

    /**
     * Requests the URL as given with a GET (the callers pass method 2) and returns the reply body
     * as text. Any failure returns "", which the callers' JSON parse then rejects.
     */
    public static String makeWebServiceCall(String url, int method) {
        try {
            HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream entrada = conexion.getInputStream();
                ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
                byte[] bloque = new byte[4096];
                // read returns -1 at the end of the body, which ends the copy; each block's n
                // bytes are appended in order.
                for (int n; (n = entrada.read(bloque)) > 0; )
                    respuesta.write(bloque, 0, n);
                entrada.close();
                return respuesta.toString("UTF-8");
            } finally {
                conexion.disconnect();
            }
        } catch (IOException e) {
            // Also reached when the server answers with an error status, since getInputStream then
            // throws.
            return "";
        }
    }
}
