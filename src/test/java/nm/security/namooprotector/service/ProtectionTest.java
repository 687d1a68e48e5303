/*
 * Runs the protector and lock services in Robolectric and checks the lock end to end: the
 * protector starting and stopping the lock from usage events, PIN and pattern entry, fingerprint
 * unlock, the watcher's torch, the unlock animation, the app info layout and the fake cover
 * dialog. startLock writes slot 1 and starts LockService for com.locked; overlay finds the lock
 * among the window manager's views, and assertUnlocked wants it gone and the service stopped by
 * itself. Time moves only through the main looper's clock, so long presses and waits take no real
 * time.
 */
package nm.security.namooprotector.service;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import nm.security.namooprotector.Idle;
import nm.security.namooprotector.R;
import nm.security.namooprotector.base.dialog.DoubleTapDismissDialog;
import nm.security.namooprotector.base.dialog.DoubleTapProgressDialog;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.LockModeManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {

    Application app = RuntimeEnvironment.getApplication();
    ActivationManager settings = new ActivationManager(app);
    ServiceController<AppProtectorService> protector;

    @Before
    public void setUp() {
        // Both switches are off before each test, so only tests that turn them on get the cover
        // dialog or the watcher.
        settings.putBoolean(false, "Security", "fakeCover");
        settings.putBoolean(false, "Security", "watcher");
    }

    @After
    public void tearDown() {
        // Only the protector test sets this field; the others leave it null and skip the destroy.
        if (protector != null) protector.destroy();
    }

    @Test
    public void listedAppInFrontStartsTheLockAndLeavingItStopsIt() throws Exception {
        // The second event is stamped a second ahead, so it becomes the latest only after the
        // clock has moved on, which idle(2000) does below; then com.other is in front and the lock
        // should stop.
        settings.putString(" com.locked ", "Security", "applist");
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent("com.locked", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("com.other", now + 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        protector = Robolectric.buildService(AppProtectorService.class).create().startCommand(0, 1);
        // The protector is expected to run as a foreground service with a notification.
        assertNotNull(shadowOf(protector.get()).getLastForegroundNotification());

        Intent[] seen = new Intent[1];
        // The array lets the lambda hand back the intent it read; each call consumes one start, so
        // the loop polls until the start arrives.
        Idle.until(() -> (seen[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(LockService.class.getName(), seen[0].getComponent().getClassName());
        assertEquals("com.locked", seen[0].getStringExtra("packageName"));
        idle(2000);
        Idle.until(() -> (seen[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(LockService.class.getName(), seen[0].getComponent().getClassName());
        // After the stop, the lock must not have been started a second time.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void wrongPinWarnsAndCountsForTheWatcherRightPinUnlocks() throws Exception {
        // quickUnlock off so a PIN needs OK; watcher on with watcherTime 2, so the first wrong try
        // leaves the torch off and the second turns it on, as asserted below.
        settings.putBoolean(false, "Security", "quickUnlock");
        settings.putBoolean(true, "Security", "watcher");
        settings.putInt(2, "Security", "watcherTime");
        CameraManager camera = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Camera 0 is registered and its torch set off so its torch mode has a value to read.
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        camera.setTorchMode("0", false);
        ServiceController<LockService> lock = startLock("pin", "1234");
        View view = overlay(lock.get());
        assertEquals("com.locked", ((TextView) view.findViewById(R.id.lock_app_label_indicator)).getText().toString());
        TextView dots = (TextView) view.findViewById(R.id.lock_pin_viewer_space);
        // Each typed digit shows as one dot, and clear-all empties them.
        type(view, "12");
        assertEquals("••", dots.getText().toString());
        view.findViewById(R.id.lock_clear_all).performClick();
        assertEquals("", dots.getText().toString());

        // One wrong digit and OK show the warning in place of the app label and clear the entry.
        type(view, "9");
        view.findViewById(R.id.lock_ok).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.lock_warn).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.lock_app_label_indicator).getVisibility());
        assertEquals("", dots.getText().toString());
        assertFalse(shadowOf(camera).getTorchMode("0"));
        type(view, "1");
        view.findViewById(R.id.lock_ok).performClick();
        assertTrue(shadowOf(camera).getTorchMode("0"));

        // With quickUnlock off the right code alone leaves the lock in place; only OK unlocks.
        // Destroying the service turns the torch off again.
        type(view, "1234");
        assertNotNull(overlay(lock.get()));
        view.findViewById(R.id.lock_ok).performClick();
        assertUnlocked(lock.get());
        lock.destroy();
        assertFalse(shadowOf(camera).getTorchMode("0"));
    }

    @Test
    public void quickUnlockNeedsNoOkAndASecondStartAddsNoLock() {
        ServiceController<LockService> lock = startLock("pin", "1234");
        // A second start command must not add another lock window.
        lock.startCommand(0, 2);
        assertEquals(1, windows(lock.get()).size());
        type(overlay(lock.get()), "1234");
        assertUnlocked(lock.get());
    }

    /** With the framework's own drawing and view animations, the unlock animation ends and removes the lock. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unlockAnimationEndsAndRemovesTheLock() {
        // Real draw traversals let view animations advance as frames are drawn; the switch is
        // static, so finally turns it off again before other tests run.
        ShadowView.setUseRealDrawTraversals(true);
        try {
            settings.putString("alpha", "Security", "lockscreenAnimation");
            ServiceController<LockService> lock = startLock("pin", "1234");
            type(overlay(lock.get()), "1234");
            // A second of looper time lets the alpha animation run to its end.
            idle(1000);
            assertUnlocked(lock.get());
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void iconAndNameShowWholeAboveThePad() {
        // On a 360x640 dp xxhdpi screen, the icon's and label's bounds, mapped into the info
        // space's coordinates, must lie fully inside it, so neither is clipped.
        View view = layOut(overlay(startLock("pin", "1234").get()));
        ViewGroup info = (ViewGroup) view.findViewById(R.id.lock_info_space);
        for (int id : new int[] {R.id.lock_app_icon_indicator, R.id.lock_app_label_indicator}) {
            View part = view.findViewById(id);
            Rect bounds = new Rect(0, 0, part.getWidth(), part.getHeight());
            info.offsetDescendantRectToMyCoords(part, bounds);
            assertTrue(new Rect(0, 0, info.getWidth(), info.getHeight()).contains(bounds));
        }
    }

    @Test
    public void drawnPatternUnlocksOnlyWhenRight() {
        ServiceController<LockService> lock = startLock("pat", "0148");
        // Laid out first so the pattern view has a size for the touch coordinates; a pattern lock
        // hides the PIN space.
        View view = layOut(overlay(lock.get()));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.lock_pin_space).getVisibility());
        View pattern = view.findViewById(R.id.lock_pattern_view);

        // Dots 0, 1, 2 do not match the stored 0148, so the warning shows and the lock stays; 0,
        // 1, 4, 8 does match.
        draw(pattern, 0, 1, 2);
        assertEquals(View.VISIBLE, view.findViewById(R.id.lock_warn).getVisibility());
        assertNotNull(overlay(lock.get()));
        draw(pattern, 0, 1, 4, 8);
        assertUnlocked(lock.get());
    }

    @Test
    public void recognisedFingerUnlocks() {
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        // With hardware, an enrolled finger and a secure keyguard in place, a sensor success alone
        // must unlock.
        ServiceController<LockService> lock = startLock("pin", "1234");
        sensor.authenticationSucceeds();
        assertUnlocked(lock.get());
    }

    /** A double tap and, within a second, a long press hide the cover; neither does alone. */
    @Test
    public void fakeCoverShowsAboveTheLockUntilDoubleTapThenLongPress() {
        settings.putBoolean(true, "Security", "fakeCover");
        settings.putBoolean(false, "Security", "fakeCoverRandom");
        // Both cover types are tried: progress gives DoubleTapProgressDialog, error gives
        // DoubleTapDismissDialog.
        for (String type : new String[]{"error", "progress"}) {
            settings.putString(type, "Security", "fakeCoverType");
            ServiceController<LockService> lock = startLock("pin", "1234");
            Dialog cover = ShadowDialog.getLatestDialog();
            assertEquals(type.equals("progress") ? DoubleTapProgressDialog.class : DoubleTapDismissDialog.class, cover.getClass());
            assertTrue(cover.isShowing());
            List<View> windows = windows(lock.get());
            // The cover's window must come after the lock's in the window list, that is, be added
            // later and so sit above it.
            assertTrue(windows.indexOf(overlay(lock.get())) < windows.indexOf(cover.getWindow().getDecorView()));

            // A long press alone, and one coming 1.5 s after a double tap, leave the cover; the
            // short tap and long press coming right after the last long press hide it, while the
            // lock stays.
            press(cover, 1000);
            press(cover, 50);
            press(cover, 50);
            idle(1500);
            press(cover, 1000);
            assertTrue(cover.isShowing());
            press(cover, 50);
            press(cover, 1000);
            assertFalse(cover.isShowing());
            assertNotNull(overlay(lock.get()));
            // Destroyed before the next round so its windows do not count in that round's checks.
            lock.destroy();
        }
    }

    private ServiceController<LockService> startLock(String type, String secret) {
        // Slot 1 is written before the service is created, so the lock starts with this type and
        // secret.
        new LockModeManager(app).setPassword(1, type, secret);
        return Robolectric.buildService(LockService.class, new Intent().putExtra("packageName", "com.locked"))
                .create().startCommand(0, 1);
    }

    /** Lays the lock out on a 1080x1920 screen. */
    private View layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private void assertUnlocked(LockService service) {
        assertNull(overlay(service));
        // isStoppedBySelf means the service called stopSelf itself rather than being stopped by
        // the test.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private List<View> windows(LockService service) {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View overlay(LockService service) {
        // The lock is the window holding lock_base, so other windows such as the cover are passed
        // over; null once the lock is removed.
        for (View view : windows(service)) if (view.findViewById(R.id.lock_base) != null) return view;
        return null;
    }

    /** Clicks the key that shows each digit, wherever the shuffle put it. */
    private void type(View lock, String digits) {
        // A digit clicks every key whose label is exactly that digit; keys with other labels never
        // match.
        ViewGroup keys = (ViewGroup) lock.findViewById(R.id.lock_key_space_scalable);
        for (char digit : digits.toCharArray())
            for (int i = 0; i < keys.getChildCount(); i++)
                if (((Button) keys.getChildAt(i)).getText().toString().equals(String.valueOf(digit)))
                    keys.getChildAt(i).performClick();
    }

    private void draw(View pattern, int... dots) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // The first point is DOWN, the last UP and the rest MOVE, 50 ms apart; a one-dot
            // pattern gets no UP. Dot d sits at column d%3 and row d/3 of a 3x3 grid, at the
            // centre of its cell: dot 4 gives x = width*3/6 and y = height*3/6, dot 8 gives 5/6 on
            // both axes.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pattern.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, action,
                    pattern.getWidth() * (dots[i] % 3 * 2 + 1) / 6f, pattern.getHeight() * (dots[i] / 3 * 2 + 1) / 6f, 0));
        }
    }

    private void press(Dialog cover, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        // DOWN and UP share down as their down time, and UP's event time is read after idling, so
        // the cover sees exactly holdMillis between them.
        cover.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(holdMillis);
        cover.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // A short idle after release lets pending tap handling run before the next press.
        idle(60);
    }

    private void idle(long millis) {
        // Moves the main looper's clock on by millis, running every message due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
