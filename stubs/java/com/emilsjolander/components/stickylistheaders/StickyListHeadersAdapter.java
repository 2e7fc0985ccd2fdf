/*
 * Stand-in for the StickyListHeaders library, which no registry serves: an adapter that also
 * gives a header view per group of rows.
 */
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

    View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * Rows side by side with the same id share one header.
     */
    long getHeaderId(int position);
}
