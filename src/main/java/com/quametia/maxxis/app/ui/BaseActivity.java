package com.quametia.maxxis.app.ui;

import android.support.v7.app.ActionBarActivity;

/**
 * Common base of the app's screens that show the action bar.
 */
public abstract class BaseActivity extends ActionBarActivity {
}
