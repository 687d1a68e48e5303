/*
 * Plain data for one app chooser row, filled by callers and read when the adapter binds a row.
 */
package nm.security.namooprotector.base.chooser;

import android.graphics.drawable.Drawable;

public class AppItem {
    public String label;
    public String packageName;

    public Drawable icon;
    public int visibility;
}
