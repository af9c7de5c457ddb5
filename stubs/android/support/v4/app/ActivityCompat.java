/*
 * Stand-in for the support library's ActivityCompat (not served by Maven Central):
 * only the call the app makes, handed on to the framework.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
    /**
     * Below Android 6 no callback ever comes, unlike the library, which then reports each
     * permission's current state to onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // before Android 6 the permissions are granted on install
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            activity.requestPermissions(permissions, requestCode);
    }
}
