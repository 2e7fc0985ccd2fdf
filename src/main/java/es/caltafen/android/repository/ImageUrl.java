/*
 * Builds resized image URLs for a timthumb.php thumbnail script, choosing size and quality from
 * the screen, the active network and user preferences. One shared instance holds that state.
 * getInstance refreshes network and preferences on every call, while getSoftInstance reuses
 * whatever was last read.
 */
package es.caltafen.android.repository;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import es.caltafen.android.R;

public class ImageUrl
{
    private boolean mWifiHD, m3gHD;
    private int mScreenMaxDimension, mScreenMinDimension, mAlturaLista;
    private NetworkInfo mNetworkInfo;

    private static ImageUrl mInstance;

    public enum TipoFoto {
        TIPO_SUPER_MINI,
        TIPO_MINIATURA,
        TIPO_GRANDE
    }

    public static ImageUrl getInstance(Activity context) {
        if (mInstance == null) {
            mInstance = new ImageUrl(context);
        }
        mInstance.updateNetworkInfo(context);
        mInstance.updatePreferences(context);
        return mInstance;
    }

    /**
     * Refreshes nothing once an instance exists, so network type and preferences stay as
     * getInstance last read them.
     */
    public static ImageUrl getSoftInstance(Activity context) {
        if (mInstance == null) {
            mInstance = ImageUrl.getInstance(context);
        }
        return mInstance;
    }

    /**
     * Stores the longer and shorter screen sides, so results do not depend on orientation: a
     * 1080x1920 screen gives 1920 and 1080.
     */
    protected ImageUrl(Activity activity) {
        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenMaxDimension = Math.max(dm.heightPixels, dm.widthPixels);
        mScreenMinDimension = Math.min(dm.heightPixels, dm.widthPixels);
    }

    /**
     * Devuelve la url redimensionada de la foto segun la red activa y las preferencias,
     * o null si no hay red.
     */
    public String getFotoUrl(String urlOriginal, TipoFoto tipo) {
        int dimensiones, calidad;
        if (mNetworkInfo == null) {
            return null;
        }
        boolean isWifi = (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        // Any non-Wi-Fi network follows the 3G preference.
        boolean isHD = (isWifi && mWifiHD) || (!isWifi && m3gHD);
        // On a 1080x1920 screen, HD thumbnails are 1080 at quality 70 and others 540 at 30. Large
        // photos are 1920 at 95 or 1080 at 40, and super-mini uses the list row height.
        switch (tipo) {
            case TIPO_MINIATURA:
                calidad = (isHD) ? 70 : 30;
                dimensiones = (isHD) ? mScreenMinDimension : mScreenMinDimension / 2;
                break;
            case TIPO_SUPER_MINI:
                calidad = (isHD) ? 90 : 30;
                dimensiones = mAlturaLista;
                break;
            default:
                calidad = (isHD) ? 95 : 40;
                dimensiones = (isHD) ? mScreenMaxDimension : mScreenMinDimension;
                break;
        }
        // h and w get the same value; the base host can be overridden through the
        // caltafen.url.fotos system property.
        return String.format(System.getProperty("caltafen.url.fotos", "http://www.recetario.example") + "/wp-content/themes/Calypso/timthumb.php?src=%s&h=%d&w=%d&zc=3&q=%d", urlOriginal, dimensiones, dimensiones, calidad);
    }

    public void updateNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkInfo = cm.getActiveNetworkInfo();
    }

    private void updatePreferences(Activity context) {
        // List row height from resources, floored at 200 px.
        mAlturaLista = context.getResources().getDimensionPixelSize(R.dimen.altura_lista);
        if (mAlturaLista < 200) mAlturaLista = 200;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Preferences hold numeric strings, and any value above 0 means HD. Wi-Fi defaults to HD
        // and mobile does not. A non-numeric value throws NumberFormatException.
        mWifiHD = Integer.valueOf(prefs.getString("pref_red_imagenes_wifi", "1")) > 0;
        m3gHD = Integer.valueOf(prefs.getString("pref_red_imagenes_3g", "0")) > 0;
    }
}
