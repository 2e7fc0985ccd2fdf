/*
 * Shows recipes whose ingredient text contains any of the given names, grouped under sticky
 * headers by how many names each recipe matched. The names come from the arguments, the saved
 * state or updateData, are kept in mIngredientes, and are searched in onActivityCreated.
 * ejecutaBusqueda runs one LIKE query per name and adds every hit to a TreeMultiset, so a recipe's
 * count is how many names it matched. mostrarRecetas sorts the entries by descending count and
 * gives them to the inner adapter. An empty name list or no matches show the empty view, each with
 * its own text and image, and tapping a row opens that recipe.
 */
package es.caltafen.android.frags;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultiset;
import com.google.common.primitives.Ints;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.squareup.picasso.Picasso;

import es.caltafen.android.R;
import es.caltafen.android.activities.RecetaActivity;
import es.caltafen.android.model.Receta;
import es.caltafen.android.repository.ImageUrl;

import java.util.ArrayList;
import java.util.List;

public class NeveraResultadoFragment extends BaseFragment implements
		IUpdatableFragment {

	private ListView mList;
	private ArrayList<String> mIngredientes;

	public NeveraResultadoFragment() {
	}

	/**
	 * The bundle becomes the arguments as it is; onCreate expects its "ingredientes" list.
	 */
	public static NeveraResultadoFragment getInstance(Bundle ingredientes) {
		NeveraResultadoFragment f = new NeveraResultadoFragment();

		f.setArguments(ingredientes);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Arguments are used on first creation. After recreation the saved list is used, which
		// includes any names set later by updateData.
		if (savedInstanceState == null) {
			setIngredientes(getArguments().getStringArrayList("ingredientes"));
		} else {
			setIngredientes(savedInstanceState
					.getStringArrayList("ingredientes"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_nevera_resultado, container,
				false);

		mList = (ListView) v.findViewById(android.R.id.list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The layout's list must be a StickyListHeadersListView; the wrapped adapter is
				// needed to get the Receta. parseInt throws NumberFormatException if the recipe id
				// isn't numeric.
				ResultadosNeveraAdapter adapter = (ResultadosNeveraAdapter) ((StickyListHeadersListView) mList)
						.getWrappedAdapter();
				Receta r = adapter.getItem(position);

				startActivity(new RecetaActivity.IntentReceta(getActivity(),
						Integer.parseInt(r.getId())));

			}

		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The search runs whenever the view is rebuilt for an activity, using the latest names.
		ejecutaBusqueda(mIngredientes);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("ingredientes", mIngredientes);
	}

	private void setIngredientes(ArrayList<String> stringArrayList) {
		mIngredientes = stringArrayList;
	}

	/**
	 * Public but needs the view to exist, since every result path calls getView. Example: for
	 * ["tomate", "ajo"], a recipe whose ingredients contain both words is added twice and gets
	 * count 2.
	 */
	public void ejecutaBusqueda(ArrayList<String> ingredientes) {
		if (ingredientes.isEmpty()) { // no hay ingredientes para buscar
			mostrarNoIngredientes();
		} else {
			Multiset<Receta> resultados = TreeMultiset.create();
			QueryBuilder<Receta, Integer> qb = getDBHelper().getRecetaDao().queryBuilder();
			Where<Receta, Integer> where = qb.where();
			try {
				// One query builder is reused, so the where clause is cleared before each name's
				// condition; the name is bound as a SelectArg inside %…% to match any substring.
				for (String ing : ingredientes) {
					where.clear();
					where.like("ingredientes", new SelectArg("%" + ing + "%"));
					PreparedQuery<Receta> query = qb.orderBy("id", false)
							.prepare();
					List<Receta> recetas = getDBHelper().getRecetaDao().query(query);
					resultados.addAll(recetas);
				} // El multiset nos dice el numero de veces que ha aparecido
					// cada resultado, lo ordenamos y ya tenemos las coincidencias.
			} catch (Exception e) {
				Log.e("Caltafen", "Error buscando las recetas", e);
			}

			if (!resultados.isEmpty()) {
				mostrarRecetas(resultados);
			} else {
				mostrarSinResultados();
			}

		}
	}

	/**
	 * Hides the list and reuses the android.R.id.empty view for the no-matches message.
	 */
	private void mostrarSinResultados() {
		mList.setVisibility(View.GONE);
		View empty = getView().findViewById(android.R.id.empty);
		empty.setVisibility(View.VISIBLE);
		((TextView) empty.findViewById(R.id.empty_text))
				.setText(R.string.no_recetas_ingredientes);
		((ImageView) empty.findViewById(R.id.empty_image))
				.setImageResource(R.drawable.no_recetas_ingredientes);

	}

	/**
	 * Same empty view as mostrarSinResultados, with the no-ingredients text and image.
	 */
	private void mostrarNoIngredientes() {
		mList.setVisibility(View.GONE);
		View empty = getView().findViewById(android.R.id.empty);
		empty.setVisibility(View.VISIBLE);
		((TextView) empty.findViewById(R.id.empty_text))
				.setText(R.string.sin_ingredientes);
		((ImageView) empty.findViewById(R.id.empty_image))
				.setImageResource(R.drawable.sin_ingredientes);

	}

	/**
	 * Each row is one multiset entry. Its count is the header id, so rows with the same count
	 * share a header such as "3 coincidencias", because the list is already sorted by count.
	 */
	private class ResultadosNeveraAdapter extends BaseAdapter implements
			StickyListHeadersAdapter {

		private ImageUrl mImageUrl;
		private Context mContext;
		List<Multiset.Entry<Receta>> mRecetas;

		public ResultadosNeveraAdapter(Activity context,
				List<Multiset.Entry<Receta>> recetas) {
			this.mContext = context;
			this.mRecetas = recetas;
			this.mImageUrl = ImageUrl.getInstance(context);
		}

		@Override
		public int getCount() {
			return mRecetas.size();
		}

		@Override
		public Receta getItem(int i) {
			return mRecetas.get(i).getElement();
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.row_nevera_resultado, viewGroup, false);
			}

			final Receta r = getItem(i);

			((TextView) view.findViewById(R.id.titulo)).setText(r.getNombre());
			((TextView) view.findViewById(R.id.subtitulo)).setText("Por "
					+ r.getAutor() + ", en " + r.getTiempo());

			final String fotoUrl = mImageUrl.getFotoUrl(
					r.getMiniatura(), ImageUrl.TipoFoto.TIPO_SUPER_MINI);
			final ImageView iv = (ImageView) view.findViewById(R.id.icon);
			// The placeholder is set before Picasso loads, so a recycled row doesn't keep showing
			// the previous recipe's image while the new one loads.
			iv.setImageResource(R.drawable.placeholder);

			Picasso.with(mContext).load(fotoUrl).into(iv);

			return view;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.row_nevera_resultado_header, parent, false);
			}

			((TextView) convertView).setText(getHeaderId(position)
					+ " coincidencias");

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			return mRecetas.get(position).getCount();
		}

	}

	/**
	 * The comparator swaps its arguments, so higher counts come first. Guava's immutableSortedCopy
	 * is stable, so recipes with equal counts keep the TreeMultiset's natural order.
	 */
	private void mostrarRecetas(final Multiset<Receta> resultados) {

		// ordena los resultados de mayor a menor numero de coincidencias.
		Ordering<Multiset.Entry<?>> DECREASING_COUNT_ORDERING = new Ordering<Multiset.Entry<?>>() {
			public int compare(Multiset.Entry<?> entry1, Multiset.Entry<?> entry2) {
				return Ints.compare(entry2.getCount(), entry1.getCount());
			}
		};

		List<Multiset.Entry<Receta>> resultadosOrdenados = DECREASING_COUNT_ORDERING
				.immutableSortedCopy(resultados.entrySet());

		mList.setAdapter(new ResultadosNeveraAdapter(getActivity(),
				resultadosOrdenados));
		mList.setVisibility(View.VISIBLE);

		getView().findViewById(android.R.id.empty).setVisibility(View.GONE);

	}

	/**
	 * Only replaces the stored names; nothing is searched or redrawn until onActivityCreated runs
	 * again.
	 */
	@Override
	public void updateData(Bundle data) {
		ArrayList<String> ingredientes = data
				.getStringArrayList("ingredientes");
		setIngredientes(ingredientes);

	}
}
