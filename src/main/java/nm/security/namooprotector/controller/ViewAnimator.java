package nm.security.namooprotector.controller;

import android.view.View;

/**
 * Short view property animations; durations and delays are in milliseconds.
 */
public class ViewAnimator {

    public void fade(View view, float alpha, long duration, long delay) {
        view.animate().alpha(alpha).setDuration(duration).setStartDelay(delay);
    }

    public void scale(View view, float scale, long duration, long delay) {
        view.animate().scaleX(scale).scaleY(scale).setDuration(duration).setStartDelay(delay);
    }
}
