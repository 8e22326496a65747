/*
 * Lets the app own one sync account with no credentials. The service hands the account manager the
 * binder of an inner authenticator, and GetAccount builds that account from a fixed name and the
 * public type. onBind reads the authenticator that onCreate creates, and the service lifecycle
 * runs onCreate first. Of the authenticator's operations, adding an account and confirming
 * credentials return null, and every other one throws UnsupportedOperationException.
 */
package com.quametia.maxxis.app.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Bound service of the authenticator of the app's own sync account, which has no password and
 * no server side: the authenticator does nothing beyond letting that account exist.
 */
public class GenericAccountService extends Service {

	public static final String ACCOUNT_TYPE = "com.quametia.maxxis.app";
	private static final String ACCOUNT_NAME = "Llantas";

	private Authenticator mAuthenticator;

	/**
	 * Builds a new Account on each call. Account equality compares name and type, so every result
	 * equals the others and can be matched against the accounts the system lists.
	 */
	public static Account GetAccount() {
		return new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
	}

	@Override
	public void onCreate() {
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}

	public class Authenticator extends AbstractAccountAuthenticator {

		public Authenticator(Context context) {
			super(context);
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
				String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
			// Returns null instead of throwing, as confirmCredentials below does too.
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
				throws NetworkErrorException {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) throws NetworkErrorException {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) throws NetworkErrorException {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
				throws NetworkErrorException {
			throw new UnsupportedOperationException();
		}
	}
}
