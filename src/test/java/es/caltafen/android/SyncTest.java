/*
 * Drives the app's sync adapter the way Android's sync manager would, then checks the stored
 * recipes and the notification that follows under Robolectric. sincroniza binds SyncService, sends
 * one startSync as the system user and waits on a latch until onFinished delivers the SyncResult.
 * aviso and lineas read back notification id 1 so its text can be compared. The tests share the
 * inherited servidor, DATOS and db(). A test that points the app at another server or stops
 * servidor restores it in a finally block, so later tests still find a running server at the
 * address the app uses.
 */
package es.caltafen.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import es.caltafen.android.activities.MainActivity;
import es.caltafen.android.repository.syncadapter.AuthenticatorService;
import es.caltafen.android.repository.syncadapter.SyncService;
import es.caltafen.android.repository.syncadapter.SyncUtils;

import java.io.File;
import java.net.URI;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import servidor.ServidorRecetas;

public class SyncTest extends AppTest {

    /**
     * Gives each test a fresh directory, removed afterwards, where an edited recipes.json is
     * written for a second server.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /**
     * The authority the adapter is started with and that the account's sync settings are queried
     * for, so both must match the app's provider.
     */
    private static final String AUTORIDAD = "es.caltafen.android.provider";

    /**
     * The sync manager's part: binds the app's sync service and runs the adapter it hands over.
     * A manual sync carries SYNC_EXTRAS_MANUAL, as SyncUtils.triggerRefresh sends it.
     */
    private static SyncResult sincroniza(boolean manual) throws Exception {
        // Running the service through create() before onBind lets onBind hand back the adapter's
        // binder, as it would for the system.
        IBinder binder = Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        Bundle extras = new Bundle();
        // An automatic sync is sent with empty extras.
        if (manual) {
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        }
        // The adapter takes sync requests from the system only.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The adapter reports its end through onFinished, maybe on another thread, so the result
        // goes into a one-slot array and the latch marks that it has arrived.
        CountDownLatch fin = new CountDownLatch(1);
        SyncResult[] resultado = new SyncResult[1];
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult r) {
                resultado[0] = r;
                fin.countDown();
            }
        }, AUTORIDAD, AuthenticatorService.getAccount(), extras);
        // Waits until onFinished has counted the latch down.
        espera(() -> fin.getCount() == 0);
        return resultado[0];
    }

    /**
     * The app posts its sync notifications under id 1; this gives null when none is posted or it
     * was taken away.
     */
    private static Notification aviso() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1);
    }

    /**
     * These lines exist only in an inbox-style notification, so the "no recipes" message gives
     * null.
     */
    private static CharSequence[] lineas(Notification n) {
        return n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    /** Keeps the five oldest recipes, as if the three newest were published after the last sync. */
    private static void cargaLasCincoPrimeras() throws Exception {
        cargaRecetas();
        // Deleting ids 6 to 8 leaves 1 to 5, so the next sync brings those three back as new.
        for (int id = 6; id <= 8; id++) {
            db().getRecetaDao().delete(db().getRecetaDao().queryForId(id));
        }
    }

    @Test
    public void alArrancarSeCreaLaCuentaConSincronizacionPeriodica() throws Exception {
        cargaRecetas();
        Robolectric.buildActivity(MainActivity.class).setup();
        Account[] cuentas = AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType("es.caltafen.android");
        assertEquals(1, cuentas.length);
        assertEquals(1, ContentResolver.getIsSyncable(cuentas[0], AUTORIDAD));
        assertTrue(ContentResolver.getSyncAutomatically(cuentas[0], AUTORIDAD));
        // The period is in seconds: 2 × 24 × 60 × 60 = 172800, two days.
        assertEquals(2 * 24 * 60 * 60, ContentResolver.getPeriodicSyncs(cuentas[0], AUTORIDAD).get(0).period);
    }

    @Test
    public void laManualGuardaLaRecetaAnadidaAlServidorYLoCuenta() throws Exception {
        cargaRecetas();
        // The sync URL carries the newest stored timestamp, recipe 8's 1764000000 + 28800 =
        // 1764028800, and the server sends only recipes newer than it.
        assertTrue(SyncUtils.getDynamicUrl(db()).endsWith("&timestamp=" + (1764000000 + 8 * 3600)));
        // Nothing newer: a manual sync still says so.
        sincroniza(true);
        assertEquals("No hay recetas que actualizar",
                aviso().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(lineas(aviso()));

        // The backend publishes one more recipe.
        File datos = carpeta.newFolder();
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode recetas = (ArrayNode) mapper.readTree(new File(DATOS, "recetas.json"));
        // The eighth entry is copied so the list keeps it unchanged. The copy's timestamp,
        // 1764036000, is the only one past 1764028800, so exactly one insert is expected.
        ObjectNode nueva = recetas.get(7).deepCopy();
        nueva.put("id", "10").put("nombre", "Pisto manchego").put("timestamp", 1764000000 + 10 * 3600);
        // add returns the array itself, so the file holds the eight recipes plus the new one.
        mapper.writeValue(new File(datos, "recetas.json"), recetas.add(nueva));
        // Port 0 takes any free port, and apuntaApp moves all three app addresses to it.
        ServidorRecetas publicado = new ServidorRecetas(datos, 0);
        publicado.apuntaApp();
        try {
            SyncResult r = sincroniza(true);
            assertEquals(1, r.stats.numInserts);
        } finally {
            // Restores the shared server, or later syncs would go to this stopped one.
            publicado.para();
            servidor.apuntaApp();
        }
        assertEquals("Pisto manchego", db().getRecetaDao().queryForId(10).getNombre());
        Notification n = aviso();
        assertEquals("Recetas actualizadas", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 nuevas", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertArrayEquals(new String[] { "Pisto manchego" }, toStrings(lineas(n)));
    }

    @Test
    public void laManualQueFallaQuitaElAvisoDeProgreso() throws Exception {
        // The port is kept so the restarted server answers at the address the app still points to.
        int puerto = URI.create(servidor.getUrl()).getPort();
        servidor.para();
        try {
            // With no server listening the request fails and the adapter counts one IO exception.
            assertEquals(1, sincroniza(true).stats.numIoExceptions);
        } finally {
            servidor = new ServidorRecetas(DATOS, puerto);
        }
        // The progress notification of the failed manual sync is left removed, not replaced.
        assertNull(aviso());
    }

    @Test
    public void masDeCincoNuevasSeResumenConYNMas() throws Exception {
        // An empty database sends timestamp=0, so all eight recipes come back.
        assertTrue(SyncUtils.getDynamicUrl(db()).endsWith("&timestamp=0"));
        sincroniza(true);
        assertEquals(8, db().getRecetaDao().countOf());
        // Eight new recipes show five names and then "y 3 más...", for the 8 − 5 left over.
        assertArrayEquals(new String[] { "Tortilla de patatas", "Gazpacho andaluz", "Paella de verduras",
                "Lentejas estofadas", "Flan de huevo", "y 3 más..." }, toStrings(lineas(aviso())));
    }

    @Test
    public void laAutomaticaSoloAvisaConLaPreferenciaYRecetasNuevas() throws Exception {
        cargaLasCincoPrimeras();
        sincroniza(false);
        // Without the preference an automatic sync still stores the three recipes but posts
        // nothing.
        assertEquals(8, db().getRecetaDao().countOf());
        assertNull(aviso());

        // commit writes at once, so the next sync already reads the preference.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_red_actualizacion_notificar", true).commit();
        sincroniza(false);
        // With the preference set but nothing newer, there is still no notification.
        assertNull(aviso());

        // Deleting recipe 8 lowers the URL timestamp to recipe 7's, so recipe 8 comes back as new.
        db().getRecetaDao().delete(db().getRecetaDao().queryForId(8));
        sincroniza(false);
        assertEquals("1 nuevas", aviso().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Notifications from automatic syncs are posted at minimum priority.
        assertEquals(Notification.PRIORITY_MIN, aviso().priority);
    }

    /**
     * assertArrayEquals compares with equals, so the CharSequence lines are turned into Strings
     * first.
     */
    private static String[] toStrings(CharSequence[] lineas) {
        String[] res = new String[lineas.length];
        for (int i = 0; i < lineas.length; i++) {
            res[i] = lineas[i].toString();
        }
        return res;
    }
}
