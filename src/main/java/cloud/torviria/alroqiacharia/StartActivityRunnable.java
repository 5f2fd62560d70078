/*
 * Starts one given intent from one given context when run, letting an activity launch be posted or
 * scheduled as a Runnable.
 */
package cloud.torviria.alroqiacharia;

import android.content.Context;
import android.content.Intent;

public class StartActivityRunnable implements Runnable {
    private final Context context;
    private final Intent intent;

    public StartActivityRunnable(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
