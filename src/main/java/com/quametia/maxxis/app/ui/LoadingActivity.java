/*
 * Start screen that either downloads the app's data or shows a splash before opening
 * LlantasActivity. onCreate chooses by the value from NetUtils.getFecha. On the zero string it
 * runs DownloadAsyncTask. Otherwise it sets up the sync account and schedules a delayed message to
 * the main-thread Handler, whose handler opens LlantasActivity and finishes. A failed download
 * shows a toast and a retry button, which cancels any earlier task and starts a new one; mTask
 * holds the live task and is cleared by cancelAsyncTask and onCancelled.
 */
package com.quametia.maxxis.app.ui;

import static com.quametia.maxxis.app.util.LogUtils.LOGD;
import static com.quametia.maxxis.app.util.LogUtils.LOGE;
import static com.quametia.maxxis.app.util.LogUtils.LOGI;
import static com.quametia.maxxis.app.util.LogUtils.LOGV;
import static com.quametia.maxxis.app.util.LogUtils.makeLogTag;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quametia.maxxis.app.R;
import com.quametia.maxxis.app.sync.SyncUtils;
import com.quametia.maxxis.app.util.NetUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Random;

public class LoadingActivity extends ActionBarActivity {
	private static final String TAG = makeLogTag(LoadingActivity.class);
	/**
	 * Number of sync tries per download; with the backoff below, at most four waits come between
	 * them.
	 */
	private static final int MAX_ATTEMPTS = 5;
	/**
	 * Base wait before the first retry; a random 0 to 999 ms is added, and the wait doubles after
	 * each failure.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random sRandom = new Random();

	private Handler mHandler;

	private Context mContext;

	private ImageView imageViewSplash;
	private ProgressBar progressBarSync;
	private ImageButton buttonDownload;
	private TextView textViewDownload;

	private DownloadAsyncTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		mContext = this;
		String mFecha = NetUtils.getFecha(mContext);

		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthSplash = Math.round(metrics.widthPixels / 1.1f);
		int heightSplash = Math.round(metrics.heightPixels / 1.1f);

		imageViewSplash = (ImageView) findViewById(R.id.image_view_splash);
		progressBarSync = (ProgressBar) findViewById(R.id.progress_bar_sync);
		buttonDownload = (ImageButton) findViewById(R.id.button_download);
		textViewDownload = (TextView) findViewById(R.id.text_view_download);

		// Splash Screen
		RelativeLayout.LayoutParams layoutParamsSplash = new RelativeLayout.LayoutParams(widthSplash, heightSplash);
		layoutParamsSplash.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		imageViewSplash.setLayoutParams(layoutParamsSplash);
		Picasso.with(this).load(R.drawable.splash).fit().centerInside().into(imageViewSplash);

		// Bound to the main looper so the UI work in handleMessage runs on the UI thread, even
		// though initSplashTimer posts from another thread. Any message, whatever its what value,
		// leads to LlantasActivity.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				progressBarSync.setVisibility(View.GONE);

				Intent homeIntent = new Intent(mContext, LlantasActivity.class);
				startActivity(homeIntent);
				finish();
			}
		};

		buttonDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelAsyncTask();

				mTask = new DownloadAsyncTask(mContext);
				mTask.execute("");

				progressBarSync.setVisibility(View.VISIBLE);
				buttonDownload.setVisibility(View.GONE);
				textViewDownload.setVisibility(View.VISIBLE);
			}
		});

		// Only this exact zero string triggers the blocking download; any other value goes
		// straight to the splash path.
		if (mFecha.equals("0000-00-00-00-00-00")) {
			mTask = new DownloadAsyncTask(mContext);
			mTask.execute("");
		} else {
			// CreateSyncAccount requests an expedited sync when the account is new or setup is not
			// yet marked complete, so a refresh can run in the background while the splash shows.
			SyncUtils.CreateSyncAccount(mContext);
			initSplashTimer();
		}
	}

	/**
	 * A screen left during the splash or the download opens no other: the pending message and
	 * the task go with it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
		cancelAsyncTask();
	}

	@Override
	public Intent getParentActivityIntent() {
		// Returning null leaves this screen with no up-navigation parent.
		return null;
	}

	public void initSplashTimer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The message arrives 3000 ms later on the main looper; the thread only posts it
				// and then ends.
				mHandler.sendEmptyMessageDelayed(0, 3000);
			}
		}).start();
	}

	public void longToast(int resId) {
		Toast toast = Toast.makeText(mContext, getString(resId), Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Cancels the task, with interruption, only while it is running. The reference is dropped in
	 * every case, so the next execute uses a fresh task, because an AsyncTask can be executed only
	 * once.
	 */
	public void cancelAsyncTask() {
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
			mTask = null;
		}
		if (mTask != null) {
			mTask = null;
		}
	}

	private class DownloadAsyncTask extends AsyncTask<String, Void, Boolean> {
		private Context mContext;
		private boolean mIsLoading;
		private boolean mHasError;

		public DownloadAsyncTask(Context context) {
			mContext = context;
			init();
		}

		private void init() {
			mHasError = false;
			mIsLoading = true;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			mIsLoading = true;

			try {
				// When offline, no attempt is made and the result is an error.
				if (NetUtils.isOnline(mContext)) {
					// E.g. a random draw of 500 gives waits of 2500, 5000, 10000 and 20000 ms
					// after attempts 1 to 4; if attempt 5 fails, the loop ends without waiting.
					long backoff = BACKOFF_MILLI_SECONDS + sRandom.nextInt(1000);
					for (int i = 1; i <= MAX_ATTEMPTS; i++) {
						LOGV(TAG, "Attempt #" + i + " to sync");
						try {
							NetUtils.syncData(mContext);
							mHasError = false;
							// Success returns false, because the result means "has error".
							return mHasError;
						} catch (IOException e) {
							LOGE(TAG, "Failed to register on attempt " + i, e);

							if (i == MAX_ATTEMPTS) {
								mHasError = true;
								break;
							}

							try {
								LOGV(TAG, "Sleeping for " + backoff + " ms before retry");
								Thread.sleep(backoff);
							} catch (InterruptedException e1) {
								LOGD(TAG, "Thread interrupted: abort remaining retries!");
								// Restores the interrupt flag, since cancel(true) interrupts this
								// thread, and stops retrying.
								Thread.currentThread().interrupt();
								mHasError = true;
								break;
							}
							// increase backoff exponentially
							backoff *= 2;
						}
					}
				} else {
					mHasError = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHasError = true;
			}

			return mHasError;
		}

		@Override
		protected void onPostExecute(Boolean hasError) {
			mIsLoading = false;
			if (mContext != null) {
				progressBarSync.setVisibility(View.GONE);
				textViewDownload.setVisibility(View.GONE);
				// The views are hidden before this check, so a cancelled task still leaves the
				// progress indicators off.
				if (isCancelled())
					return;
				if (!hasError) {
					Intent homeIntent = new Intent(mContext, LlantasActivity.class);
					startActivity(homeIntent);
					finish();
				} else {
					LOGI(TAG, "Ha ocurrido un error al descargar los datos");
					longToast(R.string.message_download_error);
					// Showing the button again lets the user start another download.
					buttonDownload.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected void onCancelled() {
			mIsLoading = false;
			init();
			// Clears the activity's reference so that cancelAsyncTask and the retry button see no
			// live task.
			mTask = null;
		}

		public boolean isLoading() {
			return mIsLoading;
		}

		public boolean hasError() {
			return mHasError;
		}
	}

}
