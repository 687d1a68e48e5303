package nm.security.namooprotector.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Storage permission check for the backup screens.
 */
public class PinManager {

    Context context;

    public PinManager(Context context) {
        this.context = context;
    }

    /**
     * Below API 23 the permission is granted at install time, so it always holds.
     */
    public boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < 23
                || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
