/*
 * Stand-in for the BugSense crash-reporting service, which is not rebuilt here: it only logs.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

    private static final String TAG = "BugSense";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "Sesión iniciada por " + context.getClass().getSimpleName());
    }

    public static void sendException(Exception exception) {
        Log.e(TAG, "Excepción informada", exception);
    }
}
