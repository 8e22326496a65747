/*
 * Drives a two-tyre size comparison screen. For each tyre the user picks a width, then a profile,
 * then a rim from dialogs, and each choice reloads the next list through a cursor loader. The
 * compare button chains two loader lookups, one for the first size and one for the second. Once
 * both sizes are found, showResult computes a percentage difference in overall diameter and a
 * width difference. It then colours and fills the result views, and runs a background thread that
 * animates the progress wheel before fading the results in.
 */
package com.quametia.maxxis.app.ui;

import static com.quametia.maxxis.app.util.LogUtils.LOGD;
import static com.quametia.maxxis.app.util.LogUtils.LOGI;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quametia.maxxis.app.R;
import com.quametia.maxxis.app.provider.MaxxisContract;
import com.quametia.maxxis.app.util.FileUtils;
import com.quametia.maxxis.app.util.LogUtils;
import com.quametia.maxxis.app.util.UIUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as its own loader callbacks for all eight loader ids and receives list selections back
 * from MedidasDialogFragment through onSelectItem.
 */
public class LlantasActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		MedidasDialogFragment.MedidasDialogFragmentListener {

	private static final String TAG = LogUtils
			.makeLogTag(LlantasActivity.class);

	/**
	 * Each measure projection renames its column to "valor", so the six adapters can bind one
	 * column name and onCreateLoader can sort every list with the same "valor asc".
	 */
	private static final String[] PROJECTION_ANCHO = { BaseColumns._ID,
			"llanta_ancho as valor" };

	private static final String[] PROJECTION_PERFIL = { BaseColumns._ID,
			"llanta_perfil as valor" };

	private static final String[] PROJECTION_RIN = { BaseColumns._ID,
			"llanta_rim as valor" };

	/**
	 * Used by both comparison lookups; onLoadFinished reads only the id and image columns from the
	 * first row.
	 */
	private static final String[] PROJECTION_COMPARA = { BaseColumns._ID,
			"llanta_id", "llanta_imagen" };

	/**
	 * Each id is used three ways: as a loader id, as the option passed to the dialog, and as the
	 * opcion value handed back to onSelectItem, so these must stay distinct.
	 */
	private static final int ANCHO_UNO_ID = 0x00;
	private static final int PERFIL_UNO_ID = 0x01;
	private static final int RIN_UNO_ID = 0x02;
	private static final int ANCHO_DOS_ID = 0x03;
	private static final int PERFIL_DOS_ID = 0x04;
	private static final int RIN_DOS_ID = 0x05;
	/**
	 * LLANTA_ID looks up the first tyre's size, and COMPARA_ID looks up the second; COMPARA_ID is
	 * only started after LLANTA_ID returns a row.
	 */
	private static final int LLANTA_ID = 0x06;
	private static final int COMPARA_ID = 0x07;

	/**
	 * Extra keys for the intent that opens ModelosActivity from the models button.
	 */
	private static final String KEY_ID = "id";

	private static final String KEY_LLANTA_UNO = "llanta_uno";

	private static final String KEY_LLANTA_DOS = "llanta_dos";

	/**
	 * The six adapters are created with no cursor in initializeViews and receive their cursors in
	 * onLoadFinished; they are handed to the dialog in showMedidasDialog.
	 */
	SimpleCursorAdapter adapterAnchoUno;

	SimpleCursorAdapter adapterPerfilUno;

	SimpleCursorAdapter adapterRinUno;

	SimpleCursorAdapter adapterAnchoDos;

	SimpleCursorAdapter adapterPerfilDos;

	SimpleCursorAdapter adapterRinDos;

	private FrameLayout frameLayoutContenedorUno;

	private ImageView imageViewLlantaUno;

	private ProgressWheel progressWheel;

	private TextView textViewLlantaUno;

	private TextView textViewLlantaDos;

	private ImageView imageViewLlantaDos;

	/**
	 * Shared step counter for the wheel animation. The background loop increments it, while
	 * showResult and resetComparacion on the UI thread reset it or set it to its end value of 361.
	 */
	final AtomicInteger progress = new AtomicInteger();

	private LinearLayout linearLayoutMensaje;

	private TextView textViewMensajeUno;

	private TextView textViewMensajeDos;

	private TextView textViewMensajeTres;

	private TextView textViewMensajeCuatro;

	private Button buttonAnchoUno;

	private Button buttonPerfilUno;

	private Button buttonRinUno;

	private Button buttonAnchoDos;

	private Button buttonPerfilDos;

	private Button buttonRinDos;

	private Button buttonComparar;

	private ImageButton buttonCerrar;

	private ImageButton buttonAbrir;

	private ImageButton buttonAyuda;

	private ImageButton buttonAyudaMedidas;

	private ImageButton buttonModelos;

	/**
	 * Set true by showResult before it starts the animation thread and set false by that thread
	 * when it finishes, so showResult never starts a second thread while one is marked running.
	 */
	volatile boolean running;

	private ImageView imageViewCheck;

	private LinearLayout linearLayoutMedidas;

	private ScrollView scrollViewMedidas;

	private Context mContext;

	private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

