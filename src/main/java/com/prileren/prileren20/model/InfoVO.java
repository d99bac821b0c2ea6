/*
 * Copies five fields from a JSON object at construction and exposes them through getters only, so
 * an instance never changes after it is built.
 */
package com.prileren.prileren20.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Estado de una unidad en una transmisión (respuesta de "masinfo").
 */
public class InfoVO {

    private int velocidad;
    private String estadoMotor;
    private String inmovilizado;
    private String pestillos;
    private String referencia;

    /**
     * Every key is required. A missing key, or a velocidad that org.json cannot read as an int,
     * throws JSONException before the object exists. The other four values are kept as the
     * server's strings.
     */
    public InfoVO(JSONObject json) throws JSONException {
        velocidad = json.getInt("velocidad");
        estadoMotor = json.getString("estadoMotor");
        inmovilizado = json.getString("inmovilizado");
        pestillos = json.getString("pestillos");
        referencia = json.getString("referencia");
    }

    public int getVelocidad() {
        return velocidad;
    }

    public String getEstadoMotor() {
        return estadoMotor;
    }

    public String getInmovilizado() {
        return inmovilizado;
    }

    public String getPestillos() {
        return pestillos;
    }

    public String getReferencia() {
        return referencia;
    }
}
