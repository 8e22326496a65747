/*
 * Exercises the Maxxis content provider through the application's ContentResolver under
 * Robolectric. Before each test, setUp inserts a fixed set of rows: five tires, two models and
 * three model–tire links. Each test reads results back through values(), which flattens a
 * one-column query into a comma-joined string, so one assertion compares a whole ordered column.
 * The provider's URIs carry the behaviour under test: numbered option routes, a compare route, a
 * join route, id path segments, a link-ids route and the base URI.
 */
package com.quametia.maxxis.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.quametia.maxxis.app.provider.MaxxisContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MaxxisProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Tires 1 and 5 share the size 205/55/16, so the compare route has two matches; tire 2
        // differs from them only in rim, tire 3 only in profile and tire 4 only in width.
        llanta(1, 205, 55, 16);
        llanta(2, 205, 55, 17);
        llanta(3, 205, 60, 16);
        llanta(4, 215, 55, 16);
        llanta(5, 205, 55, 16);
        modelo(10, "Sedan");
        modelo(11, "Coupe");
        // Model 11 is linked to tires 1 and 4 and model 10 only to tire 1, so a join on tire 1
        // finds both models and a join on tire 4 finds only Coupe.
        link(10, 1);
        link(11, 1);
        link(11, 4);
    }

    private void llanta(int id, int ancho, int perfil, int rim) {
        ContentValues v = new ContentValues();
        v.put("llanta_id", id);
        v.put("llanta_ancho", ancho);
        v.put("llanta_perfil", perfil);
        v.put("llanta_rim", rim);
        v.put("llanta_imagen", "l" + id + ".png");
        resolver.insert(MaxxisContract.LlantaDb.CONTENT_URI, v);
    }

    private void modelo(int id, String nombre) {
        ContentValues v = new ContentValues();
        v.put("modelo_id", id);
        v.put("modelo_nombre", nombre);
        resolver.insert(MaxxisContract.ModeloDb.CONTENT_URI, v);
    }

    private void link(int modelo, int llanta) {
        ContentValues v = new ContentValues();
        v.put("modelo_id", modelo);
        v.put("llanta_id", llanta);
        resolver.insert(MaxxisContract.ModeloLlantaDb.CONTENT_URI, v);
    }

    /**
     * With no args, the selection args go as null rather than as an empty array. An aliased column
     * is sorted by its alias valor and any other by the column expression itself, so results come
     * out ascending; an empty cursor yields the empty string.
     */
    private String values(Uri uri, String column, String selection, String... args) {
        Cursor c = resolver.query(uri, new String[] {column}, selection, args.length == 0 ? null : args,
                column.contains(" as ") ? "valor asc" : column);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0));
        }
        c.close();
        return sb.toString();
    }

    /**
     * Appends the option number as a path segment and always sends both query parameters, with
     * empty strings where a route needs none.
     */
    private Uri option(int option, String param1, String param2) {
        return MaxxisContract.LlantaDb.CONTENT_URI.buildUpon().appendPath(String.valueOf(option))
                .appendQueryParameter("param1", param1).appendQueryParameter("param2", param2).build();
    }

    @Test
    public void optionRoutesGiveOneRowPerMeasure() {
        // Widths over all five tires are 205 four times and 215 once, so the expected 205,215
        // shows that these routes return each value once.
        assertEquals("205,215", values(option(0, "", ""), "llanta_ancho as valor", null));
        assertEquals("205,215", values(option(3, "", ""), "llanta_ancho as valor", null));
        // Tires of width 205 have profiles 55, 55, 60 and 55, hence 55,60; adding profile 55
        // leaves rims 16, 17 and 16, hence 16,17.
        assertEquals("55,60", values(option(1, "205", ""), "llanta_perfil as valor", null));
        assertEquals("16,17", values(option(5, "205", "55"), "llanta_rim as valor", null));
        assertEquals("16", values(option(2, "215", "55"), "llanta_rim as valor", null));
    }

    @Test
    public void comparaAndJoinRoutesTakeTheSelection() {
        // Only tires 1 and 5 match 205/55/16, returned in id order.
        assertEquals("1,5", values(MaxxisContract.LlantaDb.CONTENT_URI_COMPARA, "llanta_id",
                "llanta_ancho= ? AND llanta_perfil= ? AND llanta_rim= ?", "205", "55", "16"));
        // The join condition travels in the selection next to the tire filter, and results sort by
        // model name, so tire 1 gives Coupe before Sedan.
        assertEquals("Coupe,Sedan", values(MaxxisContract.ModeloLlantaDb.CONTENT_URI, "a.modelo_nombre",
                "b.llanta_id= ? AND a.modelo_id= b.modelo_id", "1"));
        assertEquals("Coupe", values(MaxxisContract.ModeloLlantaDb.CONTENT_URI, "a.modelo_nombre",
                "b.llanta_id= ? AND a.modelo_id= b.modelo_id", "4"));
    }

    @Test
    public void insertWithStoredJsonIdReplacesTheRow() {
        // Tire 4 already exists; width 225 together with an unchanged count of 5 shows the insert
        // replaced that row instead of adding one.
        llanta(4, 225, 45, 18);
        assertEquals("225", values(MaxxisContract.LlantaDb.CONTENT_URI, "llanta_ancho", "llanta_id=?", "4"));
        assertEquals("5", values(MaxxisContract.LlantaDb.CONTENT_URI, "count(*)", null));
    }

    @Test
    public void deleteByJsonIdAndByLinkIds() {
        // A trailing path segment names the row id to delete, and each of these deletes reports
        // exactly one row.
        assertEquals(1, resolver.delete(MaxxisContract.LlantaDb.CONTENT_URI.buildUpon().appendPath("2").build(), null, null));
        assertEquals(1, resolver.delete(MaxxisContract.ModeloDb.CONTENT_URI.buildUpon().appendPath("10").build(), null, null));
        // Link rows are deleted by the pair of ids given as llanta and modelo query parameters
        // under the ids segment.
        Uri link = MaxxisContract.ModeloLlantaDb.CONTENT_URI.buildUpon().appendPath("ids")
                .appendQueryParameter("llanta", "4").appendQueryParameter("modelo", "11").build();
        assertEquals(1, resolver.delete(link, null, null));
        assertEquals("1,3,4,5", values(MaxxisContract.LlantaDb.CONTENT_URI, "llanta_id", null));
        assertEquals("11", values(MaxxisContract.ModeloDb.CONTENT_URI, "modelo_id", null));
        // Whatever becomes of link 10-1, the join needs model 10, which is gone; with 11-4
        // deleted, only 11-1 shows.
        assertEquals("1", values(MaxxisContract.ModeloLlantaDb.CONTENT_URI, "b.llanta_id", "a.modelo_id= b.modelo_id"));
    }

    @Test
    public void updateChangesTheSelectedRows() {
        ContentValues v = new ContentValues();
        v.put("modelo_nombre", "Hatch");
        assertEquals(1, resolver.update(MaxxisContract.ModeloDb.CONTENT_URI, v, "modelo_id=?", new String[] {"11"}));
        assertEquals("Hatch,Sedan", values(MaxxisContract.ModeloDb.CONTENT_URI, "modelo_nombre", null));
    }

    @Test
    public void deleteOnBaseUriWipesTheDatabase() {
        // Delete on the base URI returns 1 rather than a row count, and the insert afterwards
        // shows the tables are still usable after the wipe.
        assertEquals(1, resolver.delete(MaxxisContract.BASE_CONTENT_URI, null, null));
        assertEquals("", values(MaxxisContract.LlantaDb.CONTENT_URI, "llanta_id", null));
        assertEquals("", values(MaxxisContract.ModeloDb.CONTENT_URI, "modelo_id", null));
        llanta(7, 195, 65, 15);
        assertEquals("7", values(MaxxisContract.LlantaDb.CONTENT_URI, "llanta_id", null));
    }

    @Test
    public void applyBatchRollsBackAllWhenOneOperationThrows() throws Exception {
        // The insert gives only modelo_id and is expected to make applyBatch throw, after the
        // delete of every tire has already run.
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>(Arrays.asList(
                ContentProviderOperation.newDelete(MaxxisContract.LlantaDb.CONTENT_URI).build(),
                ContentProviderOperation.newInsert(MaxxisContract.ModeloDb.CONTENT_URI)
                        .withValue("modelo_id", 12).build()));
        try {
            resolver.applyBatch(MaxxisContract.CONTENT_AUTHORITY, batch);
            fail();
        } catch (Exception expected) {
        }
        // All five tires still being present shows the earlier delete was undone along with the
        // failed insert, so the batch behaves as one transaction.
        assertEquals("1,2,3,4,5", values(MaxxisContract.LlantaDb.CONTENT_URI, "llanta_id", null));
    }
}
