/*
 * Base for the app's screens. onCreate lets the subclass set its layout, then turns on the action
 * bar's up button when the subclass enables the toolbar and says a parent is reachable. Pressing
 * that button walks the parent class names in order, opens the first one that resolves to a class
 * other than this screen's own, and closes this screen. NavigationHelper answers from the same
 * lookup whether such a parent exists.
 */
package cloud.torviria.alroqiacharia;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout, its title and the up button that goes
 * back to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screen among the names of the parent classes array.
     */
    public static class NavigationHelper {
        /**
         * True only for one of these screens whose parent lookup finds a class; any other Activity
         * gives false.
         */
        public boolean canNavigateToParent(Activity activity, String style) {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClass() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read; the up button is left untouched when
        // there is no action bar or the toolbar is disabled.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isToolbarEnabled()) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * An overload, not an override: the result is true only when the framework's own menu handling
     * returns true and show is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();
        // If the parent already runs in this task, CLEAR_TOP closes the screens above it before it
        // is shown; finish then removes this screen either way.
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> getParentClass() {
        // Names are tried in array order and prefixed with the package name, so "Podcast26490"
        // becomes "<package>.Podcast26490"; a name that resolves to no class or to this screen's
        // own class is skipped, and null means none fit.
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(getPackageName() + "." + name);
                if (parent != getClass()) return parent;
            } catch (ClassNotFoundException e) {
                // not a screen of this app
            }
        }
        return null;
    }
}
