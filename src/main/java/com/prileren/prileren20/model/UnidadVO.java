/*
 * Mutable holder for one unit. It keeps identity and GPS fields that are set one by one, the time
 * and place of its last transmission, and two lists of earlier positions and their times. Both
 * lists start empty and are shared by reference through their getters.
 */
package com.prileren.prileren20.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Unidad de la flota con su última transmisión y las posiciones anteriores que se han pedido.
 */
public class UnidadVO {

    private int id;
    private String nombre;
    private Date fecha;
    /**
     * Minutes since the last transmission, shown by AdapterUnidades as "Hace N min". The value is
     * stored as given and never recomputed from fecha here.
     */
    private int hace;
    private LatLng ultimaPosicion;
    private String key;
    private int orden;
    private String marcagps;
    private String cNroGps;
    /**
     * Callers add to these two lists through the getters. The class itself never keeps them the
     * same length.
     */
    private List<LatLng> posiciones = new ArrayList<>();
    private List<String> horasPosiciones = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public int getHace() {
        return hace;
    }

    public void setHace(int hace) {
        this.hace = hace;
    }

    public LatLng getUltimaPosicion() {
        return ultimaPosicion;
    }

    public void setUltimaPosicion(LatLng ultimaPosicion) {
        this.ultimaPosicion = ultimaPosicion;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    public String getMarcagps() {
        return marcagps;
    }

    public void setMarcagps(String marcagps) {
        this.marcagps = marcagps;
    }

    public String getcNroGps() {
        return cNroGps;
    }

    public void setcNroGps(String cNroGps) {
        this.cNroGps = cNroGps;
    }

    /**
     * Returns the live list, not a copy, so points a caller adds stay with this unit for as long
     * as the object lives.
     */
    public List<LatLng> getPosiciones() {
        return posiciones;
    }

    public List<String> getHorasPosiciones() {
        return horasPosiciones;
    }
}
