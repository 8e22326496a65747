/*
 * Starts LoadingActivity against a fresh test server and checks three paths. A first launch
 * downloads the catalogue into the provider and image files, then moves to LlantasActivity. A
 * failed download shows an error toast and a retry button that works once the server is back. A
 * launch with a stored fecha preference sets up the sync account and opens LlantasActivity only
 * after a splash delay.
 */
package com.quametia.maxxis.app;

import static dispositivo.Arranque.siguiente;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.quametia.maxxis.app.accounts.GenericAccountService;
import com.quametia.maxxis.app.provider.MaxxisContract;
import com.quametia.maxxis.app.ui.LlantasActivity;
import com.quametia.maxxis.app.ui.LoadingActivity;
import com.quametia.maxxis.app.util.FileUtils;
import com.quametia.maxxis.app.util.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private Servidor servidor;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        servidor = new Servidor(Servidor.CATALOGO);
        servidor.start();
    }

    @After
    public void tearDown() {
        servidor.stop();
    }

    /**
     * Counts the rows the provider returns for a uri, optionally filtered; the cursor is closed
     * before returning.
     */
    static int count(Context context, android.net.Uri uri) {
        return count(context, uri, null);
    }

    static int count(Context context, android.net.Uri uri, String selection) {
        Cursor c = context.getContentResolver().query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void firstLaunchDownloadsTheCatalogueAndOpensLlantas() throws Exception {
        Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent next = siguiente(activity, 30000);

        assertEquals(LlantasActivity.class.getName(), next.getComponent().getClassName());
        // Five llanta rows and three modelo rows, plus image files found through
        // FileUtils.getZipFile, show the whole catalogue reached the provider and storage.
        assertEquals(5, count(context, MaxxisContract.LlantaDb.CONTENT_URI));
        assertEquals(3, count(context, MaxxisContract.ModeloDb.CONTENT_URI));
        assertTrue(FileUtils.getZipFile(context, "llanta_1.png").isFile());
        assertTrue(FileUtils.getZipFile(context, "modelo_12.png").isFile());
        // getFecha must return the catalogue's date string once the download is done.
        assertEquals("2026-01-06-09-00-00", NetUtils.getFecha(context));
        assertArrayEquals(new String[0], servidor.zips());
    }

    @Test
    public void downloadFailureShowsTheMessageAndTheButtonRetries() throws Exception {
        // Stopping the server before launch makes the first download fail.
        servidor.stop();
        Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        View button = activity.findViewById(R.id.button_download);
        // Runs up to 1800 rounds of a looper idle and a 50 ms sleep, about 90 s in all, stopping
        // as soon as any toast appears.
        for (int i = 0; i < 1800 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(context.getString(R.string.message_download_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, button.getVisibility());
        // No next screen starts while the download has failed.
        assertNull(shadowOf(activity).getNextStartedActivity());

        servidor.start();
        button.performClick();
        // With the server back, one click on the retry button completes the same flow as a first
        // launch.
        Intent next = siguiente(activity, 30000);
        assertEquals(LlantasActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, count(context, MaxxisContract.LlantaDb.CONTENT_URI));
    }

    @Test
    public void laterLaunchCreatesTheSyncAccountAndOpensLlantasAfterTheSplash() throws Exception {
        // A stored fecha makes this a later launch, which takes the account and sync path.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("fecha", "2026-01-06-09-00-00").commit();
        Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Account account = GenericAccountService.GetAccount();

        // Exactly one account exists and it equals GetAccount's; it is syncable for the contract's
        // authority and has one sync requested.
        assertArrayEquals(new Account[] {account}, AccountManager.get(context).getAccounts());
        assertEquals(1, ContentResolver.getIsSyncable(account, MaxxisContract.CONTENT_AUTHORITY));
        assertEquals(1, ShadowContentResolver.getStatus(account, MaxxisContract.CONTENT_AUTHORITY).syncRequests);

        Thread.sleep(200);
        // 2900 ms of looper time starts nothing and 200 ms more starts LlantasActivity, so the
        // splash delay lies between 2900 and 3100 ms. The real 200 ms sleep before that gives
        // other threads time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LlantasActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
