/*
 * Shows one recipe read from the database by id: its text, optional details and a photo pager,
 * plus an options menu to mark it as a favourite, share it, open its web link, change the text
 * size, and open or close a child player fragment. onCreate loads the recipe and flags from the
 * arguments or the saved state. onActivityCreated then draws the views and relinks a restored
 * player, and onSaveInstanceState writes the same keys back. mIsPlayerOpen chooses which read item
 * the menu shows. While the player runs, its leeParrafo callbacks move one reused highlight span
 * across the preparation text.
 */
package es.caltafen.android.frags;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import es.caltafen.android.R;
import es.caltafen.android.activities.BusquedaActivity;
import es.caltafen.android.activities.FotoViewerActivity;
import es.caltafen.android.model.Receta;
import es.caltafen.android.repository.ImageUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IUpdatableFragment through updateData, and the player callbacks through leeParrafo
 * and noDisponible.
 */
public class RecetaFragment extends BaseFragment implements IUpdatableFragment,
		PlayerFragment.PlayerParrafoListener {

	private TextView mIntroduccion;

	/**
	 * Set by setReceta and read by nearly every method; onCreateOptionsMenu is the only one that
	 * checks it for null.
	 */
	private Receta mReceta;

	/**
	 * Read in onCreateView, which the fragment lifecycle runs after onCreate has set it.
	 */
	private boolean mIsTwoPaneMode;

	private TextView mIngredientes;

	private TextView mPreparacion;

	/**
	 * Chooses which one of action_leer and action_leer_apagar is visible, and is saved under
	 * "player_open" so a restored fragment keeps the same menu.
	 */
	private boolean mIsPlayerOpen = false;

	/**
	 * One span object, created lazily in leeParrafo. Calling setSpan with the same object moves
	 * the highlight instead of adding a second one.
	 */
	private BackgroundColorSpan fondoLectura;

	/**
	 * Crear instancia de receta
	 * 
	 * @param id
	 *            id de receta a mostrar
	 * @return Instancia de RecetaFragment
	 */
	public static RecetaFragment getInstance(Integer id) {
		// Defaults to single-pane layout.
		return getInstance(id, false);
	}

	/**
	 * Crear instancia de receta con parámetro para determinar si hay que
	 * comportarse como pantalla pequeña o como tableta (two-pane)
	 * 
	 * @param id
	 *            id de receta a mostrar
	 * @return Instancia de RecetaFragment
	 */
	public static RecetaFragment getInstance(Integer id, boolean isTwoPaneMode) {
		RecetaFragment f = new RecetaFragment();
		Bundle arguments = new Bundle();

		// These keys must match the ones read in onCreate and written in onSaveInstanceState. The
		// Integer is unboxed here, so a null id throws.
		arguments.putInt("receta_id", id);
		arguments.putBoolean("two_pane", isTwoPaneMode);
		f.setArguments(arguments);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_receta, container, false);

		if (mIsTwoPaneMode) {
			// Si estamos en el "two pane" de los interfaces de tablet,
			// ajustamos el padding lateral
			int padding_two_pane = getResources().getDimensionPixelSize(
					R.dimen.padding_two_pane);

			View content = v.findViewById(R.id.content_view);
			// Only the left and right padding are replaced; the top and bottom padding from the
			// layout are kept.
			content.setPadding(padding_two_pane, content.getPaddingTop(),
					padding_two_pane, content.getPaddingBottom());
		}
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.receta, menu);
		// Until a recipe is loaded, the items keep the visibility set in the menu XML.
		if (mReceta != null) {
			if (mReceta.isFavorita()) {
				menu.findItem(R.id.action_guardar).setVisible(false);
				menu.findItem(R.id.action_eliminar).setVisible(true);
			} else {
				menu.findItem(R.id.action_guardar).setVisible(true);
				menu.findItem(R.id.action_eliminar).setVisible(false);
			}
			MenuItem leer = menu.findItem(R.id.action_leer);
			MenuItem leerApagar = menu.findItem(R.id.action_leer_apagar);
			// Exactly one of the two read items is visible at a time.
			leer.setVisible(!mIsPlayerOpen);
			leerApagar.setVisible(mIsPlayerOpen);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_guardar:
			mReceta.setFavorita(true);
			// The change is saved first, and the menu is then rebuilt so onCreateOptionsMenu swaps
			// the save and remove items.
			getDBHelper().getRecetaDao().update(mReceta);
			getSherlockActivity().supportInvalidateOptionsMenu();
			// Pending messages are cleared so repeated taps show only the latest confirmation.
			Crouton.cancelAllCroutons();
			Crouton.makeText(getActivity(), "Guardada en Tengo que hacer",
					Style.CONFIRM).show();
			break;

		case R.id.action_eliminar:
			mReceta.setFavorita(false);
			getDBHelper().getRecetaDao().update(mReceta);
			getSherlockActivity().supportInvalidateOptionsMenu();
			Crouton.cancelAllCroutons();
			Crouton.makeText(getActivity(), "Eliminada de Tengo que hacer",
					Style.ALERT).show();
			break;

		case R.id.action_compartir:
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// The recipe name and web link are placed into the shared text in that order.
			shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(
					"#hoyhecomido %1s %2s @cuenta_recetas",
					mReceta.getNombre(), mReceta.getEnlaceWeb()));
			shareIntent.setType("text/plain");
			startActivity(Intent.createChooser(shareIntent, "Compartir receta"));
			break;

		case R.id.action_abrir:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(mReceta.getEnlaceWeb()));
			startActivity(browserIntent);
			break;

		case R.id.action_leer:
			loadPlayer();
			break;

		case R.id.action_leer_apagar:
			hidePlayer();
			break;

		case R.id.action_aumentar_texto:
			// Example: a stored size of 16 becomes 17 sp, is saved, and is applied to all three
			// body texts.
			int size = getTextSizeInSP();
			size++;
			setTextSizeInSP(size);
			break;

		case R.id.action_disminuir_texto:
			size = getTextSizeInSP();
			size--;
			setTextSizeInSP(size);
			break;

		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void setTextSizeInSP(int newSize) {
		// commit writes the preference at once, so later calls to getTextSizeInSP return the new
		// value.
		getPreferences().edit().putInt("pref_apariencia_texto", newSize)
				.commit();
		mIntroduccion.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
		mPreparacion.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
		mIngredientes.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved state wins over the arguments. Both carry the same keys, and only the saved
		// state can carry "player_open".
		Bundle arguments = (savedInstanceState == null) ? getArguments()
				: savedInstanceState;

		setReceta(arguments.getInt("receta_id"));
		mIsTwoPaneMode = arguments.getBoolean("two_pane");
		// Arguments from getInstance never contain "player_open", so the player starts closed on
		// first creation.
		mIsPlayerOpen = arguments.getBoolean("player_open", false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// muestraReceta needs getView(), so it must run after onCreateView, which is why it is
		// called here and not in onCreate.
		muestraReceta();

		// Si restauro la actividad con el player abierto, vuelvo a enlazar
		// este fragment como listener del reproductor
		if (savedInstanceState != null && mIsPlayerOpen) {
			// After a restore, the child manager rebuilds a new PlayerFragment. The listener that
			// loadPlayer set is not on that new instance, so it is set here again.
			PlayerFragment player = (PlayerFragment) getChildFragmentManager()
					.findFragmentById(R.id.player_receta);
			if (player!=null) {
				player.setParrafoListener(this);
			} 
		}

	}

	/**
	 * Muestro los datos de la receta
	 */
	private void muestraReceta() {

		// Rebuilds the menu so the favourite and read items match the loaded recipe.
		this.getSherlockActivity().supportInvalidateOptionsMenu();

		View v = getView();
		TextView tvTitulo = (TextView) v.findViewById(R.id.titulo);
		TextView tvAutor = (TextView) v.findViewById(R.id.autor);
		// These three are kept as fields because setTextSizeInSP, leeParrafo and hidePlayer use
		// them later.
		mIntroduccion = (TextView) v.findViewById(R.id.introduccion);
		mIngredientes = (TextView) v.findViewById(R.id.ingredientes);
		mPreparacion = (TextView) v.findViewById(R.id.preparacion);
		TextView tvTiempo = (TextView) v.findViewById(R.id.tiempo);
		TextView tvCantidad = (TextView) v.findViewById(R.id.cantidad);
		TextView tvDificultad = (TextView) v.findViewById(R.id.dificultad);
		TextView tvDigestion = (TextView) v.findViewById(R.id.digestion);
		TextView tvPrecio = (TextView) v.findViewById(R.id.precio);
		ViewPager pagerFotos = (ViewPager) v.findViewById(R.id.pager_fotos);

		tvTitulo.setText(mReceta.getNombre());

		tvAutor.setText(mReceta.getAutor());
		tvAutor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a search whose query is "autor:" followed by the author name.
				startActivity(BusquedaActivity.getIntent(getActivity(), "autor:"
						+ mReceta.getAutor()));
			}
		});

		mIngredientes.setText(mReceta.getIngredientesFormatted());
		mIngredientes.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeInSP());

		String introduccion = mReceta.getIntroduccion();
		if (introduccion != null && !TextUtils.isEmpty(introduccion)) {
			mIntroduccion.setText(getHtml(introduccion));
			// Setting a LinkMovementMethod makes the HTML links clickable. It also makes the
			// TextView store its text as a SpannableString, which the casts in leeParrafo and
			// hidePlayer depend on.
			mIntroduccion.setMovementMethod(LinkMovementMethod.getInstance());
			mIntroduccion.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					getTextSizeInSP());
			mIntroduccion.setVisibility(View.VISIBLE);
		} else {
			mIntroduccion.setVisibility(View.GONE);
		}

		String preparacion = mReceta.getPreparacion();
		// The preparation section is always shown, unlike the optional fields below it.
		mPreparacion.setText(getHtml(preparacion));
		mPreparacion.setMovementMethod(LinkMovementMethod.getInstance());
		mPreparacion.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeInSP());

		// Each optional field hides its whole *_cont container when it is null or empty, so its
		// label disappears as well.
		String tiempo = mReceta.getTiempo();
		if (tiempo != null && !TextUtils.isEmpty(tiempo)) {
			tvTiempo.setText(tiempo);
			v.findViewById(R.id.tiempo_cont).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.tiempo_cont).setVisibility(View.GONE);
		}

		String cantidad = mReceta.getCantidad();
		if (cantidad != null && !TextUtils.isEmpty(cantidad)) {
			tvCantidad.setText(cantidad);
			v.findViewById(R.id.cantidad_cont).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.cantidad_cont).setVisibility(View.GONE);
		}

		Integer dificultad = mReceta.getDificultad();
		// Maps 1–2 to low, 3–4 to medium and 5 to high; a null or non-positive value hides the
		// row.
		if (dificultad != null && dificultad > 0) {
			int dificultadTexto = 0;

			if (dificultad < 3) {
				dificultadTexto = R.string.baja;
			} else if (dificultad < 5) {
				dificultadTexto = R.string.media;
			} else if (dificultad == 5) {
				dificultadTexto = R.string.alta;
			}
			tvDificultad.setText(dificultadTexto);
			v.findViewById(R.id.dificultad_cont).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.dificultad_cont).setVisibility(View.GONE);
		}

		Integer digestion = mReceta.getDigestion();

		if (digestion != null && digestion > 0) {
			// Example: a value of 3 is shown as "3/5".
			tvDigestion.setText(String.format("%s/5", digestion.toString()));
			v.findViewById(R.id.digestion_cont).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.digestion_cont).setVisibility(View.GONE);
		}

		String precio = mReceta.getPrecio();
		if (precio != null && !TextUtils.isEmpty(precio)) {
			tvPrecio.setText(precio);
			v.findViewById(R.id.precio_cont).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.precio_cont).setVisibility(View.GONE);
		}

		// The adapter puts the thumbnail in front of the other photos.
		pagerFotos.setAdapter(new FotosAdapter(getActivity(), mReceta
				.getMiniatura(), mReceta.getFotosAsList()));

		pagerFotos.setPageMargin(getResources().getDimensionPixelOffset(
				R.dimen.margin_viewpager_fotos));

		CirclePageIndicator indicators = (CirclePageIndicator) v
				.findViewById(R.id.indicators);
		// The indicator dots follow the pager's current page.
		indicators.setViewPager(pagerFotos);
	}

	private void setReceta(int id) {
		mReceta = getDBHelper().getRecetaDao().queryForId(id);
	}

	/**
	 * Devuelve el tamaño de texto de los cuerpos de los textos de la receta
	 */
	private int getTextSizeInSP() {

		// A stored value of 0 means the user has never chosen a size.
		int size = getPreferences().getInt("pref_apariencia_texto", 0);

		if (size == 0) {
			float px = getResources().getDimension(R.dimen.quotextsize);
			// Converts the default dimension from pixels to sp, cutting off any fraction. Example:
			// 24 px with a scaledDensity of 1.5 gives 16 sp.
			size = (int) (px / getResources().getDisplayMetrics().scaledDensity);
		}
		return size;
	}

	private void loadPlayer() {
		// Builds the player's paragraphs from the same HTML-to-text conversion that is shown on
		// screen, so leeParrafo can find each one with indexOf. Lines shorter than 15 characters
		// are dropped, and a leading "-" is removed: "-Pelar las patatas" becomes "Pelar las
		// patatas".
		String texto = Html.fromHtml(mReceta.getPreparacion()).toString();
		ArrayList<String> parrafos = new ArrayList<String>();
		for (String p : texto.split("\n")) {
			if (p.length() >= 15) {
				if (p.startsWith("-")) {
					p = p.substring(1);
				}
				parrafos.add(p);
			}
		}
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		PlayerFragment player = PlayerFragment.getInstance(mReceta.getId(),
				parrafos);
		// The listener is attached before commit, so the player's first callback already reaches
		// this fragment.
		player.setParrafoListener(this);
		transaction.add(R.id.player_receta, player);
		transaction.commit();

		mIsPlayerOpen = true;
		getActivity().supportInvalidateOptionsMenu();
	}

	private void hidePlayer() {
		FragmentManager fm = getChildFragmentManager();
		// Finds the player by its container id, where loadPlayer added it.
		Fragment f = fm.findFragmentById(R.id.player_receta);

		fm.beginTransaction().remove(f).commit();

		mIsPlayerOpen = false;
		getActivity().supportInvalidateOptionsMenu();

		// Borro el resaltador
		if (fondoLectura != null) {
			((SpannableString) mPreparacion.getText())
					.removeSpan(fondoLectura);
		}
	}

	@Override
	public void leeParrafo(int index, int total, String parrafo) {
		if (fondoLectura == null) {
			// Alpha 0x66 makes the highlight translucent over the text.
			fondoLectura = new BackgroundColorSpan(0x66FFBB33);
		}
		SpannableString textoReceta = (SpannableString) mPreparacion.getText();
		// Only the first occurrence is highlighted if a paragraph appears twice; if it is not
		// found at all, the old highlight is cleared. index and total are not used.
		int start = textoReceta.toString().indexOf(parrafo);
		if (start >= 0) {
			int end = start + parrafo.length();

			textoReceta.setSpan(fondoLectura, start, end,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		} else {
			textoReceta.removeSpan(fondoLectura);
		}

		// Setting the text again makes the TextView redraw with the moved span.
		mPreparacion.setText(textoReceta);
	}

	@Override
	public void noDisponible() {
		Crouton.makeText(
				getActivity(),
				"Reproductor no disponible, el dispositivo no es compatible o no dispone de memoria compartida",
				Style.ALERT).show();
		// Shows the alert, then closes the player and resets the menu and the highlight.
		hidePlayer();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The model keeps the id as a String, so it must parse as an int here.
		outState.putInt("receta_id", Integer.parseInt(mReceta.getId()));
		outState.putBoolean("two_pane", mIsTwoPaneMode);
		outState.putBoolean("player_open", mIsPlayerOpen);
	}

	public static class FotosAdapter extends PagerAdapter {

		private LayoutInflater mLayoutInflater;
		private Picasso mPicasso;
		private View.OnClickListener mClickListener;
		/**
		 * A private copy, so the removals and reordering below do not change the recipe's own
		 * list.
		 */
		private List<String> mFotos = new ArrayList<String>();
		private ImageUrl mImageUrl;
		private Context mContext;

		public FotosAdapter(Activity context, String miniatura,
				List<String> fotos) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(context);
			mPicasso = Picasso.with(context);
			mImageUrl = ImageUrl.getInstance(context);
			mFotos.addAll(fotos);
			// List.remove(Object) removes only the first empty string.
			mFotos.remove("");
			if (miniatura != null) {
				// Moves the thumbnail to the front without duplicating it. Example: [a, m, b] with
				// thumbnail m becomes [m, a, b]; if m is missing, it is still added first.
				mFotos.remove(miniatura);
				mFotos.add(0, miniatura);
			}
			mClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent fotoViewerIntent = new Intent(mContext,
							FotoViewerActivity.class);
					// The cast holds because mFotos is always created as an ArrayList.
					fotoViewerIntent.putStringArrayListExtra("fotos",
							(ArrayList<String>) mFotos);
					// The position tag set in instantiateItem tells the viewer which photo to open
					// first.
					fotoViewerIntent.putExtra("current", (Integer) v.getTag());

					mContext.startActivity(fotoViewerIntent);
				}
			};
		}

		@Override
		public int getCount() {
			return mFotos.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView ivFoto = (ImageView) mLayoutInflater.inflate(
					R.layout.fragment_fotoreceta, container, false);
			// The placeholder stays visible until Picasso finishes loading the large image.
			ivFoto.setImageResource(R.drawable.placeholder);
			mPicasso.load(
					mImageUrl.getFotoUrl(mFotos.get(position),
							ImageUrl.TipoFoto.TIPO_GRANDE)).into(ivFoto);

			ivFoto.setOnClickListener(mClickListener);
			ivFoto.setTag(position);

			container.addView(ivFoto, 0);
			return ivFoto;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// Each page object is the ImageView itself, so pages are matched by identity.
			return view == o;
		}

	}

	@Override
	public void updateData(Bundle data) {
		// Replaces mReceta only; nothing here redraws the views or the menu.
		setReceta(data.getInt("receta_id"));
	}

	private static SpannableStringBuilder getHtml(String html) {
		// The cast depends on Html.fromHtml returning a SpannableStringBuilder. Example:
		// "<p>Hola</p>" converts to "Hola\n\n" and is returned as "Hola".
		SpannableStringBuilder span = (SpannableStringBuilder) Html
				.fromHtml(html);
		// Quito los dos últimos caracteres (los saltos de línea finales), si los hay
		return span.length() < 2 ? span : span.delete(span.length() - 2, span.length());
	}
}
