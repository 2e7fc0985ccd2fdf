/*
 * Hosts NeveraResultadoFragment, built from the launching Intent's extras, in content_frame under
 * the nevera title.
 */
package es.caltafen.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import es.caltafen.android.R;
import es.caltafen.android.frags.NeveraResultadoFragment;

public class NeveraResultadoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nevera_resultado);
		setTitle(R.string.activity_nevera_titulo);

		// The fragment is added only on first creation. After recreation the FragmentManager
		// restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			NeveraResultadoFragment f = NeveraResultadoFragment.getInstance(getIntent().getExtras());
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.content_frame, f);
			ft.commit();
		}
	}
}
