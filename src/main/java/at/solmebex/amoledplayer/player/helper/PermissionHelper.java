package at.solmebex.amoledplayer.player.helper;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class PermissionHelper {
    /**
     * Request code passed back in onRequestPermissionsResult (a request code must be >= 0);
     * callers must compare against this value.
     */
    public static int PERMISSION_READ_STORAGE = 1;

    /**
     * Always returns true; the outcome arrives later through the permission callback.
     */
    public static boolean requestPermissions(Activity act)
    {
        ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_READ_STORAGE);
        return true;
    }
}
