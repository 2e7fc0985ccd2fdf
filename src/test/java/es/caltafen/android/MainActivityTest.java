/*
 * Tests MainActivity against the recipe server that AppTest starts. The tests cover the first run
 * with and without the server, the normal start and its network notices, drawer sections and back
 * navigation, category lists, and the two-pane tablet layout. seccion returns the fragment in the
 * content frame. toca clicks a drawer entry and runs the main looper so the fragment change
 * completes. anima plays the drawer's slide frames so its open state can be checked.
 */
package es.caltafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.caltafen.android.activities.MainActivity;
import es.caltafen.android.activities.RecetaActivity;
import es.caltafen.android.frags.CategoriaFragment;
import es.caltafen.android.frags.DashboardFragment;
import es.caltafen.android.frags.FavoritasFragment;
import es.caltafen.android.frags.InitialFragment;
import es.caltafen.android.frags.NeveraFragment;
import es.caltafen.android.model.Receta;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import servidor.ServidorRecetas;

public class MainActivityTest extends AppTest {

    /**
     * Package-private so Arranque can wait on the same fragment.
     */
    static Fragment seccion(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Plays the frames that draw the drawer's slide, which Robolectric doesn't draw. */
    private static void anima(DrawerLayout cajon) {
        // 40 frames of 16 ms, 640 ms in all. Each frame advances the looper clock and lets the
        // drawer take one scroll step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            cajon.computeScroll();
        }
    }

    private static String titulo(MainActivity a) {
        return a.getSupportActionBar().getTitle().toString();
    }

