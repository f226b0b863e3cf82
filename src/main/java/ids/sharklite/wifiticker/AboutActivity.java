/*
 * Only inflates activity_about when created; it keeps no state and reads nothing from the intent
 * that starts it.
 */
package ids.sharklite.wifiticker;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows the app's name in the action bar and one line on what the app does.
 */
public class AboutActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
