/*
 * One modelo record; field names match the JSON keys and modelo columns.
 */
package com.quametia.maxxis.app.model;

public class Modelo {

    public int modelo_id;
    public String modelo_nombre;
    public String modelo_imagen;
    public int modelo_eliminado;

}
