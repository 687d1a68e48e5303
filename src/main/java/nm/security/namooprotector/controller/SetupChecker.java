/*
 * Reports whether each setup requirement holds, reading stored settings for the password and the
 * app list and asking the platform about the two permissions. isSetupComplete() is true only when
 * all four checks pass.
 */
package nm.security.namooprotector.controller;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

/**
 * The four setup steps the wizard checks. A step the platform does not have counts as passed.
 */
public class SetupChecker {

    Context context;
    ActivationManager store;
    LockModeManager lockModeManager;

    public SetupChecker(Context context) {
        this.context = context;
        store = new ActivationManager(context);
        lockModeManager = new LockModeManager(context);
    }

    public boolean hasPassword() {
        String type = lockModeManager.getLockType(1);
        // Both a known lock type and a non-empty secret in slot 1 are needed. For example, type
        // "pin" with an empty secret fails.
        return (type.equals("pin") || type.equals("pat")) && !lockModeManager.getPassword(1).equals("");
    }

    public boolean hasApplist() {
        // An applist of only whitespace counts as empty.
        return !store.getString("", "Security", "applist").trim().equals("");
    }

    public boolean hasUsageAccessPermission() {
        if (Build.VERSION.SDK_INT < 21) return true;
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED passes, so
        // MODE_DEFAULT counts as not granted.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public boolean hasOverlayPermission() {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    public boolean isSetupComplete() {
        // The && chain stops at the first false, so the platform queries run only once both stored
        // values exist.
        return hasPassword() && hasApplist() && hasUsageAccessPermission() && hasOverlayPermission();
    }
}
