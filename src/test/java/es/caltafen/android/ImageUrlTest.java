/*
 * Tests ImageUrl.getFotoUrl across photo types, network types and the two image preferences.
 * pantalla clears the cached instance and builds a fresh activity before each test. url sets the
 * active network, or none for a negative type, and the wifi and mobile preference strings, then
 * asks for a URL for a fixed source. esperada builds the expected thumbnail URL on the test
 * server, with equal height and width and the given quality.
 */
package es.caltafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import es.caltafen.android.repository.ImageUrl;
import es.caltafen.android.repository.ImageUrl.TipoFoto;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Photo sizes on the default 320x470 screen, whose list height (96 px) is raised to 200.
 */
public class ImageUrlTest extends AppTest {

    private Activity a;

    @Before
    public void pantalla() {
        // The instance keeps the screen of the first activity that asked for it.
        ReflectionHelpers.setStaticField(ImageUrl.class, "mInstance", null);
        a = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String url(int tipoRed, String wifi, String movil, TipoFoto tipo) {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type stands for no network: the shadow then reports no active network, which
        // sinRedNoHayUrl relies on.
        shadowOf(cm).setActiveNetworkInfo(tipoRed < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, tipoRed, 0, true, NetworkInfo.State.CONNECTED));
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("pref_red_imagenes_wifi", wifi)
                .putString("pref_red_imagenes_3g", movil).commit();
        return ImageUrl.getInstance(a).getFotoUrl("http://x/f.png", tipo);
    }

    private static String esperada(int lado, int calidad) {
        return servidor.getUrl() + "/wp-content/themes/Calypso/timthumb.php?src=http://x/f.png&h=" + lado
                + "&w=" + lado + "&zc=3&q=" + calidad;
    }

    @Test
    public void tamanoYCalidadSegunFotoRedYPreferencias() {
        int wifi = ConnectivityManager.TYPE_WIFI;
        int movil = ConnectivityManager.TYPE_MOBILE;
        // On wifi with the wifi preference "1", a thumbnail is 320 px at quality 70, a small photo
        // 200 at 90 and a large one 470 at 95.
        assertEquals(esperada(320, 70), url(wifi, "1", "0", TipoFoto.TIPO_MINIATURA));
        assertEquals(esperada(200, 90), url(wifi, "1", "0", TipoFoto.TIPO_SUPER_MINI));
        assertEquals(esperada(470, 95), url(wifi, "1", "0", TipoFoto.TIPO_GRANDE));
        // With the wifi preference "0", the sizes drop to 160 px at quality 30 and 320 at 40, even
        // on wifi.
        assertEquals(esperada(160, 30), url(wifi, "0", "1", TipoFoto.TIPO_MINIATURA));
        assertEquals(esperada(320, 40), url(wifi, "0", "1", TipoFoto.TIPO_GRANDE));

        // On a mobile network the mobile preference decides. With "0" the thumbnail is 160 at 30
        // and the small photo keeps 200 px but at quality 30; with "1" the large photo is 470 at
        // 95.
        assertEquals(esperada(160, 30), url(movil, "1", "0", TipoFoto.TIPO_MINIATURA));
        assertEquals(esperada(200, 30), url(movil, "1", "0", TipoFoto.TIPO_SUPER_MINI));
        assertEquals(esperada(470, 95), url(movil, "0", "1", TipoFoto.TIPO_GRANDE));
    }

    @Test
    public void sinRedNoHayUrl() {
        // With no active network getFotoUrl returns null instead of a URL, whatever the
        // preferences say.
        assertNull(url(-1, "1", "1", TipoFoto.TIPO_GRANDE));
    }
}
