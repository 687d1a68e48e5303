/*
 * onStartCommand builds the lock once per service life. showLock() inflates the layout, applies
 * any custom theme, fills in the target app's icon and label, and shows either the PIN pad or the
 * pattern pad depending on slot 1's lock type. The view is then added as a full-screen system
 * window, after which the optional watcher, fingerprint listener and fake cover are set up. PIN
 * keys and the pattern view both compare the entry with the password field, calling unlock() on a
 * match and wrongEntry() otherwise. unlock() removes the window and stops the service, and
 * onDestroy() tears down whatever is still active.
 */
package nm.security.namooprotector.service;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nm.security.namooprotector.R;
import nm.security.namooprotector.base.dialog.DoubleTapDismissDialog;
import nm.security.namooprotector.base.dialog.DoubleTapProgressDialog;
import nm.security.namooprotector.base.widget.MaterialLockView;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.AppLabelResolver;
import nm.security.namooprotector.controller.FingerprintManager;
import nm.security.namooprotector.controller.LockModeManager;
import nm.security.namooprotector.controller.LockViewStyler;
import nm.security.namooprotector.controller.WatcherAlert;

/**
 * Shows the lock screen as an overlay window above the app named by the "packageName" extra and
 * removes it when the right PIN, pattern or finger is given.
 */
public class LockService extends Service {

    /**
     * The ten digit keys first, in the order of DIGITS, then ok and clear.
     */
    private static final int[] KEYS = {R.id.lock_one, R.id.lock_two, R.id.lock_three, R.id.lock_four,
            R.id.lock_five, R.id.lock_six, R.id.lock_seven, R.id.lock_eight, R.id.lock_nine, R.id.lock_zero,
            R.id.lock_ok, R.id.lock_clear_all};

