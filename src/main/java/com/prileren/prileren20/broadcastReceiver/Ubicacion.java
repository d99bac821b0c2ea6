package com.prileren.prileren20.broadcastReceiver;

/**
 * Ubicación del equipo (aún sin uso).
 */
public class Ubicacion {
}
