/*
 * Robolectric tests of RecetaActivity against the recipes loaded before each test. They cover the
 * fields shown for a recipe, photo and author taps, favourites as seen from MainActivity's
 * favourites section, sharing, opening in a browser and text size. The static helpers are also
 * called from other tests. arranca and abre start the activity for a recipe id through
 * RecetaActivity.IntentReceta, and menu builds a new options menu on each call. elige picks one
 * item from such a menu, so menu state is read again after every action.
 */
package es.caltafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import es.caltafen.android.activities.BusquedaActivity;
import es.caltafen.android.activities.FotoViewerActivity;
import es.caltafen.android.activities.MainActivity;
import es.caltafen.android.activities.RecetaActivity;
import es.caltafen.android.model.Receta;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

public class RecetaTest extends AppTest {

    @Before
    public void recetas() throws Exception {
        cargaRecetas();
    }

    /**
     * Only the activity is needed here; the controller is dropped.
     */
    static RecetaActivity abre(int id) {
        return arranca(id).get();
    }

    /** Opens the recipe, keeping the controller that moves its lifecycle. */
    static ActivityController<RecetaActivity> arranca(int id) {
        // setup() runs create, start and resume, so the views exist when this returns.
        return Robolectric.buildActivity(RecetaActivity.class,
                new RecetaActivity.IntentReceta(RuntimeEnvironment.getApplication(), id)).setup();
    }

    /** The options menu as ABS builds it for the activity and its fragments. */
    static RoboMenu menu(Activity a) {
        // A new menu on each call, so item visibility reflects the activity's current state, such
        // as favourite status after saving.
        RoboMenu m = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        return m;
    }

    static void elige(Activity a, int id) {
        // Dispatches the item the way the framework does for the options panel, taking it from a
        // fresh menu.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(a).findItem(id));
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void unaRecetaSinPreparacionSeMuestra() {
        Receta r = db().getRecetaDao().queryForId(1);
        // A recipe with an empty preparation must still open and show empty text.
        r.setPreparacion("");
        db().getRecetaDao().update(r);
        assertEquals("", texto(abre(1), R.id.preparacion));
    }

    @Test
    public void muestraCadaCampoYElAutorBuscaSusRecetas() {
        RecetaActivity a = abre(1);
        assertEquals("Tortilla de patatas", texto(a, R.id.titulo));
        assertEquals("- 6 huevos\n- 4 patatas\n- 1 cebolla\n- Aceite de oliva\n- Sal", texto(a, R.id.ingredientes));
        assertEquals("La tortilla de siempre, jugosa por dentro.", texto(a, R.id.introduccion));
        assertTrue(texto(a, R.id.preparacion).startsWith("Pela las patatas"));
        assertEquals("45 minutos", texto(a, R.id.tiempo));
        assertEquals("4 personas", texto(a, R.id.cantidad));
        assertEquals("Baja", texto(a, R.id.dificultad));
        // Digestion is shown out of five.
        assertEquals("3/5", texto(a, R.id.digestion));
        assertEquals("3 euros", texto(a, R.id.precio));
        ViewPager fotos = (ViewPager) a.findViewById(R.id.pager_fotos);
        assertEquals(2, fotos.getAdapter().getCount());

        // A photo opens the viewer at that photo.
        fotos.findViewWithTag(1).performClick();
        Intent visor = shadowOf(a).getNextStartedActivity();
        assertEquals(FotoViewerActivity.class.getName(), visor.getComponent().getClassName());
        assertEquals(1, visor.getIntExtra("current", -1));
        assertTrue(visor.getStringArrayListExtra("fotos").get(0).endsWith("tortilla1.png"));

        a.findViewById(R.id.autor).performClick();
        Intent busqueda = shadowOf(a).getNextStartedActivity();
        assertEquals(BusquedaActivity.class.getName(), busqueda.getComponent().getClassName());
        // The author's name becomes an "autor:" query for the search activity.
        assertEquals("autor:Lucía", busqueda.getStringExtra("query"));
    }

    @Test
    public void dificultadCamposVaciosYLaMiniaturaPrimero() {
        // Recipe 7's stored level shows as Media, recipe 1's as Baja, and level 5 as Alta.
        assertEquals("Media", texto(abre(7), R.id.dificultad));
        Receta r = db().getRecetaDao().queryForId(3);
        r.setDificultad(5);
        r.setPrecio(null);
        // Making the second photo the thumbnail moves it to the front of the viewer's list, while
        // the pager still has two pages.
        r.setMiniatura(r.getFotosAsList().get(1));
        db().getRecetaDao().update(r);

        RecetaActivity a = abre(3);
        assertEquals("Alta", texto(a, R.id.dificultad));
        // Recipe 3 shows no introduction, and with a null price the whole price container is
        // hidden.
        assertEquals(View.GONE, a.findViewById(R.id.introduccion).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.precio_cont).getVisibility());
        ViewPager fotos = (ViewPager) a.findViewById(R.id.pager_fotos);
        assertEquals(2, fotos.getAdapter().getCount());
        fotos.findViewWithTag(0).performClick();
        Intent visor = shadowOf(a).getNextStartedActivity();
        assertEquals(Arrays.asList(r.getFotosAsList().get(1), r.getFotosAsList().get(0)),
                visor.getStringArrayListExtra("fotos"));
    }

