/*
 * Dialog fragment whose content comes from the pref_seekbar layout; its window title is set when
 * the content view is created.
 */
package es.caltafen.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class SeekBarDialog extends SherlockDialogFragment {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pref_seekbar, container);
        getDialog().setTitle("Hello");
        return view;
    }
    

}
