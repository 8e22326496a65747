/*
 * Pulls catalogue changes from a web service and applies them to the app's content provider.
 * syncData first posts to the date endpoint for the server's current date, then posts to the data
 * endpoint with the date saved by the last successful sync, parses the JSON, unpacks any
 * referenced image zip into app storage and asks the server to delete it, and then applies inserts
 * and deletes for tires, models and their links in one batch. The new date is saved to default
 * shared preferences only after that batch is applied, so any failure leaves the saved date
 * unchanged and the next run asks from the same point.
 */
package com.quametia.maxxis.app.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quametia.maxxis.app.io.JsonHandler;
import com.quametia.maxxis.app.model.Fecha;
import com.quametia.maxxis.app.model.JsonData;
import com.quametia.maxxis.app.model.Llanta;
import com.quametia.maxxis.app.model.Modelo;
import com.quametia.maxxis.app.model.ModeloLlanta;
import com.quametia.maxxis.app.provider.MaxxisContract;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NetUtils {

    private static final String TAG = LogUtils.makeLogTag(NetUtils.class);

    /**
     * Ends with the date query key, so syncData appends the stored date as its value.
     */
    private static final String DATA_URL = "https://www.servidor.example/servicio/index.php?r=servicios/json&fecha=";
    /**
     * Base to which syncImages appends the zip name given in the JSON.
     */
    private static final String ZIP_URL = "https://www.servidor.example/servicio/";
    /**
     * The zip name is appended as the query value after images have been unpacked.
     */
    private static final String DELETE_ZIP_URL = "https://www.servidor.example/servicio/index.php?r=servicios/borrazip&name=";
    private static final String FECHA_URL = "https://www.servidor.example/servicio/index.php?r=servicios/consultafecha";

    /**
     * Preference key under which the last successful sync date is kept.
     */
    private static final String PROPERTY_FECHA = "fecha";

    /**
     * Returns false when there is no active network, true when one exists and is connected or
     * still connecting.
     */
    public static boolean isOnline(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Called only from syncData after the batch is applied; commit writes synchronously before
     * returning.
     */
    private static void setFecha(Context context, String fecha) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        LogUtils.LOGD(TAG, "Setting last date sync as: " + fecha);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(PROPERTY_FECHA, fecha);
        prefsEditor.commit();
    }

    public static String getFecha(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When no date has been stored yet, this fixed default is returned and sent to the data
        // endpoint.
        String fecha = mPrefs.getString(PROPERTY_FECHA, "0000-00-00-00-00-00");
        LogUtils.LOGD(TAG, "Getting last date sync: " + fecha);
        return fecha;
    }

    /**
     * Used when the local app data is out of sync with the remote data. Reads the JSON app data
     * from the server and inserts it into the content provider.
     */
    public static void syncData(Context mContext)
            throws IOException, RemoteException, OperationApplicationException {
        // Timing covers only the network and parsing steps, logged before the batch is applied.
        long startRemote = System.currentTimeMillis();
        ContentResolver mContentResolver = mContext.getContentResolver();
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        InputStream stream = null;
        HttpURLConnection conn = null;
        // Read before any request, so the data endpoint receives the date from the previous
        // successful sync.
        String fecha = getFecha(mContext);
        Fecha fechaActual;
        try {
            Map<String, String> params = new HashMap<String, String>();
            // The map is empty, so both requests carry an empty form body.
            stream = postStream(conn, FECHA_URL, params);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            // Gson maps the reply onto Fecha; its fecha field is the value saved at the end.
            fechaActual = new Gson().fromJson(reader, Fecha.class);
            // The first stream is closed here because the same variable is reused for the data
            // request.
            if (stream != null) stream.close();
            if (conn != null) conn.disconnect();

            stream = postStream(conn, DATA_URL + fecha, params);
            JsonData jsonData = new JsonHandler(mContext).parse(stream);
            // A null or empty urlzip skips both unpacking and the server-side delete.
            if (!TextUtils.isEmpty(jsonData.urlzip)) {
                syncImages(mContext, jsonData.urlzip);
                String url = DELETE_ZIP_URL + jsonData.urlzip;
                // Reached only if syncImages returned normally; an exception there leaves syncData
                // before the server is told to delete the zip.
                post(url, params);
            }
            batch.addAll(buildContentProviderOperations(jsonData));
        } finally {
            if (stream != null) stream.close();
            if (conn != null) conn.disconnect();
        }
        LogUtils.LOGD(TAG, "Remote sync took " + (System.currentTimeMillis() - startRemote) + "ms");
        // All operations go in one applyBatch call under the contract authority; if it throws,
        // setFecha is never reached.
        mContentResolver.applyBatch(MaxxisContract.CONTENT_AUTHORITY, batch);
        setFecha(mContext, fechaActual.fecha);
    }

    /**
     * Turns the parsed JSON into provider operations in a fixed order: tires, then models, then
     * model–tire links. A record whose eliminado flag is 1 becomes a delete addressed by id, any
     * other value becomes an insert carrying every field. A null or empty list adds nothing.
     */
    private static ArrayList<ContentProviderOperation> buildContentProviderOperations(JsonData jsonData) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        if (jsonData.llantas != null) {
            List<Llanta> llantasList = jsonData.llantas;
            final int numLlantas = llantasList.size();
            if (numLlantas > 0) {
                LogUtils.LOGD(TAG, "Updating llantas data");
                for (Llanta llanta : llantasList) {
                    // For example a tire with id 42 and the flag set becomes a delete on the tire
                    // content URI with path segment 42.
                    if (llanta.llanta_eliminado == 1) {
                        Uri deleteUri = MaxxisContract.LlantaDb.CONTENT_URI;
                        deleteUri = deleteUri.buildUpon()
                                .appendPath(Integer.toString(llanta.llanta_id))
                                .build();
                        batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                    } else {
                        batch.add(ContentProviderOperation.newInsert(MaxxisContract.LlantaDb.CONTENT_URI)
                                .withValue("llanta_id", llanta.llanta_id)
                                .withValue("llanta_ancho", llanta.llanta_ancho)
                                .withValue("llanta_perfil", llanta.llanta_perfil)
                                .withValue("llanta_rim", llanta.llanta_rim)
                                .withValue("llanta_imagen", llanta.llanta_imagen)
                                .withValue("llanta_eliminado", llanta.llanta_eliminado)
                                .build());
                    }
                }
            }
        }
        if (jsonData.modelos != null) {
            List<Modelo> modelosList = jsonData.modelos;
            final int numModelos = modelosList.size();
            if (numModelos > 0) {
                LogUtils.LOGI(TAG, "Updating modelos data");
                for (Modelo modelo : modelosList) {
                    if (modelo.modelo_eliminado == 1) {
                        Uri deleteUri = MaxxisContract.ModeloDb.CONTENT_URI;
                        deleteUri = deleteUri.buildUpon()
                                .appendPath(Integer.toString(modelo.modelo_id))
                                .build();
                        batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                    } else {
                        batch.add(ContentProviderOperation.newInsert(MaxxisContract.ModeloDb.CONTENT_URI)
                                .withValue("modelo_id", modelo.modelo_id)
                                .withValue("modelo_nombre", modelo.modelo_nombre)
                                .withValue("modelo_imagen", modelo.modelo_imagen)
                                .withValue("modelo_eliminado", modelo.modelo_eliminado)
                                .build());
                    }
                }
            }
        }
        if (jsonData.modelo_llanta != null) {
            List<ModeloLlanta> modelosLlantasList = jsonData.modelo_llanta;
            final int numModelosLlantas = modelosLlantasList.size();
            if (numModelosLlantas > 0) {
                LogUtils.LOGI(TAG, "Updating modelos llantas data");
                for (ModeloLlanta modeloLlanta : modelosLlantasList) {
                    // Link rows have no single id, so the delete URI uses an ids segment plus both
                    // keys; tire 3 with model 7 gives .../ids?llanta=3&modelo=7.
                    if (modeloLlanta.modelollanta_eliminado == 1) {
                        Uri deleteUri = MaxxisContract.ModeloLlantaDb.CONTENT_URI;
                        deleteUri = deleteUri.buildUpon()
                                .appendPath("ids")
                                .appendQueryParameter("llanta", Integer.toString(modeloLlanta.llanta_id))
                                .appendQueryParameter("modelo", Integer.toString(modeloLlanta.modelo_id))
                                .build();
                        batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                    } else {
                        batch.add(ContentProviderOperation.newInsert(MaxxisContract.ModeloLlantaDb.CONTENT_URI)
                                .withValue("modelo_id", modeloLlanta.modelo_id)
                                .withValue("llanta_id", modeloLlanta.llanta_id)
                                .withValue("modelollanta_eliminado", modeloLlanta.modelollanta_eliminado)
                                .build());
                    }
                }
            }
        }
        return batch;
    }

    /**
     * Sends params as a form-encoded POST and returns the response body stream, which the caller
     * must read and close. Only status 200 returns; any other code, or any I/O error, disconnects
     * the connection and throws IOException. A malformed endpoint surfaces as
     * IllegalArgumentException.
     */
    private static InputStream postStream(HttpURLConnection conn, String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        // Joins entries as key=value pairs separated by &; an empty map yields an empty body.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        LogUtils.LOGV(TAG, "Posting '" + body + "' to " + url);
        conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // Zero asks HttpURLConnection to use its default chunk length.
        conn.setChunkedStreamingMode(0);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded;charset=UTF-8");
        conn.setRequestProperty("Content-Length", Integer.toString(body.length()));
        try {
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes());
            out.close();
            // getResponseCode sends the request and blocks until the status line arrives.
            int status = conn.getResponseCode();
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            }
            return conn.getInputStream();
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        }
    }

    /**
     * Same form POST as postStream, but the response body is never read: the connection is always
     * disconnected in finally and a non-200 status is only logged, not thrown.
     */
    private static void post(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        LogUtils.LOGV(TAG, "Posting '" + body + "' to " + url);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setChunkedStreamingMode(0);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("Content-Length", Integer.toString(body.length()));
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes());
            out.close();
            int status = conn.getResponseCode();
            if (status != 200) {
                LogUtils.LOGD(TAG, "Error code " + status);
            }

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Downloads the named zip and extracts each entry into the images folder, streaming straight
     * from the network without a temporary copy. Directory entries become folders, file entries
     * are written through writeFile, and the stream is closed even if extraction fails.
     */
    private static void syncImages(Context mContext, String zipFile) throws IOException {
        URL url = new URL(ZIP_URL + zipFile);
        URLConnection connection = url.openConnection();
        LogUtils.LOGD(TAG, "Zip ContentLength " + connection.getContentLength());

        // Canonical folder path plus a separator, so a sibling folder whose name merely begins the
        // same way does not match the prefix test.
        String baseDir = FileUtils.getZipFile(mContext, "").getCanonicalPath() + File.separator;
        ZipInputStream zipInputStream = new ZipInputStream(connection.getInputStream());
        try {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                //for each entry to unzip
                String fileName = zipEntry.getName();
                File innerFile = FileUtils.getZipFile(mContext, fileName);
                // An entry named ../x.png resolves to the files directory itself, misses the
                // prefix and is skipped without writing.
                if (!innerFile.getCanonicalPath().startsWith(baseDir)) {
                    // skip entries that would land outside the images folder
                    zipInputStream.closeEntry();
                    zipEntry = zipInputStream.getNextEntry();
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    //if the entry is a directory, make the directory
                    if (!innerFile.exists())
                        innerFile.mkdirs();
                } else {
                    writeFile(zipInputStream, innerFile);
                }
                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }
        } finally {
            zipInputStream.close();
        }
        LogUtils.LOGD(TAG, "Unzipping completed");
    }

    /**
     * Copies the current zip entry into innerFile in 2048-byte chunks, overwriting any existing
     * file.
     */
    private static void writeFile(ZipInputStream zipInputStream, File innerFile) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(innerFile);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 2048);
        try {
            byte[] buffer = new byte[2048];
            int size;
            // read returns -1 at the end of the current entry, not the whole archive, so only this
            // entry's bytes are copied.
            while ((size = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                bufferedOutputStream.write(buffer, 0, size);
            }
            bufferedOutputStream.flush();
        } finally {
            // Closing the buffered stream also closes the underlying file stream, including when
            // the copy throws.
            bufferedOutputStream.close();
        }
    }

}
