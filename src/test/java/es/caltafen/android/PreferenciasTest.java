/*
 * Robolectric tests of PreferenciasActivity. On a phone every network preference sits in one list;
 * on a sw600dp screen, three headers each open a preference fragment. In both cases, tapping
 * pref_red_actualizar requests a manual sync for AuthenticatorService's account on the provider
 * authority. Sync requests and the automatic-sync flag are read back through ContentResolver and
 * its Robolectric shadow. Another test builds four activities and checks that each handles the
 * home button and names MainActivity as its parent.
 */
package es.caltafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.app.NavUtils;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import es.caltafen.android.activities.BusquedaActivity;
import es.caltafen.android.activities.MainActivity;
import es.caltafen.android.activities.NeveraResultadoActivity;
import es.caltafen.android.activities.PreferenciasActivity;
import es.caltafen.android.activities.RecetaActivity;
import es.caltafen.android.repository.syncadapter.AuthenticatorService;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;

public class PreferenciasTest extends AppTest {

    /**
     * Content authority that syncs are requested for and read back on.
     */
    private static final String AUTORIDAD = "es.caltafen.android.provider";

    /** Taps the preference's row in the list that shows it. */
    private static void toca(ListView lista, String clave) {
        ListAdapter adapter = lista.getAdapter();
        // Scans the adapter for the first item whose key matches and clicks it with a freshly
        // built row view; a key that is absent fails the test, naming the key.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (clave.equals(((Preference) adapter.getItem(i)).getKey())) {
                lista.performItemClick(adapter.getView(i, null, lista), i, i);
                return;
            }
        }
        throw new AssertionError("No está " + clave);
    }

    private static int sincronizaciones() {
        // Number of sync requests Robolectric has recorded for this account and authority.
        return ShadowContentResolver.getStatus(AuthenticatorService.getAccount(), AUTORIDAD, true).syncRequests;
    }

    @Test
    public void enUnTelefonoTodoEnUnaListaYActualizarSincroniza() {
        PreferenciasActivity a = Robolectric.buildActivity(PreferenciasActivity.class).setup().get();
        assertTrue(a.isSinglePane());
        for (String clave : new String[] { "pref_red_actualizar", "pref_red_actualizacion_automatica",
                "pref_red_actualizacion_notificar", "pref_red_imagenes_wifi", "pref_red_imagenes_3g" }) {
            assertTrue(clave, a.findPreference(clave) != null);
        }
        ListView lista = a.getListView();

        toca(lista, "pref_red_actualizar");
        // One tap gives exactly one request, and that request is flagged as manual.
        assertEquals(1, sincronizaciones());
        assertTrue(ShadowContentResolver.getStatus(AuthenticatorService.getAccount(), AUTORIDAD)
                .syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

        // Automatic sync is switched on first, so that tapping the checkbox turns it off in the
        // system setting.
        ContentResolver.setSyncAutomatically(AuthenticatorService.getAccount(), AUTORIDAD, true);
        toca(lista, "pref_red_actualizacion_automatica");
        assertFalse(ContentResolver.getSyncAutomatically(AuthenticatorService.getAccount(), AUTORIDAD));

        // The text-size entry opens its dialog's activity.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if ("Tamaño del texto".equals(((Preference) lista.getAdapter().getItem(i)).getTitle())) {
                // Matched by visible title; the click needs no row view, so null is passed.
                lista.performItemClick(null, i, i);
            }
        }
        assertEquals(TextSizeActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void enTabletaCabecerasConSusFragments() {
        PreferenciasActivity a = Robolectric.buildActivity(PreferenciasActivity.class).setup().get();
        assertFalse(a.isSinglePane());
        ListAdapter cabeceras = a.getListAdapter();
        // Index 1 of the three headers is the network one.
        assertEquals(3, cabeceras.getCount());
        assertEquals("Red", ((PreferenceActivity.Header) cabeceras.getItem(1)).title);

        a.switchToHeader((PreferenceActivity.Header) cabeceras.getItem(1));
        // switchToHeader only queues the transaction; running it now makes the fragment visible to
        // getFragments.
        a.getFragmentManager().executePendingTransactions();
        PreferenceFragment red = (PreferenceFragment) a.getFragmentManager().getFragments().get(0);
        assertTrue(red instanceof PreferenciasActivity.RedPreferenceFragment);
        toca(red.getListView(), "pref_red_actualizar");
        assertEquals(1, sincronizaciones());
    }

    @Test
    public void arribaVuelveALaPantallaPrincipal() throws Exception {
        cargaRecetas();
        Intent[] intents = {
            new Intent(RuntimeEnvironment.getApplication(), PreferenciasActivity.class),
            new RecetaActivity.IntentReceta(RuntimeEnvironment.getApplication(), 1),
            BusquedaActivity.getIntent(RuntimeEnvironment.getApplication(), "huevo"),
            new Intent(RuntimeEnvironment.getApplication(), NeveraResultadoActivity.class)
                    .putStringArrayListExtra("ingredientes", new ArrayList<>()) };
        for (Intent intent : intents) {
            // The class comes from each intent's component, so one loop builds activities of
            // different types; asSubclass gives buildActivity the type it needs.
            Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(clase, intent).setup().get();
            // navigateUpFromSameTask throws when the manifest names no parent; the system's part,
            // going back to it, is not played by Robolectric.
            assertTrue(a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
            // The parent is read from the manifest, so this checks the declared parent rather than
            // any navigation.
            assertEquals(MainActivity.class.getName(),
                    NavUtils.getParentActivityIntent(a).getComponent().getClassName());
        }
    }
}
