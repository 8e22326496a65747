/*
 * One llanta record; field names match the JSON keys and llanta columns.
 */
package com.quametia.maxxis.app.model;

public class Llanta {

    public int llanta_id;
    public int llanta_ancho;
    public int llanta_perfil;
    public int llanta_rim;
    public String llanta_imagen;
    public int llanta_eliminado;

}
