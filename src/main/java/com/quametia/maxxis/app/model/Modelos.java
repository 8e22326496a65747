/*
 * Holds one modelos list, the shape of a JSON object keyed modelos.
 */
package com.quametia.maxxis.app.model;

import java.util.List;

public class Modelos {
    public List<Modelo> modelos;
}
