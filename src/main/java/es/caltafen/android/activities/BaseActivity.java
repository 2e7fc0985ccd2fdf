/*
 * Shared base for the app's ActionBarSherlock activities. Each creation starts a BugSense session
 * with the key from resources, and the action bar's home item navigates up to the parent activity
 * through NavUtils.
 */
package es.caltafen.android.activities;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;

import es.caltafen.android.R;

public class BaseActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String key = getString(R.string.bugsense_key);
		BugSenseHandler.initAndStartSession(this, key);
	}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == android.R.id.home) {
    		NavUtils.navigateUpFromSameTask(this);
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
}
