/*
 * Holds one llantas list, the shape of a JSON object keyed llantas.
 */
package com.quametia.maxxis.app.model;

import java.util.List;

public class Llantas {
    public List<Llanta> llantas;
}
