package com.quametia.maxxis.app.sync;

import static com.quametia.maxxis.app.util.LogUtils.LOGI;
import static com.quametia.maxxis.app.util.LogUtils.makeLogTag;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.quametia.maxxis.app.accounts.GenericAccountService;

public class SyncUtils {
	private static final String TAG = makeLogTag(SyncUtils.class);

	/**
	 * Period in seconds, as addPeriodicSync expects: 2 * 24 * 60 * 60 = 172800, i.e. every two
	 * days.
	 */
	private static final long SYNC_FREQUENCY = 2 * 24 * 60 * 60;

	private static final String CONTENT_AUTHORITY = "com.quametia.maxxis.app";

	private static final String PREF_SETUP_COMPLETE = "setup_complete";

	public static void CreateSyncAccount(Context context) {
		boolean newAccount = false;
		boolean setupComplete = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SETUP_COMPLETE,
				false);

		// Create an account if it doesn't exist.
		Account account = GenericAccountService.GetAccount();
		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		// addAccountExplicitly returns false when the account already exists, so the sync settings
		// below are applied only on first creation.
		if (accountManager.addAccountExplicitly(account, null, null)) {
			// Inform the ContentResolver that this account is eligible for
			// sync.
			ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY, 1);

			// Inform the ContentResolver that the sync adapter wants to be
			// called when the network tickles.
			ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, true);

			// Recommend a schedule for automatic synchronization. The system
			// may take into account other factors to preserver battery life,
			// opportunistically sync, and possibly otherwise optionally adjust
			// your requested schedule.
			ContentResolver.addPeriodicSync(account, CONTENT_AUTHORITY, new Bundle(), SYNC_FREQUENCY);

			newAccount = true;
		}

		// Refresh once for a new account, and also when the account exists but the flag was never
		// written, e.g. after the preference data was cleared.
		if (newAccount || !setupComplete) {
			LOGI(TAG, "TriggerRefresh, New account: " + newAccount + ", SetupComplete: " + setupComplete);
			TriggerRefresh();
			// The flag is written only after the refresh request, so a run that fails before this
			// point retries on the next launch.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SETUP_COMPLETE, true).commit();
		}
	}

	public static void TriggerRefresh() {
		Bundle bundle = new Bundle();
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		// Manual plus expedited asks the sync manager to run now, ahead of the periodic schedule.
		ContentResolver.requestSync(GenericAccountService.GetAccount(), CONTENT_AUTHORITY, bundle);
	}
}
