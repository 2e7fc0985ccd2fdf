package es.caltafen.android.frags;

import android.os.Bundle;

/**
 * Interfaz utilizada por los Fragments cuya data puede actualizarse en tiempo
 * de ejecución sin necesidad de rehacer su UI.
 * 
 *
 */
public interface IUpdatableFragment {
	/**
	 * Keys depend on the implementation: CategoriaFragment reads "cat_id", and CategoriaFragment
	 * sends "receta_id" to the recipe fragment.
	 */
	public void updateData(final Bundle args);
}
