package com.quametia.maxxis.app.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Definimos la persistencia de datos en un smartphone
 */
public class MaxxisContract {

    /**
     * Private constructor: this class only holds constants.
     */
    private MaxxisContract() {
    }

    /**
     * El Content Authority es el nombre de nuestro content provider dentro del sistema
     * define seguridad (quién puede acceder a los datos), el tipo de contenido,  p.e:
     * - content://com.quametia.maxxis.app        -> provider
     * - content://com.quametia.maxxis.app/llanta -> URI de la tabla llanta
     */
    public static final String CONTENT_AUTHORITY = "com.quametia.maxxis.app";

    /**
     * URI base para que los content providers puedan contactar con datos
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Un path sobre la URI para definir tablas, p.e:
     * content://com.quametia.maxxis.app/llanta
     */
    private static final String PATH_MODELO = "modelo";
    /**
     * These paths must stay in step with the patterns registered in MaxxisProvider's UriMatcher.
     */
    private static final String PATH_LLANTA = "llanta";
    private static final String PATH_MODELO_LLANTA = "modelo_llanta";

    /**
     * Atributos que se guardaran abajo
     */
    interface ModeloColumns {

        /** Campo ID del modelo que corresponde al usado en los JSON **/
        String MODELO_ID = "modelo_id";
        String MODELO_NOMBRE = "modelo_nombre";
        String MODELO_IMAGEN = "modelo_imagen";
        String MODELO_ELIMINADO = "modelo_eliminado";
    }

    interface LlantaColumns {

        /** Campo ID de la llanta a comparar que corresponde al usado en los JSON **/
        String LLANTA_ID = "llanta_id";
        String LLANTA_ANCHO = "llanta_ancho";
        String LLANTA_PERFIL = "llanta_perfil";
        String LLANTA_RIM = "llanta_rim";
        String LLANTA_IMAGEN = "llanta_imagen";
        String LLANTA_ELIMINADO = "llanta_eliminado";
    }

    /**
     * Only the flag column lives here; the two id columns come from ModeloColumns and
     * LlantaColumns.
     */
    interface ModeloLlantaColumns {

        String MODELOLLANTA_ELIMINADO = "modelollanta_eliminado";
    }

    /**
     * Los siguientes son las tablas
     */
    public static class ModeloDb implements ModeloColumns, BaseColumns {

        /** URI para acceder a esta tabla **/
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_MODELO).build();

        /** Data type de los valores **/
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.maxxis." + PATH_MODELO;

        /** single item **/
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.maxxis." + PATH_MODELO;

        /** tabla **/
        public static final String TABLE_NAME = "modelo";
    }

    /**
     * Table names match the path segments, so a URI path and its table share one word.
     */
    public static class LlantaDb implements LlantaColumns, BaseColumns {

        /** URI para acceder a esta tabla **/
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_LLANTA).build();

        /** Llanta especial para el caso de "comparacion" **/
        public static final Uri CONTENT_URI_COMPARA =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_LLANTA).appendPath("compara").build();

        /** Data type de los valores **/
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.maxxis." + PATH_LLANTA;

        /** single item **/
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.maxxis." + PATH_LLANTA;

        /** tabla **/
        public static final String TABLE_NAME = "llanta";
    }

    /**
     * Inherits MODELO_ID and LLANTA_ID from both column interfaces, so the join table reuses the
     * same column names as the parent tables.
     */
    public static class ModeloLlantaDb implements ModeloLlantaColumns, ModeloColumns, LlantaColumns, BaseColumns {

        /** URI para acceder a esta tabla **/
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_MODELO_LLANTA).build();

        /** Data type de los valores **/
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.maxxis." + PATH_MODELO_LLANTA;

        /** single item **/
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.maxxis." + PATH_MODELO_LLANTA;

        /** tabla **/
        public static final String TABLE_NAME = "modelo_llanta";
    }
}
