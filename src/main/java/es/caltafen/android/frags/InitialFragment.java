/*
 * Downloads the initial recipes with RecetasWorker while showing progress, then tells the host
 * activity through onApplicationReady. The first attempt starts when the activity is created, and
 * a failure is retried automatically once. After the second failure the progress bar is hidden and
 * a retry button is shown. Because the attempt count is never reset, each later click makes a
 * single attempt and shows the button again if it fails.
 */
package es.caltafen.android.frags;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.caltafen.android.R;
import es.caltafen.android.repository.RecetasWorker;
import es.caltafen.android.utils.ProgressListener;

/**
 * Descarga las recetas iniciales mostrando el progreso al usuario, y permite
 * reintentar la descarga si falla.
 */
public class InitialFragment extends BaseFragment {

    /**
     * The host activity must implement this, or arrancaAplicacion throws ClassCastException.
     */
    public interface ApplicationReadyListener {
        void onApplicationReady();
    }

    private ProgressBar mProgressBar;
	private TextView mInfo;
	private Button mReintentar;
	/**
	 * Attempts since this fragment was created; it is never reset.
	 */
	private int retries = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cargando, container, false);

		mProgressBar = (ProgressBar) v.findViewById(R.id.progressBarInicial);
		mReintentar = (Button) v.findViewById(R.id.btnInicialReintentar);
		mInfo = (TextView) v.findViewById(R.id.viewInicialInfo);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.mReintentar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				descargarRecetas();
			}
		});

		descargarRecetas();
	}

	/**
	 * Descarga las recetas y, si todo va bien, arranca la aplicación
	 */
	private void descargarRecetas() {
		// Counted before the attempt so that error() sees how many attempts were made.
		retries++;

		mProgressBar.setVisibility(View.VISIBLE);
		mReintentar.setVisibility(View.INVISIBLE);
		mInfo.setText(R.string.desc_cargando_recetas);

		new RecetasWorker(getActivity(), new ProgressListener() {
			@Override
			public void onSuccess() {
				arrancaAplicacion();
			}

			@Override
			public void onFailure(Exception e) {
				error();
			}
		}).obtenerTodas();
	}

	private void arrancaAplicacion() {
        ((ApplicationReadyListener)getActivity()).onApplicationReady();
	}

	private void error() {
		// Trace: the first attempt sets retries to 1, its failure retries and sets 2, and a second
		// failure fails 2 < 2 and shows the button; a click then sets 3 and never retries
		// automatically.
		if (retries < 2) {
			Log.d("Caltafen", "Fallo en la descarga, reintentando.");
			descargarRecetas();
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
			mReintentar.setVisibility(View.VISIBLE);
			mInfo.setText(R.string.fail_desc_cargando_recetas);
		}
	}
}
