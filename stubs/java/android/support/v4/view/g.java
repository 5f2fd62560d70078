// Stand-in for the shrunk support-library MenuItem helper the list screen calls: b shows a
// progress spinner as the item's action view, a removes it.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static void b(MenuItem item) {
        item.setActionView(cloud.torviria.alroqiacharia.R.layout.refresh_spinner);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
