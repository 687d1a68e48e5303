/*
 * Covers first run: the launcher screen, the setup wizard and the PIN and pattern screens, all
 * sharing the application's preferences through LockModeManager and ActivationManager. Wizard
 * tests meet one requirement at a time, password, app list, usage access, overlay permission, and
 * replay pause and resume so the wizard checks again, waiting for its progress dialog to close
 * before reading its markers. Once every step passes, the wizard stores the service flag, starts
 * the protection service and finishes with RESULT_OK, and the launcher test shows that same flag
 * hiding the start block. The PIN and pattern tests drive input directly and check what
 * LockModeManager stores in slot 1.
 */
package nm.security.namooprotector.ui;

import android.app.Activity;
import android.os.Looper;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import nm.security.namooprotector.Idle;
import nm.security.namooprotector.R;
import nm.security.namooprotector.base.widget.MaterialLockView;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.LockModeManager;
import nm.security.namooprotector.service.AppProtectorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {

    /** ButterKnife drops clicks until the main looper runs the re-enable its last click posted. */
    @After
    public void releaseClickDebounce() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Slot 1 is the one every password check here reads; with nothing saved it reads as an empty
     * string.
     */
    LockModeManager lockModeManager = new LockModeManager(app);

    @Test
    public void launcherOpensWizardUntilSetupIsDoneThenResumesProtectionAndScreens() {
        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class).setup();
        InitActivity init = controller.get();
        assertEquals(View.VISIBLE, init.findViewById(R.id.init_start_layout).getVisibility());
        // Before setup nothing is started, so the protection service does not run yet.
        assertNull(shadowOf(app).getNextStartedService());
        init.findViewById(R.id.init_start_button).performClick();
        // The wizard is started for a result, so it is read from the for-result queue and not the
        // plain one.
        assertEquals(WizardActivity.class.getName(), shadowOf(init).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // With the service flag on, resume hides the start block, starts AppProtectorService and
        // leaves the screen rows to use.
        new ActivationManager(app).putBoolean(true, "Service", "appProtectorService");
        controller.pause().resume();
        assertEquals(View.GONE, init.findViewById(R.id.init_start_layout).getVisibility());
        assertEquals(AppProtectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ViewGroup rows = (ViewGroup) init.findViewById(R.id.init_start_layout).getParent();
        Class<?>[] screens = {AppChooserActivity.class, SettingActivity.class, ThemeActivity.class, PluginActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // The children after the first in the start block's parent are the screen rows, in the
            // order of the screens array, and each click is checked against the next started
            // activity.
            rows.getChildAt(i + 1).performClick();
            assertStarted(init, screens[i]);
        }
    }

    @Test
    public void wizardMarksEachPassedStepAndFinishesOnceAllPass() throws Exception {
        // Set before the wizard is built so the usage-access step starts unmet.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        ActivityController<WizardActivity> controller = Robolectric.buildActivity(WizardActivity.class).setup();
        WizardActivity wizard = controller.get();
        // Marks read password, app list, usage access, overlay, so "----" means no step passed.
        assertMarks(wizard, "----");
        lockModeManager.setPassword(1, "pin", "1234");
        assertMarks(controller.pause().resume().get(), "V---");
        // A stored app list meets the second step.
        new ActivationManager(app).putString(" com.a ", "Security", "applist");
        assertMarks(controller.pause().resume().get(), "VV--");
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        assertMarks(controller.pause().resume().get(), "VVV-");

        // The overlay permission is the last step; with all four met, the resume ends the wizard.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        // Waits until the wizard is finishing before checking the dialog, the service flag, the
        // started service and the result code.
        Idle.until(() -> wizard.isFinishing());
        assertFalse(wizard.progressDialog.isShowing());
        assertTrue(new ActivationManager(app).getBoolean(false, "Service", "appProtectorService"));
        assertEquals(AppProtectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    private void setUsageAccess(int mode) {
        // Sets the usage stats app op for this app's uid and package; switching it from ignored to
        // allowed is what turns the third marker on.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private void assertMarks(WizardActivity wizard, String expected) throws Exception {
        // Reads the markers only after the progress dialog closes; a visible marker gives V and
        // any other visibility gives -.
        Idle.until(() -> !wizard.progressDialog.isShowing());
        String marks = "";
        for (View mark : new View[]{wizard.passwordState, wizard.applistState, wizard.usageAccessPermissionState, wizard.overlayPermissionState})
            marks += mark.getVisibility() == View.VISIBLE ? "V" : "-";
        assertEquals(expected, marks);
    }

    @Test
    public void passwordOffersPinOrPatternAndOpensThatScreen() throws Exception {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        Idle.until(() -> !wizard.progressDialog.isShowing());
        Class<?>[] screens = {PinSetting.class, PatternSetting.class};
        for (int i = 0; i < screens.length; i++) {
            // Item 0 of the chooser opens PinSetting and item 1 PatternSetting.
            wizard.findViewById(R.id.wizard_element_password).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            assertStarted(wizard, screens[i]);
        }
    }

    @Test
    public void pinIsSavedOnlyWhenLongEnoughAndTypedTwice() {
        PinSetting pin = Robolectric.buildActivity(PinSetting.class).setup().get();
        // Each entry holds the PIN, its confirmation and the expected toast: three digits are
        // refused as too short, and 1234 against 1243 as differing.
        String[][] refused = {{"123", "123", "The PIN needs at least 4 digits"}, {"1234", "1243", "The two PINs differ"}};
        for (String[] entry : refused) {
            typePin(pin, entry[0], entry[1]);
            assertEquals(entry[2], ShadowToast.getTextOfLatestToast());
            // A refused PIN leaves the slot empty and keeps the screen open for another try.
            assertEquals("", lockModeManager.getPassword(1));
            assertFalse(pin.isFinishing());
        }
        typePin(pin, "1234", "1234");
        assertEquals("pin", lockModeManager.getLockType(1));
        assertEquals("1234", lockModeManager.getPassword(1));
        assertTrue(pin.isFinishing());
    }

    private void typePin(PinSetting pin, String a, String b) {
        ((EditText) pin.findViewById(R.id.pin_setting_input_a)).setText(a);
        ((EditText) pin.findViewById(R.id.pin_setting_input_b)).setText(b);
        // Both fields are filled before OK, so the screen compares them as typed.
        pin.findViewById(R.id.pin_setting_ok).performClick();
    }

    @Test
    public void patternDrawnTwiceIsSaved() {
        PatternSetting setting = Robolectric.buildActivity(PatternSetting.class).setup().get();
        // Dots are numbered 0 to 8 row by row on a 3 by 3 grid, so 0, 1, 2, 5 is the top row and
        // then the middle right dot.
        draw(setting, 0, 1, 2, 5);
        assertPrompt(setting, R.string.pattern_setting_java_draw_again);
        draw(setting, 0, 1, 2, 5);
        assertPrompt(setting, R.string.pattern_setting_java_confirmed);
        setting.findViewById(R.id.pattern_setting_ok).performClick();
        // The pattern is stored as its dot numbers in order, so 0, 1, 2, 5 becomes "0125" under
        // lock type "pat".
        assertEquals("pat", lockModeManager.getLockType(1));
        assertEquals("0125", lockModeManager.getPassword(1));
        assertTrue(setting.isFinishing());
    }

    /** A refusal drops the first drawing, so the next one is asked for again. */
    @Test
    public void shortMismatchedOrUnconfirmedPatternIsRefused() {
        PatternSetting setting = Robolectric.buildActivity(PatternSetting.class).setup().get();
        // Three dots are refused as too short and the drawing is dropped.
        draw(setting, 4, 5, 8);
        assertPrompt(setting, R.string.pattern_setting_java_too_short);
        draw(setting, 6, 3, 0, 1);
        // OK after only one drawing is refused as not confirmed.
        setting.findViewById(R.id.pattern_setting_ok).performClick();
        assertPrompt(setting, R.string.pattern_setting_java_not_confirmed);
        // A second drawing that differs in its last dot is refused as a mismatch.
        draw(setting, 6, 3, 0, 2);
        assertPrompt(setting, R.string.pattern_setting_java_mismatch);
        draw(setting, 6, 3, 0, 1);
        assertPrompt(setting, R.string.pattern_setting_java_draw_again);
        // After the mismatch the next drawing is taken as a new first one, so OK still finds
        // nothing confirmed and nothing is saved.
        setting.findViewById(R.id.pattern_setting_ok).performClick();
        assertEquals("", lockModeManager.getPassword(1));
        assertFalse(setting.isFinishing());
    }

    private void draw(PatternSetting setting, int... dots) {
        MaterialLockView view = (MaterialLockView) setting.findViewById(R.id.pattern_setting_pattern_view);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // The first dot presses down, the last lifts and those between move; a single dot
            // would only press down.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each touch lands at the centre of its cell, with column dot % 3 and row dot / 3, so
            // dot 5 on a 300 by 300 view lands at x 250, y 150.
            float x = view.getWidth() / 3f * (dots[i] % 3 + 0.5f);
            float y = view.getHeight() / 3f * (dots[i] / 3 + 0.5f);
            // All events share one down time and are spaced 10 ms apart, and each is recycled once
            // dispatched.
            MotionEvent event = MotionEvent.obtain(time, time + i * 10, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private void assertPrompt(PatternSetting setting, int message) {
        assertEquals(app.getString(message), ((TextView) setting.findViewById(R.id.pattern_setting_state)).getText().toString());
    }

    private void assertStarted(Activity from, Class<?> screen) {
        // Consumes the next started activity, so calls must follow the order of the clicks.
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
