package es.caltafen.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import es.caltafen.android.model.Receta;
import es.caltafen.android.repository.DBHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.ServidorRecetas;

/**
 * Runs each test against the backend stand-in, on a fresh database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The stand-in's data folder. */
    protected static final File DATOS = new File("stubs/backend/datos");

    protected static ServidorRecetas servidor;

    @BeforeClass
    public static void arrancaServidor() throws Exception {
        servidor = new ServidorRecetas(DATOS, 0);
        servidor.apuntaApp();
    }

    @AfterClass
    public static void paraServidor() {
        servidor.para();
    }

    /**
     * ORMLite keeps its helper, and Crouton its queue, in static fields that would outlive this
     * test's database and looper.
     */
    @After
    public void limpia() {
        Crouton.cancelAllCroutons();
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DBHelper.class).close();
        OpenHelperManager.setHelper(null);
    }

    /** Stores the stand-in's approved recipes, as a finished first run leaves them. */
    protected static void cargaRecetas() throws Exception {
        for (Receta r : new ObjectMapper().readValue(new File(DATOS, "recetas.json"), Receta[].class)) {
            if (r.aprobada) {
                db().getRecetaDao().create(r);
            }
        }
    }

    protected static DBHelper db() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DBHelper.class);
    }

    /**
     * Runs the main looper, moving the clock on as it goes, until the condition holds; at most ten
     * seconds.
     */
    public static void espera(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("No se cumplió a tiempo");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the given real time pass while the main looper runs. */
    public static void deja(long milis) {
        long fin = System.currentTimeMillis() + milis;
        espera(() -> System.currentTimeMillis() > fin);
    }

    /** The texts that the view and its children show. */
    public static List<String> textos(View v) {
        List<String> res = new ArrayList<>();
        if (v.isShown()) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                res.add(((TextView) v).getText().toString());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    res.addAll(textos(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return res;
    }
}
