package es.caltafen.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import es.caltafen.android.activities.MainActivity;
import es.caltafen.android.frags.DashboardFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches MainActivity as the launcher does, against the backend
 * stand-in, and writes what the screen shows to target/pantalla.txt and target/pantalla.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque extends AppTest {

    @Test
    public void arranca() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        espera(() -> MainActivityTest.seccion(a) instanceof DashboardFragment);
        // Give the photos a moment to arrive.
        deja(3000);
        View raiz = a.getWindow().getDecorView();
        try (PrintWriter out = new PrintWriter(new File("target/pantalla.txt"), "UTF-8")) {
            out.println("Título: " + a.getSupportActionBar().getTitle());
            for (String t : textos(raiz)) {
                out.println(t);
            }
        }
        Bitmap bmp = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(bmp));
        try (FileOutputStream png = new FileOutputStream("target/pantalla.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
