/*
 * Holds one fleet as filled through its setters. Only id and name can be read back, and
 * AdapterFlotas shows the name.
 */
package com.prileren.prileren20.model;

/**
 * Flota de unidades.
 */
public class FlotaVO {

    private int id;
    private String nombre;
    private String key;
    private int orden;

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

    public void setKey(String key) {
        this.key = key;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }
}