    /** Chooses a drawer entry. */
    static void toca(MainActivity a, int posicion) {
        ListView cajon = (ListView) a.findViewById(R.id.left_drawer);
        // The position doubles as the id. Entries are 0 home, 1 Nevera, 2 Favoritas, 3 the
        // category header, and categories from 4 on.
        cajon.performItemClick(null, posicion, posicion);
        // Runs queued main-looper work, such as a committed fragment change, before the caller
        // inspects the section.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void primerArranqueDescargaLasRecetasYMuestraLaPortada() {
        // Only create runs here, so the first-run section and title are checked before the
        // activity starts.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity a = c.get();
        // Runs the fragment transaction that create committed, so seccion finds the fragment.
        a.getSupportFragmentManager().executePendingTransactions();
        assertTrue(seccion(a) instanceof InitialFragment);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), titulo(a));
        c.start().postCreate(null).resume().visible();

        // Waits for the download to finish and the home section to replace the first-run screen.
        espera(() -> seccion(a) instanceof DashboardFragment);
        assertEquals(8, db().getRecetaDao().countOf());
        assertEquals("Inicio", titulo(a));
        ListView portada = (ListView) seccion(a).getView().findViewById(android.R.id.list);
        // 8 recipes in rows of two cards make 4 rows.
        assertEquals(4, portada.getAdapter().getCount());
    }

    @Test
    public void primerArranqueSinServidorReintentaUnaVezYLuegoOfreceReintentar() throws Exception {
        // The port is kept so a later server can listen at the address the app already uses.
        int puerto = URI.create(servidor.getUrl()).getPort();
        // Stopping the server makes the first download fail, which is what shows the retry button
        // and the failure text.
        servidor.para();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        View fallo = c.get().findViewById(R.id.btnInicialReintentar);
        espera(() -> fallo.getVisibility() == View.VISIBLE);
        assertEquals(c.get().getString(R.string.fail_desc_cargando_recetas),
                ((TextView) c.get().findViewById(R.id.viewInicialInfo)).getText().toString());

        // Turning the device keeps one first-run screen, which tries again on its own.
        MainActivity a = c.recreate().get();
        a.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.content_frame)).getChildCount());
        View reintentar = a.findViewById(R.id.btnInicialReintentar);
        espera(() -> reintentar.getVisibility() == View.VISIBLE);

        // Assigned to the shared field so the class teardown stops this new server and not the
        // stopped one.
        servidor = new ServidorRecetas(DATOS, puerto);
        reintentar.performClick();
        // The click starts the download again, and the test waits for it to reach the home
        // section.
        espera(() -> seccion(a) instanceof DashboardFragment);
        assertEquals(8, db().getRecetaDao().countOf());
    }

    @Test
    public void arranqueNormalMuestraLasMasNuevasYAvisaDeLaRed() throws Exception {
        // A filled database makes setup land directly on the home section, with no first-run
        // screen.
        cargaRecetas();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(seccion(a) instanceof DashboardFragment);
        espera(() -> textos(a.getWindow().getDecorView()).contains(a.getString(R.string.wifi_may_need)));
        ListView portada = (ListView) seccion(a).getView().findViewById(android.R.id.list);
        View primera = portada.getChildAt(0);
        assertEquals(Arrays.asList("Merluza en salsa verde", "Croquetas de jamón"), textos(primera));
        // Its photos arrive from the photo server, 160 px wide on a mobile network.
        ImageView foto = (ImageView) primera.findViewById(R.id.receta_imagen);
        espera(() -> foto.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth() == 160);

        // A card opens its recipe.
        ((ViewGroup) primera).getChildAt(1).performClick();
        // getNextStartedActivity returns the intent the click started, without launching the
        // activity.
        Intent abierta = shadowOf(a).getNextStartedActivity();
        assertEquals(RecetaActivity.class.getName(), abierta.getComponent().getClassName());
        assertEquals(7, abierta.getIntExtra("receta_id", 0));
    }

    @Test
    public void sinRedAvisaConUnaAlerta() throws Exception {
        cargaRecetas();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before the activity is built, so its first network check already sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        espera(() -> textos(a.getWindow().getDecorView()).contains(a.getString(R.string.not_network)));
        // Without a network the wifi notice is not shown alongside the alert.
        assertFalse(textos(a.getWindow().getDecorView()).contains(a.getString(R.string.wifi_may_need)));
    }

    @Test
    public void elCajonCambiaDeSeccionYAtrasVuelveAInicio() throws Exception {
        cargaRecetas();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout cajon = (DrawerLayout) a.findViewById(R.id.drawer_layout);

        // Home in the action bar opens the drawer; choosing a section closes it.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        anima(cajon);
        assertTrue(cajon.isDrawerOpen(Gravity.START));

        toca(a, 1);
        assertTrue(seccion(a) instanceof NeveraFragment);
        anima(cajon);
        assertFalse(cajon.isDrawerOpen(Gravity.START));
        assertEquals("Nevera", titulo(a));
        toca(a, 2);
        assertTrue(seccion(a) instanceof FavoritasFragment);
        assertEquals("Favoritas", titulo(a));
        // The category header can't be chosen.
        ListView lista = (ListView) a.findViewById(R.id.left_drawer);
        assertFalse(lista.getAdapter().isEnabled(3));
        // A category's row, which has no icon, recycled for home shows home's icon.
        View fila = lista.getAdapter().getView(4, null, lista);
        assertEquals(View.VISIBLE, lista.getAdapter().getView(0, fila, lista)
                .findViewById(android.R.id.icon2).getVisibility());

        // The first back returns from Favoritas straight to the home section, not to Nevera, and
        // keeps the activity open.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seccion(a) instanceof DashboardFragment);
        assertEquals("Inicio", titulo(a));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // From the home section back finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void cadaCategoriaMuestraSusRecetasAunqueSeReutiliceElFragment() throws Exception {
        cargaRecetas();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 4 + n chooses the n-th category: 3 is Postres and 0 is Entrantes.
        toca(a, 4 + 3);
        assertEquals("Postres", titulo(a));
        // nombres reads Receta items, unlike the home list, whose items are Rows.
        assertEquals(Arrays.asList("Flan de huevo"), nombres(seccion(a)));

        // Switching straight from one category to another must replace the list rather than keep
        // Postres's recipes.
        toca(a, 4 + 0);
        assertEquals("Entrantes", titulo(a));
        assertEquals(Arrays.asList("Croquetas de jamón", "Ensalada de tomate y huevo", "Gazpacho andaluz"),
                nombres(seccion(a)));

        // A tap opens the recipe.
        ListView lista = (ListView) seccion(a).getView().findViewById(android.R.id.list);
        // Position 1 is Ensalada de tomate y huevo, recipe 6, the same id the search for huevo
        // returns.
        lista.performItemClick(null, 1, 1);
        assertEquals(6, shadowOf(a).getNextStartedActivity().getIntExtra("receta_id", 0));
    }

    /**
     * Reads recipe names in adapter order; the section's adapter must hold Receta items, or the
     * cast fails.
     */
    private static List<String> nombres(Fragment f) {
        ListView lista = (ListView) f.getView().findViewById(android.R.id.list);
        List<String> res = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            res.add(((Receta) lista.getAdapter().getItem(i)).getNombre());
        }
        return res;
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void enTabletaLaRecetaSaleJuntoALaListaYAbrirLaAbreEntera() throws Exception {
        cargaRecetas();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        toca(a, 4 + 0);
        Fragment categoria = seccion(a);
        // The pane starts on the category's first recipe.
        assertEquals("Croquetas de jamón", ((TextView) categoria.getView().findViewById(R.id.receta_container)
                .findViewById(R.id.titulo)).getText().toString());

        ListView lista = (ListView) categoria.getView().findViewById(android.R.id.list);
        // Position 2 is Gazpacho andaluz; after the looper runs, the pane shows it.
        lista.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gazpacho andaluz", ((TextView) categoria.getView().findViewById(R.id.receta_container)
                .findViewById(R.id.titulo)).getText().toString());

        // menu and elige are RecetaTest helpers for the options menu.
        assertTrue(RecetaTest.menu(a).findItem(R.id.menu_abrir).isVisible());
        RecetaTest.elige(a, R.id.menu_abrir);
        Intent abierta = shadowOf(a).getNextStartedActivity();
        assertEquals(RecetaActivity.class.getName(), abierta.getComponent().getClassName());
        // The opened intent carries the recipe shown in the pane, Gazpacho andaluz, id 2.
        assertEquals(2, abierta.getIntExtra("receta_id", 0));

        // With its only recipe gone, Postres shows an empty list and no recipe.
        db().getRecetaDao().deleteById(5);
        // Choosing the category again reads the database again, so the deletion shows.
        toca(a, 4 + 3);
        assertEquals(0, ((ListView) seccion(a).getView().findViewById(android.R.id.list)).getCount());
    }
}
