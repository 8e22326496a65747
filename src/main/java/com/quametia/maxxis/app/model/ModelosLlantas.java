/*
 * Holds a list under the key modelos_llantas, unlike JsonData's modelo_llanta key.
 */
package com.quametia.maxxis.app.model;

import java.util.List;

public class ModelosLlantas {
    public List<ModeloLlanta> modelos_llantas;
}
