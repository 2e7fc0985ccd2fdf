/*
 * Keeps a stored list of the ingredients the user has on hand and starts a recipe search over
 * them. onStart loads every saved item from the DAO into the inner adapter. Adding or deleting
 * writes to the DAO first and then changes the adapter's list. activaInterfaz and
 * desactivaInterfaz switch between the instructions and the list, and slide the search button and
 * its shadow in or out, when the list stops or starts being empty. buscar passes the ingredient
 * names to a child results fragment in the two-pane layout, where it re-runs after each add or
 * delete, or opens a separate activity otherwise.
 */
package es.caltafen.android.frags;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import es.caltafen.android.R;
import es.caltafen.android.activities.NeveraResultadoActivity;
import es.caltafen.android.model.NeveraItem;
import es.caltafen.android.utils.AnimatorListenerStub;

import java.util.ArrayList;
import java.util.List;

public class NeveraFragment extends BaseFragment {

	private ListView mListView;
	private NeveraIngredienteAdapter mAdapter;
	private EditText mAddIngrediente;
	private ImageButton mAddIngredienteBoton;
	private View mBuscar;
	private View mInstrucciones;
	/**
	 * Shared by every row's delete button; the row position comes from the view tag that getView
	 * sets on each bind.
	 */
	private View.OnClickListener mEliminarListener;
	private View mSombra;
	/**
	 * Read from a boolean resource on every start. It decides whether results go to the child
	 * fragment and whether the search button is managed at all.
	 */
	private boolean mIsTwoPane;
	/**
	 * True only from Honeycomb on, where property animators exist; below that the interface
	 * toggles visibility without animation.
	 */
	private boolean mShowAnimations;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_nevera, container, false);

		mListView = (ListView) v.findViewById(android.R.id.list);
		mAddIngrediente = (EditText) v.findViewById(R.id.nevera_ingrediente_input);
		mAddIngredienteBoton = (ImageButton) v.findViewById(R.id.nevera_ingrediente_add);
		mBuscar = v.findViewById(R.id.nevera_buscar);
		mSombra = v.findViewById(R.id.nevera_buscar_sombra);
		mInstrucciones = v.findViewById(R.id.nevera_instrucciones);

		return v;
	}

	/**
	 * In two-pane mode the tagged results fragment is detached as state is saved. Any exception
	 * from the commit is swallowed so saving the instance state still completes.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mIsTwoPane) { // porque no llamo a attach para resultados?
			FragmentTransaction transaction = getChildFragmentManager()
					.beginTransaction();
			Fragment frag = getChildFragmentManager().findFragmentByTag(
					"frag_resultados");
			if (frag != null) {
				transaction.detach(frag);
				try {
					transaction.commit();
				} catch (Exception e) {

				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		mIsTwoPane = getResources().getBoolean(R.bool.two_pane);
		mShowAnimations = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

		// The adapter is rebuilt from the database on each start and holds the returned list
		// itself, so later adds and removes change that same list.
		List<NeveraItem> currentItems = getDBHelper().getNeveraDao().queryForAll();
		mAdapter = new NeveraIngredienteAdapter(getActivity(), currentItems);
		mListView.setAdapter(mAdapter);
		mEliminarListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Position tag written by the adapter's getView for this row.
				Integer i = (Integer) view.getTag();
				eliminaIngrediente(i);

			}
		};

		// Every editor action, including a hardware Enter key event, adds the ingredient;
		// returning true consumes it.
		mAddIngrediente
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView textView, int actionId,
							KeyEvent keyEvent) {
						agregaIngrediente();
						return true;
					}
				});

		mAddIngredienteBoton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				agregaIngrediente();
			}
		});

		mBuscar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				buscar();

			}
		});

		// With nothing stored, the screen starts in the instructions state with the button hidden.
		if (currentItems.isEmpty()) {
			mBuscar.setVisibility(View.GONE);
			desactivaInterfaz();
		}

		// Si estamos en two-pane igual tenemos que ejecutar la neverita, pero
		// sin mostrar el *BOTON* buscar
		if (mIsTwoPane) {
			// buscar also runs with an empty list, so the results pane can show its no-ingredients
			// message.
			mBuscar.setVisibility(View.GONE);
			buscar();
		}

	}

	/**
	 * Hides the keyboard and clears focus even when the input is empty, then stores and shows a
	 * non-empty name. The instance returned by the DAO, not the local one, is what goes into the
	 * adapter.
	 */
	private void agregaIngrediente() {

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mAddIngrediente.getWindowToken(), 0);
		mAddIngrediente.clearFocus();

		String ingrediente = mAddIngrediente.getText().toString();
		if (!TextUtils.isEmpty(ingrediente)) {
			// Count is checked before adding, so activaInterfaz runs only on the change from zero
			// items to one.
			if (mAdapter.getCount() == 0) {
				activaInterfaz();
			}
			NeveraItem item = new NeveraItem(ingrediente);
			item = getDBHelper().getNeveraDao().createIfNotExists(item);
			mAdapter.addItem(item);
			mAddIngrediente.setText("");
		}
		// In two-pane mode the results refresh even when nothing was added.
		if (mIsTwoPane) {
			buscar();
		}

	}

	/**
	 * The item is read from the adapter before removal because removeItem shifts later positions.
	 * Example: with [a, b, c], deleting position 1 removes b from the database, the list becomes
	 * [a, c], and the rows are re-tagged 0 and 1 on the next redraw.
	 */
	private void eliminaIngrediente(Integer i) {
		NeveraItem item = mAdapter.getItem(i);
		getDBHelper().getNeveraDao().delete(item);
		mAdapter.removeItem(i);
		// Removing the last ingredient returns the screen to the instructions state.
		if (mAdapter.getCount() == 0) {
			desactivaInterfaz();
		}
		if (mIsTwoPane) {
			buscar();
		}

	}
	
	/**
	 * Instructions fade out over 100 ms, then the list fades in over 200 ms; the visibility swap
	 * happens when the first fade ends. In single-pane mode the button and shadow slide up over
	 * 200 ms from an offset equal to their combined heights, e.g. 48 px + 8 px starts them 56 px
	 * down.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void activaInterfaz() {

		if (mShowAnimations) {
			AnimatorSet set = new AnimatorSet();
			ObjectAnimator animInstrucciones = ObjectAnimator.ofFloat(
					mInstrucciones, "alpha", 1, 0);
			ObjectAnimator animLista = ObjectAnimator.ofFloat(mListView,
					"alpha", 0, 1);

			animLista.setDuration(200);
			animInstrucciones.setDuration(100);

			animInstrucciones.addListener(new AnimatorListenerStub() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mInstrucciones.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
			});

			set.playSequentially(animInstrucciones, animLista);

			// The search button only exists on screen in single-pane mode, so it is animated only
			// there.
			if (!mIsTwoPane) {
				float alturaBoton = mBuscar.getHeight();
				float alturaSombra = mSombra.getHeight();
				float alturaTotal = alturaBoton + alturaSombra;
				ObjectAnimator animSombra = ObjectAnimator.ofFloat(mSombra,
						"translationY", alturaTotal, 0);
				ObjectAnimator animBoton = ObjectAnimator.ofFloat(mBuscar,
						"translationY", alturaTotal, 0);

				animBoton.addListener(new AnimatorListenerStub() {

					@Override
					public void onAnimationStart(Animator animation) {
						// Enabled and shown as the slide starts, so the motion is visible.
						mBuscar.setEnabled(true);
						mBuscar.setVisibility(View.VISIBLE);
						mSombra.setVisibility(View.VISIBLE);
					}

				});

				animBoton.setDuration(200);
				animSombra.setDuration(200);

				set.playTogether(animBoton, animSombra);
			}

			set.start();

		} else {
			mInstrucciones.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			if (!mIsTwoPane) {
				mBuscar.setEnabled(true);
				mBuscar.setVisibility(View.VISIBLE);
				mSombra.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * The list is hidden as the instructions start to fade in, 500 ms after the call and lasting
	 * 800 ms. In single-pane mode the button is disabled at once, so it can't be tapped while it
	 * slides down by its height plus the shadow's, and both are removed when the slide ends.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void desactivaInterfaz() {
		if (mShowAnimations) {

			AnimatorSet set = new AnimatorSet();
			ObjectAnimator animInstrucciones = ObjectAnimator.ofFloat(
					mInstrucciones, "alpha", 0, 1);
			animInstrucciones.setDuration(800);
			animInstrucciones.setStartDelay(500);

			animInstrucciones.addListener(new AnimatorListenerStub() {
				@Override
				public void onAnimationStart(Animator animation) {
					mListView.setVisibility(View.INVISIBLE);
					mInstrucciones.setVisibility(View.VISIBLE);
				}
			});

			set.play(animInstrucciones);

			if (!mIsTwoPane) {
				mBuscar.setEnabled(false);
				float alturaBoton = mBuscar.getHeight();
				float alturaSombra = mSombra.getHeight();
				float alturaTotal = alturaBoton + alturaSombra;
				ObjectAnimator animSombra = ObjectAnimator.ofFloat(mSombra,
						"translationY", 0, alturaTotal);
				ObjectAnimator animBoton = ObjectAnimator.ofFloat(mBuscar,
						"translationY", 0, alturaTotal);

				animBoton.addListener(new AnimatorListenerStub() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mBuscar.setVisibility(View.GONE);
						mSombra.setVisibility(View.GONE);
					}
				});

				animBoton.setDuration(200);
				animSombra.setDuration(200);

				set.playTogether(animBoton, animSombra);
			}

			set.start();
		} else {
			mInstrucciones.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			if (!mIsTwoPane) {
				mBuscar.setEnabled(false);
				mBuscar.setVisibility(View.GONE);
				mSombra.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Gathers every ingredient name under the key "ingredientes". In two-pane mode whatever fills
	 * the details container is detached. Then the tagged results fragment either gets the new
	 * names through updateData and is reattached, or is created with them as arguments. In
	 * single-pane mode the same extras start the results activity.
	 */
	private void buscar() {

		ArrayList<String> itemsAsStrings = new ArrayList<String>();
		for (NeveraItem item : mAdapter.getAllItems()) {
			itemsAsStrings.add(item.getNombre());
		}

		Bundle extras = new Bundle();
		extras.putStringArrayList("ingredientes", itemsAsStrings);

		if (mIsTwoPane) {
			FragmentTransaction transaction = getChildFragmentManager()
					.beginTransaction();

			Fragment current = getChildFragmentManager().findFragmentById(
					R.id.nevera_details);
			if (current != null)
				transaction.detach(current);

			Fragment f = getChildFragmentManager().findFragmentByTag(
					"frag_resultados");
			if (f == null) {
				f = NeveraResultadoFragment.getInstance(extras);
				transaction.add(R.id.nevera_details, f, "frag_resultados");
			} else {
				((IUpdatableFragment) f).updateData(extras);
				// updateData only stores the names; the fragment runs its search from
				// onActivityCreated.
				transaction.attach(f);
			}

			transaction.commit();
		} else {
			Intent intent = new Intent(getActivity(),
					NeveraResultadoActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
		}

	}

	/**
	 * Works directly on the list it receives, so the fragment's database changes must be mirrored
	 * through addItem and removeItem, each of which notifies the list view.
	 */
	private class NeveraIngredienteAdapter extends BaseAdapter {

		private final Context mContext;

		private List<NeveraItem> ingredientes;

		public NeveraIngredienteAdapter(Context context,
				List<NeveraItem> ingredientesIniciales) {
			mContext = context;
			this.ingredientes = ingredientesIniciales;
		}

		public void addItem(NeveraItem ingrediente) {
			ingredientes.add(ingrediente);
			notifyDataSetChanged();
		}

		public void removeItem(int position) {
			ingredientes.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return ingredientes.size();
		}

		@Override
		public NeveraItem getItem(int i) {
			return ingredientes.get(i);
		}

		/**
		 * Returns the live list, not a copy; buscar only reads it.
		 */
		public List<NeveraItem> getAllItems() {
			return ingredientes;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.row_nevera_lista, viewGroup, false);
			}

			((TextView) view.findViewById(R.id.nevera_text)).setText(getItem(i)
					.getNombre());
			// Listener and tag are set on every bind, since a recycled row can show a different
			// position than before.
			view.findViewById(R.id.nevera_del).setOnClickListener(
					mEliminarListener);
			view.findViewById(R.id.nevera_del).setTag(i);

			return view;

		}

	}

}
