package es.caltafen.android.utils;

/**
 * Clase para indicar resultados de procesamientos
 *
 */
public abstract class ProgressListener {

    /**
     * Called when processing finishes without error; onFailure receives the exception otherwise.
     */
    public abstract void onSuccess();

    public abstract void onFailure(Exception e);
}