	/**
	 * Empty until a comparison lookup finds a row; the compare button clears all four before each
	 * new lookup, so leftover values from an earlier comparison are not reused.
	 */
	private String idUno = "";

	private String imagenUno = "";

	private String idDos = "";

	private String imagenDos = "";

	/**
	 * Read by the fade animation's end listener. It is true only after closeViewMedidas, so the
	 * panel is hidden at the end of a fade-out but stays visible after the fade-in started by the
	 * open button.
	 */
	private boolean isCerrarClicked = false;

	private Runnable runnableProgress = null;

	/**
	 * The six chosen measures, stored as the text shown in the lists. An empty string means
	 * nothing has been picked yet; the parse in getTolerancia then fails and the result stays 0.
	 */
	private String anchoUno = "";

	private String perfilUno = "";

	private String rinUno = "";

	private String anchoDos = "";

	private String perfilDos = "";

	private String rinDos = "";

	/**
	 * Filled by calculateMeasures from the screen width and used for layout sizes and image
	 * resizing, so they must be set before initializeViews and loadInitialImages run.
	 */
	private int width2 = 0;

	private int width1_3 = 0;

	private int width1_5 = 0;

	private int width1_5_2 = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_llantas);
		mContext = this;
		mCallbacks = this;

		// The order matters: the widths are needed by the layout params in initializeViews and by
		// the resizing in loadInitialImages.
		calculateMeasures();
		initializeViews();
		loadInitialImages();
		// Only the two width lists load at start. The profile and rim lists depend on earlier
		// choices and are started from onSelectItem.
		getSupportLoaderManager().initLoader(ANCHO_UNO_ID, null, mCallbacks);
		getSupportLoaderManager().initLoader(ANCHO_DOS_ID, null, mCallbacks);

	}

	/**
	 * With a 1080 px wide display: width2 = 540, width1_3 = round(830.77) = 831, width1_5 = 720
	 * and width1_5_2 = 360.
	 */
	public void calculateMeasures() {
		// Get full window width
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;

		// Config width for various field
		width2 = width / 2;
		width1_3 = Math.round((width / 1.3f));
		width1_5 = Math.round((width / 1.5f));
		width1_5_2 = width1_5 / 2;

		LOGD(TAG, "Width image llanta: " + width1_5);
	}

	public void initializeViews() {
		buttonAyuda = (ImageButton) findViewById(R.id.button_ayuda);
		buttonAyudaMedidas = (ImageButton) findViewById(R.id.button_ayuda_medidas);
		buttonAbrir = (ImageButton) findViewById(R.id.button_abrir);
		buttonModelos = (ImageButton) findViewById(R.id.button_modelos);
		frameLayoutContenedorUno = (FrameLayout) findViewById(R.id.frame_layout_contenedor_uno);
		imageViewLlantaUno = (ImageView) findViewById(R.id.image_view_llanta_uno);
		imageViewLlantaDos = (ImageView) findViewById(R.id.image_view_llanta_dos);
		progressWheel = (ProgressWheel) findViewById(R.id.progressBar);
		textViewLlantaUno = (TextView) findViewById(R.id.text_view_llanta_uno);
		textViewLlantaDos = (TextView) findViewById(R.id.text_view_llanta_dos);
		imageViewCheck = (ImageView) findViewById(R.id.image_view_check);
		linearLayoutMensaje = (LinearLayout) findViewById(R.id.linear_layout_mensaje);
		textViewMensajeUno = (TextView) findViewById(R.id.text_view_mensaje_uno);
		textViewMensajeDos = (TextView) findViewById(R.id.text_view_mensaje_dos);
		textViewMensajeTres = (TextView) findViewById(R.id.text_view_mensaje_tres);
		textViewMensajeCuatro = (TextView) findViewById(R.id.text_view_mensaje_cuatro);
		linearLayoutMedidas = (LinearLayout) findViewById(R.id.linear_layout_medidas);
		scrollViewMedidas = (ScrollView) findViewById(R.id.scroll_view_medidas);
		buttonCerrar = (ImageButton) findViewById(R.id.button_cerrar);
		buttonAnchoUno = (Button) findViewById(R.id.button_ancho_uno);
		buttonPerfilUno = (Button) findViewById(R.id.button_perfil_uno);
		buttonRinUno = (Button) findViewById(R.id.button_rin_uno);
		buttonAnchoDos = (Button) findViewById(R.id.button_ancho_dos);
		buttonPerfilDos = (Button) findViewById(R.id.button_perfil_dos);
		buttonRinDos = (Button) findViewById(R.id.button_rin_dos);
		buttonComparar = (Button) findViewById(R.id.button_comparar);

		// Position image llanta 1, half of it beyond the right edge
		FrameLayout.LayoutParams frameLayoutImage = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// width1_5_2 is half of width1_5, the size the tyre images are resized to, so the negative
		// right margin equals half the image width.
		frameLayoutImage.setMargins(0, 0, -width1_5_2, 0);
		frameLayoutImage.gravity = Gravity.RIGHT
				| Gravity.CENTER_VERTICAL;
		imageViewLlantaUno.setLayoutParams(frameLayoutImage);

		// Set ActionListener
		View.OnClickListener listenerButtonMedidas = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Maps each measure button to its id, so the dialog shows that id's adapter and
				// returns the choice with that id.
				switch (v.getId()) {
				case R.id.button_ancho_uno:
					showMedidasDialog(ANCHO_UNO_ID);
					break;
				case R.id.button_perfil_uno:
					showMedidasDialog(PERFIL_UNO_ID);
					break;
				case R.id.button_rin_uno:
					showMedidasDialog(RIN_UNO_ID);
					break;
				case R.id.button_ancho_dos:
					showMedidasDialog(ANCHO_DOS_ID);
					break;
				case R.id.button_perfil_dos:
					showMedidasDialog(PERFIL_DOS_ID);
					break;
				case R.id.button_rin_dos:
					showMedidasDialog(RIN_DOS_ID);
					break;
				}

			}
		};

		buttonAnchoUno.setOnClickListener(listenerButtonMedidas);
		buttonPerfilUno.setOnClickListener(listenerButtonMedidas);
		buttonRinUno.setOnClickListener(listenerButtonMedidas);
		buttonAnchoDos.setOnClickListener(listenerButtonMedidas);
		buttonPerfilDos.setOnClickListener(listenerButtonMedidas);
		buttonRinDos.setOnClickListener(listenerButtonMedidas);

		// Setea el listener de ayuda
		View.OnClickListener listenerAyuda = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent ayudaIntent = new Intent(mContext, AyudaActivity.class);
				startActivity(ayudaIntent);
			}
		};

		buttonAyuda.setOnClickListener(listenerAyuda);
		buttonAyudaMedidas.setOnClickListener(listenerAyuda);

		buttonAbrir.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the flag first stops the fade listener from hiding the panel again when
				// this fade-in ends.
				isCerrarClicked = false;
				setVisibilityMedidas(View.VISIBLE);
				ViewPropertyAnimator.animate(linearLayoutMedidas).setDuration(
						600);
				ViewPropertyAnimator.animate(linearLayoutMedidas).alpha(1.0f);
			}

		});

		buttonModelos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent modelosIntent = new Intent(mContext,
						ModelosActivity.class);
				// Passes the second tyre's id, which stays empty until a comparison has found that
				// tyre.
				modelosIntent.putExtra(KEY_ID, idDos);
				modelosIntent.putExtra(KEY_LLANTA_UNO, "Ancho: " + anchoUno
						+ ", Alto: " + perfilUno + ", Rin:" + rinUno);
				modelosIntent.putExtra(KEY_LLANTA_DOS, "Ancho: " + anchoDos
						+ ", Alto: " + perfilDos + ", Rin:" + rinDos);
				startActivity(modelosIntent);
			}
		});

		buttonCerrar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeViewMedidas();
			}

		});

		buttonComparar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Clearing these first means that if a lookup finds no row, the earlier
				// comparison's ids and images are not left behind.
				idUno = "";
				idDos = "";
				imagenUno = "";
				imagenDos = "";

				// restartLoader is used rather than initLoader so that each press runs a fresh
				// query with the current selections instead of reusing the previous loader's
				// result.
				getSupportLoaderManager().restartLoader(LLANTA_ID, null,
						mCallbacks);
			}
		});

		// Profile and rim stay disabled until onLoadFinished delivers their lists, which happens
		// only after the preceding measure has been chosen.
		buttonPerfilUno.setEnabled(false);
		buttonRinUno.setEnabled(false);
		buttonPerfilDos.setEnabled(false);
		buttonRinDos.setEnabled(false);

		// A zero-duration fade to alpha 0 starts the measures panel invisible, so the first
		// fade-in from the open button has something to animate.
		ViewPropertyAnimator.animate(linearLayoutMedidas).setDuration(0);
		ViewPropertyAnimator.animate(linearLayoutMedidas).alpha(0.0f);
		// This listener stays in place until closeViewMedidas sets one with the same behaviour.
		ViewPropertyAnimator.animate(linearLayoutMedidas).setListener(
				new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (isCerrarClicked) {
							setVisibilityMedidas(View.GONE);
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});

		// The models button stays hidden until showResult has a comparison to pass on.
		ViewPropertyAnimator.animate(buttonModelos).setDuration(0);
		ViewPropertyAnimator.animate(buttonModelos).alpha(0.0f);
		buttonModelos.setVisibility(View.GONE);

		runnableProgress = new Runnable() {

			public void run() {
				// This runs on a background thread started from showResult and advances the wheel
				// 361 times, sleeping 3 ms between steps, which is about one second in all.
				// showResult sets running before it starts the thread.
				// The loop reads the field on each pass, so resetComparacion can end it from the
				// UI thread by setting progress to 361.
				while (progress.get() < 361) {

					progressWheel.incrementProgress();
					progress.incrementAndGet();

					try {
						Thread.sleep(3);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// These run only once the loop ends, whether it counted to 361 or resetComparacion
				// forced the counter there.
				ViewPropertyAnimator.animate(linearLayoutMensaje).setDuration(
						1000);
				ViewPropertyAnimator.animate(linearLayoutMensaje).alpha(1.0f);

				ViewPropertyAnimator.animate(imageViewCheck).setDuration(1000);
				ViewPropertyAnimator.animate(imageViewCheck).alpha(1.0f);

				ViewPropertyAnimator.animate(textViewLlantaUno).setDuration(
						1000);
				ViewPropertyAnimator.animate(textViewLlantaUno).alpha(1.0f);

				ViewPropertyAnimator.animate(textViewLlantaDos).setDuration(
						1000);
				ViewPropertyAnimator.animate(textViewLlantaDos).alpha(1.0f);

				// Clearing the flag last lets the next showResult start a new thread.
				running = false;

			}
		};

		ViewPropertyAnimator.animate(linearLayoutMensaje).setDuration(0);
		ViewPropertyAnimator.animate(linearLayoutMensaje).alpha(0.0f);

		ViewPropertyAnimator.animate(imageViewCheck).setDuration(0);
		ViewPropertyAnimator.animate(imageViewCheck).alpha(0.0f);

		ViewPropertyAnimator.animate(textViewLlantaUno).setDuration(0);
		ViewPropertyAnimator.animate(textViewLlantaUno).alpha(0.0f);

		ViewPropertyAnimator.animate(textViewLlantaDos).setDuration(0);
		ViewPropertyAnimator.animate(textViewLlantaDos).alpha(0.0f);

		// Config width for frame contain llanta 1
		RelativeLayout.LayoutParams layoutParamsContainLl = new RelativeLayout.LayoutParams(
				width2, RelativeLayout.LayoutParams.FILL_PARENT);
		frameLayoutContenedorUno.setLayoutParams(layoutParamsContainLl);

		// Config width progressWheel
		RelativeLayout.LayoutParams layoutParamsBar = new RelativeLayout.LayoutParams(
				width1_3, width1_3);
		layoutParamsBar.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		progressWheel.setLayoutParams(layoutParamsBar);

		// Every adapter maps the aliased "valor" column to text1 of the custom spinner item.
		adapterAnchoUno = new SimpleCursorAdapter(mContext,
				R.layout.custom_spinner_item, null,
				new String[] { "valor" },
				new int[] { android.R.id.text1 }, 0);

		adapterPerfilUno = new SimpleCursorAdapter(mContext,
				R.layout.custom_spinner_item, null,
				new String[] { "valor" },
				new int[] { android.R.id.text1 }, 0);

		adapterRinUno = new SimpleCursorAdapter(mContext,
				R.layout.custom_spinner_item, null,
				new String[] { "valor" },
				new int[] { android.R.id.text1 }, 0);

		adapterAnchoDos = new SimpleCursorAdapter(mContext,
				R.layout.custom_spinner_item, null,
				new String[] { "valor" },
				new int[] { android.R.id.text1 }, 0);

		adapterPerfilDos = new SimpleCursorAdapter(mContext,
				R.layout.custom_spinner_item, null,
				new String[] { "valor" },
				new int[] { android.R.id.text1 }, 0);

		adapterRinDos = new SimpleCursorAdapter(mContext,
				R.layout.custom_spinner_item, null,
				new String[] { "valor" },
				new int[] { android.R.id.text1 }, 0);

	}

	/**
	 * The loader id is added to the content URI as a path segment. For the dependent lists, the
	 * earlier choices travel as the param1 and param2 query parameters. The two comparison ids
	 * instead use a selection with three placeholders.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Each of the eight ids handled below replaces this default URI.
		Uri baseUri = MaxxisContract.LlantaDb.CONTENT_URI.buildUpon()
				.appendPath(String.valueOf(id))
				.appendQueryParameter("param", "").build();
		String[] PROJECTION = null;
		String mSelection = "";
		String[] mSelectionArgs = null;
		String mOrderBy = "valor asc";
		switch (id) {
		case ANCHO_UNO_ID:
			PROJECTION = PROJECTION_ANCHO;
			// Width lists have no earlier choice, so both parameters are empty.
			baseUri = MaxxisContract.LlantaDb.CONTENT_URI.buildUpon()
					.appendPath(String.valueOf(id))
					.appendQueryParameter("param1", "")
					.appendQueryParameter("param2", "").build();
			break;
		case PERFIL_UNO_ID:
			PROJECTION = PROJECTION_PERFIL;
			// The profile list is narrowed by the width already chosen; the example value "205"
			// would be sent as param1=205.
			baseUri = MaxxisContract.LlantaDb.CONTENT_URI.buildUpon()
					.appendPath(String.valueOf(id))
					.appendQueryParameter("param1", anchoUno)
					.appendQueryParameter("param2", "").build();
			break;
		case RIN_UNO_ID:
			PROJECTION = PROJECTION_RIN;
			// The rim list is narrowed by both width and profile.
			baseUri = MaxxisContract.LlantaDb.CONTENT_URI.buildUpon()
					.appendPath(String.valueOf(id))
					.appendQueryParameter("param1", anchoUno)
					.appendQueryParameter("param2", perfilUno).build();
			break;
		case ANCHO_DOS_ID:
			PROJECTION = PROJECTION_ANCHO;
			baseUri = MaxxisContract.LlantaDb.CONTENT_URI.buildUpon()
					.appendPath(String.valueOf(id))
					.appendQueryParameter("param1", "")
					.appendQueryParameter("param2", "").build();
			break;
		case PERFIL_DOS_ID:
			PROJECTION = PROJECTION_PERFIL;
			baseUri = MaxxisContract.LlantaDb.CONTENT_URI.buildUpon()
					.appendPath(String.valueOf(id))
					.appendQueryParameter("param1", anchoDos)
					.appendQueryParameter("param2", "").build();
			break;
		case RIN_DOS_ID:
			PROJECTION = PROJECTION_RIN;
			baseUri = MaxxisContract.LlantaDb.CONTENT_URI.buildUpon()
					.appendPath(String.valueOf(id))
					.appendQueryParameter("param1", anchoDos)
					.appendQueryParameter("param2", perfilDos).build();
			break;
		case LLANTA_ID:
			PROJECTION = PROJECTION_COMPARA;
			baseUri = MaxxisContract.LlantaDb.CONTENT_URI_COMPARA;
			mSelection = "llanta_ancho= ? AND "
					+ "llanta_perfil= ? AND "
					+ "llanta_rim= ?";
			// The order is cleared because the comparison projection has no "valor" column to sort
			// by.
			mOrderBy = "";
			// The arguments bind in the same order as the placeholders: width, profile, rim.
			mSelectionArgs = new String[] { anchoUno, perfilUno, rinUno };
			break;
		case COMPARA_ID:
			PROJECTION = PROJECTION_COMPARA;
			baseUri = MaxxisContract.LlantaDb.CONTENT_URI_COMPARA;
			mSelection = "llanta_ancho= ? AND "
					+ "llanta_perfil= ? AND "
					+ "llanta_rim= ?";
			mOrderBy = "";
			mSelectionArgs = new String[] { anchoDos, perfilDos, rinDos };
			break;
		}

		// An empty mSelection with null arguments is passed for the six list ids.
		return new CursorLoader(mContext, baseUri, PROJECTION, mSelection,
				mSelectionArgs, mOrderBy);
	}

	/**
	 * For the list ids, the new cursor is swapped into its adapter and the matching button is
	 * enabled. For the comparison ids, only the first row is read, and it drives the next step of
	 * the chain.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case ANCHO_UNO_ID:
			adapterAnchoUno.swapCursor(data);
			break;
		case PERFIL_UNO_ID:
			adapterPerfilUno.swapCursor(data);
			// The profile and rim buttons become usable only once their list has arrived; the
			// width buttons were never disabled.
			buttonPerfilUno.setEnabled(true);
			break;
		case RIN_UNO_ID:
			adapterRinUno.swapCursor(data);
			buttonRinUno.setEnabled(true);
			break;
		case ANCHO_DOS_ID:
			adapterAnchoDos.swapCursor(data);
			break;
		case PERFIL_DOS_ID:
			adapterPerfilDos.swapCursor(data);
			buttonPerfilDos.setEnabled(true);
			break;
		case RIN_DOS_ID:
			adapterRinDos.swapCursor(data);
			buttonRinDos.setEnabled(true);
			break;
		case LLANTA_ID:
			// A null or empty cursor means no tyre matches the first size; the chain stops there
			// with a toast, and COMPARA_ID is never started.
			if (data != null && data.getCount() > 0) {
				data.moveToFirst();
				idUno = data.getString(data
						.getColumnIndexOrThrow("llanta_id"));
				imagenUno = data
						.getString(data
								.getColumnIndexOrThrow("llanta_imagen"));
				LOGD(TAG, "Llanta 1 OK: " + idUno + " - " + imagenUno);

				// The second lookup starts only after the first succeeds, so showResult is reached
				// only when both sizes exist.
				getSupportLoaderManager().restartLoader(COMPARA_ID, null,
						mCallbacks);
			} else {
				LOGD(TAG, "Llanta 1 no existe");
				longToast(R.string.message_no_llanta_uno);
			}
			break;
		case COMPARA_ID:
			if (data != null && data.getCount() > 0) {
				data.moveToFirst();
				idDos = data.getString(data
						.getColumnIndexOrThrow("llanta_id"));
				imagenDos = data
						.getString(data
								.getColumnIndexOrThrow("llanta_imagen"));
				LOGD(TAG, "Llanta 2 OK: " + idDos + " - " + imagenDos);

				// Reached only at the end of a successful chain, with both ids and images set.
				showResult();
			} else {
				LOGD(TAG, "Llanta 2 no existe");
				longToast(R.string.message_no_llanta_dos);
			}
			break;
		}

	}

	/**
	 * Only the six adapter-backed ids hold a cursor that must be released; the comparison results
	 * are copied into strings in onLoadFinished and the cursor is not kept.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case ANCHO_UNO_ID:
			adapterAnchoUno.swapCursor(null);
			break;
		case PERFIL_UNO_ID:
			adapterPerfilUno.swapCursor(null);
			break;
		case RIN_UNO_ID:
			adapterRinUno.swapCursor(null);
			break;
		case ANCHO_DOS_ID:
			adapterAnchoDos.swapCursor(null);
			break;
		case PERFIL_DOS_ID:
			adapterPerfilDos.swapCursor(null);
			break;
		case RIN_DOS_ID:
			adapterRinDos.swapCursor(null);
			break;

		}

	}

	/**
	 * Resets the result views, computes the diameter difference and width difference from the six
	 * stored measures, and styles and fills the message views. It then loads both tyre images,
	 * closes the measures panel, starts the wheel animation and reveals the models button.
	 */
	public void showResult() {

		// Setting progress to 361 here makes any running loop exit, and it hides the result views
		// before they are refilled.
		resetComparacion();

		double tolerancia = getTolerancia(anchoUno, perfilUno, rinUno,
				anchoDos, perfilDos, rinDos);
		double diferenciaAncho = getDiferenciaAncho(anchoUno, anchoDos);
		// This must come after getTolerancia, because it reads the cm1 and cm2 values that call
		// leaves behind.
		double diferenciaDiametro = getDiferenciaDiametro();

		// Resultados
		boolean compatibles = tolerancia >= -2 && tolerancia <= 2;
		int drawableCheck = 0;
		if (compatibles) {
			progressWheel.setBarColor(getResources().getColor(R.color.orange));
			linearLayoutMensaje.setBackgroundResource(R.drawable.shape_rou_orange);
			drawableCheck = R.drawable.check_ok;
		} else {
			progressWheel.setBarColor(getResources().getColor(R.color.gray));
			linearLayoutMensaje.setBackgroundResource(R.drawable.shape_rou_gray);
			drawableCheck = R.drawable.check_no;
		}

		// A second tyre that is wider, or equal in width, gets the green icon; a narrower one gets
		// the red icon.
		if (diferenciaAncho >= 0) {
			textViewMensajeTres.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ico_verde, 0);
		} else {
			textViewMensajeTres.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ico_rojo, 0);
		}

		if (diferenciaDiametro >= 0) {
			textViewMensajeCuatro.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ico_verde, 0);
		} else {
			textViewMensajeCuatro.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ico_rojo, 0);
		}

		imageViewCheck.setImageResource(drawableCheck);
		UIUtils.setTextMaybeHtml(textViewMensajeUno,
				getString(R.string.message_format_uno));
		UIUtils.setTextMaybeHtml(textViewMensajeDos,
				getString(R.string.message_format_dos, tolerancia));
		UIUtils.setTextMaybeHtml(textViewMensajeTres,
				getString(R.string.message_format_tres, diferenciaAncho));
		UIUtils.setTextMaybeHtml(textViewMensajeCuatro,
				getString(R.string.message_format_cuatro, diferenciaDiametro));
		UIUtils.setTextMaybeHtml(textViewLlantaUno, getString(
				R.string.message_llanta_uno_format, anchoUno, perfilUno, rinUno));
		UIUtils.setTextMaybeHtml(textViewLlantaDos, getString(
				R.string.message_llanta_dos_format, anchoDos, perfilDos, rinDos));

		// An image is loaded only when the lookup returned a non-empty name; otherwise the view
		// keeps the picture it had before.
		if (!TextUtils.isEmpty(imagenUno)) {
			File imageFile1 = FileUtils.getZipFile(mContext, imagenUno);
			Picasso.with(mContext).load(imageFile1).resize(width1_5, width1_5)
					.into(imageViewLlantaUno);

		}
		if (!TextUtils.isEmpty(imagenDos)) {
			File imageFile2 = FileUtils.getZipFile(mContext, imagenDos);
			Picasso.with(mContext).load(imageFile2).resize(width1_5, width1_5)
					.into(imageViewLlantaDos);

		}

		// Closes the measures panel with a fade, so the result can be seen.
		closeViewMedidas();

		// If a previous thread is still marked running, no second one is started. That thread
		// leaves its loop because resetComparacion set the counter to 361, and it then fades the
		// new results in.
		if (!running) {
			progress.set(0);
			progressWheel.resetCount();
			progressWheel.setText("");
			running = true;
			new Thread(runnableProgress).start();
		}

		// Making the button visible before the fade means the animation starts from the alpha 0
		// set in initializeViews.
		buttonModelos.setVisibility(View.VISIBLE);
		ViewPropertyAnimator.animate(buttonModelos).setDuration(600);
		ViewPropertyAnimator.animate(buttonModelos).alpha(1.0f);

	}

	/**
	 * Shows placeholder drawables at the same size that showResult later uses for the found tyres.
	 */
	public void loadInitialImages() {

		Picasso.with(mContext).load(R.drawable.llanta1).resize(width1_5, width1_5)
				.into(imageViewLlantaUno);

		Picasso.with(mContext).load(R.drawable.llanta2).resize(width1_5, width1_5)
				.into(imageViewLlantaDos);

	}

	/**
	 * Fades the measures panel out over 600 ms; the listener hides the panel and its controls once
	 * the fade ends.
	 */
	public void closeViewMedidas() {
		// Must be set before the fade starts, so the end callback sees it and hides the panel.
		isCerrarClicked = true;
		ViewPropertyAnimator.animate(linearLayoutMedidas).setDuration(600);
		ViewPropertyAnimator.animate(linearLayoutMedidas).alpha(0.0f);
		ViewPropertyAnimator.animate(linearLayoutMedidas).setListener(
				new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (isCerrarClicked) {
							setVisibilityMedidas(View.GONE);
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});
	}

	/**
	 * Overall diameters of the first and second tyre, kept from the last successful getTolerancia
	 * call for getDiferenciaDiametro.
	 */
	private double cm1, cm2;

	/**
	 * Each diameter is the rim times 2.5458 plus twice the width/10 times the profile/100. For
	 * 205/55 R16 against 215/55 R16, cm1 = 40.7328 + 22.55 = 63.2828 and cm2 = 40.7328 + 23.65 =
	 * 64.3828. The result is (64.3828 / 63.2828 − 1) × 100 ≈ 1.74.
	 */
	public double getTolerancia(String aUno, String pUno, String rUno,
			String aDos, String pDos, String rDos) {

		double cmPorPulgada = 2.5458;
		double resultado = 0;
		try {
			double pUnoDouble = Double.parseDouble(pUno);
			double rUnoDouble = Double.parseDouble(rUno);
			double aUnoDouble = Double.parseDouble(aUno);
			double pDosDouble = Double.parseDouble(pDos);
			double rDosDouble = Double.parseDouble(rDos);
			double aDosDouble = Double.parseDouble(aDos);

			// Tomando como a = A x D y b = 2C, se calculan a + b de ambos
			// neumáticos.
			// a1
			double a1 = cmPorPulgada * rUnoDouble;
			// b1
			double b1 = 2 * (aUnoDouble / 10) * (pUnoDouble / 100);
			// a1 + b1
			cm1 = a1 + b1;

			// a2
			double a2 = cmPorPulgada * rDosDouble;
			// b2
			double b2 = 2 * (pDosDouble / 100 * aDosDouble / 10);
			// a2 + b2
			cm2 = a2 + b2;

			// (cm2 / cm1 - 1) x 100 = valor
			resultado = (((cm2 / cm1) - 1) * 100);

		} catch (Exception e) {
		}
		// If any of the six strings fails to parse, the exception is swallowed and 0 is returned,
		// which showResult treats as compatible. When parsing fails, cm1 and cm2 are not updated
		// and keep their earlier values.
		return resultado;
	}

	/**
	 * Returns the second width minus the first, divided by 10; 205 against 215 gives 1.0. Returns
	 * 0 if either string does not parse.
	 */
	public double getDiferenciaAncho(String aUno, String aDos) {
		double resultado = 0;
		try {
			double aUnoDouble = Double.parseDouble(aUno);
			double aDosDouble = Double.parseDouble(aDos);

			resultado = (aDosDouble - aUnoDouble) / 10;

		} catch (Exception e) {
		}
		return resultado;
	}

	/**
	 * Takes no arguments, so it depends on getTolerancia having run first. In the example above,
	 * 64.3828 − 63.2828 = 1.1.
	 */
	public double getDiferenciaDiametro() {
		return (cm2 - cm1);
	}

	/**
	 * Called from showResult and onPause. It forces the animation loop to its end value and clears
	 * the wheel, then hides the result message, the check image and both tyre labels at once.
	 */
	public void resetComparacion() {
		progress.set(361);
		progressWheel.stopSpinning();

		progressWheel.resetCount();
		progressWheel.setText("");

		ViewPropertyAnimator.animate(linearLayoutMensaje).setDuration(0);
		ViewPropertyAnimator.animate(linearLayoutMensaje).alpha(0.0f);

		ViewPropertyAnimator.animate(imageViewCheck).setDuration(0);
		ViewPropertyAnimator.animate(imageViewCheck).alpha(0.0f);

		ViewPropertyAnimator.animate(textViewLlantaUno).setDuration(0);
		ViewPropertyAnimator.animate(textViewLlantaUno).alpha(0.0f);

		ViewPropertyAnimator.animate(textViewLlantaDos).setDuration(0);
		ViewPropertyAnimator.animate(textViewLlantaDos).alpha(0.0f);
	}

	private void showMedidasDialog(int opcion) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Any earlier measures dialog with the same tag is removed in the same transaction, so
		// only one is ever shown.
		Fragment prev = fm.findFragmentByTag("dialog_medidas");
		if (prev != null) {
			ft.remove(prev);
		}
		// Adding the transaction to the back stack lets Back close the dialog.
		ft.addToBackStack(null);

		// Create and show the dialog.
		MedidasDialogFragment medidasDialog = null;
		switch (opcion) {
		case ANCHO_UNO_ID:
			medidasDialog = MedidasDialogFragment.newInstance(
					getString(R.string.title_ancho), opcion);
			medidasDialog.setmAdapter(adapterAnchoUno);
			break;
		case PERFIL_UNO_ID:
			medidasDialog = MedidasDialogFragment.newInstance(
					getString(R.string.title_perfil), opcion);
			medidasDialog.setmAdapter(adapterPerfilUno);
			break;
		case RIN_UNO_ID:
			medidasDialog = MedidasDialogFragment.newInstance(
					getString(R.string.title_rin), opcion);
			medidasDialog.setmAdapter(adapterRinUno);
			break;
		case ANCHO_DOS_ID:
			medidasDialog = MedidasDialogFragment.newInstance(
					getString(R.string.title_ancho), opcion);
			medidasDialog.setmAdapter(adapterAnchoDos);
			break;
		case PERFIL_DOS_ID:
			medidasDialog = MedidasDialogFragment.newInstance(
					getString(R.string.title_perfil), opcion);
			medidasDialog.setmAdapter(adapterPerfilDos);
			break;
		case RIN_DOS_ID:
			medidasDialog = MedidasDialogFragment.newInstance(
					getString(R.string.title_rin), opcion);
			medidasDialog.setmAdapter(adapterRinDos);
			break;
		}

		// The six measure buttons are the only callers, and they pass exactly the six ids handled
		// above.
		medidasDialog.show(ft, "dialog_medidas");
	}

	/**
	 * Shows or hides the measures panel together with each of its controls.
	 */
	public void setVisibilityMedidas(int visibility) {
		linearLayoutMedidas.setVisibility(visibility);
		scrollViewMedidas.setVisibility(visibility);
		buttonAnchoUno.setVisibility(visibility);
		buttonPerfilUno.setVisibility(visibility);
		buttonRinUno.setVisibility(visibility);
		buttonAnchoDos.setVisibility(visibility);
		buttonPerfilDos.setVisibility(visibility);
		buttonRinDos.setVisibility(visibility);
		buttonAyudaMedidas.setVisibility(visibility);
		buttonComparar.setVisibility(visibility);
		buttonCerrar.setVisibility(visibility);
	}

	/**
	 * Stores the chosen value under the id the dialog was opened with. Each width or profile
	 * choice restarts the next list's loader and clears every later choice, so a rim can never
	 * belong to a different width or profile.
	 */
	@Override
	public void onSelectItem(DialogFragment dialog, String value, int opcion) {
		LOGI(TAG, "On select item: " + value + ", opcion: " + opcion);
		switch (opcion) {
		case ANCHO_UNO_ID:
			buttonAnchoUno.setText(value);
			anchoUno = value;
			// The profile loader reads anchoUno when it creates its query, so the field is set
			// before the restart.
			getSupportLoaderManager().restartLoader(PERFIL_UNO_ID, null,
					mCallbacks);

			// Reset perfil and rin.
			buttonPerfilUno.setEnabled(false);
			perfilUno = "";
			buttonPerfilUno.setText(R.string.title_perfil);
			// Removing the rim list's cursor keeps it from offering rims for the previous width
			// until a new profile is chosen.
			adapterRinUno.swapCursor(null);
			rinUno = "";
			buttonRinUno.setText(R.string.title_rin);
			buttonRinUno.setEnabled(false);
			break;
		case PERFIL_UNO_ID:
			buttonPerfilUno.setText(value);
			perfilUno = value;
			// The rim loader's query uses both anchoUno and perfilUno, which are already set at
			// this point.
			getSupportLoaderManager().restartLoader(RIN_UNO_ID, null,
					mCallbacks);

			// Reset rin.
			buttonRinUno.setEnabled(false);
			rinUno = "";
			buttonRinUno.setText(R.string.title_rin);
			break;
		case RIN_UNO_ID:
			buttonRinUno.setText(value);
			// The rim choice only stores the value; no loader depends on it until the compare
			// button is pressed.
			rinUno = value;
			break;
		case ANCHO_DOS_ID:
			buttonAnchoDos.setText(value);
			anchoDos = value;
			getSupportLoaderManager().restartLoader(PERFIL_DOS_ID, null,
					mCallbacks);

			// Reset perfil y rin
			buttonPerfilDos.setEnabled(false);
			perfilDos = "";
			buttonPerfilDos.setText(R.string.title_perfil);
			adapterRinDos.swapCursor(null);
			rinDos = "";
			buttonRinDos.setText(R.string.title_rin);
			buttonRinDos.setEnabled(false);
			break;
		case PERFIL_DOS_ID:
			buttonPerfilDos.setText(value);
			perfilDos = value;
			getSupportLoaderManager().restartLoader(RIN_DOS_ID, null,
					mCallbacks);

			// Reset rin
			buttonRinDos.setEnabled(false);
			rinDos = "";
			buttonRinDos.setText(R.string.title_rin);
			break;
		case RIN_DOS_ID:
			buttonRinDos.setText(value);
			rinDos = value;
			break;
		}

	}

	/**
	 * Leaving the screen stops the wheel loop and hides the result views, so a comparison must be
	 * run again to show them.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		resetComparacion();
	}

	/**
	 * Shows the given string resource as a long toast; it is used when a comparison lookup finds
	 * no tyre.
	 */
	public void longToast(int resId) {
		Toast toast = Toast.makeText(mContext, getString(resId),
				Toast.LENGTH_LONG);
		toast.show();
	}
}
