// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: only the
// members this app calls, on top of the framework Activity.
package androidx.appcompat.app;

import android.app.Activity;
import android.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }

    /** Puts the options menu on the toolbar and hands its items to onOptionsItemSelected. */
    public void setSupportActionBar(Toolbar toolbar) {
        toolbar.getMenu().clear();
        onCreateOptionsMenu(toolbar.getMenu());
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
    }
}
