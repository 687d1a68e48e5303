/*
 * Animation that resizes a view's height between two values given in dp. Both values are converted
 * to pixels once at construction, and each frame writes an interpolated height into the view's
 * layout params.
 */
package nm.security.namooprotector.base.animation;

import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {

    View view;
    int startHeight;
    final int endHeight;

    public HeightAnimation(View view, int startHeight, int endHeight){
        this.view = view;
        // Conversion uses the view's display density, so 100 dp at density 2.0 becomes 200 px, and
        // the cast drops any fraction.
        this.startHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, startHeight, view.getContext().getResources().getDisplayMetrics());
        this.endHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, endHeight, view.getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend of the pixel heights: with start 0, end 200 and interpolated time 0.25 the
        // height is 50.
        int newHeight = (int) (this.startHeight + (this.endHeight-this.startHeight) * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        // Changing the layout params alone does not re-measure the view, so requestLayout is
        // needed.
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the framework that the view's bounds change while the animation runs.
        return true;
    }
}
