package es.caltafen.android.frags.tardis;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Lays its Items side by side in one list row, each taking one of the row's columns.
 */
public class ItemsRow extends Row
{
    private List<? extends Item> mItems;
    private int mColumnas;

    public ItemsRow(List<? extends Item> items, int columnas) {
        mItems = items;
        mColumnas = columnas;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, MultiRowAdapter adapter) {
        LinearLayout fila = (LinearLayout) convertView;
        // A recycled row is reused only when it holds as many views as this row has items.
        if (fila == null || fila.getChildCount() != mItems.size()) {
            fila = new LinearLayout(parent.getContext());
            fila.setWeightSum(mColumnas);
            for (Item item : mItems) {
                fila.addView(item.createView(fila), new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
        for (int i = 0; i < mItems.size(); i++) {
            View v = mItems.get(i).bindView(fila.getChildAt(i));
            v.setOnClickListener(mItems.get(i));
        }
        return fila;
    }
}
