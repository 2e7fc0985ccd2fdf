/*
 * Recipe search screen. It reads the search text from the launching Intent, turns it into an
 * ORMLite WHERE clause and runs the query once in onCreate. Text of the form "autor:<name>"
 * filters by author, and any other text is matched against six columns. The DB helper is taken
 * lazily through getDBHelper and released in onDestroy. Tapping a row opens RecetaActivity for
 * that recipe.
 */
package es.caltafen.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import es.caltafen.android.R;
import es.caltafen.android.model.Receta;
import es.caltafen.android.repository.DBHelper;
import es.caltafen.android.repository.ImageUrl;
import es.caltafen.android.utils.RecetaAdapterStandard;
import es.caltafen.android.utils.RecetaGridAdapter;

import java.sql.SQLException;
import java.util.List;

public class BusquedaActivity extends BaseActivity {


	private String mBusqueda;
	private DBHelper mDbHelper;
	private AbsListView mLista;

	/**
	 * Builds the launching Intent; onCreate reads the same "query" extra back, so both places must
	 * use one key.
	 */
	public static Intent getIntent(Context ctx, String query) {
		Intent i = new Intent(ctx, BusquedaActivity.class);
		i.putExtra("query", query);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista_layout);
		mBusqueda = getIntent().getStringExtra("query");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(String.format(getString(R.string.search_result_subtitle), 
				mBusqueda));

		mLista = (AbsListView) findViewById(android.R.id.list);
		mLista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RecetaAdapterStandard adapter = (RecetaAdapterStandard) mLista.getAdapter();
				Receta r = adapter.getItem(position);
				// getId returns a String, so it is parsed to an int for the RecetaActivity intent.
				startActivity(new RecetaActivity.IntentReceta(BusquedaActivity.this,
						Integer.parseInt(r.getId())));
			}
		});

		QueryBuilder<Receta, Integer> qb = getDBHelper().getRecetaDao().queryBuilder();
		Where<Receta, Integer> where = qb.where();
		
		try {
			// "autor:<nombre>" searches by author only
			int index = mBusqueda.indexOf(":");
			// index > 0 requires a non-empty prefix. "autor:Ana" gives prefix "autor" and value
			// "Ana". ":Ana" (index 0), text without a colon, or another prefix such as "tipo:x"
			// all fall back to the global search on the whole text.
			if (index > 0) {
				String prefijo = mBusqueda.substring(0, index);
				if (prefijo.equals("autor")) {
					String valor = mBusqueda.substring(index + 1, mBusqueda.length());
					setupBusquedaAutor(valor, where);
				} else {
					busquedaGlobal(mBusqueda, where);
				}
			} else {
				busquedaGlobal(mBusqueda, where);
			}

			PreparedQuery<Receta> query = qb.orderBy("id", false).prepare();
			// mDbHelper is already set, because getDBHelper ran when the query builder was
			// created; orderBy(..., false) returns the highest ids first.
			List<Receta> recetas = mDbHelper.getRecetaDao().query(query);
			muestraLista(recetas);
		} catch (SQLException e) {
			// On failure the error is only logged: no adapter and no subtitle are set.
			Log.e("android", "error al hacer la búsqueda", e);
		}
		
	}

	/**
	 * No % wildcards are added, so the author value must match the LIKE pattern as a whole.
	 */
	private void setupBusquedaAutor(String query, Where<Receta, Integer> where) throws SQLException {
		where
		.like("autor", new SelectArg(query));
	}

	private void busquedaGlobal(String query, Where<Receta, Integer> where) throws SQLException {
		// The pattern comes from mBusqueda, which is the same text at the only call sites: "pollo"
		// becomes "%pollo%". The or() calls join the six LIKE tests, so a match in any one column
		// is enough.
		query = "%" + mBusqueda + "%";
		where.like("nombre", new SelectArg(query));
		where.or();
		where.like("autor", new SelectArg(query));
		where.or();
		where.like("categorias", new SelectArg(query));
		where.or();
		where.like("tags", new SelectArg(query));
		where.or();
		where.like("ingredientes", new SelectArg(query));
		where.or();
		where.like("preparacion", new SelectArg(query));
	}

	private void muestraLista(List<Receta> recetas) {

		getSupportActionBar().setSubtitle("Encontradas " + recetas.size() + " coincidencias");

		// The layout decides whether android.R.id.list is a ListView or a GridView, and each kind
		// gets its own adapter over the same results.
		if (mLista instanceof ListView) {
			ListView listView = (ListView) mLista;
			listView.setAdapter(new RecetaAdapterStandard(BusquedaActivity.this, 
					ImageUrl.getInstance(BusquedaActivity.this), recetas));
		} else {
			GridView gv = (GridView) mLista;
			gv.setAdapter(new RecetaGridAdapter(BusquedaActivity.this, 
					ImageUrl.getInstance(BusquedaActivity.this), recetas));
		}
	}

	/**
	 * Obtains the ORMLite helper from OpenHelperManager on first use and keeps it until onDestroy
	 * releases it.
	 */
	protected DBHelper getDBHelper() {
		if (mDbHelper == null)
			mDbHelper = OpenHelperManager.getHelper(this, DBHelper.class);

		return mDbHelper;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDbHelper != null)
			OpenHelperManager.releaseHelper();
	}
}
