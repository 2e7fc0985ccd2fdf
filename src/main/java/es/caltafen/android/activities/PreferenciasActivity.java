/*
 * Shows the app's settings screen from a header list, starts a crash-reporting session when it is
 * created, and wires two network preferences to sync actions. The same two static listeners are
 * attached in one of two places: by the activity itself in single-pane mode, once onPostCreate has
 * run, or by RedPreferenceFragment when it is created. A click on the manual-update preference
 * asks SyncUtils for an immediate refresh, and toggling the automatic preference turns automatic
 * sync on or off. The action bar home item navigates up to the parent activity.
 */
package es.caltafen.android.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;

import es.caltafen.android.R;
import es.caltafen.android.repository.syncadapter.SyncUtils;

import net.saik0.android.unifiedpreference.UnifiedPreferenceFragment;
import net.saik0.android.unifiedpreference.UnifiedSherlockPreferenceActivity;

public class PreferenciasActivity extends UnifiedSherlockPreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String bugsenseKey = getString(R.string.bugsense_key);
		BugSenseHandler.initAndStartSession(this, bugsenseKey);

		// The header resource is set before super.onCreate, which builds the header list from it.
		setHeaderRes(R.xml.pref_headers);
		super.onCreate(savedInstanceState);
		
		setTitle("Ajustes");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// In single-pane mode the preferences are looked up on the activity itself; otherwise
		// RedPreferenceFragment attaches the same listeners when it is created.
		if (isSinglePane()) {
			initRedPreferences();
		}
	}

	private void initRedPreferences() {
		// findPreference returns null for a key that is not on the loaded screen, so both keys
		// must exist in the network preferences or this line throws.
		findPreference("pref_red_actualizar").setOnPreferenceClickListener(mActualizacionManualClick);
        findPreference("pref_red_actualizacion_automatica").setOnPreferenceChangeListener(mActualizacionAutomaticaChange);
	}
		
	/**
	 * Static, so the listener holds no activity instance and the activity and the fragment can
	 * share it.
	 */
	private static Preference.OnPreferenceClickListener mActualizacionManualClick = new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			SyncUtils.triggerRefresh();
			// Returning true marks the click as handled.
			return true;
		}
	};
	
	private static Preference.OnPreferenceChangeListener mActualizacionAutomaticaChange = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The cast expects the preference to store a Boolean, as a checkbox or switch does;
			// any other value type throws ClassCastException.
			Boolean activada = (Boolean) newValue;
			SyncUtils.setSyncAutomatically(activada.booleanValue());
			// Returning true lets the preference save the new value.
			return true;
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the action bar's app icon; it goes up to the parent activity rather
		// than acting as back.
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Fragment de preferencias generales.
     */
    public static class GeneralPreferenceFragment extends UnifiedPreferenceFragment {
    }


    /**
     * Fragment de preferencias de red.
     */
    public static class RedPreferenceFragment extends UnifiedPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs after super.onCreate, so the fragment's preferences must be loaded by then for
            // these lookups to succeed.
            findPreference("pref_red_actualizar").setOnPreferenceClickListener(mActualizacionManualClick);
            findPreference("pref_red_actualizacion_automatica").setOnPreferenceChangeListener(mActualizacionAutomaticaChange);
        }
    }

    /**
     * Fragment de la sección "Acerca de".
     */
    public static class AcercaPreferenceFragment extends UnifiedPreferenceFragment {
    }
}
