package es.caltafen.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import es.caltafen.android.repository.DBHelper;

import java.io.File;
import java.time.Duration;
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

    protected static ServidorRecetas servidor;

    @BeforeClass
    public static void arrancaServidor() throws Exception {
        servidor = new ServidorRecetas(new File("stubs/backend/datos"), 0);
        servidor.apuntaApp();
    }

    @AfterClass
    public static void paraServidor() {
        servidor.para();
    }

    /** ORMLite keeps its helper in a static field, which would outlive this test's database. */
    @After
    public void cierraBaseDeDatos() {
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DBHelper.class).close();
        OpenHelperManager.setHelper(null);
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
}
