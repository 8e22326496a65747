/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry reached here serves: a
 * support-v4 FragmentActivity whose support action bar wraps the framework's own. Only the
 * members the app calls.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		// A new wrapper each call and never null, unlike appcompat, which may return null.
		return new ActionBar(getActionBar());
	}
}
