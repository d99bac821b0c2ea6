/*
 * Static state shared across the app: the UDP socket and session cookie set at runtime, and the
 * key names for the "uvi" preferences.
 */
package com.prileren.prileren20.common;

import java.net.DatagramSocket;

/**
 * Datos comunes de la aplicación.
 */
public class Common {

    // Socket UDP de la aplicación: recibe los eventos y envía la trama del usuario
    public static DatagramSocket DGSocket;

    // Cookie de la sesión, se obtiene al iniciar sesión
    public static String COOKIE = "";

    // Claves de las preferencias "uvi"
    public static final String PREFERENCIAS_ID_USUARIO = "idUsuario";
    public static final String PREFERENCIAS_HOST_SERVIDOR = "hostServidor";
    /**
     * The port is stored as an int, because ConexionUDPID reads it with getInt.
     */
    public static final String PREFERENCIAS_PUERTO_SERVIDOR = "puertoServidor";
}
