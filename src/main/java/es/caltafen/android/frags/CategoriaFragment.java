/*
 * Lists the recipes of one category, newest id first, and opens the one the user picks. The
 * category index comes from the arguments, the saved state or updateData, and is mapped to a match
 * string through a string-array resource. A recipe is listed when its categorias text contains
 * that match string. On a two-pane layout a child RecetaFragment tagged "frag_categoria" shows the
 * selection beside the list and is detached when this fragment stops; on one pane each pick starts
 * RecetaActivity. The selected position survives restarts and saved state.
 */
package es.caltafen.android.frags;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import es.caltafen.android.R;
import es.caltafen.android.activities.RecetaActivity;
import es.caltafen.android.model.Receta;
import es.caltafen.android.repository.ImageUrl;
import es.caltafen.android.utils.RecetaAdapterStandard;

import java.sql.SQLException;
import java.util.List;

public class CategoriaFragment extends BaseFragment implements
		IUpdatableFragment {

	/**
	 * Index into R.array.xml_categorias_coincidencia, kept so it can be saved and restored.
	 */
	private int mCategoriaId;
	private String mCategoriaNombre;

	private ListView mListView;

	private boolean mIsTwoPane;
	/**
	 * Row of the recipe shown in the detail pane; setCategoria resets it to 0 whenever the
	 * category changes.
	 */
	private int mSelectedPosition;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.filtro, menu);
		if (mIsTwoPane) {
			// The open item is shown only on two panes, where the recipe sits inside this screen;
			// it launches the full RecetaActivity for the selected row.
			menu.findItem(R.id.menu_abrir).setVisible(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_abrir) {
			// Reads the row at the remembered position from the adapter that onStart installed.
			Receta r = ((RecetaAdapterStandard)this.mListView.getAdapter()).getItem(mSelectedPosition);
			startActivity(new RecetaActivity.IntentReceta(getActivity(), r.getId()));
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			// On a fresh start the arguments must carry "cat_id"; after recreation the saved value
			// is used instead.
			setCategoria(getArguments().getInt("cat_id"));			
		} else {
			setCategoria(savedInstanceState.getInt("cat_id"));
		}
		
		mIsTwoPane = getResources().getBoolean(R.bool.isTwoPane);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fragment_categoria, container, false);

		mListView = (ListView) v.findViewById(android.R.id.list);
		if (mIsTwoPane) {
			// Single choice lets setItemChecked in onStart highlight the recipe shown beside the
			// list.
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		setHasOptionsMenu(true);

		mListView = (ListView) getView().findViewById(android.R.id.list);
		

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				selectReceta(pos);
				mSelectedPosition = pos;
			}
		});

		QueryBuilder<Receta, Integer> qb = getDBHelper().getRecetaDao()
				.queryBuilder();
		Where<Receta, Integer> where = qb.where();
		try {
			where.like("categorias", "%" + mCategoriaNombre + "%");

			// false sorts by id descending, so higher ids come first.
			PreparedQuery<Receta> pq = qb.orderBy("id", false).prepare();
			List<Receta> recetas = getDBHelper().getRecetaDao().query(pq);

			ListAdapter adapter = mListView.getAdapter();
			// The first start creates the adapter; later starts give the existing adapter the new
			// list instead of replacing it.
			if (adapter == null) {
				mListView.setAdapter(new RecetaAdapterStandard(getActivity(),
						ImageUrl.getInstance(getActivity()), recetas));
			} else {
				((RecetaAdapterStandard) adapter).setRecetas(recetas);
			}
			
			if (mIsTwoPane && !recetas.isEmpty()) {
				// Shows the remembered recipe again each time the fragment starts; an empty
				// category has none to show.
				selectReceta(mSelectedPosition);
				// Marks the row in the single-choice mode set in onCreateView.
				mListView.setItemChecked(mSelectedPosition, true);
			}
		} catch (SQLException e) {
			// A query error is only logged; the list keeps whatever it showed before.
			Log.e("Caltafen", "Error cargando categoría :S", e);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreate, whose setCategoria reset the position to 0, so the saved position
		// wins.
		if (savedInstanceState != null) {
			this.mSelectedPosition = savedInstanceState.getInt("sel_pos");
		}
	}

	private void setCategoria(int catId) {
		mCategoriaId = catId;

		String[] filtros = getResources().getStringArray(
				R.array.xml_categorias_coincidencia);
		// catId must be a valid index into the array, otherwise ArrayIndexOutOfBoundsException is
		// thrown.
		mCategoriaNombre = filtros[catId];
		mSelectedPosition = 0;
	}

	@Override
	public void updateData(Bundle args) {
		// Only the fields change here; the new category is queried at the next onStart. A missing
		// "cat_id" reads as 0, the first category.
		setCategoria(args.getInt("cat_id"));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("cat_id", mCategoriaId);
		outState.putInt("sel_pos", mSelectedPosition);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The child recipe is detached on stop; the next onStart calls selectReceta, which
		// attaches it again.
		if  (mIsTwoPane) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            Fragment f = getChildFragmentManager().findFragmentByTag("frag_categoria");
            if (f != null) {
                ft.detach(f);
                try {
                	ft.commit();
                } catch (Exception e) {
                	// El commit puede fallar si el estado ya se ha guardado; se ignora.
                }
            }
		}
	}

	private void selectReceta(int pos) {
		Receta r = ((RecetaAdapterStandard) this.mListView.getAdapter())
				.getItem(pos);
		// Receta keeps its id as a String, so it is parsed for both the intent and the fragment; a
		// non-numeric id throws NumberFormatException.
		final int id = Integer.parseInt(r.getId());

		if (mIsTwoPane) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			// Whatever occupies the container is detached first so that only the chosen recipe is
			// left attached.
			Fragment f = getChildFragmentManager().findFragmentById(R.id.receta_container);
			if	(f != null) {
				ft.detach(f);
			}

			f = getChildFragmentManager().findFragmentByTag("frag_categoria");
			// The first selection creates and tags the child fragment. Later selections reuse it:
			// updateData hands it the new recipe id, and attach brings it back into the container
			// after the detach above.
			if (f == null) {
				f = RecetaFragment.getInstance(id, true);
				ft.add(R.id.receta_container, f, "frag_categoria");
			} else {
				Bundle args = new Bundle();
				args.putInt("receta_id", id);
				((IUpdatableFragment)f).updateData(args);
				ft.attach(f);
			}
			ft.commit();
		} else {
			// On one pane a selection leaves this screen for RecetaActivity.
			startActivity(new RecetaActivity.IntentReceta(getActivity(), id));
		}
	}
}
