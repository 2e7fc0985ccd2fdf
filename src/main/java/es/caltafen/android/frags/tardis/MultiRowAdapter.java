/*
 * Adapts a fixed list of Row objects to a ListView. The count and items come straight from the
 * list, and the position serves as the id. getView delegates to the Row at that position, passing
 * the recycled view and the adapter itself, so each Row builds or reuses its own view.
 */
package es.caltafen.android.frags.tardis;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter whose every position is a Row that builds its own view.
 */
public class MultiRowAdapter extends BaseAdapter
{
    private List<Row> mRows;

    public MultiRowAdapter(List<Row> rows) {
        mRows = rows;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Row getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(position, convertView, parent, this);
    }
}
