// Stand-in for the ad service: no ad is loaded or shown; an interstitial's follow-up runs at once.
package cloud.torviria.alroqiacharia;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }

    public static void showInterstitial(Activity activity, Runnable next) {
        next.run();
    }
}
