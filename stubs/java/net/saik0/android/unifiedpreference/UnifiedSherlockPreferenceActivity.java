/*
 * Stand-in for the UnifiedPreference library, which no registry serves. The header xml's
 * android:id of each header names that header's preference xml. On phones the activity itself
 * shows every header's preferences in one list; from sw600dp on, the headers and their fragments.
 */
package net.saik0.android.unifiedpreference;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.util.ArrayList;
import java.util.List;

public class UnifiedSherlockPreferenceActivity extends SherlockPreferenceActivity {

    private int mHeaderRes;

    /**
     * Must be called before onCreate, which reads the headers.
     */
    public void setHeaderRes(int headerRes) {
        mHeaderRes = headerRes;
    }

    public boolean isSinglePane() {
        return getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    @Override
    public boolean onIsMultiPane() {
        return !isSinglePane();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isSinglePane()) {
            List<Header> headers = new ArrayList<Header>();
            loadHeadersFromResource(mHeaderRes, headers);
            for (Header header : headers) {
                addPreferencesFromResource((int) header.id);
            }
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // A single pane builds no headers, so PreferenceActivity shows one plain list.
        if (!isSinglePane()) {
            loadHeadersFromResource(mHeaderRes, target);
            for (Header header : target) {
                Bundle args = new Bundle();
                args.putInt(UnifiedPreferenceFragment.ARG_PREFERENCES, (int) header.id);
                header.fragmentArguments = args;
            }
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        try {
            return UnifiedPreferenceFragment.class.isAssignableFrom(Class.forName(fragmentName));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
