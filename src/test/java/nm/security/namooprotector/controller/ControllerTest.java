/*
 * Checks the controller classes against Robolectric's shadows: the sectioned key-value store's
 * defaults and per-section reset, the lock slots, each setup step, the fingerprint availability
 * codes and foreground app detection from usage events. Each test builds its own controllers on
 * the same application, so a value written through one manager is seen by another, as SetupChecker
 * seeing LockModeManager's password shows.
 */
package nm.security.namooprotector.controller;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gettersGiveTheirDefaultUntilSetAndAgainAfterReset() {
        ActivationManager store = new ActivationManager(app);
        // Each getter takes its default first, then section and key, and returns that default
        // while the key is unset.
        assertEquals("x", store.getString("x", "NewTheme", "a"));
        assertEquals(7, store.getInt(7, "NewTheme", "b"));
        assertTrue(store.getBoolean(true, "NewTheme", "c"));
        store.putString("y", "NewTheme", "a");
        store.putInt(3, "NewTheme", "b");
        store.putBoolean(false, "NewTheme", "c");
        store.putString("kept", "Security", "a");
        assertEquals("y", store.getString("x", "NewTheme", "a"));
        assertEquals(3, store.getInt(7, "NewTheme", "b"));
        assertFalse(store.getBoolean(true, "NewTheme", "c"));

        // reset clears only the named section: the NewTheme keys fall back to their defaults while
        // Security's a keeps its value.
        store.reset("NewTheme");
        assertEquals("x", store.getString("x", "NewTheme", "a"));
        assertEquals(7, store.getInt(7, "NewTheme", "b"));
        assertTrue(store.getBoolean(true, "NewTheme", "c"));
        assertEquals("kept", store.getString("", "Security", "a"));
    }

    @Test
    public void lockTypeAndSecretBelongToTheirSlot() {
        LockModeManager lockModeManager = new LockModeManager(app);
        // Slot 1 holds pat and its secret; slot 2, never set, gives empty strings for both type
        // and secret.
        lockModeManager.setPassword(1, "pat", "01258");
        assertEquals("pat", lockModeManager.getLockType(1));
        assertEquals("01258", lockModeManager.getPassword(1));
        assertEquals("", lockModeManager.getLockType(2));
        assertEquals("", lockModeManager.getPassword(2));
    }

    @Test
    public void setupCheckerPassesEachStepOnlyWhenItIsDone() {
        SetupChecker checker = new SetupChecker(app);
        assertFalse(checker.hasPassword());
        assertFalse(checker.hasApplist());
        assertFalse(checker.hasOverlayPermission());

        new LockModeManager(app).setPassword(1, "pin", "1234");
        assertTrue(checker.hasPassword());
        // An applist of only spaces counts as no apps; one with a package between spaces counts.
        new ActivationManager(app).putString("  ", "Security", "applist");
        assertFalse(checker.hasApplist());
        new ActivationManager(app).putString(" com.a ", "Security", "applist");
        assertTrue(checker.hasApplist());
        // Sets the usage-stats app op for this process's uid and package, which the checker's
        // answer follows, as these two asserts show.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        assertFalse(checker.hasUsageAccessPermission());
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(checker.hasUsageAccessPermission());
        // Setup is still incomplete here with only overlay permission missing; granting it
        // completes it.
        assertFalse(checker.isSetupComplete());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(checker.hasOverlayPermission());
        assertTrue(checker.isSetupComplete());
    }

    private void setUsageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setupCheckerRefusesALockTypeWithoutSecret() {
        // Writing a lock type alone, with no secret, must not count as having a password.
        new ActivationManager(app).putString("pin", "Security", "lockType1");
        assertFalse(new SetupChecker(app).hasPassword());
    }

    @Test
    public void fingerprintAvailabilityNamesWhatIsMissing() {
        // The expected code changes as each requirement is met in turn: hardware, a secure
        // keyguard, an enrolled fingerprint, then a password in slot 1; the test pins only the
        // values 8, 9, 10, 11 and finally 5.
        FingerprintManager fingerprint = new FingerprintManager(app);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(false);
        assertEquals(8, fingerprint.checkAvailability());
        sensor.setIsHardwareDetected(true);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(false);
        assertEquals(9, fingerprint.checkAvailability());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        sensor.setDefaultFingerprints(0);
        assertEquals(10, fingerprint.checkAvailability());
        sensor.setDefaultFingerprints(1);
        assertEquals(11, fingerprint.checkAvailability());
        // isEnabled stays false until every requirement holds, and turns false again when the
        // Security fingerprint switch is set false.
        assertFalse(fingerprint.isEnabled());
        new LockModeManager(app).setPassword(1, "pin", "1234");
        assertEquals(5, fingerprint.checkAvailability());
        assertTrue(fingerprint.isEnabled());
        new ActivationManager(app).putBoolean(false, "Security", "fingerprint");
        assertFalse(fingerprint.isEnabled());
    }

    @Test
    public void foregroundAppIsTheLatestMoveToForeground() {
        ForegroundAppDetector detector = new ForegroundAppDetector(app);
        assertNull(detector.getForegroundPackage());
        // com.old and com.new came to the front two and one seconds ago, com.background went to
        // the back after them, and com.stale, added last, came to the front a minute ago; the
        // answer is com.new, so event time counts rather than insertion order, and another package
        // going to the back does not clear it.
        long now = System.currentTimeMillis();
        UsageStatsManager usageStats = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usageStats).addEvent("com.old", now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usageStats).addEvent("com.new", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usageStats).addEvent("com.background", now - 500, UsageEvents.Event.MOVE_TO_BACKGROUND);
        shadowOf(usageStats).addEvent("com.stale", now - 60000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        assertEquals("com.new", detector.getForegroundPackage());
    }
}
