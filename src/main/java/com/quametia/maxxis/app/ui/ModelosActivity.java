/*
 * Shows, in a grid, the models linked to one tire id, loaded through a CursorLoader from the
 * model–tire content URI, and offers a button that opens an email chooser with two tire sizes and
 * the loaded model names. The id and both size strings come from the launching intent on first
 * creation and from saved state after a recreate, and onSaveInstanceState writes them back under
 * the same keys. onLoadFinished refills the list the grid adapter reads and rebuilds the
 * model-name text the email button uses, so the message always reflects the last delivered cursor.
 */
package com.quametia.maxxis.app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quametia.maxxis.app.R;
import com.quametia.maxxis.app.model.Modelo;
import com.quametia.maxxis.app.provider.MaxxisContract;
import com.quametia.maxxis.app.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class ModelosActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

	private Context mContext;
    private static final String TAG = LogUtils.makeLogTag(ModelosActivity.class);
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
    private ModelosGridAdapter adapter;
    /**
     * Tire id passed as the only selection argument in onCreateLoader; getStringExtra returns null
     * when the launching intent lacks the extra.
     */
    private String id = "";
    private String llantaUno = "";
    private String llantaDos = "";
    /**
     * HTML fragment rebuilt on each load, each model name preceded by " <br>"; it stays empty
     * until the first cursor arrives.
     */
    private String modelosExistentes = "";
    private ImageButton buttonMessage;
    private static final String KEY_ID = "id";
    private static final String KEY_LLANTA_UNO = "llanta_uno";
    private static final String KEY_LLANTA_DOS = "llanta_dos";
    /**
     * One third of the screen width in pixels, handed to the row binder for every cell; a 1080 px
     * wide screen gives 360.
     */
    private int width3 = 0;
    /**
     * Aliases the a-table columns to id, nombre and imagen, which are the names onLoadFinished
     * reads; the selection in onCreateLoader relies on the provider query naming its tables a and
     * b.
     */
    private static final String[] PROJECTION_MODELOS = {"a.modelo_id as id",
            "a.modelo_nombre as nombre",
            "a.modelo_imagen as imagen"};
    /**
     * The same list object is given to the adapter, so loads must change it in place for the grid
     * to see new rows.
     */
    private ArrayList<Modelo> list = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modelos);

        mContext = this;

        // Saved state wins over the intent so values survive a rotation even if the intent is
        // replaced.
        if (savedInstanceState != null) {
            id = savedInstanceState.getString(KEY_ID);
            llantaUno = savedInstanceState.getString(KEY_LLANTA_UNO);
            llantaDos = savedInstanceState.getString(KEY_LLANTA_DOS);
        } else {
            id = getIntent().getStringExtra(KEY_ID);
            llantaUno = getIntent().getStringExtra(KEY_LLANTA_UNO);
            llantaDos = getIntent().getStringExtra(KEY_LLANTA_DOS);
        }

        mCallbacks = this;

        list = new ArrayList<Modelo>();

        adapter = new ModelosGridAdapter(this, list);
        GridView gv = (GridView) findViewById(R.id.grid_view);
        gv.setAdapter(adapter);

        buttonMessage = (ImageButton) findViewById(R.id.button_message);
        buttonMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactIntent = new Intent(Intent.ACTION_SEND);
                contactIntent.setType("message/rfc822");
                String[] emailList = {"contacto@distribuidor.example"};
                contactIntent.putExtra(Intent.EXTRA_EMAIL, emailList);
                contactIntent.putExtra(Intent.EXTRA_SUBJECT, "MaxxisApp: Solicitar información");

                // Html.fromHtml turns the <br> tags into line breaks in the styled text placed in
                // EXTRA_TEXT.
                String s1 = "Medidas de mi llanta: " + llantaUno + ".<br><br>";
                String s2 = "Medidas de la llanta a comprar: " + llantaDos + ".<br><br>";
                String s3 = "Modelos existentes: " + modelosExistentes;

                contactIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(s1 + s2 + s3));
                try {
                    // With no app able to handle the send intent, startActivity throws and a long
                    // toast is shown instead.
                    startActivity(Intent.createChooser(contactIntent, "Contacto"));
                } catch (ActivityNotFoundException ex) {
                    longToast(R.string.message_no_intent);
                }
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width3 = metrics.widthPixels / 3;

        // Loader id 0; after a recreate initLoader reuses the running loader and redelivers its
        // last cursor instead of querying again.
        getSupportLoaderManager().initLoader(0, null, mCallbacks);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The parameter id shadows the field, which is why the selection argument uses this.id.
        String mSelection = "b.llanta_id= ? AND a.modelo_id= b.modelo_id";
        String[] mSelectionArgs = {this.id};
        String mOrderBy = "";

        return new CursorLoader(this, MaxxisContract.ModeloLlantaDb.CONTENT_URI, PROJECTION_MODELOS, mSelection, mSelectionArgs, mOrderBy);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each delivery, a new cursor or the one kept over a recreate, replaces the list.
        list.clear();
        modelosExistentes = "";
        if (cursor != null && cursor.getCount() > 0) {
            // Rewinds first, because a redelivered cursor may already sit past its last row from
            // an earlier pass.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                int modelo_id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                String modelo_nombre = cursor.getString(cursor.getColumnIndexOrThrow("nombre"));
                String modelo_imagen = cursor.getString(cursor.getColumnIndexOrThrow("imagen"));

                Modelo modelo = new Modelo();
                modelo.modelo_id = modelo_id;
                modelo.modelo_nombre = modelo_nombre;
                modelo.modelo_imagen = modelo_imagen;

                list.add(modelo);

                // With models named A and B the text becomes " <br>A <br>B".
                modelosExistentes = modelosExistentes + " <br>" + modelo.modelo_nombre;
            }
        } else {
            LogUtils.LOGD(TAG, "No existen resultados");
        }
        adapter.notifyDataSetChanged();
        LogUtils.LOGI(TAG, "Tamaño respuesta: " + cursor.getCount() + ", Lista size: " + list.size());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        list = null;
        adapter.notifyDataSetChanged();
    }

    /**
     * Grid adapter over the activity's model list; item ids are simply positions, and each cell is
     * bound with the shared third-of-screen width.
     */
    private class ModelosGridAdapter extends BaseAdapter {
        private final Context mContext;
        private final List<Modelo> modelos;

        public ModelosGridAdapter(final Context context, final ArrayList<Modelo> modelosDataItems) {
            mContext = context;
            modelos = modelosDataItems;
        }

        @Override
        public int getCount() {
            return modelos.size();
        }

        @Override
        public Object getItem(final int position) {
            return modelos.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup container) {
            Modelo modelo = (Modelo) getItem(position);
            View v = convertView;
            // Inflates only when the grid has no recycled view to reuse.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.grid_item_modelo, container, false);
            }
            ModeloRowViewBinder.bindActivityView(v, modelo, position, width3);
            return v;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Persists the three intent values so onCreate can restore them instead of rereading the
        // intent.
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ID, id);
        outState.putString(KEY_LLANTA_UNO, llantaUno);
        outState.putString(KEY_LLANTA_DOS, llantaDos);
    }

    public void longToast(int str_id) {
        Toast toast = Toast.makeText(mContext, getString(str_id), Toast.LENGTH_LONG);
        toast.show();
    }

}
