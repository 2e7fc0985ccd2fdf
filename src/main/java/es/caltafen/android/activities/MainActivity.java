/*
 * Main screen with a navigation drawer whose entries swap fragments in content_frame. onCreate
 * checks whether the local database holds any Receta. With recipes, it sets up the action bar, the
 * drawer and the first entry at once. With none, it locks the drawer and shows InitialFragment,
 * which later calls onApplicationReady to run the same normal startup. Selection goes through
 * doSelectDrawerItem, which replaces the fragment, sets the title and highlights the row. The
 * title and position survive recreation. onCreate also registers the sync account and warns about
 * missing or non-WiFi connectivity.
 */
package es.caltafen.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBarDrawerToggle;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import es.caltafen.android.R;
import es.caltafen.android.frags.CategoriaFragment;
import es.caltafen.android.frags.DashboardFragment;
import es.caltafen.android.frags.FavoritasFragment;
import es.caltafen.android.frags.IUpdatableFragment;
import es.caltafen.android.frags.InitialFragment;
import es.caltafen.android.frags.NeveraFragment;
import es.caltafen.android.repository.DBHelper;
import es.caltafen.android.repository.syncadapter.SyncUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements InitialFragment.ApplicationReadyListener {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;

	/**
	 * -1 means that no entry is selected yet, so the first real selection always passes the check
	 * in doSelectDrawerItem.
	 */
	private int mCurrentDrawerPosition = -1;
	private String mCurrentTitle;
	private ActionBarDrawerToggle mDrawerToggle;

	private MenuAdapter mAdapter;
	/**
	 * Set by the normal startup; until then onCreateOptionsMenu shows no menu.
	 */
	private boolean arrancado = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// A helper is taken only for the count and released at once, which keeps
		// OpenHelperManager's get and release calls paired.
		boolean hayRecetas = OpenHelperManager.getHelper(this, DBHelper.class)
				.getRecetaDao().countOf() > 0;
		OpenHelperManager.releaseHelper();
		if (hayRecetas)
			arrancaNormal(savedInstanceState);
		else
			arrancaPrimeraVez();

		// With false, the defaults from R.xml.settings are applied only if they were never applied
		// before, so user changes are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);

		SyncUtils.createSyncAccount(this);

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// No active network shows an alert. An active non-WiFi network, such as mobile data, shows
		// an informational notice. WiFi shows nothing.
		if (ni != null) {
			boolean isWiFi = ni.getType() == ConnectivityManager.TYPE_WIFI;
			if (!isWiFi)
				Crouton.makeText(this, getString(R.string.wifi_may_need), 
						Style.INFO).show();
		} else {
			Crouton.makeText(this, getString(R.string.not_network), 
					Style.ALERT).show();
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// arrancaNormal reads both values back when the activity is recreated.
		outState.putString("mCurrentTitle", mCurrentTitle);
		outState.putInt("drawer_position", mCurrentDrawerPosition);
	}


	private void arrancaNormal(Bundle savedInstanceState) {
		arrancado = true;
		setupActionBar();
		setupNavigationDrawer();

		// A fresh start selects the first entry. After recreation the FragmentManager has already
		// restored the shown fragment, so only the title and the highlight are restored.
		if (savedInstanceState == null) {
			doShowMainFragment();
		} else {
			doUpdateTitle(savedInstanceState.getString("mCurrentTitle"));
			doHighlightDrawerPosition(savedInstanceState.getInt("drawer_position", -1));
		}
	}

	private void arrancaPrimeraVez() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer stays closed and the up icon hidden until onApplicationReady and
		// setupActionBar enable them.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// After a rotation the FragmentManager has already restored the running InitialFragment.
		if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null)
			transaction.add(R.id.content_frame, new InitialFragment());
		transaction.commit();
		doUpdateTitle(getString(R.string.app_name));

	}

	@Override
	public void onApplicationReady() {
		if (mDrawerLayout != null)
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		// A null bundle makes arrancaNormal select the first entry as on a fresh start.
		// onPostCreate runs again so the toggle, which exists only now, syncs its icon.
		arrancaNormal(null);
		onPostCreate(null);
	}

	private void setupNavigationDrawer() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);


		// While the drawer is open the bar shows the app name; on close it returns to the title of
		// the selected entry.
		mDrawerToggle = new ActionBarDrawerToggle(this, getSupportActionBar(), mDrawerLayout, 
				R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close){

			@Override
			public void onDrawerClosed(View view) {
				getSherlock().setTitle(mCurrentTitle);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				getSherlock().setTitle(R.string.app_name);
			}};

			mDrawerLayout.setDrawerListener(mDrawerToggle);

			// Rows in order: home (position 0, used by doShowMainFragment), the nevera and
			// favoritas entries, a non-clickable header, then one entry per categorias string.
			List<Object> items = new ArrayList<Object>();
			items.add(new ItemFragment(
					getString(R.string.home_category), R.drawable.ic_menu_home, 
					DashboardFragment.class.getName()));

			items.add(new ItemFragment(
					getString(R.string.nevera_category),
					R.drawable.ic_menu_box, 
					NeveraFragment.class.getName()));

			items.add(new ItemFragment(
					getString(R.string.favoritas_category),
					R.drawable.ic_menu_star, 
					FavoritasFragment.class.getName()));

			items.add(new Category(getString(R.string.menu_categories)));

			String[] categorias = getResources().getStringArray(R.array.categorias);
			// Each category entry gets its index in the categorias array as categoryId and no icon
			// (0); all of them share CategoriaFragment.
			for (int i = 0; i < categorias.length; i++)
				items.add(new ItemCategory(
						categorias[i], 
						0,
						CategoriaFragment.class.getName(),
						i));

			mAdapter = new MenuAdapter(items);
			mDrawerList.setAdapter(mAdapter);

			mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					doSelectDrawerItem(position);
				}
			});

	}

	/**
	 * Rebuilds the options menu so that onCreateOptionsMenu sees arrancado set.
	 */
	private void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		supportInvalidateOptionsMenu();
	}

	private void doSelectDrawerItem(int position) {
		// Tapping the current entry only closes the drawer.
		if (mCurrentDrawerPosition != position) {
			Object item = mAdapter.getItem(position);

			Bundle b = null;
			// Only category entries pass arguments; categorias index 2 gives a bundle with cat_id
			// = 2. ItemCategory is also an ItemFragment, so it takes the next branch too.
			if (item instanceof ItemCategory) {
				b = new Bundle();
				b.putInt("cat_id", ((ItemCategory) item).categoryId);
			}
			if (item instanceof ItemFragment) {
				ItemFragment itemFrag = (ItemFragment) item;
				doReplaceFragment(itemFrag.mFragmentClassName, b);
				doUpdateTitle(itemFrag.mTitle);
			}
			doHighlightDrawerPosition(position);
		}
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	private void doHighlightDrawerPosition(int position) {
		mCurrentDrawerPosition = position;
		// The ListView's checked state and the adapter's marker both follow the position.
		mDrawerList.setItemChecked(position, true);
		mAdapter.setSelectedPosition(position);
	
	}

	private void doShowMainFragment() {
		doSelectDrawerItem(0);
	}

	private void doUpdateTitle(String title) {
		ActionBar ab = getSupportActionBar();
		ab.setTitle(title);
		mCurrentTitle = title;
	}


	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (arrancado) {
			getSupportMenuInflater().inflate(R.menu.activity_main, menu);
			return true;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The toggle handles the home button to open or close the drawer. On the first-run path it
		// does not exist yet.
		if (mDrawerToggle != null) {
			if (mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}

		switch (item.getItemId()) {
		case R.id.menu_preferences:
			startActivity(new Intent(this, PreferenciasActivity.class));
			break;
		}

		return super.onOptionsItemSelected(item);
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {      
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.content_frame);
		// Back leaves the activity only from the dashboard or the first-run screen; from any other
		// entry it returns to the first drawer entry.
		if ((f instanceof DashboardFragment) || (f instanceof InitialFragment)) {
			super.onBackPressed();
		} else {
			doShowMainFragment();
		}
	}

	/**
	 * Fragments are kept under a tag equal to their class name. The current one is detached, not
	 * removed, so switching back reattaches the same instance.
	 */
	private void doReplaceFragment(String fname, Bundle bundle) {
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		Fragment previus = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (previus != null)
			trans.detach(previus);

		// All category entries share the CategoriaFragment tag. Going from category 0 to category
		// 2 reuses one instance and hands over the new cat_id through updateData when the fragment
		// implements IUpdatableFragment. A newly created fragment gets the bundle as its arguments
		// instead.
		Fragment f = getSupportFragmentManager().findFragmentByTag(fname);
		if (f == null) {
			Log.d("android", "Instanciando fragment " + fname);
			f = Fragment.instantiate(this, fname, bundle);
			trans.add(R.id.content_frame, f, fname);
		}
		else 
		{
			if (f instanceof IUpdatableFragment)
				((IUpdatableFragment) f).updateData(bundle);
			trans.attach(f);
		}
		
		trans.commit();
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// mDrawerToggle stays null on the first-run path until onApplicationReady builds it.
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(config);
		}
	}

	private static class Category {
		String mTitle;

		Category(String title) {
			this.mTitle = title;
		}
	}

	/**
	 * Clickable drawer row; an mIconRes of 0 or less hides the icon.
	 */
	public static class Item {
		public String mTitle;
		int mIconRes;

		Item(String title, int iconRes) {
			mTitle = title;
			mIconRes = iconRes;
		}
	}

	public static class ItemFragment extends Item {
		public String mFragmentClassName;

		ItemFragment(String title, int iconRes, String fragmentClass) {
			super(title, iconRes);
			mFragmentClassName = fragmentClass;
		}
	}

	public static class ItemCategory extends ItemFragment {
		int categoryId;

		ItemCategory(String title, int iconRes, String fragmentClass, int categoryId) {
			super(title, iconRes, fragmentClass);
			this.categoryId = categoryId;
		}
	}

	/**
	 * Adapter over the mixed drawer list. Category objects render as menu_category headers, and
	 * Item objects render as menu_item rows with an optional icon and a marker on the selected
	 * row.
	 */
	private class MenuAdapter extends BaseAdapter {
		private List<Object> mItems;
		private int mSelectedPosition = -1;

		MenuAdapter(List<Object> items) {
			mItems = items;
		}

		/**
		 * notifyDataSetChanged redraws the rows so the marker moves to the new position.
		 */
		public void setSelectedPosition(int position) {
			mSelectedPosition = position;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			// A position equal to the count yields null, which getItemViewType reports as -1 and
			// isEnabled treats as disabled.
			return position == getCount() ? null : mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 0 = category header, 1 = selectable item
		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			return item instanceof Category ? 0 : item instanceof Item ? 1 : -1;
		}

		@Override
		public int getViewTypeCount() {
			// Matches the two types used for Category and Item, so the ListView recycles each row
			// kind separately.
			return 2;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows (type 0) cannot be clicked.
			return getItemViewType(position) > 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			Object item = getItem(position);

			switch (getItemViewType(position)) {
			case 0:
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.menu_category, parent, false);

				((TextView) view).setText(((Category) item).mTitle);
				break;
			case 1:
				Item itemItem = (Item) item;
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.menu_item, parent, false);

				TextView text = (TextView) view.findViewById(android.R.id.text1);
				text.setText(itemItem.mTitle);

				ImageView icon = (ImageView) view.findViewById(android.R.id.icon2);
				if (itemItem.mIconRes > 0) {
					icon.setImageResource(itemItem.mIconRes);
					// A recycled category row comes with its icon hidden.
					icon.setVisibility(View.VISIBLE);
				} else
					icon.setVisibility(View.GONE);

				// Unselected rows use INVISIBLE rather than GONE, which keeps space for the
				// marker.
				if (position == mSelectedPosition)
					view.findViewById(android.R.id.icon1).setVisibility(View.VISIBLE);
				else
					view.findViewById(android.R.id.icon1).setVisibility(View.INVISIBLE);
				break;
			}

			return view;
		}
	};


}
