/*
 * Unit tests of Receta's derived getters and the setter's range check, run on bare instances with
 * no database or Android runtime.
 */
package es.caltafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import es.caltafen.android.model.Receta;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RecetaModeloTest {

    @Test
    public void ingredientesConGuionYUnoPorLinea() {
        Receta r = new Receta();
        // Entries are separated by semicolons; a single entry with no separator still gets its
        // dash.
        r.setIngredientes("500g de harina;3 huevos;Sal");
        assertEquals("- 500g de harina\n- 3 huevos\n- Sal", r.getIngredientesFormatted());
        r.setIngredientes("Agua");
        assertEquals("- Agua", r.getIngredientesFormatted());
    }

    @Test
    public void tiempoAbreviado() {
        Receta r = new Receta();
        r.setTiempo("1 hora 30 minutos");
        assertEquals("1 h 30 min", r.getTiempoShort());
        r.setTiempo("2 horas");
        assertEquals("2 h", r.getTiempoShort());
    }

    @Test
    public void dificultadDeUnoACinco() {
        Receta r = new Receta();
        r.setDificultad(1);
        // Both bounds are accepted, so the valid range is 1 to 5 inclusive.
        r.setDificultad(5);
        assertEquals(Integer.valueOf(5), r.getDificultad());
        assertThrows(IllegalArgumentException.class, () -> r.setDificultad(0));
        assertThrows(IllegalArgumentException.class, () -> r.setDificultad(6));
    }

    @Test
    public void fotosRecortadasEnUnaListaQueSePuedeCambiar() {
        Receta r = new Receta();
        // Spaces around each name are dropped.
        r.setFotos("a.png; b.png ;c.png");
        List<String> fotos = r.getFotosAsList();
        assertEquals(Arrays.asList("a.png", "b.png", "c.png"), fotos);
        // Passes only if the returned list supports removal; a fixed-size list would throw here.
        fotos.remove("b.png");
    }
}
