package es.caltafen.android.frags;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import es.caltafen.android.repository.DBHelper;

/**
 * <p>
 * Clase base común a todos los Fragments de la aplicación.
 * </p>
 *
 * <p>
 * Esta clase cuenta con los métodos necesarios para la gestión de:
 * <ul>
 * <li>Base de datos</li>
 * <li>Almacén de preferencias</li>
 * </ul>
 * </p>
 */
public abstract class BaseFragment extends SherlockFragment {

	/**
	 * Both are created lazily and cached for the fragment's lifetime; onDestroy releases the helper.
	 */
	private SharedPreferences mPrefs;
	private DBHelper mDbHelper;

	/**
	 * Obtiene o instancia la base de datos.
	 *
	 */
	protected DBHelper getDBHelper() {
		// Needs an attached activity. Only the first call reaches OpenHelperManager; later calls
		// return the cached helper.
		if (mDbHelper == null) {
			mDbHelper = OpenHelperManager.getHelper(getActivity(),
					DBHelper.class);
		}

		return mDbHelper;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDbHelper != null) {
			OpenHelperManager.releaseHelper();
			mDbHelper = null;
		}
	}

	/**
	 * Obtiene, o instancia, el interfaz del almacén clave/valor.
	 * <p>
	 * Si se produce este acceso cuando el Fragment aún no está asociado a la
	 * Activity, lanza una IllegalStateException
	 * </p>
	 * 
	 */
	protected SharedPreferences getPreferences() {
		if (mPrefs == null) {
			// Only the preferences path checks this; getDBHelper does not.
			if (getActivity() == null) {
				throw new IllegalStateException(
						"Se está intentando acceder a la Activity "
								+ "cuando aún no está asociada al Fragment");
			}
			mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}

		return mPrefs;
	}
}
