/*
 * Runs the app's sync adapter end to end against the Servidor HTTPS server, which answers from a
 * private copy of its catalogue file. setUp clears the service's static adapter, starts the server
 * on the copy and loads the catalogue once with NetUtils.syncData. Each test therefore starts from
 * five tires and a stored date. A test may edit the copy, then calls sync(), which drives the
 * adapter through its binder and waits for the result, and finally checks the database and the
 * stored date.
 */
package com.quametia.maxxis.app;

import static com.quametia.maxxis.app.LoadingActivityTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quametia.maxxis.app.accounts.GenericAccountService;
import com.quametia.maxxis.app.provider.MaxxisContract;
import com.quametia.maxxis.app.sync.SyncService;
import com.quametia.maxxis.app.util.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private Context context;
    private File catalogo;
    private Servidor servidor;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The service keeps its adapter for the life of the process, which here outlives a test.
        ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null);
        // The catalogue is copied to a temp file so that a test can rewrite it without altering
        // the shared file.
        catalogo = File.createTempFile("catalogo", ".json");
        Files.copy(Servidor.CATALOGO.toPath(), catalogo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        servidor = new Servidor(catalogo);
        servidor.start();
        // This first sync fills the database and stores the date that later syncs are compared
        // against.
        NetUtils.syncData(context);
    }

    @After
    public void tearDown() {
        servidor.stop();
    }

    /** Runs a sync as Android does: the system calls the binder that the service hands out. */
    private SyncResult sync() throws Exception {
        // The system binds sync adapters with the action android.content.SyncAdapter; onBind hands
        // back the adapter's binder, which is wrapped here as ISyncAdapter.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter")));
        final SyncResult[] result = new SyncResult[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The calling uid is set to the system's so that startSync sees the same caller the sync
        // manager would be.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                done.countDown();
            }
        }, MaxxisContract.CONTENT_AUTHORITY, GenericAccountService.GetAccount(), new Bundle());
        // If the sync does not finish within 30 seconds, the await gives up and null is returned.
        done.await(30, TimeUnit.SECONDS);
        return result[0];
    }

    private int links() {
        // Counts only link rows whose model exists, using the same join selection as the provider
        // tests.
        return count(context, MaxxisContract.ModeloLlantaDb.CONTENT_URI, "a.modelo_id= b.modelo_id");
    }

    @Test
    public void syncBringsTheServerChangesIn() throws Exception {
        JsonObject json = new Gson().fromJson(new String(Files.readAllBytes(catalogo.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        // The new tire copies the first tire's row with a new id, width and date; that date is
        // later than the stored one, so the server's changes-since answer includes it.
        JsonObject llanta = json.getAsJsonArray("llantas").get(0).getAsJsonObject().deepCopy();
        llanta.addProperty("llanta_id", 6);
        llanta.addProperty("llanta_ancho", 225);
        llanta.addProperty("fecha", "2026-02-01-10-00-00");
        json.getAsJsonArray("llantas").add(llanta);
        JsonObject link = json.getAsJsonArray("modelo_llanta").get(0).getAsJsonObject();
        // Marking the first link as eliminado, with the same new date, makes the sync remove that
        // link locally.
        link.addProperty("modelollanta_eliminado", 1);
        link.addProperty("fecha", "2026-02-01-10-00-00");
        Files.write(catalogo.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        int linksBefore = links();

        SyncResult result = sync();

        assertFalse(result.hasError());
        // The five tires from setUp plus tire 6 make 6, and the stored date becomes the one
        // written into the two edited rows, the newest in the catalogue.
        assertEquals(6, count(context, MaxxisContract.LlantaDb.CONTENT_URI));
        assertEquals(linksBefore - 1, links());
        assertEquals("2026-02-01-10-00-00", NetUtils.getFecha(context));
    }

    @Test
    public void syncWithTheServerDownCountsTheErrorAndKeepsTheData() throws Exception {
        servidor.stop();

        SyncResult result = sync();

        // With the server stopped, exactly one I/O exception is counted, and the five tires and
        // the date from setUp's sync are left unchanged.
        assertEquals(1, result.stats.numIoExceptions);
        assertEquals(5, count(context, MaxxisContract.LlantaDb.CONTENT_URI));
        assertEquals("2026-01-06-09-00-00", NetUtils.getFecha(context));
    }
}
