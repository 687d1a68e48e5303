/*
 * Touch listener that turns single taps on RecyclerView rows into item-click callbacks with the
 * tapped child view and its adapter position. A gesture detector tells taps apart from scrolls and
 * other gestures.
 */
package nm.security.namooprotector.base.chooser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTapListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener listener;
    GestureDetector gestureDetector;

    public RecyclerTapListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // Only onSingleTapUp returns true, so the detector reports true on the up event that
        // completes a plain tap.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        if(childView!=null&&listener!=null&&gestureDetector.onTouchEvent(e)){
            // The position can be RecyclerView.NO_POSITION (-1) if the row is being removed or has
            // not been laid out yet.
            listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
            // Returning true claims the gesture, so later events go to the empty onTouchEvent
            // instead of scrolling.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    public static interface OnItemClickListener {
        public void onItemClick(View childView, int position);
    }
}
