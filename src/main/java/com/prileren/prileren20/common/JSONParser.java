/*
 * Performs an HTTP GET and returns the body as text. Any exception yields an empty string instead,
 * so callers can only tell a failure apart by failing to parse the result. The one-argument form
 * sends no Cookie header.
 */
package com.prileren.prileren20.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Consulta al web service: devuelve el cuerpo de la respuesta, o "" si algo falla.
 */
public class JSONParser {

    private static final String TAG = "JSONPARSER";

    public String getResponse(String url) {
        return getResponse(url, null);
    }

    public String getResponse(String url, String cookie) {
        StringBuilder respuesta = new StringBuilder();
        try {
            HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
            if (cookie != null) {
                conexion.setRequestProperty("Cookie", cookie);
            }
            // HttpURLConnection throws from getInputStream for error statuses, which also ends in
            // "".
            BufferedReader lector = new BufferedReader(new InputStreamReader(conexion.getInputStream(), "UTF-8"));
            String linea;
            while ((linea = lector.readLine()) != null) {
                // readLine drops line terminators, and appending "\n" restores one per line, so a
                // one-line body {} comes back as {} followed by a newline.
                respuesta.append(linea).append("\n");
            }
            lector.close();
        } catch (Exception e) {
            Log.e(TAG, "Error en " + url + ": " + e.toString());
            return "";
        }
        return respuesta.toString();
    }
}
