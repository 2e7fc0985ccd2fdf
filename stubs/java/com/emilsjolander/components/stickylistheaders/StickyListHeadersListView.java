/*
 * Stand-in for the StickyListHeaders library, which no registry serves: a ListView that shows
 * each group's header view above the group's first row. Positions stay those of the adapter set.
 */
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

    private ListAdapter mWrappedAdapter;

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mWrappedAdapter = adapter;
        super.setAdapter(adapter instanceof StickyListHeadersAdapter
                ? new HeadersAdapter((StickyListHeadersAdapter) adapter) : adapter);
    }

    public ListAdapter getWrappedAdapter() {
        return mWrappedAdapter;
    }

    private static class HeadersAdapter extends BaseAdapter {

        private final StickyListHeadersAdapter mDelegate;

        HeadersAdapter(StickyListHeadersAdapter delegate) {
            mDelegate = delegate;
            mDelegate.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return mDelegate.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mDelegate.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mDelegate.getItemId(position);
        }

        /**
         * Here each header is placed inline above its group's first row and scrolls away with it,
         * unlike the library, which also keeps the current group's header pinned at the top of the
         * list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout fila = new LinearLayout(parent.getContext());
            fila.setOrientation(LinearLayout.VERTICAL);
            if (position == 0 || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1)) {
                fila.addView(mDelegate.getHeaderView(position, null, fila));
            }
            fila.addView(mDelegate.getView(position, null, fila));
            return fila;
        }
    }
}
