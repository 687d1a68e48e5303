package nm.security.namooprotector.controller;

import android.app.Activity;
import android.view.View;

/**
 * BaseActivity lets content draw under the status bar; apply() moves the content below it again.
 */
public class ActivityHelper {

    Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void apply() {
        int height = 0;
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) height = activity.getResources().getDimensionPixelSize(id);
        View content = activity.findViewById(android.R.id.content);
        content.setPadding(content.getPaddingLeft(), height, content.getPaddingRight(), content.getPaddingBottom());
    }
}
