/*
 * Runs one sync pass by calling NetUtils.syncData with the adapter's context, ignoring the
 * account, extras, authority and provider client it is given. Failures are reported back to the
 * sync framework through SyncResult instead of being thrown.
 */
package com.quametia.maxxis.app.sync;

import static com.quametia.maxxis.app.util.LogUtils.LOGE;
import static com.quametia.maxxis.app.util.LogUtils.makeLogTag;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.quametia.maxxis.app.util.NetUtils;

import java.io.IOException;

/**
 * Runs NetUtils.syncData, which asks the server for what changed since the stored date.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = makeLogTag(SyncAdapter.class);

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		try {
			NetUtils.syncData(getContext());
		} catch (IOException e) {
			LOGE(TAG, "Error reading from network", e);
			// A network failure only bumps the IO exception count, which SyncResult treats as a
			// soft error; a runtime exception is not caught here.
			syncResult.stats.numIoExceptions++;
		} catch (RemoteException e) {
			LOGE(TAG, "Error updating database", e);
			// Both database exceptions set databaseError, which SyncResult counts as a hard error.
			syncResult.databaseError = true;
		} catch (OperationApplicationException e) {
			LOGE(TAG, "Error updating database", e);
			syncResult.databaseError = true;
		}
	}
}
