package com.quametia.maxxis.app.util;

import android.text.Html;
import android.widget.TextView;

public class UIUtils {

    /**
     * Shows the text as HTML when it holds a tag, and as plain text otherwise.
     */
    public static void setTextMaybeHtml(TextView view, String text) {
        // Any text holding both characters is parsed as HTML, even when they form no tag. Null
        // text throws.
        if (text.contains("<") && text.contains(">")) {
            view.setText(Html.fromHtml(text));
        } else {
            view.setText(text);
        }
    }
}
