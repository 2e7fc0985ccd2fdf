/*
 * Stand-in for the UnifiedPreference library, which no registry serves: shows the preferences of
 * the header it was opened from.
 */
package net.saik0.android.unifiedpreference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class UnifiedPreferenceFragment extends PreferenceFragment {

    /** Argument with the preference xml of this fragment's header. */
    static final String ARG_PREFERENCES = "unified_preference_xml";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getArguments().getInt(ARG_PREFERENCES));
    }
}