    /**
     * Set in showLock(), and every other method reads it, so showLock() must run first.
     */
    ActivationManager settings;
    WindowManager windowManager;
    /**
     * Non-null exactly while the overlay window is added. onStartCommand() and removeLock() test
     * it.
     */
    RelativeLayout lockView;
    /**
     * Slot 1's secret, compared as a plain string with either the typed digits or the pattern
     * string from MaterialLockView.
     */
    String password;
    /**
     * Digits typed so far. Only setInput() changes it, which keeps the bullet display in step.
     */
    String input = "";
    /**
     * Null unless the watcher setting is on. wrongEntry() and onDestroy() check for that.
     */
    WatcherAlert watcherAlert;
    FingerprintManager fingerprintManager;
    /**
     * Null unless a fake cover was shown.
     */
    Dialog cover;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A restart by the system would come without the package, so the service is not sticky.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while the lock shows is ignored, so the first package's lock stays and no
        // second window is added.
        if (lockView == null) showLock(intent.getStringExtra("packageName"));
        return START_NOT_STICKY;
    }

    private void showLock(String packageName) {
        settings = new ActivationManager(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        lockView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.lock, null);
        LockViewStyler styler = new LockViewStyler(this);
        // Without a custom theme, the layout's own look stays.
        if (styler.isCustomTheme()) styler.applyTheme(lockView, false, null);

        ImageView icon = lockView.findViewById(R.id.lock_app_icon_indicator);
        try {
            icon.setImageDrawable(getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            // The layout's icon stays.
        }
        ((TextView) lockView.findViewById(R.id.lock_app_label_indicator)).setText(new AppLabelResolver(this).getAppLabel(packageName));

        LockModeManager lockModeManager = new LockModeManager(this);
        password = lockModeManager.getPassword(1);
        // Any lock type other than "pat", including an unset one, shows the PIN pad.
        boolean pattern = lockModeManager.getLockType(1).equals("pat");
        // INVISIBLE rather than GONE keeps the hidden pad's space in the layout.
        lockView.findViewById(R.id.lock_pattern_space).setVisibility(pattern ? View.VISIBLE : View.INVISIBLE);
        lockView.findViewById(R.id.lock_pin_space).setVisibility(pattern ? View.INVISIBLE : View.VISIBLE);
        if (pattern) initPattern();
        else initPin();

        // MATCH_PARENT both ways with FLAG_LAYOUT_IN_SCREEN spans the whole screen.
        // TYPE_SYSTEM_ERROR places the window above ordinary app windows, and TRANSLUCENT lets
        // theme colours with alpha show through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // darkBrightness lowers the screen's brightness while the lock shows.
        if (settings.getBoolean(true, "Security", "darkBrightness")) params.screenBrightness = 0.3f;
        windowManager.addView(lockView, params);
        if (!settings.getBoolean(true, "Security", "hideOpenAnimation")) {
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(300);
            lockView.findViewById(R.id.lock_base).startAnimation(fadeIn);
        }

        // Created here so that wrongEntry() can report each failed try to it.
        if (settings.getBoolean(true, "Security", "watcher")) watcherAlert = new WatcherAlert(this);
        fingerprintManager = new FingerprintManager(this);
        // isEnabled() already fails below API 23, so authenticate() only runs where the platform
        // service exists.
        if (fingerprintManager.isEnabled()) {
            fingerprintManager.authenticate(new Runnable() {
                @Override
                public void run() {
                    unlock();
                }
            });
        }
        // With random execution on, a coin toss decides whether this lock gets a cover.
        if (settings.getBoolean(true, "Security", "fakeCover")
                && (!settings.getBoolean(true, "Security", "fakeCoverRandom") || new Random().nextBoolean())) {
            showCover();
        }
    }

    /**
     * Wires all twelve keys to one listener. The settings are read once here, so a change takes
     * effect on the next lock.
     */
    private void initPin() {
        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        final boolean vibrate = settings.getBoolean(true, "Security", "vibrateFeedbackPin");
        final boolean quickUnlock = settings.getBoolean(true, "Security", "quickUnlock");
        boolean hideClickEffect = settings.getBoolean(true, "Security", "hideKeyClickEffect");
        // Arrays.asList gives a fixed-size list backed by an array, which Collections.shuffle can
        // still reorder in place.
        List<String> digits = Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "0");
        // A new order on every lock, so the finger positions give the PIN away less easily.
        if (settings.getBoolean(true, "Security", "rearrangeKey")) Collections.shuffle(digits);

        View.OnClickListener keyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When enabled, every key press vibrates for 20 ms, including ok and clear.
                if (vibrate) vibrator.vibrate(20);
                if (v.getId() == R.id.lock_ok) {
                    if (input.equals(password)) {
                        unlock();
                    }
                    else {
                        // The entry is cleared before the warning, so the next try starts from
                        // empty.
                        setInput("");
                        wrongEntry();
                    }
                }
                else if (v.getId() == R.id.lock_clear_all) {
                    setInput("");
                }
                else {
                    // The key's text is the digit it types, which also holds for shuffled keys.
                    setInput(input + ((Button) v).getText());
                    // Quick unlock checks after every digit. For example, with PIN "1234" the lock
                    // opens at the fourth press without ok, and once more digits than the PIN are
                    // typed the check can no longer match.
                    if (quickUnlock && input.equals(password)) unlock();
                }
            }
        };
        // KEYS has 12 ids and digits has 10 entries, so only indices 0 to 9 get a digit label. The
        // ok and clear keys keep their layout text.
        for (int i = 0; i < KEYS.length; i++) {
            Button key = lockView.findViewById(KEYS[i]);
            key.setOnClickListener(keyListener);
            if (i < digits.size()) key.setText(digits.get(i));
            // Dropping the background also drops its pressed-state drawable, so taps leave no
            // visible mark.
            if (hideClickEffect) key.setBackground(null);
        }
    }

    private void setInput(String value) {
        input = value;
        StringBuilder dots = new StringBuilder();
        // One bullet is shown per typed digit and the digits themselves never appear. For example,
        // input "472" shows three bullets.
        for (int i = 0; i < input.length(); i++) dots.append("•");
        ((TextView) lockView.findViewById(R.id.lock_pin_viewer_space)).setText(dots);
    }

    private void initPattern() {
        // Declared final so the listener below can clear it.
        final MaterialLockView patternView = lockView.findViewById(R.id.lock_pattern_view);
        patternView.setTactileFeedbackEnabled(settings.getBoolean(true, "Security", "vibrateFeedbackPattern"));
        patternView.setStealthMode(settings.getBoolean(true, "Security", "hidePattern"));
        patternView.setOnPatternListener(new MaterialLockView.OnPatternListener() {
            @Override
            public void onPatternDetected(String pattern) {
                // The pattern is compared as text, so "0125" matches only a password stored as
                // exactly "0125".
                if (pattern.equals(password)) {
                    unlock();
                }
                else {
                    // Clearing at once removes the wrong path from the pad.
                    patternView.clearPattern();
                    wrongEntry();
                }
            }
        });
    }

    private void wrongEntry() {
        lockView.findViewById(R.id.lock_warn).setVisibility(View.VISIBLE);
        // The warning takes the label's place, so the label is hidden.
        lockView.findViewById(R.id.lock_app_label_indicator).setVisibility(View.INVISIBLE);
        if (!settings.getBoolean(true, "Security", "hideShakeAnimation")) {
            // Moves the pad 20 px to the right. CycleInterpolator(4) turns the 400 ms into four
            // back-and-forth swings of about 100 ms each.
            TranslateAnimation shake = new TranslateAnimation(0, 20, 0, 0);
            shake.setDuration(400);
            shake.setInterpolator(new CycleInterpolator(4));
            lockView.findViewById(R.id.lock_pad_space).startAnimation(shake);
        }
        // Each failed PIN or pattern is reported to the watcher.
        if (watcherAlert != null) watcherAlert.onWatchEvent();
    }

    /**
     * The cover lies above the lock, so it is shown after the lock window is added.
     */
    private void showCover() {
        int theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
        // Any other cover type, including an unset one, shows the error dialog.
        if (settings.getString("", "Security", "fakeCoverType").equals("progress")) {
            DoubleTapProgressDialog progress = new DoubleTapProgressDialog(this, theme);
            progress.setMessage(getString(R.string.service_java_cover_loading));
            cover = progress;
        }
        else {
            DoubleTapDismissDialog error = new DoubleTapDismissDialog(this, theme);
            error.setTitle(R.string.service_java_cover_error_title);
            error.setMessage(getString(R.string.service_java_cover_error_message));
            cover = error;
        }
        // Only the double tap and long press close the cover, not the back key.
        cover.setCancelable(false);
        cover.show();
    }

    /**
     * Plays the stored unlock animation, then removes the lock and stops the service. Any name
     * other than the five below means no animation.
     */
    private void unlock() {
        Animation exit;
        // An unset value is "" and takes the default branch.
        switch (settings.getString("", "Security", "lockscreenAnimation")) {
            case "alpha":
                exit = new AlphaAnimation(1, 0);
                break;
            case "leftToRight":
                // Slides by the view's full width in pixels, so the lock ends just off screen. The
                // other three translate cases use the width or height the same way.
                exit = new TranslateAnimation(0, lockView.getWidth(), 0, 0);
                break;
            case "rightToLeft":
                exit = new TranslateAnimation(0, -lockView.getWidth(), 0, 0);
                break;
            case "upToDown":
                exit = new TranslateAnimation(0, 0, 0, lockView.getHeight());
                break;
            case "downToUp":
                exit = new TranslateAnimation(0, 0, 0, -lockView.getHeight());
                break;
            default:
                // Without an animation, the window goes at once.
                removeLock();
                // stopSelf() leads to onDestroy(), which calls removeLock() again. The null check
                // there makes the second call do nothing.
                stopSelf();
                return;
        }
        exit.setDuration(300);
        // Keeps the lock out of sight between the animation's end and its removal.
        exit.setFillAfter(true);
        exit.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // removeLock() runs before stopSelf(), in the same order as the default case.
                removeLock();
                stopSelf();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // A window's root has no parent to play a view animation, so its child plays it.
        lockView.findViewById(R.id.lock_base).startAnimation(exit);
    }

    private void removeLock() {
        if (lockView != null) {
            windowManager.removeView(lockView);
            // Clearing the field means the window is never removed twice.
            lockView = null;
        }
    }

    @Override
    public void onDestroy() {
        removeLock();
        // The cover is a dialog with its own window, so it must be dismissed separately from the
        // lock.
        if (cover != null) cover.dismiss();
        if (watcherAlert != null) watcherAlert.stopWatcher();
        // Stops fingerprint listening so a late match cannot call unlock() once the service has
        // gone.
        if (fingerprintManager != null) fingerprintManager.cancel();
        super.onDestroy();
    }
}