    @Test
    public void guardaYQuitaFavoritasQueLaSeccionLista() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.toca(main.get(), 2);
        // The section's root view is kept so that later checks can read it after each restart.
        View favoritas = MainActivityTest.seccion(main.get()).getView();
        // Leaving and coming back reloads it, empty again.
        main.pause().stop().restart().start().resume();
        assertEquals(View.GONE, favoritas.findViewById(android.R.id.list).getVisibility());
        assertEquals(View.VISIBLE, favoritas.findViewById(android.R.id.empty).getVisibility());
        assertTrue(textos(favoritas).contains("Aún no tienes recetas favoritas"));

        RecetaActivity a = abre(5);
        assertFalse(menu(a).findItem(R.id.action_eliminar).isVisible());
        // Saving marks the recipe as favourite in the database and swaps the menu's save item for
        // delete.
        elige(a, R.id.action_guardar);
        assertTrue(db().getRecetaDao().queryForId(5).isFavorita());
        assertTrue(menu(a).findItem(R.id.action_eliminar).isVisible());
        assertFalse(menu(a).findItem(R.id.action_guardar).isVisible());

        // The restart reloads the section, which now lists the one favourite.
        main.pause().stop().restart().start().resume();
        ListView lista = (ListView) favoritas.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, lista.getVisibility());
        assertEquals(View.GONE, favoritas.findViewById(android.R.id.empty).getVisibility());
        assertEquals(1, lista.getAdapter().getCount());

        // Removing it through the same activity clears the flag.
        elige(a, R.id.action_eliminar);
        assertFalse(db().getRecetaDao().queryForId(5).isFavorita());
    }

    @Test
    public void compartirYAbrirEnElNavegador() {
        RecetaActivity a = abre(2);
        // Sharing starts a chooser wrapping the send intent, whose text joins a hashtag, the
        // title, the recipe's web address and an account handle.
        elige(a, R.id.action_compartir);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("#hoyhecomido Gazpacho andaluz http://www.recetario.example/receta/2 @cuenta_recetas",
                envio.getStringExtra(Intent.EXTRA_TEXT));

        // Open-in-browser views the same address that was shared.
        elige(a, R.id.action_abrir);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.recetario.example/receta/2", web.getDataString());
    }

    @Test
    public void elTamanoDelTextoSubeBajaYSeGuarda() {
        RecetaActivity a = abre(1);
        TextView preparacion = (TextView) a.findViewById(R.id.preparacion);
        float inicial = preparacion.getTextSize();
        elige(a, R.id.action_aumentar_texto);
        elige(a, R.id.action_aumentar_texto);
        // Two increases store 18 and one decrease stores 17, so each step moves the stored size by
        // one.
        assertEquals(18, PreferenceManager.getDefaultSharedPreferences(a).getInt("pref_apariencia_texto", 0));
        assertTrue(preparacion.getTextSize() > inicial);
        elige(a, R.id.action_disminuir_texto);
        assertEquals(17, PreferenceManager.getDefaultSharedPreferences(a).getInt("pref_apariencia_texto", 0));

        // Another recipe opens at the stored size.
        assertEquals(preparacion.getTextSize(),
                ((TextView) abre(2).findViewById(R.id.preparacion)).getTextSize(), 0.01);
    }

    @Test
    public void elDialogoDeTamanoDeTexto() {
        // The activity shows the size dialog on setup, found by its fragment tag "texto".
        TextSizeActivity a = Robolectric.buildActivity(TextSizeActivity.class).setup().get();
        SeekBarDialog dialogo = (SeekBarDialog) a.getSupportFragmentManager().findFragmentByTag("texto");
        assertTrue(dialogo.getDialog().isShowing());
    }
}
