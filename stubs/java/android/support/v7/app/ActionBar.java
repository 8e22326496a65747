/*
 * Stand-in for appcompat-v7's ActionBar, which no registry reached here serves: it wraps the
 * framework's action bar. Only the members the app calls.
 */
package android.support.v7.app;

public class ActionBar {

	private final android.app.ActionBar mActionBar;

	ActionBar(android.app.ActionBar actionBar) {
		mActionBar = actionBar;
	}

	/**
	 * Hides the framework's bar; appcompat's hides its own.
	 */
	public void hide() {
		mActionBar.hide();
	}
}
