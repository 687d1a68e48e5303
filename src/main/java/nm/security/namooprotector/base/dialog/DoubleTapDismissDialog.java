/*
 * System-level alert dialog with a fully dimmed background and no window animation. A gesture
 * detector receives the dialog's touches and closes it on a double tap followed by a long press.
 * The listener tracks whether a double tap has armed it and clears that flag with a reset posted
 * to a Handler.
 */
package nm.security.namooprotector.base.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import nm.security.namooprotector.R;

public class DoubleTapDismissDialog extends AlertDialog {

    GestureDetector gestureDetector;
    Context context;

    public DoubleTapDismissDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        // Both setup steps run in the constructor, so the detector and window are ready before
        // show is called.
        initGestureDetector();
        configureWindow();
    }

    public void initGestureDetector(){
        DismissGestureListener gestureListener = new DismissGestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    public void configureWindow(){
        // A dim amount of 1 blacks out everything behind the dialog.
        getWindow().setDimAmount(1);
        // TYPE_SYSTEM_ERROR lays the window over other apps, which Android gates behind the system
        // alert window permission.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        getWindow().getAttributes().windowAnimations = R.style.DialogNoAnimation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is returned directly, so touches are not passed on to the base
        // dialog's handling.
        return gestureDetector.onTouchEvent(event);
    }

    // Dismisses the dialog on a long press that follows a double tap within one second
    class DismissGestureListener extends GestureDetector.SimpleOnGestureListener {

        Runnable resetRunnable;
        Handler handler;

        /**
         * Stays true for one second after the latest double tap.
         */
        boolean doubleTapped = false;

        public void dismissDialog() {
            if(handler!=null){
                // Removing the pending reset keeps it from running after the dialog is gone.
                handler.removeCallbacks(resetRunnable);
                handler = null;
            }
            DoubleTapDismissDialog.this.dismiss();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // An earlier double tap's reset is dropped, so the second starts a whole second anew.
            if(handler!=null)handler.removeCallbacks(resetRunnable);
            doubleTapped = true;
            resetRunnable = new Runnable() {
                @Override
                public void run() {
                    doubleTapped = false;
                }
            };
            // The Handler binds to the thread delivering touches and runs the reset 1000 ms later.
            handler = new Handler();
            handler.postDelayed(resetRunnable, 1000);
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // Double tap and then press and hold within the second, and the long press sees the
            // flag and closes the dialog. If the user waits longer, the reset clears the flag
            // first.
            if(doubleTapped)dismissDialog();
        }
    }
}
