/*
 * Drives the settings, theme and wizard screens through backing up and restoring to files on
 * external storage, and checks what each restore puts back into the stores. The helpers click a
 * screen button, fill the name field of the newest alert dialog, tick range checkboxes by id and
 * confirm with the press helper from ThemeActivityTest. Restore lists are filled on a worker
 * thread, so list waits through Idle until the dialog has items before a file is chosen by name.
 * The stores and the backup folder are read directly to check what the screens did.
 */
package nm.security.namooprotector.controller;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import nm.security.namooprotector.Idle;
import nm.security.namooprotector.R;
import nm.security.namooprotector.ui.SettingActivity;
import nm.security.namooprotector.ui.ThemeActivity;
import nm.security.namooprotector.ui.WizardActivity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static nm.security.namooprotector.ui.ThemeActivityTest.menu;
import static nm.security.namooprotector.ui.ThemeActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** ButterKnife drops clicks until the main looper runs the re-enable its last click posted. */
    @After
    public void releaseClickDebounce() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * JUnit makes a new instance for each test, so these are built afresh against that test's
     * application.
     */
    Application app = RuntimeEnvironment.getApplication();
    ActivationManager store = new ActivationManager(app);
    LockModeManager lock = new LockModeManager(app);
    /**
     * The folder the restore lists are read from; write puts hand-made files here.
     */
    File backups = new File(Environment.getExternalStorageDirectory(), "NamooProtector/BackUp");

    @Before
    public void grantStorage() {
        // Granted before each test, as backup and restore work on external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void backupThenRestoreBringsBackOnlyTheChosenRanges() throws Exception {
        // A known state is set, then split into two backups: codes holds the password and applist
        // ranges, switches holds only the setting range.
        lock.setPassword(1, "pin", "1234");
        store.putBoolean(false, "Security", "quickUnlock");
        store.putString(" com.a ", "Security", "applist");
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        backup(screen.get(), "codes", R.id.backup_dialog_range_password, R.id.backup_dialog_range_applist);
        backup(screen.get(), "switches", R.id.backup_dialog_range_setting);

        // Every value is changed after backing up, so a restore that brought back more than its
        // chosen ranges would show up as an old value.
        lock.setPassword(1, "pat", "0124");
        store.putBoolean(true, "Security", "quickUnlock");
        store.putBoolean(false, "Security", "hideShakeAnimation");
        store.putString(" com.b ", "Security", "applist");
        // Restoring switches brings back only quickUnlock; hideShakeAnimation, unset when the
        // backup was made, keeps its new value, and the password and applist stay as changed.
        restore(screen.get(), "switches.npb");
        assertFalse(store.getBoolean(true, "Security", "quickUnlock"));
        assertTrue(store.getBoolean(false, "Security", "hideShakeAnimation"));
        assertEquals("0124", lock.getPassword(1));
        assertEquals(" com.b ", store.getString("", "Security", "applist"));
        // Expects the pattern state row shown, matching the pat lock now in slot 1.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.setting_lock_pattern_state).getVisibility());

        // quickUnlock is set true again so the codes restore can be seen to leave settings alone.
        store.putBoolean(true, "Security", "quickUnlock");
        restore(screen.get(), "codes.npb");
        assertEquals("pin", lock.getLockType(1));
        assertEquals("1234", lock.getPassword(1));
        assertEquals(" com.a ", store.getString("", "Security", "applist"));
        assertTrue(store.getBoolean(false, "Security", "quickUnlock"));
        toasted(R.string.backup_java_restored);
        // The restore is expected to end by sending the applist-update broadcast, so only the last
        // intent sent is checked.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent update = sent.get(sent.size() - 1);
        assertEquals("nm.security.namooprotector.UPDATE_APPLIST", update.getAction());
        assertTrue(update.getBooleanExtra("updateApplist", false));
    }

    @Test
    public void backupDialogRefusesNoRangeAndABlankOrDottedName() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A valid name but no range ticked.
        backup(activity, "fine");
        toasted(R.string.setting_java_backup_dialog_error_backup_range);
        for (String name : new String[] {" ", "a.b"}) {
            // Cleared so the check sees a toast from this round and not the same text left from
            // the last one.
            ShadowToast.reset();
            backup(activity, name, R.id.backup_dialog_range_setting);
            toasted(R.string.setting_java_backup_dialog_error_invalid_name);
        }
        // list() gives null when the folder does not exist, so both outcomes count as nothing
        // written.
        assertTrue(backups.list() == null || backups.list().length == 0);
    }

    @Test
    public void restoreListsOnlyVisibleBackupsAndAnUnreadableOneChangesNothing() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With no backups yet, opening the restore list must toast the restore error; Idle waits
        // because the list is built off the main thread.
        setting.findViewById(R.id.setting_backup_restore).performClick();
        Idle.until(() -> app.getString(R.string.setting_java_restore_exception).equals(ShadowToast.getTextOfLatestToast()));

        // Only regular files ending in .npb whose name does not start with a dot should be
        // offered; the hidden file, the .txt file and the directory named like a backup are there
        // to be left out.
        write("good.npb", "s\tapplist\t com.a \n");
        // Its first line is readable but the value on its second line is not a number.
        write("broken.npb", "b\tquickUnlock\tfalse\ni\tsize\tbig\n");
        write(".hidden.npb", "");
        write("notes.txt", "");
        new File(backups, "folder.npb").mkdir();
        HashSet<String> offered = new HashSet<>(Arrays.asList("good.npb", "broken.npb"));
        assertEquals(offered, new HashSet<>(Arrays.asList(shadowOf(list(() -> setting.findViewById(R.id.setting_backup_restore).performClick())).getItems())));
        // The wizard offers the same list; its restore row is found by its text and the click goes
        // to that text view's parent.
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        ArrayList<View> rows = new ArrayList<>();
        wizard.getWindow().getDecorView().findViewsWithText(rows, wizard.getString(R.string.wizard_restore), View.FIND_VIEWS_WITH_TEXT);
        AlertDialog list = list(() -> ((View) rows.get(0).getParent()).performClick());
        assertEquals(offered, new HashSet<>(Arrays.asList(shadowOf(list).getItems())));
        // Choosing broken.npb must toast failure and leave quickUnlock unset, so not even its
        // readable first line is applied.
        shadowOf(list).clickOnItem(Arrays.asList(shadowOf(list).getItems()).indexOf("broken.npb"));
        toasted(R.string.backup_java_restore_failed);
        assertTrue(store.getBoolean(true, "Security", "quickUnlock"));
    }

    @Test
    public void themeSaveThenRestoreBringsBackColourAndSize() throws Exception {
        // Two theme values are saved, and the theme section is then reset, so the restore is the
        // only way back to them.
        LockViewStyler styler = new LockViewStyler(app);
        styler.saveThemeString("#ff000080", "base_background");
        styler.saveThemeInt(150, "key_text_size");
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        saveTheme(activity, "navy");
        toasted(R.string.backup_java_saved);
        store.reset("NewTheme");
        // The preview is refreshed after the reset, so the colour checked at the end has to come
        // from the restore.
        activity.refreshThemePreview();

        AlertDialog list = list(() -> menu(activity, R.id.theme_menu_restore));
        // Saved themes are listed as .npt files, apart from the .npb backups.
        assertEquals(Arrays.asList("navy.npt"), Arrays.asList(shadowOf(list).getItems()));
        shadowOf(list).clickOnItem(0);
        assertEquals(150, styler.getThemeInt("key_text_size"));
        assertEquals(0xff000080, ((ColorDrawable) activity.findViewById(R.id.lock_base).getBackground()).getColor());
    }

    @Test
    public void themeSaveWarnsOfImageBackgroundsFirst() {
        // A pad background that is an image path must bring a warning before saving: cancelling
        // saves nothing, confirming writes mine.npt.
        new LockViewStyler(app).saveThemeString("/sdcard/picture.png", "pad_background");
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        File saved = new File(Environment.getExternalStorageDirectory(), "NamooProtector/Theme/mine.npt");
        saveTheme(activity, "mine");
        press(BUTTON_NEGATIVE);
        toasted(R.string.theme_java_save_dialog_warn_cancel_toast);
        assertFalse(saved.exists());
        saveTheme(activity, "mine");
        press(BUTTON_POSITIVE);
        assertTrue(saved.exists());
    }

    private void toasted(int message) {
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With no ranges given, nothing is ticked before the positive button is pressed.
     */
    private void backup(SettingActivity activity, String name, int... ranges) {
        activity.findViewById(R.id.setting_backup_backup).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.backup_dialog_name)).setText(name);
        for (int range : ranges) dialog.findViewById(range).performClick();
        press(BUTTON_POSITIVE);
    }

    /**
     * The file is picked by name rather than position, so the test does not depend on list order;
     * idling afterwards runs whatever the restore posted to the main looper.
     */
    private void restore(SettingActivity activity, String file) throws Exception {
        AlertDialog list = list(() -> activity.findViewById(R.id.setting_backup_restore).performClick());
        shadowOf(list).clickOnItem(Arrays.asList(shadowOf(list).getItems()).indexOf(file));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a backup list, which the screen fills on a worker thread. */
    private AlertDialog list(Runnable open) throws Exception {
        // Reset first, so a dialog left from an earlier step cannot end the wait.
        ShadowAlertDialog.reset();
        open.run();
        // The wait needs both a dialog and its items, as the dialog can exist before its items are
        // filled.
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void saveTheme(ThemeActivity activity, String name) {
        menu(activity, R.id.theme_menu_backup);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.theme_dialog_name)).setText(name);
        press(BUTTON_POSITIVE);
    }

    private void write(String name, String text) throws Exception {
        // Files.write needs the backup folder to exist already; contents are ASCII, so the default
        // charset does not matter.
        Files.write(new File(backups, name).toPath(), text.getBytes());
    }
}
