/*
 * Looks up the human-readable label of an installed package through the package manager, falling
 * back to the package name itself when the package cannot be found.
 */
package nm.security.namooprotector.controller;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppLabelResolver {

    Context context;

    public AppLabelResolver(Context context) {
        this.context = context;
    }

    /**
     * A package that is not installed gives its own name back.
     */
    public String getAppLabel(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags 0 asks for no extra metadata. toString() flattens the label, which is a
            // CharSequence and may carry styling, into a plain String.
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
