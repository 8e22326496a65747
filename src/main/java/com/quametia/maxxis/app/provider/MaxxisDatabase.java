package com.quametia.maxxis.app.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.quametia.maxxis.app.util.LogUtils;

/**
 * Aqui manejaremos la persistencia de datos. Cualquier cambio que hagamos en el esquema
 * deberá aumentar la versión, de lo contrario, los nuevos cambios no se verán reflejados
 * en las nuevas instalaciones, a menos que se desinstale primero de la versión anterior.
 */
public class MaxxisDatabase extends SQLiteOpenHelper {

    private static final String TAG = LogUtils.makeLogTag(MaxxisDatabase.class);

    /**
     * Names and version must not change casually: a new version triggers onUpgrade, which drops
     * all data.
     */
    private static final String DATABASE_NAME = "maxxis.db";

    // versión de la base de datos
    // cambiar esto hace que todos los datos se borren y se vuelvan a recrear
    public static final int DATABASE_VERSION = 1;

    /**
     * The factory is null, so the default cursor factory is used.
     */
    public MaxxisDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private interface Triggers {
        // Trigger
        String MODELO_LLANTA_DELETE = "modelo_llanta_delete";
    }
    /**
     * Foreign key clauses for modelo_llanta; SQLite only enforces them if foreign keys are
     * switched on for the connection.
     */
    private interface References {
        String MODELO_ID = "REFERENCES " + MaxxisContract.ModeloDb.TABLE_NAME + "(" + MaxxisContract.ModeloDb.MODELO_ID + ")";
        String LLANTA_ID = "REFERENCES " + MaxxisContract.LlantaDb.TABLE_NAME + "(" + MaxxisContract.LlantaDb.LLANTA_ID + ")";
    }

    /**
     * Each table gets an AUTOINCREMENT _id plus a UNIQUE JSON id with ON CONFLICT REPLACE, so
     * reinserting the same JSON id replaces the old row and gives it a new _id. For example,
     * inserting llanta_id 7 twice leaves one row. In modelo_llanta the unique key is the pair, so
     * (modelo 3, llanta 7) appears at most once.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tabla Modelo
        db.execSQL("CREATE TABLE " + MaxxisContract.ModeloDb.TABLE_NAME + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + MaxxisContract.ModeloDb.MODELO_ID + " INTEGER NOT NULL,"
                + MaxxisContract.ModeloDb.MODELO_NOMBRE + " TEXT NOT NULL,"
                + MaxxisContract.ModeloDb.MODELO_IMAGEN + " TEXT,"
                + MaxxisContract.ModeloDb.MODELO_ELIMINADO + " TEXT,"
                + "UNIQUE (" + MaxxisContract.ModeloDb.MODELO_ID + ") ON CONFLICT REPLACE)");

        // Tabla Llanta
        db.execSQL("CREATE TABLE " + MaxxisContract.LlantaDb.TABLE_NAME + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + MaxxisContract.LlantaDb.LLANTA_ID + " INTEGER NOT NULL,"
                + MaxxisContract.LlantaDb.LLANTA_ANCHO + " INTEGER NOT NULL,"
                + MaxxisContract.LlantaDb.LLANTA_PERFIL + " INTEGER NOT NULL,"
                + MaxxisContract.LlantaDb.LLANTA_RIM + " INTEGER NOT NULL,"
                + MaxxisContract.LlantaDb.LLANTA_IMAGEN + " TEXT,"
                + MaxxisContract.LlantaDb.LLANTA_ELIMINADO + " TEXT,"
                + "UNIQUE (" + MaxxisContract.LlantaDb.LLANTA_ID + ") ON CONFLICT REPLACE)");

        // Tabla modelo_llanta
        db.execSQL("CREATE TABLE " + MaxxisContract.ModeloLlantaDb.TABLE_NAME + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + MaxxisContract.ModeloLlantaDb.MODELO_ID + " INTEGER NOT NULL " + References.MODELO_ID + ","
                + MaxxisContract.ModeloLlantaDb.LLANTA_ID + " INTEGER NOT NULL " + References.LLANTA_ID + ","
                + MaxxisContract.ModeloLlantaDb.MODELOLLANTA_ELIMINADO + " TEXT,"
                + "UNIQUE (" + MaxxisContract.ModeloLlantaDb.MODELO_ID +
                ","  + MaxxisContract.ModeloLlantaDb.LLANTA_ID +
                ") ON CONFLICT REPLACE)");
    }

    /**
     * Every version change is handled the same way, whatever the old and new numbers are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGD(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // cualquier cambio de versión que requiera cambiar el esquema
        // de la BD requiere borrar todos los registros y recrear desde cero
        // no se intenta mantener los registros en caso de upgrade

        LogUtils.LOGW(TAG, "Destroying old data during upgrade");

        // The link table is dropped first, before the tables its REFERENCES clauses point to.
        db.execSQL("DROP TABLE IF EXISTS " + MaxxisContract.ModeloLlantaDb.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + MaxxisContract.ModeloDb.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + MaxxisContract.LlantaDb.TABLE_NAME);
        // IF EXISTS keeps this harmless, because onCreate never creates this trigger.
        db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.MODELO_LLANTA_DELETE);

        // Recreates the schema on the same open connection, inside the upgrade call.
        onCreate(db);

        LogUtils.LOGI(TAG, "DB upgrade complete.");
    }

    /**
     * Deletes the file by name; any helper still holding it open must be closed first.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }
}
