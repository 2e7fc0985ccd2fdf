package es.caltafen.android.repository.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;

import es.caltafen.android.model.Receta;
import es.caltafen.android.repository.DBHelper;

import java.sql.SQLException;

public class SyncUtils {
	
	/**
	 * Devuelve la URL de actualización con el timestamp de la última receta guardada
	 * @param dbHelper Helper de OrmLite para la base de datos
	 * @return URL de actualización (timestamp 0 si no hay recetas o falla la consulta)
	 */
	public static String getDynamicUrl(DBHelper dbHelper) {
		// This selects the newest recipe by ultimaEdicion, sorted descending and limited to one
		// row.
		QueryBuilder<Receta, Integer> qb = dbHelper.getRecetaDao().queryBuilder();
		qb.orderBy("ultimaEdicion", false);
		qb.limit(1L);

        // The timestamp stays 0 when the table is empty or the query fails, so the request then
        // carries timestamp=0.
        long timestamp = 0;

        try {
            Receta recetaMasReciente = dbHelper.getRecetaDao().queryForFirst(qb.prepare());

            if (recetaMasReciente != null)
                timestamp = recetaMasReciente.getUltimaEdicion();

        } catch (SQLException e) {
            Log.i("Caltafen Sync", "Error getting last timestamp");
        }

        String url = System.getProperty("caltafen.url.sync", "https://2.app-backend.example") + "/getrecetas";
        url += "?debugKey=ON";
        url += "&aprobadas=1";
        url += "&nolist=true";
        // Example: a newest stored edit of 1500 gives "...&timestamp=1500".
        url += "&timestamp=" + timestamp;
        return url;
	}
	
	public static String getStaticUrl() {
		return System.getProperty("caltafen.url.static", "https://files.app-backend.example") + "/getrecetas.html";
	}
	
	/**
	 * Create an entry for this application in the system account list, if it isn't already there.
	 *
	 * @param context Context
	 */
	public static void createSyncAccount(Context context) {
	    // Setup is marked complete on a new account or when the flag is missing. Clearing app data
	    // removes the flag while the account survives, so both cases are checked.
	    boolean newAccount = false;
	    boolean setupComplete = PreferenceManager
	            .getDefaultSharedPreferences(context).getBoolean("setup_complete", false);

	    // Create account, if it's missing. (Either first run, or user has deleted account.)
	    Account account = AuthenticatorService.getAccount();
	    AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
	    // addAccountExplicitly returns false when the account already exists, so sync settings are
	    // applied only when it is first created.
	    if (accountManager.addAccountExplicitly(account, null, null)) {
	        // Inform the system that this account supports sync
	        ContentResolver.setIsSyncable(account, "es.caltafen.android.provider", 1);
	        // Inform the system that this account is eligible for auto sync when the network is up
	        ContentResolver.setSyncAutomatically(account, "es.caltafen.android.provider", true);
	        // Recommend a schedule for automatic synchronization. The system may modify this based
	        // on other scheduled syncs and network utilization.
	        if (Build.VERSION.SDK_INT > 8) {
	        	// The period is in seconds: 2*24*60*60 = 172800, which is two days.
	        	ContentResolver.addPeriodicSync(account, "es.caltafen.android.provider", new Bundle(), 2 * 24 * 60 * 60 /* 2 days */);
	        }
	        newAccount = true;
	    }

	    // Mark the setup as complete if the account is new or the local data has been deleted.
	    // (Note that it's possible to clear app data WITHOUT affecting the account list, so we
	    // need to check both.)
	    if (newAccount || !setupComplete) {
	        PreferenceManager.getDefaultSharedPreferences(context)
	                .edit()
	                .putBoolean("setup_complete", true)
	                .commit();
	    }
	}

    /**
     * Helper method to trigger an immediate sync ("refresh").
     *
     * <p>This should only be used when we need to preempt the normal sync schedule. Typically, this
     * means the user has pressed the "refresh" button.
     *
     * Note that SYNC_EXTRAS_MANUAL will cause an immediate sync, without any optimization to
     * preserve battery life. If you know new data is available (perhaps via a GCM notification),
     * but the user is not actively waiting for that data, you should omit this flag; this will give
     * the OS additional freedom in scheduling your sync request.
     */
    public static void triggerRefresh() {
        Bundle b = new Bundle();
        // Disable sync backoff and ignore sync preferences. In other words...perform sync NOW!
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // SYNC_EXTRAS_MANUAL is the "force" extra that the adapter checks, so a sync started here
        // shows the manual-sync notifications.
        ContentResolver.requestSync(
            AuthenticatorService.getAccount(),
            "es.caltafen.android.provider",
            b);
    }

    /**
     * Simple utility function to enable or disable sync auto update.
     *
     * @param enable Boolean to enable or disable auto sync
     */
    public static void setSyncAutomatically(boolean enable) {
    	// This uses the same account and authority that createSyncAccount registers.
    	ContentResolver.setSyncAutomatically(AuthenticatorService.getAccount(),
    			"es.caltafen.android.provider", enable);

    	Log.i("Caltafen Sync", "Auto Sync is now: " + (enable ? "on" : "off"));
	}
}
