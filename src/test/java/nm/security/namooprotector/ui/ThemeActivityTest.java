/*
 * Drives the lock screen theme editor: tapping an area of the preview opens a popup whose rows
 * edit that area's background, colour or sizes, and each edit is saved through LockViewStyler and
 * redrawn in the preview. The tests read the stored values back through their own styler over the
 * application, so they check storage and preview together. Dialogs and popup menus are driven
 * through their latest Robolectric shadows; press idles the main looper after the button so posted
 * handlers run, while menu calls the item listener without idling. The image test runs the real
 * crop screen between the pick result and the saved path.
 */
package nm.security.namooprotector.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nm.security.namooprotector.Idle;
import nm.security.namooprotector.R;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.LockViewStyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

    /**
     * Built over the application, so it reads the same theme values the screen saves.
     */
    LockViewStyler styler = new LockViewStyler(RuntimeEnvironment.getApplication());

    @Test
    public void colourAndSizeStoredInTheEditorReachThePreview() {
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        // Area 0 is the base, whose popup offers the background chooser that pickColour uses.
        tapAreas(activity).get(0).performClick();
        pickColour(activity, 0xff000080, AlertDialog.BUTTON_POSITIVE);
        // Colours are stored as lowercase #aarrggbb strings, alpha first.
        assertEquals("#ff000080", styler.getThemeString("base_background"));
        assertEquals(0xff000080, ((ColorDrawable) activity.findViewById(R.id.lock_base).getBackground()).getColor());
        // On the dark blue base the titles turn translucent white.
        assertEquals(0xaaffffff, ((TextView) activity.findViewById(R.id.theme_title_a)).getCurrentTextColor());

        // The neutral button ignores the picker and stores opaque white, and the titles switch to
        // translucent black.
        pickColour(activity, 0, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("#ffffffff", styler.getThemeString("base_background"));
        assertEquals(0xffffffff, ((ColorDrawable) activity.findViewById(R.id.lock_base).getBackground()).getColor());
        assertEquals(0xaa000000, ((TextView) activity.findViewById(R.id.theme_title_a)).getCurrentTextColor());
        pickColour(activity, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals("#00ffffff", styler.getThemeString("base_background"));
        // A nearly transparent colour keeps its 0a alpha in the stored string.
        pickColour(activity, 0x0aff00ff, AlertDialog.BUTTON_POSITIVE);
        assertEquals("#0aff00ff", styler.getThemeString("base_background"));
        // A fresh screen must set up over the stored value without throwing.
        Robolectric.buildActivity(ThemeActivity.class).setup();

        TextView key = (TextView) activity.findViewById(R.id.lock_one);
        float defaultSize = key.getTextSize();
        tapAreas(activity).get(6).performClick();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.theme_popup_seekbar_a_chooser_viewer);
        // The bar starts at 40 for the default size and 60 saves 150, so progress runs 90 below
        // the stored size, which puts the default at 130.
        assertEquals(40, bar.getProgress());
        bar.setProgress(60);
        // The listener's stop-tracking call is made by hand and the looper idled, since the save
        // happens there rather than on setProgress.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(150, styler.getThemeInt("key_text_size"));
        // The key text scales by the ratio of stored sizes, 150 over 130, within half a pixel.
        assertEquals(defaultSize * 150 / 130, key.getTextSize(), 0.5f);
        // Reopening the key area and stopping without a move keeps 150, so opening the popup does
        // not reset the stored size.
        tapAreas(activity).get(6).performClick();
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(150, styler.getThemeInt("key_text_size"));
    }

    /** The editor's tap areas: base, info, app icon, app label, pad, pin viewer, key, then pattern. */
    static List<View> tapAreas(Activity activity) {
        List<View> pin = new ArrayList<>();
        List<View> pattern = new ArrayList<>();
        clickables(activity.findViewById(R.id.editor_pin_space), pin);
        clickables(activity.findViewById(R.id.editor_pattern_space), pattern);
        // Only the last clickable in the pattern editor is kept, giving the pattern area as the
        // eighth entry.
        pin.add(pattern.get(pattern.size() - 1));
        return pin;
    }

    private static void clickables(View view, List<View> found) {
        // Walks depth first, adding a view before its children, so the list keeps layout order.
        if (view.isClickable()) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickables(((ViewGroup) view).getChildAt(i), found);
    }

    /** Opens the open popup's background chooser at "Colour", sets the picker and presses a button. */
    private void pickColour(ThemeActivity activity, int colour, int button) {
        activity.findViewById(R.id.theme_popup_background_chooser_viewer).performClick();
        // Item 1 of the chooser list is the colour option, and the picker is then the latest
        // dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((ColorPicker) picker.findViewById(R.id.theme_color_picker_bar)).setColor(colour);
        press(button);
    }

    @Test
    public void eachElementOpensItsRowsAndBackClosesThePopupBeforeLeaving() {
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        List<View> areas = tapAreas(activity);
        // One string per tap area, in tapAreas order, with a 1 for each row shown among
        // background, colour, size a and size b; the app icon area's "0011" shows only the two
        // size rows.
        String[] rows = {"1000", "1000", "0011", "1111", "1000", "1110", "0110", "0100"};
        int[] rowIds = {R.id.theme_popup_background_chooser, R.id.theme_popup_color_chooser,
                R.id.theme_popup_seekbar_a_chooser, R.id.theme_popup_seekbar_b_chooser};
        assertEquals(rows.length, areas.size());
        for (int i = 0; i < rows.length; i++) {
            areas.get(i).performClick();
            for (int row = 0; row < 4; row++)
                assertEquals(i + ":" + row, rows[i].charAt(row) == '1',
                        activity.findViewById(rowIds[row]).getVisibility() == View.VISIBLE);
        }
        View popup = activity.findViewById(R.id.theme_popup);
        // A second of looper time lets the popup's fade finish, after which it is fully opaque.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, popup.getAlpha(), 0f);

        // The first back fades the popup out and keeps the screen; the second, with no popup open,
        // finishes it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, popup.getAlpha(), 0f);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedImageIsCroppedStoredForItsSlotAndDrawnBlurredBehindThePreview() throws Exception {
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        // A 40 by 40 opaque green PNG in a temp file serves as the picked image.
        File png = File.createTempFile("picked", ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff00ff00);
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        tapAreas(activity).get(0).performClick();
        activity.findViewById(R.id.theme_popup_background_chooser_viewer).performClick();
        // Item 0 of the chooser is the image option, which starts a pick with request code 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        // The pick result is fed back with the file's Uri, which makes the screen start the
        // cropper for a result.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        // The real crop screen is built from that request and has set RESULT_OK with a cropped
        // file by the end of setup; its result intent is then forwarded to the theme screen.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Uri cropped = shadowOf(cropper).getResultIntent().getData();
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        // The cropped file's path, not the picked one, is saved as the base background.
        assertEquals(cropped.getPath(), styler.getThemeString("base_background"));
        assertTrue(new File(cropped.getPath()).isFile());
        assertEquals(activity.getString(R.string.theme_java_image_message), ShadowToast.getTextOfLatestToast());
        View themeBase = activity.findViewById(R.id.theme_base);
        // The image reaches theme_base through Glide, so the test waits until the background is a
        // Glide drawable.
        Idle.until(() -> themeBase.getBackground() instanceof GlideDrawable);
    }

    @Test
    public void activatorDialogTurnsTheThemeOnAndItsCancelLeaves() {
        // With the theme flag off before the screen is built, setup shows the activator dialog.
        new ActivationManager(RuntimeEnvironment.getApplication()).putBoolean(false, "NewTheme", "theme");
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(styler.isCustomTheme());

        // The menu's activator item turns the custom theme off and asks again, and cancelling that
        // dialog closes the screen.
        menu(activity, R.id.theme_menu_activator);
        assertFalse(styler.isCustomTheme());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuResetRestoresTheDefaultsAndRedrawsThePreview() {
        // Non-default values are stored before the build so the reset has something to undo.
        styler.saveThemeString("#ff000080", "base_background");
        styler.saveThemeInt(150, "key_text_size");
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        // The flag is cleared after setup, and the reset turns the custom theme back on along with
        // the default values.
        new ActivationManager(activity).putBoolean(false, "NewTheme", "theme");
        menu(activity, R.id.theme_menu_reset);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(130, styler.getThemeInt("key_text_size"));
        assertTrue(styler.isCustomTheme());
        // The preview is redrawn with the default opaque white base.
        assertEquals(0xffffffff, ((ColorDrawable) activity.findViewById(R.id.lock_base).getBackground()).getColor());
    }

    public static void press(int button) {
        // Acts on the last dialog shown and idles so posted handlers run before the caller's
        // checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void menu(Activity activity, int item) {
        activity.findViewById(R.id.theme_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Finds the item by id rather than position and calls the listener directly; no idle
        // follows.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }
}
