/*
 * Builds the home list in two steps. onCreateView inflates the list layout and keeps its ListView;
 * onStart then does the rest. It reads every Receta through ORMLite, ordered by id descending,
 * wraps each one in a RecetaItem card, and groups the cards into ItemsRow rows of COLUMNAS cards.
 * It then sets a new MultiRowAdapter over those rows. onStart uses the ListView stored by
 * onCreateView, so the view must exist first.
 */
package es.caltafen.android.frags;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.j256.ormlite.stmt.PreparedQuery;

import es.caltafen.android.R;
import es.caltafen.android.frags.tardis.ItemsRow;
import es.caltafen.android.frags.tardis.MultiRowAdapter;
import es.caltafen.android.frags.tardis.RecetaItem;
import es.caltafen.android.frags.tardis.Row;
import es.caltafen.android.model.Receta;
import es.caltafen.android.repository.ImageUrl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Portada: todas las recetas guardadas, las más nuevas primero, en filas de tarjetas.
 */
public class DashboardFragment extends BaseFragment {

	/**
	 * Cards per row. ItemsRow also uses this as the row's weight sum, so a last row with a single
	 * card keeps that card at half width instead of stretching it.
	 */
	private static final int COLUMNAS = 2;

	private ListView mLista;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lista_layout, container, false);
		mLista = (ListView) v.findViewById(android.R.id.list);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Queried on every start, so recipes stored by a sync show up on return.
		List<Receta> recetas;
		try {
			PreparedQuery<Receta> pq = getDBHelper().getRecetaDao().queryBuilder()
					.orderBy("id", false).prepare();
			recetas = getDBHelper().getRecetaDao().query(pq);
		} catch (SQLException e) {
			Log.e("Caltafen", "Error cargando la portada", e);
			// On a query error no adapter is set, so the list keeps whatever adapter it had
			// before, or stays empty.
			return;
		}
		ImageUrl imageUrl = ImageUrl.getInstance(getActivity());

		List<Row> filas = new ArrayList<Row>();
		// Steps through the recipes COLUMNAS at a time. With 5 recipes, the rows hold items 0-1,
		// 2-3 and 4 alone; Math.min keeps the last subList inside the list.
		for (int i = 0; i < recetas.size(); i += COLUMNAS) {
			List<RecetaItem> items = new ArrayList<RecetaItem>();
			for (Receta r : recetas.subList(i, Math.min(i + COLUMNAS, recetas.size()))) {
				items.add(new RecetaItem(getActivity(), imageUrl, r));
			}
			filas.add(new ItemsRow(items, COLUMNAS));
		}
		mLista.setAdapter(new MultiRowAdapter(filas));
	}
}
