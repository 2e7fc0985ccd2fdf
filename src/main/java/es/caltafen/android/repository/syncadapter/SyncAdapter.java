package es.caltafen.android.repository.syncadapter;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.ParseException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import es.caltafen.android.R;
import es.caltafen.android.activities.MainActivity;
import es.caltafen.android.model.Receta;
import es.caltafen.android.repository.DBHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Define a sync adapter for the app.
 *
 * <p>The system calls onPerformSync() to download new recipes and store them in the local
 * database.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
	
    private DBHelper mHelper;
    

    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // The helper is taken once here and reused by every sync to build the request URL from the
        // newest stored recipe and to store the downloaded ones.
        mHelper = OpenHelperManager.getHelper(context, DBHelper.class);
    }


    /**
     * Called by the Android system in response to a request to run the sync adapter. The work
     * required to read data from the network, parse it, and store it in the database is
     * done here. Extending AbstractThreadedSyncAdapter ensures that all methods within SyncAdapter
     * run on a background thread. For this reason, blocking I/O and other long-running tasks can be
     * run <em>in situ</em>, and you don't have to set up a separate thread for them.
     *
     * <p>The syncResult argument allows you to pass information back to the method that triggered
     * the sync.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        Log.i("Caltafen Sync", "Beginning network synchronization");
        
        // A sync counts as manual only when the "force" extra is present and true. When it is
        // absent, the sync is treated as automatic.
        boolean isManualUpdate = false;
        if (extras.containsKey("force")) {
        	isManualUpdate = extras.getBoolean("force");
        }

        Context context = getContext();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Only manual syncs show a progress notification. It uses id 1 so that the result
        // notification later replaces it.
        if (isManualUpdate) {
        	notifyStartSync(notificationManager);
        }
        
        String[] nuevasRecetasTitulos;
        
        try {
            // The URL carries the newest stored edit timestamp, or 0 for an empty table, so each
            // request depends on what is already stored.
            URL location = new URL(SyncUtils.getDynamicUrl(mHelper));

            InputStream stream = null;

            try {
                Log.i("Caltafen Sync", "Streaming data from network: " + location);
                stream = downloadUrl(location);
                nuevasRecetasTitulos = updateLocalData(stream, syncResult);
                // Makes sure that the InputStream is closed after the app is
                // finished using it.
            } finally {
                // The stream is closed even when parsing or saving throws, so the connection's
                // stream is not left open.
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (MalformedURLException e) {
            // Each failure is counted in the sync stats, removes the progress notification and
            // returns before any result notification is posted.
            Log.wtf("Caltafen Sync", "Feed URL is malformed", e);
            syncResult.stats.numParseExceptions++;
            if (isManualUpdate) notificationManager.cancel(1);
            return;
        } catch (IOException e) {
            Log.e("Caltafen Sync", "Error reading from network: " + e.toString());
            syncResult.stats.numIoExceptions++;
            if (isManualUpdate) notificationManager.cancel(1);
            return;
        } catch (ParseException e) {
            Log.e("Caltafen Sync", "Error parsing feed: " + e.toString());
            syncResult.stats.numParseExceptions++;
            if (isManualUpdate) notificationManager.cancel(1);
            return;
        }

        Log.i("Caltafen Sync", "Network synchronization complete");
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean quiereNotificacion = prefs.getBoolean("pref_red_actualizacion_notificar", false);

        // This holds the recipes newly created by updateLocalData.
        int countNuevas = (int) syncResult.stats.numInserts;

        // && binds tighter than ||. A manual sync always notifies, even with 0 new recipes; an
        // automatic one notifies only when the preference is on and something was inserted.
        if (isManualUpdate || quiereNotificacion && countNuevas > 0) {
        	notifyResult(notificationManager, isManualUpdate, countNuevas, nuevasRecetasTitulos);
        }
    }

	/**
     * Given a URL, sets up a connection and gets an input stream.
     * @param url The URL to download.
     * @return An InputStream retrieved from a successful HttpURLConnection.
     * @throws java.io.IOException
     */
    private InputStream downloadUrl(URL url) throws IOException {

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Both connect and read time out after 15 s. A timeout surfaces as an IOException and is
        // counted as a network error.
        conn.setReadTimeout(15000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        return conn.getInputStream();
    }

    /**
     * Read JSON from an input stream, storing the recipes into the database.
     *
     * <p>All recipes are created or updated in a single batch operation. The number of created
     * and updated recipes is stored in the sync stats.
     *
     * @return The titles of the first new recipes
     */
    private String[] updateLocalData(final InputStream stream, final SyncResult syncResult)
            throws IOException {
    	Log.i("Caltafen Sync", "Parseando datos");
    	
        //Lee toda la información que viene del InputStream
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String inputLine;
        StringBuilder jsonString = new StringBuilder();
        // Lines are rejoined with "\n" because readLine drops terminators. The whole body is held
        // in memory before parsing.
        while ((inputLine = reader.readLine()) != null)
            jsonString.append(inputLine + "\n");
        
        
        //Y a parsearlo
        ObjectMapper mapper = new ObjectMapper();
        // The body must be a JSON array of recipes. A malformed body makes Jackson throw an
        // exception that extends IOException, so it lands in the IOException branch of
        // onPerformSync.
        final Receta[] recetas = mapper.readValue(jsonString.toString(), Receta[].class);
        
        Log.i("Caltafen Sync", "Parseado completo. Hay " + recetas.length + " recetas nuevas");
        
        // One-element arrays let the anonymous Callable update these counters, since captured
        // locals must be final.
        final int[] countNuevas = {0};
        final int[] countActualizadas = {0};
        // At most the first five new titles are kept; later ones are only counted. Unused slots
        // stay null.
        final String[] titulosNuevas = new String[5];
        
        if (recetas.length > 0) {
        	Log.i("Caltafen Sync", "Guardando recetas nuevas");

            // All createOrUpdate calls run inside one callBatchTasks call. An exception from any
            // of them propagates out of this method.
            mHelper.getRecetaDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Void call() throws Exception {
                    RuntimeExceptionDao<Receta, Integer> recetaDao = mHelper.getRecetaDao();
                    
                    for (Receta r : recetas) {
                    	Dao.CreateOrUpdateStatus status = recetaDao.createOrUpdate(r);
                    	if (status.isCreated()) {
                    		// Example: with 8 created recipes, titles 0 to 4 are stored and
                    		// countNuevas ends at 8.
                    		if (countNuevas[0] < titulosNuevas.length)
                    			titulosNuevas[countNuevas[0]] = r.getNombre();
                    		countNuevas[0]++;
                    	} else if (status.isUpdated())
                    		countActualizadas[0]++;
                    }
                    
                    return null;
                }
            });
            
            // Stats are written only when the feed held at least one recipe.
            syncResult.stats.numInserts = countNuevas[0];
            syncResult.stats.numUpdates = countActualizadas[0];
        }
        
        Log.i("Caltafen Sync", "Recetas actualizadas");
        
        return titulosNuevas;
    }

    /**
     * Notifica al usuario de que la actualización ha comenzado
     * @param notificationManager
     */
    private void notifyStartSync(NotificationManager notificationManager) {
        final Notification notification = new NotificationCompat.Builder(getContext())
                .setSmallIcon(R.drawable.stat_notify_progress)
                .setContentTitle("Actualizando recetas...")
                .setProgress(10, 0, true)
                .build();

        // Id 1 is shared with notifyResult, which cancels and reposts it.
        notificationManager.notify(1, notification);
    }

    /**
     * Notifica al usuario con el resultado de la actualización
     */
    private void notifyResult(NotificationManager notificationManager, boolean isManual,
    		int nuevas, String[] nuevasRecetasTitulos) {
    	String contentText;
    	// contentText is also used as the summary line of the expanded list.
    	if (nuevas > 0)
    		contentText = nuevas + " nuevas";
    	else
    		contentText = "No hay recetas que actualizar";
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());
		builder.setSmallIcon(R.drawable.stat_notify_progress)
			.setContentTitle("Recetas actualizadas")
			.setContentText(contentText)
			.setAutoCancel(true);
		
		Intent notifIntent = new Intent(getContext(), MainActivity.class);
		notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		builder.setContentIntent(PendingIntent.getActivity(getContext(), 1, notifIntent, 0));
		
		// Manual syncs get high priority and a ticker, since the user started them. Background
		// syncs get minimum priority.
		if (isManual) {
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			builder.setTicker("Recetas actualizadas");
		} else
			builder.setPriority(NotificationCompat.PRIORITY_MIN);

        if (nuevas > 0 && nuevasRecetasTitulos != null) {
			NotificationCompat.InboxStyle listaExpandida = new NotificationCompat.InboxStyle(builder)
				.setSummaryText(contentText);
			
			// The loop is bounded by both the count and the array length, and null slots are
			// skipped.
			for (int i = 0; i < nuevas
                    && i < nuevasRecetasTitulos.length; i++) {
				String titulo = nuevasRecetasTitulos[i];
				
				if (titulo != null) {
					listaExpandida.addLine(titulo);
				}
			}
			// Example: 8 new recipes with 5 stored titles give five lines plus "y 3 más...".
			if (nuevas > nuevasRecetasTitulos.length) {
				int margen = nuevas - nuevasRecetasTitulos.length;
				listaExpandida.addLine("y " + margen + " más...");
			}
			
			builder.setStyle(listaExpandida);
		}
		
		Notification notification = builder.build();
		
		// This removes the progress notification before the result is posted under the same id.
		notificationManager.cancel(1);
		notificationManager.notify(1, notification);
	}
}
