// Stand-in for the support library's AppCompatActivity: a platform Activity with the two calls the app makes.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
