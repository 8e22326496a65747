/*
 * Drives LlantasActivity as a user would, against a test server started before each test and a
 * database filled by NetUtils.syncData before the activity opens. compare opens the measures
 * panel, picks up to six values through pick and presses compare; awaitResult then waits for the
 * progress wheel to reach 360 and the result to fade in. Results are checked by text, by the
 * resource id each drawable came from, and by the centre pixel of tire images. openModelos carries
 * a comparison on into ModelosActivity, whose grid and mail intent the last four tests check.
 */
package com.quametia.maxxis.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quametia.maxxis.app.provider.MaxxisContract;
import com.quametia.maxxis.app.ui.LlantasActivity;
import com.quametia.maxxis.app.ui.ModelosActivity;
import com.quametia.maxxis.app.util.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import dispositivo.Arranque;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LlantasActivityTest {

    /**
     * A new server is started in setUp and stopped in tearDown, so each test gets its own.
     */
    private Servidor servidor;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        servidor = new Servidor(Servidor.CATALOGO);
        servidor.start();
        // The sync runs after the server starts and before the activity is built, so the measure
        // lists have rows to pick from.
        NetUtils.syncData(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(LlantasActivity.class).setup().get();
        idle(200);
    }

    @After
    public void tearDown() {
        servidor.stop();
    }

    /** Runs the main looper for this long, letting loaders and other threads finish. */
    static void idle(int millis) throws InterruptedException {
        // Each of millis / 20 rounds advances the looper 20 ms and sleeps 5 ms of real time for
        // other threads. idle(200) gives 10 rounds, 200 ms of looper time and about 50 ms of real
        // time; anything below 20 runs no rounds.
        for (int i = 0; i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int resId(Drawable drawable) {
        // Drawables are compared by the resource id they were created from rather than by their
        // pixels.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Opens a measure's list and picks the value, as a user taps them. */
    private void pick(int button, String value) throws InterruptedException {
        activity.findViewById(button).performClick();
        idle(100);
        // The click opens the measure's list as the latest dialog. Each adapter item is a cursor
        // on its row, and column 1 is matched with equals against the value.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            Cursor c = (Cursor) dialog.getListView().getAdapter().getItem(i);
            if (c.getString(1).equals(value)) {
                shadowOf(dialog).clickOnItem(i);
                idle(200);
                return;
            }
        }
        // Reached only when no row matches, so a missing value fails the test here rather than
        // later.
        throw new AssertionError(value + " not listed");
    }

    private void compare(String... medidas) throws Exception {
        activity.findViewById(R.id.button_abrir).performClick();
        // Values fill the first tire's width, profile and rim, then the second tire's, in this
        // order. Fewer values leave the rest unpicked, which the not-found test relies on.
        int[] buttons = {R.id.button_ancho_uno, R.id.button_perfil_uno, R.id.button_rin_uno,
                R.id.button_ancho_dos, R.id.button_perfil_dos, R.id.button_rin_dos};
        for (int i = 0; i < medidas.length; i++) {
            pick(buttons[i], medidas[i]);
        }
        activity.findViewById(R.id.button_comparar).performClick();
        idle(300);
    }

    /** Waits for the progress wheel's thread to reach its end and the result to fade in. */
    private void awaitResult() throws Exception {
        View wheel = activity.findViewById(R.id.progressBar);
        // Polling stops at 360, the wheel's step cap, or after ten seconds of real time; then 1200
        // ms more of looper time lets the fade finish.
        long end = System.currentTimeMillis() + 10000;
        while ((Integer) ReflectionHelpers.getField(wheel, "mProgress") < 360 && System.currentTimeMillis() < end) {
            idle(20);
        }
        idle(1200);
    }

    private int centre(int imageView) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(imageView)).getDrawable();
        return drawable.getBitmap().getPixel(drawable.getBitmap().getWidth() / 2, drawable.getBitmap().getHeight() / 2);
    }

    @Test
    public void measuresChainAndPanelOpensAndCloses() throws Exception {
        View panel = activity.findViewById(R.id.scroll_view_medidas);
        assertEquals(View.GONE, panel.getVisibility());
        activity.findViewById(R.id.button_abrir).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Each measure stays disabled until the one before it is picked.
        assertFalse(activity.findViewById(R.id.button_perfil_uno).isEnabled());

        pick(R.id.button_ancho_uno, "205");
        assertTrue(activity.findViewById(R.id.button_perfil_uno).isEnabled());
        pick(R.id.button_perfil_uno, "60");
        assertTrue(activity.findViewById(R.id.button_rin_uno).isEnabled());
        pick(R.id.button_rin_uno, "16");
        assertEquals("205 60 16", text(R.id.button_ancho_uno) + " " + text(R.id.button_perfil_uno) + " "
                + text(R.id.button_rin_uno));

        pick(R.id.button_ancho_uno, "215");
        // Picking a new width resets the profile and rim to their placeholder labels and disables
        // the rim again.
        assertEquals("Perfil Rin", text(R.id.button_perfil_uno) + " " + text(R.id.button_rin_uno));
        assertFalse(activity.findViewById(R.id.button_rin_uno).isEnabled());
        pick(R.id.button_perfil_uno, "45");
        pick(R.id.button_rin_uno, "17");

        activity.findViewById(R.id.button_cerrar).performClick();
        // The panel does not close at once, so 800 ms passes before its visibility is checked.
        idle(800);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void compareWithinToleranceShowsTheResult() throws Exception {
        compare("205", "55", "16", "215", "45", "17");
        awaitResult();
        Arranque.guardar(activity, "_comparacion");

        // 205/55R16: 2.5458 * 16 + 2 * 20.5 * 0.55 = 63.2828; 215/45R17: 43.2786 + 19.35 = 62.6286
        assertEquals("Tolerancia: -1.03 %", text(R.id.text_view_mensaje_dos));
        assertEquals("Diferencia de ancho: 1.00 cm", text(R.id.text_view_mensaje_tres));
        assertEquals("Diferencia de diámetro: -0.65 cm", text(R.id.text_view_mensaje_cuatro));
        assertEquals("Mi llanta: 205/55 R16", text(R.id.text_view_llanta_uno));
        // Within tolerance the result gets check_ok and the orange background; the width line
        // shows ico_verde and the diameter line ico_rojo.
        assertEquals(R.drawable.check_ok, resId(((ImageView) activity.findViewById(R.id.image_view_check)).getDrawable()));
        assertEquals(R.drawable.shape_rou_orange, resId(activity.findViewById(R.id.linear_layout_mensaje).getBackground()));
        assertEquals(R.drawable.ico_verde, resId(((TextView) activity.findViewById(R.id.text_view_mensaje_tres)).getCompoundDrawables()[2]));
        assertEquals(R.drawable.ico_rojo, resId(((TextView) activity.findViewById(R.id.text_view_mensaje_cuatro)).getCompoundDrawables()[2]));
        assertEquals(Color.rgb(0x78, 0x90, 0x9C), centre(R.id.image_view_llanta_uno));
        assertEquals(Color.rgb(0x26, 0xA6, 0x9A), centre(R.id.image_view_llanta_dos));
        // An alpha of 1 shows the fade-in has finished; by then the panel is closed and the models
        // button is shown.
        assertEquals(1f, activity.findViewById(R.id.linear_layout_mensaje).getAlpha(), 0.01f);
        assertEquals(View.GONE, activity.findViewById(R.id.scroll_view_medidas).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_modelos).getVisibility());
    }

    @Test
    public void compareOutsideToleranceShowsGray() throws Exception {
        compare("205", "55", "16", "175", "70", "13");
        awaitResult();

        // By the same formula, 175/70R13 is 2.5458 * 13 + 2 * 17.5 * 0.70 = 57.5954, and (57.5954
        // - 63.2828) / 63.2828 = -8.99 %. That is outside the tolerance, so check_no and the grey
        // background follow.
        assertEquals("Tolerancia: -8.99 %", text(R.id.text_view_mensaje_dos));
        assertEquals(R.drawable.check_no, resId(((ImageView) activity.findViewById(R.id.image_view_check)).getDrawable()));
        assertEquals(R.drawable.shape_rou_gray, resId(activity.findViewById(R.id.linear_layout_mensaje).getBackground()));
        assertEquals(R.drawable.ico_rojo, resId(((TextView) activity.findViewById(R.id.text_view_mensaje_tres)).getCompoundDrawables()[2]));
    }

    @Test
    public void compareWithATireNotFoundShowsItsMessage() throws Exception {
        // With nothing picked, the first tire is missing and its toast shows.
        compare();
        assertEquals(activity.getString(R.string.message_no_llanta_uno), ShadowToast.getTextOfLatestToast());

        // With only the first tire picked, the second tire's toast shows, no tolerance text is
        // written and the models button stays hidden.
        compare("205", "55", "16");
        assertEquals(activity.getString(R.string.message_no_llanta_dos), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.text_view_mensaje_dos));
        assertEquals(View.GONE, activity.findViewById(R.id.button_modelos).getVisibility());
    }

    /** Compares 195/65R15 with 205/55R16, whose models are Sedan 1.6 and Hatchback 1.4, and opens them. */
    private ActivityController<ModelosActivity> openModelos() throws Exception {
        compare("195", "65", "15", "205", "55", "16");
        awaitResult();
        activity.findViewById(R.id.button_modelos).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModelosActivity.class.getName(), intent.getComponent().getClassName());
        // The second tire's measures travel as an extra in exactly this text, with no space after
        // Rin:.
        assertEquals("Ancho: 205, Alto: 55, Rin:16", intent.getStringExtra("llanta_dos"));
        ActivityController<ModelosActivity> modelos = Robolectric.buildActivity(ModelosActivity.class, intent).setup();
        // The idle lets ModelosActivity's grid load.
        idle(1000);
        return modelos;
    }

    @Test
    public void modelosShowsTheModelsOfTheSecondTire() throws Exception {
        Activity modelos = openModelos().get();
        GridView grid = (GridView) modelos.findViewById(R.id.grid_view);

        assertEquals(2, grid.getAdapter().getCount());
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < 2; i++) {
            View item = grid.getChildAt(i);
            String name = ((TextView) item.findViewById(R.id.text_view_nombre)).getText().toString();
            names.add(name);
            BitmapDrawable image = (BitmapDrawable) ((ImageView) item.findViewById(R.id.image_view_modelo)).getDrawable();
            // Image colour is checked by model name, since the test does not fix the order of
            // names; the two cell backgrounds are checked by position.
            assertEquals(name.startsWith("Sedan") ? Color.rgb(0xEC, 0x40, 0x7A) : Color.rgb(0x29, 0xB6, 0xF6),
                    image.getBitmap().getPixel(image.getBitmap().getWidth() / 2, image.getBitmap().getHeight() / 2));
            assertEquals(i == 0 ? R.drawable.shape_str_white_uno : R.drawable.shape_str_white_dos, resId(item.getBackground()));
        }
        // Comparing sets ignores the order in which the two names appear.
        assertEquals(new HashSet<String>(Arrays.asList("Sedan 1.6", "Hatchback 1.4")), names);
    }

    @Test
    public void modelosListsEachModelOnceAfterADataChangeAndARecreate() throws Exception {
        ActivityController<ModelosActivity> controller = openModelos();
        ContentValues link = new ContentValues();
        link.put("modelo_id", 12);
        link.put("llanta_id", 2);
        link.put("modelollanta_eliminado", 0);
        // Adds a link row through the content resolver. The open grid grows from two to three
        // entries, so its data follows provider changes.
        activity.getContentResolver().insert(MaxxisContract.ModeloLlantaDb.CONTENT_URI, link);
        idle(1000);
        assertEquals(3, ((GridView) controller.get().findViewById(R.id.grid_view)).getAdapter().getCount());

        // After a recreate the count stays at three, so the rebuilt screen lists no model twice.
        controller.recreate();
        idle(1000);
        assertEquals(3, ((GridView) controller.get().findViewById(R.id.grid_view)).getAdapter().getCount());
        controller.get().findViewById(R.id.button_message).performClick();
        String text = shadowOf(controller.get()).getNextStartedActivity()
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // indexOf equals lastIndexOf when the text holds SUV 2.0 at most once; the next assertion
        // rules out it being absent.
        assertEquals(text.indexOf("SUV 2.0"), text.lastIndexOf("SUV 2.0"));
        assertTrue(text, text.contains("SUV 2.0") && text.contains("Sedan 1.6"));
    }

    @Test
    public void messageSendsTheMeasuresAndModelsByMail() throws Exception {
        Activity modelos = openModelos().get();
        modelos.findViewById(R.id.button_message).performClick();

        Intent chooser = shadowOf(modelos).getNextStartedActivity();
        // The button wraps an ACTION_SEND mail intent in a chooser. The mail carries one recipient
        // address and a text with both tires' measures and both models.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"contacto@distribuidor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        for (String part : new String[] {"Ancho: 195, Alto: 65, Rin:15", "Ancho: 205, Alto: 55, Rin:16", "Sedan 1.6", "Hatchback 1.4"}) {
            assertTrue(text, text.contains(part));
        }
        // No SUV model is linked to the second tire in this test, so none may appear.
        assertFalse(text.contains("SUV"));
    }

    @Test
    public void messageWithoutAMailAppShowsItsMessage() throws Exception {
        Activity modelos = openModelos().get();
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, which leads to the message_no_intent toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        modelos.findViewById(R.id.button_message).performClick();

        assertEquals(modelos.getString(R.string.message_no_intent), ShadowToast.getTextOfLatestToast());
    }
}
