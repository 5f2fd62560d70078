package cloud.torviria.alroqiacharia;

import android.content.Context;

/**
 * The titles of the app's screens, in the order of the activity classes array.
 */
public class ActivityTitles {

    public static int getDefault(Context context) {
        return 0;
    }

    /**
     * An index outside the titles array, such as -1, falls back to the app's name.
     */
    public static String getTitleForIndex(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
