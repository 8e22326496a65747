/*
 * Serves the modelo, llanta and modelo_llanta SQLite tables through content URIs under
 * MaxxisContract.CONTENT_AUTHORITY. Each call matches the URI with sUriMatcher, picks a table or a
 * filtered sub-select, and builds the statement with SelectionBuilder on a database taken from
 * mOpenHelper. Insert, update and delete then notify observers of that URI, and query cursors
 * watch the URI they were opened on. Deleting the base URI swaps mOpenHelper for a new helper over
 * a fresh file, and applyBatch runs a list of operations inside one transaction.
 */
package com.quametia.maxxis.app.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.quametia.maxxis.app.util.LogUtils;
import com.quametia.maxxis.app.util.SelectionBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Requerimos un content provider para poder tener trabajar con Content Resolvers.
 */
public class MaxxisProvider extends ContentProvider {

    private static final String TAG = LogUtils.makeLogTag(MaxxisProvider.class);

    /**
     * Replaced by deleteDatabase, so every method asks it for a database on each call instead of
     * keeping one; the file is opened on the first getReadableDatabase or getWritableDatabase, not
     * in onCreate.
     */
    private MaxxisDatabase mOpenHelper;

    // Funcionalidad para buscar Uris:
    // Usada por los URI matchers
    private static final int ROUTE_MODELO = 100;
    private static final int ROUTE_MODELO_ID = 101;
    private static final int ROUTE_LLANTA = 200;
    private static final int ROUTE_LLANTA_ID = 201;
    private static final int ROUTE_LLANTA_COMPARA = 203;    // consultas de comparación
    private static final int ROUTE_MODELO_LLANTA = 300;
    private static final int ROUTE_MODELO_LLANTA_ID = 301;

