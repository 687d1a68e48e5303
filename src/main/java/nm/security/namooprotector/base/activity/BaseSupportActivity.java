/*
 * Gives FragmentActivity subclasses, which can host support fragments, the same edge-to-edge
 * window and slide transitions. onCreate sets the entering slide before super.onCreate, then
 * applies the fullscreen flags, and finish plays the reverse slide.
 */
package nm.security.namooprotector.base.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import nm.security.namooprotector.R;

public class BaseSupportActivity extends FragmentActivity {

    public void setFullscreenUi() {
        // On API 23 and up the light-status-bar flag makes status icons dark. On 21 to 22 content
        // only extends behind the bars, and older versions keep the default window.
        if (Build.VERSION.SDK_INT >= 23) getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        else if (Build.VERSION.SDK_INT>=21) getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit transition must follow super.finish to replace the default closing animation.
        overridePendingTransition(R.anim.left_to_right_activity_behind, R.anim.left_to_right_activity_front);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.right_to_left_activity_front, R.anim.right_to_left_activity_behind);
        super.onCreate(savedInstanceState);
        setFullscreenUi();
    }
}
