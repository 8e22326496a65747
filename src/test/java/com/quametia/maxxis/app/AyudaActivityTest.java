/*
 * Checks that both help buttons on LlantasActivity start AyudaActivity. It then starts
 * AyudaActivity from the second button's intent and walks its three pages. On each page it checks
 * that the indicator follows along and that the page's fragment shows its text and an image with
 * the expected centre colour.
 */
package com.quametia.maxxis.app;

import static com.quametia.maxxis.app.LlantasActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quametia.maxxis.app.ui.AyudaActivity;
import com.quametia.maxxis.app.ui.LlantasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics gives bitmaps real pixels, which the colour checks read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AyudaActivityTest {

    @Test
    public void helpButtonsOpenThreePagesWithTheirIndicator() throws Exception {
        Activity llantas = Robolectric.buildActivity(LlantasActivity.class).setup().get();
        llantas.findViewById(R.id.button_ayuda_medidas).performClick();
        assertEquals(AyudaActivity.class.getName(), shadowOf(llantas).getNextStartedActivity().getComponent().getClassName());
        llantas.findViewById(R.id.button_ayuda).performClick();
        // getNextStartedActivity removed the first button's intent above, so this one is the
        // second button's.
        Intent intent = shadowOf(llantas).getNextStartedActivity();
        assertEquals(AyudaActivity.class.getName(), intent.getComponent().getClassName());

        FragmentActivity ayuda = Robolectric.buildActivity(AyudaActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) ayuda.findViewById(R.id.pager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(3, adapter.getCount());
        int[] texts = {R.string.message_ayuda_1, R.string.message_ayuda_2, R.string.message_ayuda_3};
        int[] colours = {Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0x43, 0xA0, 0x47), Color.rgb(0x8E, 0x24, 0xAA)};
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            // The idle lets the page change settle, so onPageSelected has reached the indicator
            // before its private mCurrentPage is read.
            idle(600);
            assertEquals(page, (int) (Integer) ReflectionHelpers.getField(ayuda.findViewById(R.id.indicator), "mCurrentPage"));
            // FragmentPagerAdapter tags each fragment with the pager's view id and the page
            // position, so this finds the fragment for the page just shown.
            ViewGroup view = (ViewGroup) ayuda.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
            if (view.getChildCount() == 1) { // support-v4 wraps the fragment's own view
                view = (ViewGroup) view.getChildAt(0);
            }
            // Child 1 of the page layout is the text, and child 0 is the image whose centre pixel
            // is compared.
            assertEquals(ayuda.getString(texts[page]), ((TextView) view.getChildAt(1)).getText().toString());
            BitmapDrawable image = (BitmapDrawable) ((ImageView) view.getChildAt(0)).getDrawable();
            assertEquals(colours[page], image.getBitmap().getPixel(image.getBitmap().getWidth() / 2, image.getBitmap().getHeight() / 2));
        }
    }
}
