package cloud.torviria.alroqiacharia;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the activity's theme.
 */
public class ThemeUtils {

    /**
     * The resource an attribute of the theme points to, or 0 when the theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme resolveThemeResource(Context context, int themeResId) {
        // A new wrapper each call: the context's theme with themeResId applied over it.
        return new ContextThemeWrapper(context, themeResId).getTheme();
    }

    /**
     * The theme's primary text colour.
     */
    public static int resolveColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // Opaque black when the theme does not set textColorPrimary.
        int color = values.getColor(0, 0xFF000000);
        // Returns the array to its pool; it must not be read after this.
        values.recycle();
        return color;
    }
}
