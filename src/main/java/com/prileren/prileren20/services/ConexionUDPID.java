/*
 * Runnable that sends codigo as decimal text in UTF-8, in one datagram, from the shared
 * Common.DGSocket to the host and port kept in the "uvi" preferences. Failures are only logged. If
 * the socket is still null, the NullPointerException is caught and logged the same way.
 */
package com.prileren.prileren20.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.prileren.prileren20.common.Common;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Envía el id del usuario al servidor por UDP, desde el socket por el que llegan los eventos.
 */
public class ConexionUDPID implements Runnable {

    private static final String TAG = "CONEXIONUDPID";

    private Context ctx;
    private int codigo;

    public ConexionUDPID(Context ctx, int codigo) {
        this.ctx = ctx;
        this.codigo = codigo;
    }

    @Override
    public void run() {
        SharedPreferences prefs = ctx.getSharedPreferences("uvi", Context.MODE_PRIVATE);
        // The defaults apply only while the keys are absent. The tests point the host at the local
        // machine and the port at their own socket.
        String host = prefs.getString(Common.PREFERENCIAS_HOST_SERVIDOR, "203.0.113.10");
        int puerto = prefs.getInt(Common.PREFERENCIAS_PUERTO_SERVIDOR, 2021);
        try {
            // Example: codigo 7 becomes the one-byte payload "7", which MainActivityTest reads
            // back from the socket.
            byte[] trama = String.valueOf(codigo).getBytes("UTF-8");
            Common.DGSocket.send(new DatagramPacket(trama, trama.length, InetAddress.getByName(host), puerto));
            Log.d(TAG, "Trama enviada: " + codigo);
        } catch (Exception e) {
            Log.e(TAG, "Error al enviar la trama: " + e.toString());
        }
    }
}
