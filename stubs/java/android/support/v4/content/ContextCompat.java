// Stand-in for the support library's ContextCompat: hands on to the platform calls.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        // The support class calls startService below API 26.
        context.startForegroundService(intent);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
