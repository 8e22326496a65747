package com.quametia.maxxis.app.model;

/**
 * Single string field, kept exactly as the JSON sends it.
 */
public class Fecha {

    // fecha tal como viene en el json
    public String fecha;
}
