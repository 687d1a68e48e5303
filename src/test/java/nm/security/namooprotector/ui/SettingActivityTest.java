/*
 * Exercises the settings screen under Robolectric: its on/off rows, the lockscreen animation
 * popup, the lock type rows, the fingerprint row's chain of checks, the device-admin row and the
 * backup and restore permission requests. The controller and activity are field initialisers, so
 * JUnit builds a fresh screen for each test, and the store reads the same preferences the screen
 * writes. Where a test changes state behind the screen, such as a password or an active admin, it
 * replays pause and resume so the screen refreshes its markers. The click and press helpers idle
 * the main looper afterwards, which keeps later clicks from being swallowed by the debounce.
 */
package nm.security.namooprotector.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import nm.security.namooprotector.R;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.LockModeManager;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** ButterKnife drops clicks until the main looper runs the re-enable its last click posted. */
    @After
    public void releaseClickDebounce() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup runs create, start and resume, so the screen has read its stored state before any test
     * step.
     */
    ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
    SettingActivity activity = controller.get();
    ActivationManager store = new ActivationManager(activity);

    /** Clicks a row and idles, which also re-arms ButterKnife's one-click-per-frame debounce. */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Acts on whichever AlertDialog was shown last, so it must follow the click that opens the
     * dialog; idling afterwards lets work posted to the main looper run before the next check.
     */
    private void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int id(String name) {
        // Looks the view id up by name, so "security_dark_brightness" resolves to
        // R.id.setting_security_dark_brightness and its marker to the same name plus "_state"; a
        // name with no match gives 0 and the later view lookup fails.
        return activity.getResources().getIdentifier("setting_" + name, "id", activity.getPackageName());
    }

    @Test
    public void eachToggleFlipsItsFlagAndMarker() {
        // Each pair is a row name without the "setting_" prefix and the "Security" flag that row
        // flips.
        String[][] toggles = {{"additional_pin_vibrate_feedback", "vibrateFeedbackPin"},
                {"additional_pin_quick_unlock", "quickUnlock"}, {"additional_pin_hide_key_click_effect", "hideKeyClickEffect"},
                {"additional_pin_rearrange_key", "rearrangeKey"}, {"additional_pattern_vibrate_feedback", "vibrateFeedbackPattern"},
                {"additional_pattern_hide_pattern", "hidePattern"}, {"security_dark_brightness", "darkBrightness"},
                {"notification_protection_notification", "protectionNotification"},
                {"animation_hide_shake_animation", "hideShakeAnimation"}, {"animation_hide_open_animation", "hideOpenAnimation"}};
        for (String[] toggle : toggles) {
            View marker = activity.findViewById(id(toggle[0] + "_state"));
            // The row name is the assertion message, so a failure tells which row broke.
            assertEquals(toggle[0], VISIBLE, marker.getVisibility());
            click(id(toggle[0]));
            // The default passed is the opposite of the expected value, so only a stored value can
            // make the check pass.
            assertFalse(store.getBoolean(true, "Security", toggle[1]));
            assertEquals(toggle[0], INVISIBLE, marker.getVisibility());
            click(id(toggle[0]));
            assertTrue(store.getBoolean(false, "Security", toggle[1]));
            assertEquals(toggle[0], VISIBLE, marker.getVisibility());
        }
    }

    @Test
    public void eachLockscreenAnimationIsStoredAndShownByItsLabel() {
        // Ordered as the popup's items: item i stores choices[i][0] and shows choices[i][1], so
        // item 1 stores "upToDown" and shows "Slide down".
        String[][] choices = {{"alpha", "Fade out"}, {"upToDown", "Slide down"}, {"downToUp", "Slide up"},
                {"rightToLeft", "Slide left"}, {"leftToRight", "Slide right"}, {"none", "None"}};
        // Before any pick the label reads None.
        assertEquals("None", activity.lockscreenAnimationState.getText().toString());
        for (int i = 0; i < choices.length; i++) {
            click(R.id.setting_animation_lockscreen_animation);
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // Calls the popup's listener directly with item i rather than tapping a shown menu.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            assertEquals(choices[i][0], store.getString("", "Security", "lockscreenAnimation"));
            assertEquals(choices[i][1], activity.lockscreenAnimationState.getText().toString());
        }
    }

    /** Pin marker, pattern marker, pin options, pattern options. */
    private List<Integer> lockViews() {
        return Arrays.asList(activity.pinState.getVisibility(), activity.patternState.getVisibility(),
                activity.additionalPinLayout.getVisibility(), activity.additionalPatternLayout.getVisibility());
    }

    private String opened() {
        // Takes the next intent from the shadow's queue of started activities, so each call
        // consumes one start and the checks must follow the click order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void lockRowsOpenTheirScreensAndTheStoredTypeShowsItsMarkerAndOptions() {
        click(R.id.setting_lock_pin);
        assertEquals(PinSetting.class.getName(), opened());
        click(R.id.setting_lock_pattern);
        assertEquals(PatternSetting.class.getName(), opened());
        // With no password stored neither marker shows and both option blocks are GONE, taking no
        // space.
        assertEquals(Arrays.asList(INVISIBLE, INVISIBLE, GONE, GONE), lockViews());
        // Stores a PIN in slot 1; the resume that follows makes the screen re-read the lock type,
        // so only the PIN marker and PIN options show.
        new LockModeManager(activity).setPassword(1, "pin", "1234");
        controller.pause().resume();
        assertEquals(Arrays.asList(VISIBLE, INVISIBLE, VISIBLE, GONE), lockViews());
        // A pattern stored in the same slot replaces the PIN, so the markers and option blocks
        // swap.
        new LockModeManager(activity).setPassword(1, "pat", "0125");
        controller.pause().resume();
        assertEquals(Arrays.asList(INVISIBLE, VISIBLE, GONE, VISIBLE), lockViews());
    }

    /**
     * While a check fails, clicking the row shows a dialog whose message names that check.
     */
    private void assertFingerprintMessage(int message) {
        click(R.id.setting_lock_fingerprint);
        assertEquals(activity.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void fingerprintRowExplainsEachMissingPartAndTogglesWhenReady() {
        ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        ShadowKeyguardManager keyguard = shadowOf(activity.getSystemService(KeyguardManager.class));
        // The checks run in a fixed order, hardware, secure lockscreen, enrolled fingerprint, app
        // password, so each step meets one check and expects the message of the next.
        sensor.setIsHardwareDetected(false);
        assertFingerprintMessage(R.string.setting_java_fingerprint_error_no_hardware);
        sensor.setIsHardwareDetected(true);
        keyguard.setIsKeyguardSecure(false);
        assertFingerprintMessage(R.string.setting_java_fingerprint_error_no_lockscreen);
        keyguard.setIsKeyguardSecure(true);
        sensor.setDefaultFingerprints(0);
        assertFingerprintMessage(R.string.setting_java_fingerprint_error_no_enrolled_fingerprint);
        sensor.setDefaultFingerprints(1);
        assertFingerprintMessage(R.string.setting_java_fingerprint_error_no_password);
        // While any check fails the marker stays hidden.
        assertEquals(INVISIBLE, activity.fingerprintState.getVisibility());

        // With all four checks met the row toggles the flag instead of showing a dialog: the first
        // click stores off, the second stores on and shows the marker.
        new LockModeManager(activity).setPassword(1, "pin", "1234");
        click(R.id.setting_lock_fingerprint);
        assertFalse(store.getBoolean(true, "Security", "fingerprint"));
        assertEquals(INVISIBLE, activity.fingerprintState.getVisibility());
        click(R.id.setting_lock_fingerprint);
        assertTrue(store.getBoolean(false, "Security", "fingerprint"));
        assertEquals(VISIBLE, activity.fingerprintState.getVisibility());
    }

    @Test
    public void preventUninstallAsksForAdminWhenOffAndReleasesAfterConfirmationWhenOn() {
        DevicePolicyManager policy = activity.getSystemService(DevicePolicyManager.class);
        // The admin is the nested receiver class, and the request intent must carry exactly this
        // component.
        ComponentName admin = new ComponentName(activity, SettingActivity.DeviceManagerHelper.class);
        // With no active admin, clicking starts the system's add-device-admin request rather than
        // changing anything itself.
        click(R.id.setting_security_prevent_uninstall);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Marks the admin active in the shadow as if the request had been accepted, and the resume
        // lets the screen show its marker.
        shadowOf(policy).setActiveAdmin(admin);
        controller.pause().resume();
        assertEquals(VISIBLE, activity.preventUninstallState.getVisibility());
        click(R.id.setting_security_prevent_uninstall);
        // While the admin is active the click asks for confirmation: the negative button keeps the
        // admin, and the positive one removes it and hides the marker.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(policy.isAdminActive(admin));
        click(R.id.setting_security_prevent_uninstall);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(policy.isAdminActive(admin));
        assertEquals(INVISIBLE, activity.preventUninstallState.getVisibility());
    }

    @Test
    public void backupAndRestoreAskForStorageAndToastARefusal() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // Each row first shows a confirmation dialog, and only its positive button leads to the
        // storage permission request, with request code 1 for backup and 2 for restore.
        click(R.id.setting_backup_backup);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The denial is handed straight to the callback with the matching request code rather than
        // through a system prompt.
        activity.onRequestPermissionsResult(1, storage, denied);
        assertEquals("Backup needs the storage permission.", ShadowToast.getTextOfLatestToast());
        click(R.id.setting_backup_restore);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The request code routes the refusal to the restore message instead of the backup one.
        activity.onRequestPermissionsResult(2, storage, denied);
        assertEquals("Restore needs the storage permission.", ShadowToast.getTextOfLatestToast());
    }
}
