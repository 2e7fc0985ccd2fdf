/*
 * Base for one row type that returns its view for a list position within a MultiRowAdapter.
 */
package es.caltafen.android.frags.tardis;

import android.view.View;
import android.view.ViewGroup;

public abstract class Row
{
    public abstract View getView(int position, View convertView, ViewGroup parent, MultiRowAdapter adapter);
}
