/*
 * Creates one SyncAdapter in onCreate, on the application context rather than the service. onBind
 * then hands each binding client that adapter's binder.
 */
package es.caltafen.android.repository.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the app's SyncAdapter to the system's sync manager.
 */
public class SyncService extends Service {

    private SyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
