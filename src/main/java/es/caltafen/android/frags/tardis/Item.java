/*
 * Base for a list entry that creates its view, binds data into it and listens for clicks.
 */
package es.caltafen.android.frags.tardis;

import android.view.View;
import android.view.ViewGroup;

public abstract class Item implements View.OnClickListener
{
    public abstract View createView(ViewGroup container);

    protected abstract View bindView(View view);
}
