/*
 * Gson target for the whole JSON feed: three record lists plus urlzip.
 */
package com.quametia.maxxis.app.model;

import java.util.List;

public class JsonData {

    public List<Llanta> llantas;
    public List<Modelo> modelos;
    public List<ModeloLlanta> modelo_llanta;

    public String urlzip;
}
