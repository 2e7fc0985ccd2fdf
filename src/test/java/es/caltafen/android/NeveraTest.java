/*
 * Robolectric tests of the fridge screen. Ingredients typed into MainActivity's fridge section are
 * stored through the Nevera DAO and listed with a delete button on each row. The search button
 * sends them as an "ingredientes" extra to NeveraResultadoActivity, whose list groups recipes
 * under "N coincidencias" headers. Every test starts from the recipes loaded by cargaRecetas, and
 * filas reads the results back as plain strings. On a sw600dp screen the same results fragment is
 * nested beside the list instead of being opened as an activity.
 */
package es.caltafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.caltafen.android.activities.MainActivity;
import es.caltafen.android.activities.NeveraResultadoActivity;
import es.caltafen.android.frags.NeveraResultadoFragment;
import es.caltafen.android.model.NeveraItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class NeveraTest extends AppTest {

    @Before
    public void recetas() throws Exception {
        cargaRecetas();
    }

    /**
     * Builds a fully set-up MainActivity and calls MainActivityTest.toca with 1, which leaves it
     * on the fridge section whose views the callers look up; a second call gives a fresh activity
     * over the same stored rows.
     */
    private static MainActivity abreNevera() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.toca(a, 1);
        return a;
    }

    /**
     * Types the ingredient and presses the add button, the same path a user takes; the input is
     * cleared afterwards, as the first test checks.
     */
    private static void anade(MainActivity a, String ingrediente) {
        ((EditText) a.findViewById(R.id.nevera_ingrediente_input)).setText(ingrediente);
        a.findViewById(R.id.nevera_ingrediente_add).performClick();
    }

    /**
     * Starts the results activity directly with the given list as the "ingredientes" extra,
     * skipping the fridge screen; an empty list is allowed and leads to the no-ingredients
     * message.
     */
    private static NeveraResultadoActivity resultados(ArrayList<String> ingredientes) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NeveraResultadoActivity.class)
                .putStringArrayListExtra("ingredientes", ingredientes);
        return Robolectric.buildActivity(NeveraResultadoActivity.class, i).setup().get();
    }

    /** What the results list shows, scrolled through: each header, then the names under it. */
    private static List<String> filas(View raiz) {
        ListView lista = (ListView) raiz.findViewById(android.R.id.list);
        List<String> res = new ArrayList<>();
        // A header has no row of its own: it sits as child 0 inside the first row of its group, so
        // a row with more than one child adds its header text before its title. For example, the
        // first row of the first test yields "2 coincidencias" and then "Ensalada de tomate y
        // huevo".
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            ViewGroup fila = (ViewGroup) lista.getAdapter().getView(i, null, lista);
            if (fila.getChildCount() > 1) {
                res.add(((TextView) fila.getChildAt(0)).getText().toString());
            }
            res.add(((TextView) fila.findViewById(R.id.titulo)).getText().toString());
        }
        return res;
    }

    @Test
    public void guardaLosIngredientesYBuscaConEllos() {
        MainActivity a = abreNevera();
        anade(a, "huevo");
        EditText entrada = (EditText) a.findViewById(R.id.nevera_ingrediente_input);
        entrada.setText("tomate");
        // IME_ACTION_DONE on the keyboard adds the text as well, so huevo, tomate and caviar give
        // three stored rows.
        entrada.onEditorAction(EditorInfo.IME_ACTION_DONE);
        anade(a, "caviar");
        assertEquals("", entrada.getText().toString());
        assertEquals(3, db().getNeveraDao().countOf());

        // Kept across restarts; a row's button deletes it.
        a = abreNevera();
        ListView lista = (ListView) a.findViewById(android.R.id.list);
        assertEquals(3, lista.getAdapter().getCount());
        // Child 2 is the third row, caviar; once it is deleted, index 1 of the remaining rows is
        // tomate.
        lista.getChildAt(2).findViewById(R.id.nevera_del).performClick();
        assertEquals(2, db().getNeveraDao().countOf());
        assertEquals("tomate", db().getNeveraDao().queryForAll().get(1).getNombre());

        a.findViewById(R.id.nevera_buscar).performClick();
        // The search button does not build the results itself; the started intent is captured and
        // replayed through buildActivity to create the results screen with its extras.
        Intent buscar = shadowOf(a).getNextStartedActivity();
        assertEquals(NeveraResultadoActivity.class.getName(), buscar.getComponent().getClassName());
        NeveraResultadoActivity r = Robolectric.buildActivity(NeveraResultadoActivity.class, buscar)
                .setup().get();
        // Recipes matching both ingredients come under the "2 coincidencias" header, ahead of
        // those matching one.
        assertEquals(List.of("2 coincidencias", "Ensalada de tomate y huevo", "1 coincidencias",
                "Tortilla de patatas", "Gazpacho andaluz", "Paella de verduras", "Flan de huevo",
                "Croquetas de jamón"), filas(r.getWindow().getDecorView()));

        // A tap opens the tapped recipe.
        ListView listaResultados = (ListView) r.findViewById(android.R.id.list);
        // Headers live inside rows, so position 4 is the fifth recipe, Flan de huevo; the tap
        // starts an activity carrying its id, 5, as "receta_id".
        listaResultados.performItemClick(listaResultados.getChildAt(4), 4, 4);
        assertEquals(5, shadowOf(r).getNextStartedActivity().getIntExtra("receta_id", 0));
    }

    @Test
    public void sinIngredientesOSinResultadosLoDice() {
        NeveraResultadoActivity r = resultados(new ArrayList<>());
        assertEquals(r.getString(R.string.sin_ingredientes),
                ((TextView) r.findViewById(R.id.empty_text)).getText().toString());
        // With no ingredients the list is hidden and only the empty text shows.
        assertEquals(View.GONE, r.findViewById(android.R.id.list).getVisibility());

        // caviar matches no loaded recipe, which gives a different message from the one for an
        // empty list.
        r = resultados(new ArrayList<>(List.of("caviar")));
        assertEquals(r.getString(R.string.no_recetas_ingredientes),
                ((TextView) r.findViewById(R.id.empty_text)).getText().toString());
    }

    @Test
    public void sinRedLosResultadosSalenSinFoto() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the ConnectivityManager shadow reports no connection; the
        // rows must still come out the same.
        shadowOf(cm).setActiveNetworkInfo(null);
        NeveraResultadoActivity r = resultados(new ArrayList<>(List.of("huevos")));
        assertEquals(List.of("1 coincidencias", "Tortilla de patatas", "Flan de huevo",
                "Ensalada de tomate y huevo", "Croquetas de jamón"), filas(r.getWindow().getDecorView()));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void enTabletaLosResultadosSalenAlLado() {
        db().getNeveraDao().create(new NeveraItem("lentejas"));
        MainActivity a = abreNevera();
        // On a tablet the results sit in a child fragment of the section, so the search button is
        // hidden.
        assertEquals(View.GONE, a.findViewById(R.id.nevera_buscar).getVisibility());
        NeveraResultadoFragment f = (NeveraResultadoFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame).getChildFragmentManager()
                .findFragmentById(R.id.nevera_details);
        assertEquals(List.of("1 coincidencias", "Lentejas estofadas"), filas(f.getView()));

        anade(a, "leche");
        // Lets the main-thread work queued by the add run before the nested list is read; leche
        // brings two more recipes into the single one-match group.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1 coincidencias", "Lentejas estofadas", "Flan de huevo", "Croquetas de jamón"),
                filas(f.getView()));
    }
}
