/*
 * Hosts the detail screen of one recipe. It reads the recipe id from the launching intent and adds
 * a RecetaFragment for that id to the container, but only on a fresh start. IntentReceta builds
 * the intent, storing the id under the same key.
 */
package es.caltafen.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import es.caltafen.android.R;
import es.caltafen.android.frags.RecetaFragment;

public class RecetaActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_receta);
		
		// A missing extra yields 0.
		int id = getIntent().getIntExtra("receta_id", 0);
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setLogo(R.drawable.actionbar_logo);
		
		// After recreation the fragment manager restores the existing fragment, so adding it again
		// would stack a duplicate.
		if (savedInstanceState == null) {
			RecetaFragment f = RecetaFragment.getInstance(id);
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.receta_container, f);
			ft.commit();
		}	
	}
	
	public static class IntentReceta extends Intent {
		public IntentReceta(Context packageContext, Integer idReceta) {
			super(packageContext, RecetaActivity.class);
			putExtra("receta_id", idReceta);
		}
		
		public IntentReceta(Context packageContext, String idReceta) {
			// Integer.valueOf throws NumberFormatException for a non-numeric id.
			this(packageContext, Integer.valueOf(idReceta));
		}
	}

}
