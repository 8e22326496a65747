/*
 * Links one modelo_id to one llanta_id, plus the modelollanta_eliminado value.
 */
package com.quametia.maxxis.app.model;

public class ModeloLlanta {

    public int llanta_id;
    public int modelo_id;
    public int modelollanta_eliminado;

}
