/*
 * Activity with no layout of its own that opens a SeekBarDialog through the support
 * FragmentManager under the tag "texto" each time it is created.
 */
package es.caltafen.android;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class TextSizeActivity extends SherlockFragmentActivity {

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        SeekBarDialog df = new SeekBarDialog();
        // show commits the fragment transaction itself, so no separate commit is needed.
        df.show(fm, "texto");
    }

}
