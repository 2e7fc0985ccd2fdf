/*
 * Downloads the full recipe list as JSON on a background thread and upserts it into the local
 * database, then reports the outcome on the thread that built the worker. obtenerTodas starts the
 * work: it acquires the shared ORMLite helper, and whichever of the success or error runnables
 * runs releases it again. The worker thread writes mError before posting the error runnable, which
 * is how the failure reaches the listener.
 */
package es.caltafen.android.repository;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import es.caltafen.android.model.Receta;
import es.caltafen.android.repository.syncadapter.SyncUtils;
import es.caltafen.android.utils.ProgressListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class RecetasWorker
{
    private Context mContext;
    private ProgressListener mListener;
    private Exception mError;
    private DBHelper mDbHelper;
    /**
     * Bound to the Looper of the constructing thread, which must have one; listener callbacks run
     * there.
     */
    private Handler handler = new Handler();

    /**
     * Runs through the handler after a failure; releasing the helper pairs with getHelper in
     * obtenerTodas.
     */
    private Runnable errorThread = new Runnable() {
        public void run() {
            if (mListener != null)
                mListener.onFailure(mError);
            if (mDbHelper != null)
                OpenHelperManager.releaseHelper();
        }
    };
    private Runnable successThread = new Runnable() {
    public void run() {
        if (mListener != null)
            mListener.onSuccess();
            if (mDbHelper != null)
                OpenHelperManager.releaseHelper();
        }
    };
    private Runnable workerThread = new Runnable() {
        public void run() {
            try {
                URL url = new URL(SyncUtils.getStaticUrl());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);
                connection.connect();

                BufferedReader bF = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bF.readLine()) != null) {
                    builder.append(line + "\n");
                }
                bF.close();
                connection.disconnect();

                ObjectMapper objectMapper = new ObjectMapper();
                // By default Jackson fails on JSON keys with no matching Receta member, sending
                // the whole download down the error path.
                final Receta[] recetas = objectMapper.readValue(builder.toString(), Receta[].class);
                // callBatchTasks runs all upserts as one batch; createOrUpdate inserts new ids and
                // overwrites existing rows.
                mDbHelper.getRecetaDao().callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        RuntimeExceptionDao<Receta, Integer> recetaDao = mDbHelper.getRecetaDao();
                        for (Receta r : recetas) {
                            recetaDao.createOrUpdate(r);
                        }
                        return null;
                    }
                });

                handler.post(successThread);
            } catch (Exception e) {
                mError = e;
                Log.e("caltafen", "Error descargando recetas", e);
                handler.post(errorThread);
            }
        }
    };

    public RecetasWorker(Context context, ProgressListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void obtenerTodas() {
        // Abrir una conexion a la bd (guardada para ser cerrada luego)
        mDbHelper = OpenHelperManager.getHelper(mContext, DBHelper.class);
        new Thread(workerThread).start();
    }
}
