/*
 * Decodes a JSON input stream, read with the platform default charset, into one JsonData object
 * with Gson. It logs how many llantas, modelos and modelo_llanta entries were found, along with
 * the urlzip value, and then returns the object.
 */
package com.quametia.maxxis.app.io;

import android.content.Context;

import com.quametia.maxxis.app.model.JsonData;
import com.quametia.maxxis.app.util.LogUtils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JsonHandler {

    private static final String TAG = LogUtils.makeLogTag(JsonHandler.class);

    public JsonHandler(Context context) {
    }

    public JsonData parse(InputStream json) throws IOException {
        // es una forma poco elegante pero entendible,
        // convierte el inputstream a bufferedreader para parsear el json
        BufferedReader reader = new BufferedReader(new InputStreamReader(json));

        Gson gson = new Gson();
        // Gson fills fields by matching JSON keys to the public field names of JsonData, so the
        // keys must be llantas, modelos, modelo_llanta and urlzip; an absent key leaves its field
        // null.
        JsonData jsonData = gson.fromJson(reader, JsonData.class);

        LogUtils.LOGI(TAG, "Parsing complete. Found " + jsonData.llantas.size() + " llantas");
        LogUtils.LOGI(TAG, "Parsing complete. Found " + jsonData.modelos.size() + " modelos");
        LogUtils.LOGI(TAG, "Parsing complete. Found " + jsonData.modelo_llanta.size() + " modelos_llantas");
        LogUtils.LOGI(TAG, "Parsing complete. Found " + jsonData.urlzip + " zip file");

        return jsonData;
    }
}
