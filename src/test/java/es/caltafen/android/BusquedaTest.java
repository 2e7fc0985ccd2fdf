/*
 * Tests recipe search over the approved recipes that cargaRecetas stores before each test. busca
 * opens BusquedaActivity with its own search intent, and ids reads the ids of the result list's
 * Receta items in list order. One test sends the system search intent and checks where it
 * resolves, the title, the match count and order, and the id that a click starts. The other checks
 * the autor: prefix and which recipe fields plain text matches.
 */
package es.caltafen.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import es.caltafen.android.activities.BusquedaActivity;
import es.caltafen.android.model.Receta;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BusquedaTest extends AppTest {

    @Before
    public void recetas() throws Exception {
        cargaRecetas();
    }

    private static BusquedaActivity busca(String texto) {
        return Robolectric.buildActivity(BusquedaActivity.class,
                BusquedaActivity.getIntent(RuntimeEnvironment.getApplication(), texto)).setup().get();
    }

    private static List<String> ids(BusquedaActivity a) {
        ListView lista = (ListView) a.findViewById(android.R.id.list);
        List<String> res = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            res.add(((Receta) lista.getAdapter().getItem(i)).getId());
        }
        return res;
    }

    @Test
    public void laBusquedaDelSistemaListaLasCoincidenciasYAbreLaElegida() {
        Intent buscar = new Intent(Intent.ACTION_SEARCH).setPackage("es.caltafen.android")
                .putExtra(SearchManager.QUERY, "huevo");
        List<ResolveInfo> destinos = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(buscar, 0);
        // Resolving through the package manager checks the manifest's search filter, not the
        // activity's code.
        assertEquals(BusquedaActivity.class.getName(), destinos.get(0).activityInfo.name);

        BusquedaActivity a = Robolectric.buildActivity(BusquedaActivity.class, buscar).setup().get();
        assertEquals("Búsqueda: huevo", a.getSupportActionBar().getTitle());
        assertEquals("Encontradas 4 coincidencias", a.getSupportActionBar().getSubtitle());
        // Results come highest id first.
        assertEquals(List.of("7", "6", "5", "1"), ids(a));

        ListView lista = (ListView) a.findViewById(android.R.id.list);
        // Position 1 is the second result, recipe 6, so the started intent carries 6.
        lista.performItemClick(null, 1, 1);
        assertEquals(6, shadowOf(a).getNextStartedActivity().getIntExtra("receta_id", 0));
    }

    @Test
    public void autorBuscaSoloPorAutorYCualquierOtroTextoEnTodo() {
        assertEquals(List.of("7", "3", "1"), ids(busca("autor:Lucía")));
        // With the prefix only authors are compared, so a word found in recipe texts matches
        // nothing.
        assertEquals(List.of(), ids(busca("autor:huevo")));
        // Ingredients, preparation, categories and tags are searched too.
        assertEquals(List.of("6", "3", "2"), ids(busca("tomate")));
        assertEquals(List.of("4"), ids(busca("remojo")));
        assertEquals(List.of("5"), ids(busca("Postres")));
        assertEquals(List.of("4"), ids(busca("Invierno")));
    }
}
