/*
 * Shows the recipes marked as favorite, newest id first, in whichever list or grid the layout
 * places under android.R.id.list, and opens RecetaActivity for the tapped one. The query runs
 * again on every onResume, so the screen reflects the database each time the fragment comes back.
 * When no favorites exist, the list is hidden and the empty view is shown, inflated from its stub
 * the first time.
 */
package es.caltafen.android.frags;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import es.caltafen.android.R;
import es.caltafen.android.activities.RecetaActivity;
import es.caltafen.android.model.Receta;
import es.caltafen.android.repository.ImageUrl;
import es.caltafen.android.utils.RecetaAdapterStandard;
import es.caltafen.android.utils.RecetaGridAdapter;

import java.sql.SQLException;
import java.util.List;

public class FavoritasFragment extends BaseFragment {

	/**
	 * Typed as AbsListView so the same field can hold either a ListView or a GridView.
	 */
	private AbsListView mLista;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_favoritas, container, false);

		mLista = (AbsListView) v.findViewById(android.R.id.list);
		mLista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Receta r = ((RecetaAdapterStandard) mLista.getAdapter())
						.getItem(position);

				// The recipe id is stored as a String and parsed here; a non-numeric id throws
				// NumberFormatException.
				startActivity(new RecetaActivity.IntentReceta(getActivity(),
						Integer.parseInt(r.getId())));
			}
		});

		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		cargaFavoritas();
	}

	private void cargaFavoritas() {

		QueryBuilder<Receta, Integer> qb = getDBHelper().getRecetaDao()
				.queryBuilder();
		Where<Receta, Integer> where = qb.where();
		try {
			where.eq("favorita", true);

			PreparedQuery<Receta> pq = qb.orderBy("id", false).prepare();
			List<Receta> recetasFavoritas = getDBHelper().getRecetaDao().query(
					pq);
			// With zero results the empty background replaces the list.
			if (recetasFavoritas.size() > 0) {
				muestraLista(recetasFavoritas);
			} else {
				muestraFondoVacio();
			}
		} catch (SQLException e) {
			// A query error is only logged, and the screen keeps its previous state.
			Log.e("android", "Error cargando favoritas", e);
		}
	}

	private void muestraLista(List<Receta> recetas) {
		mLista.setVisibility(View.VISIBLE);
		// Setting a not-yet-inflated ViewStub to GONE does not inflate it.
		getView().findViewById(android.R.id.empty).setVisibility(View.GONE);
		// The adapter type follows the view type found in the layout.
		if (mLista instanceof ListView) {
			((ListView) mLista).setAdapter(new RecetaAdapterStandard(
					getActivity(), ImageUrl.getInstance(getActivity()),
					recetas));
		} else {
			((GridView) mLista).setAdapter(new RecetaGridAdapter(getActivity(),
					ImageUrl.getInstance(getActivity()), recetas));
		}
	}

	private void muestraFondoVacio() {
		this.mLista.setVisibility(View.GONE);
		// A ViewStub can be inflated only once; its view then takes the stub's id (inflatedId).
		View empty = getView().findViewById(android.R.id.empty);
		// Only a stub that is not yet inflated gets the layout, and it must be set before the
		// visibility change below inflates it.
		if (empty instanceof ViewStub) {
			((ViewStub) empty).setLayoutResource(R.layout.empty_favoritas);
		}
		// For a stub, VISIBLE inflates the layout in its place; an already inflated view is simply
		// shown.
		empty.setVisibility(View.VISIBLE);
	}

}