    /**
     * Built once when the class loads and shared by every call; a URI matching no pattern gives
     * UriMatcher.NO_MATCH, which every switch sends to its default branch and an exception.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /***
     * Construye un {@link UriMatcher} para los posibles Intent URIs.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = MaxxisContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, "modelo", ROUTE_MODELO);
        matcher.addURI(authority, "modelo/#", ROUTE_MODELO_ID);

        matcher.addURI(authority, "llanta", ROUTE_LLANTA);
        matcher.addURI(authority, "llanta/#", ROUTE_LLANTA_ID);
        // The # wildcard matches only digits, so compara never matches llanta/# above and gets its
        // own code.
        matcher.addURI(authority, "llanta/compara", ROUTE_LLANTA_COMPARA);  // consulta general

        matcher.addURI(authority, "modelo_llanta", ROUTE_MODELO_LLANTA);
        // ids is a literal segment; the two ids travel as the modelo and llanta query parameters,
        // which only delete reads.
        matcher.addURI(authority, "modelo_llanta/ids", ROUTE_MODELO_LLANTA_ID);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports a successful load; SQLiteOpenHelper does not open or create
        // maxxis.db until a database is first requested.
        mOpenHelper = new MaxxisDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only the three table routes have a MIME type here; the id, compara and ids routes fall
        // to the default branch and throw.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case ROUTE_MODELO:
                return MaxxisContract.ModeloDb.CONTENT_TYPE;
            case ROUTE_LLANTA:
                return MaxxisContract.LlantaDb.CONTENT_TYPE;
            case ROUTE_MODELO_LLANTA:
                return MaxxisContract.ModeloLlantaDb.CONTENT_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        LogUtils.LOGV(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        // Every route reads through this one handle; the table expression and filters collect in
        // builder until builder.query at the end.
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        final Context ctx = getContext();

        switch (match) {

            // modelo
            case ROUTE_MODELO: {
                // The caller's selection and selectionArgs pass straight through; projection and
                // sortOrder are applied later in builder.query.
                builder.table(MaxxisContract.ModeloDb.TABLE_NAME)
                        .where(selection, selectionArgs);
                break;
            }
            // llanta
            case ROUTE_LLANTA: {
                builder.table(MaxxisContract.LlantaDb.TABLE_NAME)
                        .where(selection, selectionArgs);
                break;
            }
            // llanta por opción (instancia para consultas sobre filtros)
            case ROUTE_LLANTA_ID: {
                String lastItem = uri.getLastPathSegment();                 // opción=[0|1|2|3|4|5]
                // ancho y perfil, ya escapados y entre comillas
                String param1 = DatabaseUtils.sqlEscapeString(String.valueOf(uri.getQueryParameter("param1")));
                String param2 = DatabaseUtils.sqlEscapeString(String.valueOf(uri.getQueryParameter("param2")));
                // If opcion is an integer outside 0 to 5, it is a llanta_id, as in delete.
                String subTabla = "";
                String opcion = "0";

                // Parsing and printing back normalizes the segment, so 03 becomes 3 and selects
                // option 3; a digit run too long for an int throws NumberFormatException, which is
                // swallowed, leaving option 0.
                try { opcion = Integer.toString(Integer.parseInt(lastItem)); }
                catch (Exception e) {}

                switch (opcion) {
                    case "0":
                        // Option 0 keeps, for each distinct llanta_ancho, the row with the largest
                        // _id, giving one row per width. With rows (_id, ancho, perfil, rim) 1
                        // (205, 55, 16), 2 (205, 60, 15) and 3 (195, 55, 16), it yields row 2 for
                        // 205 and row 3 for 195. Because llanta_id replaces on conflict and _id
                        // autoincrements, the largest _id is the most recently written row.
                        subTabla = MaxxisContract.LlantaDb.TABLE_NAME + " where "
                                + MaxxisContract.LlantaDb._ID + " in (select max(" + MaxxisContract.LlantaDb._ID + ") from "
                                + MaxxisContract.LlantaDb.TABLE_NAME + " group by " + MaxxisContract.LlantaDb.LLANTA_ANCHO + ")";
                        break;
                    case "1":
                        // Option 1 applies the same reduction within width param1, one row per
                        // llanta_perfil; with the rows above and param1 205, rows 1 (perfil 55)
                        // and 2 (perfil 60) come back.
                        subTabla = MaxxisContract.LlantaDb.TABLE_NAME + " where "
                                + MaxxisContract.LlantaDb._ID + " in (select max(" + MaxxisContract.LlantaDb._ID + ") from "
                                + MaxxisContract.LlantaDb.TABLE_NAME + " where " + MaxxisContract.LlantaDb.LLANTA_ANCHO + " = " + param1
                                + " group by " + MaxxisContract.LlantaDb.LLANTA_PERFIL + ")";
                        break;
                    case "2":
                        // Option 2 works within width param1 and perfil param2, one row per
                        // llanta_rim; param1 205 and param2 55 leave only row 1.
                        subTabla = MaxxisContract.LlantaDb.TABLE_NAME + " where "
                                + MaxxisContract.LlantaDb._ID + " in (select max(" + MaxxisContract.LlantaDb._ID + ") from "
                                + MaxxisContract.LlantaDb.TABLE_NAME + " where " + MaxxisContract.LlantaDb.LLANTA_ANCHO + " = " + param1 + " and "
                                + MaxxisContract.LlantaDb.LLANTA_PERFIL + " = " + param2
                                + " group by " + MaxxisContract.LlantaDb.LLANTA_RIM + ")";
                        break;
                    case "3":
                        // Options 3 to 5 build the same SQL as options 0 to 2, in that order.
                        subTabla = MaxxisContract.LlantaDb.TABLE_NAME + " where "
                                + MaxxisContract.LlantaDb._ID + " in (select max(" + MaxxisContract.LlantaDb._ID + ") from "
                                + MaxxisContract.LlantaDb.TABLE_NAME + " group by " + MaxxisContract.LlantaDb.LLANTA_ANCHO + ")";
                        break;
                    case "4":
                        subTabla = MaxxisContract.LlantaDb.TABLE_NAME + " where "
                                + MaxxisContract.LlantaDb._ID + " in (select max(" + MaxxisContract.LlantaDb._ID + ") from "
                                + MaxxisContract.LlantaDb.TABLE_NAME + " where " + MaxxisContract.LlantaDb.LLANTA_ANCHO + " = " + param1
                                + " group by " + MaxxisContract.LlantaDb.LLANTA_PERFIL + ")";
                        break;
                    case "5":
                        subTabla = MaxxisContract.LlantaDb.TABLE_NAME + " where "
                                + MaxxisContract.LlantaDb._ID + " in (select max(" + MaxxisContract.LlantaDb._ID + ") from "
                                + MaxxisContract.LlantaDb.TABLE_NAME + " where " + MaxxisContract.LlantaDb.LLANTA_ANCHO + " = " + param1 + " and "
                                + MaxxisContract.LlantaDb.LLANTA_PERFIL + " = " + param2
                                + " group by " + MaxxisContract.LlantaDb.LLANTA_RIM + ")";
                        break;
                    default:
                        // Here the value is bound as a ? argument instead of pasted into the SQL;
                        // segment 42 yields llanta_id = 42 on the whole table.
                        subTabla = MaxxisContract.LlantaDb.TABLE_NAME;
                        builder.where(MaxxisContract.LlantaDb.LLANTA_ID + "=?", opcion);
                }

                // The option filters live inside this table expression, not in builder's where, so
                // on this route the caller's selection and selectionArgs are never applied.
                builder.table(subTabla);
                break;
            }
            case ROUTE_LLANTA_COMPARA: {
                // Reads the same table with the same passthrough filter as the llanta route; only
                // the URI differs, and the cursor's notification URI with it.
                builder.table(MaxxisContract.LlantaDb.TABLE_NAME)
                        .where(selection, selectionArgs);
                break;
            }
            // modelo_llanta
            case ROUTE_MODELO_LLANTA: {
                // Lists both tables under aliases a and b with no join condition of its own, so
                // the caller's selection must relate a and b; otherwise each modelo row pairs with
                // every modelo_llanta row.
                builder.table(
                        MaxxisContract.ModeloDb.TABLE_NAME+" a, " +
                        MaxxisContract.ModeloLlantaDb.TABLE_NAME+" b"
                ).where(selection, selectionArgs);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        Cursor c = builder.query(db, projection, sortOrder);
        assert ctx != null;
        // Registers the cursor on the request URI, so a later notifyChange from insert, update or
        // delete on that URI tells its observers to reload.
        c.setNotificationUri(ctx.getContentResolver(), uri);

        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LogUtils.LOGV(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri result;

        switch (match) {
            // modelo
            case ROUTE_MODELO: {
                // insertOrThrow raises an SQLException instead of returning -1 when the row cannot
                // be written; a row whose modelo_id already exists replaces the old one because of
                // the table's ON CONFLICT REPLACE.
                db.insertOrThrow(MaxxisContract.ModeloDb.TABLE_NAME, null, values);
                // The returned URI holds the JSON id, which the delete routes with an id match.
                result = Uri.parse(MaxxisContract.ModeloDb.CONTENT_URI + "/" + values.getAsString(MaxxisContract.ModeloDb.MODELO_ID));
                break;
            }
            // llanta
            case ROUTE_LLANTA: {
                db.insertOrThrow(MaxxisContract.LlantaDb.TABLE_NAME, null, values);
                // A later query on this URI reads ids 0 to 5 as filter options and any other id as
                // a llanta_id.
                result = Uri.parse(MaxxisContract.LlantaDb.CONTENT_URI + "/" + values.getAsString(MaxxisContract.LlantaDb.LLANTA_ID));
                break;
            }
            // modelo_llanta
            case ROUTE_MODELO_LLANTA: {
                // This table is keyed by the modelo_id and llanta_id pair, so the URI ends in the
                // SQLite row id returned by insertOrThrow.
                long id = db.insertOrThrow(MaxxisContract.ModeloLlantaDb.TABLE_NAME, null, values);
                result = Uri.parse(MaxxisContract.ModeloLlantaDb.CONTENT_URI + "/" + id);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // en cualquier caso... notificamos...
        notifyChange(uri, false);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The base URI has no UriMatcher entry, so it is checked by equality before matching;
        // otherwise it would reach the default branch and throw.
        LogUtils.LOGV(TAG, "delete(uri=" + uri + ")");

        // caso especial para borrar toda la base de datos
        if (MaxxisContract.BASE_CONTENT_URI.equals(uri)) {
            // Si intentamos borrar toda la base de datos, se borra el fichero completamente
            // y luego se crea uno nuevo
            deleteDatabase();
            notifyChange(uri, false);
            // Returns 1 as a fixed value; the removed rows are never counted.
            return 1;
        }

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        int count;
        switch (match) {
            // modelo
            case ROUTE_MODELO: {
                count = builder.table(MaxxisContract.ModeloDb.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            }
            // modelo (delete con ID)
            case ROUTE_MODELO_ID: {
                // The last segment is the JSON modelo_id, as in the URI that insert returns, not
                // the _id column.
                String id = uri.getLastPathSegment();
                count = builder.table(MaxxisContract.ModeloDb.TABLE_NAME)
                        .where(MaxxisContract.ModeloDb.MODELO_ID + "=?", id)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            }
            // llanta
            case ROUTE_LLANTA: {
                count = builder.table(MaxxisContract.LlantaDb.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            }
            // llanta (delete con ID)
            case ROUTE_LLANTA_ID: {
                // Matches llanta_id, the JSON id, so the URI returned by a llanta insert deletes
                // that row.
                String id = uri.getLastPathSegment();
                count = builder.table(MaxxisContract.LlantaDb.TABLE_NAME)
                        .where(MaxxisContract.LlantaDb.LLANTA_ID + "=?", id)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            }
            // modelo_llanta
            case ROUTE_MODELO_LLANTA: {
                count = builder.table(MaxxisContract.ModeloLlantaDb.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            }
            // modelo_llanta (delete con 2 ids)
            case ROUTE_MODELO_LLANTA_ID: {
                // Both ids come from query parameters, for example
                // modelo_llanta/ids?modelo=7&llanta=3.
                String modeloId = uri.getQueryParameter("modelo");
                String llantaId = uri.getQueryParameter("llanta");
                // Bind order follows the clause: llantaId fills the first ? and modeloId the
                // second, so the example above deletes the row with llanta_id 3 and modelo_id 7.
                count = builder.table(MaxxisContract.ModeloLlantaDb.TABLE_NAME)
                        .where(MaxxisContract.ModeloLlantaDb.LLANTA_ID + "=? AND " + MaxxisContract.ModeloLlantaDb.MODELO_ID + "=?", llantaId, modeloId)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // notificamos el cambio
        notifyChange(uri, false);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LogUtils.LOGV(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        // Update accepts only the three table routes and id URIs throw, so a single row is
        // targeted through selection, for example llanta_id=? on the llanta URI.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        int count;
        switch (match) {
            case ROUTE_MODELO: {
                count = builder.table(MaxxisContract.ModeloDb.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            }
            case ROUTE_LLANTA: {
                count = builder.table(MaxxisContract.LlantaDb.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            }
            case ROUTE_MODELO_LLANTA: {
                count = builder.table(MaxxisContract.ModeloLlantaDb.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // Observers are notified even when count is 0.
        notifyChange(uri, false);
        return count;
    }

    /**
     * Closing first releases the old helper's connection; the new helper opens nothing yet, so
     * maxxis.db is recreated empty through MaxxisDatabase.onCreate on the next database request.
     */
    private void deleteDatabase() {
        // cierra el helper, borra el fichero de la BD y crea un helper nuevo
        mOpenHelper.close();
        MaxxisDatabase.deleteDatabase(getContext());
        mOpenHelper = new MaxxisDatabase(getContext());
    }

    /**
     * A null observer means no observer is skipped; every caller in this class passes false for
     * syncToNetwork.
     */
    private void notifyChange(Uri uri, boolean syncToNetwork) {
        // se notifica al resto de la aplicación de cambios mediante su content resolver
        getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Each apply calls back into insert, update or delete here, which get the same open
        // database from mOpenHelper and so run inside this transaction.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing results and i lets an operation use back-references to values produced
                // by earlier operations in the same batch.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only if no operation threw; otherwise endTransaction in finally rolls back
            // every change made by the batch.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
