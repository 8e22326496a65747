/*
 * Thin wrappers over android.util.Log, one per level, passing the tag, message and optional cause
 * through unchanged. makeLogTag gives the class's simple name, so SyncAdapter logs under the tag
 * SyncAdapter.
 */
package com.quametia.maxxis.app.util;

import android.util.Log;

public class LogUtils {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void LOGV(final String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGD(final String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGI(final String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGW(final String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
