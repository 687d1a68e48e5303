/*
 * Drives the plugin list screen and its two plugin screens under Robolectric, reading and writing
 * their flags through an ActivationManager in the "Security" section. The list test flips flags in
 * the store and replays pause and resume so the screen re-reads them, then clicks each row to
 * check which screen starts. The per-screen tests read each setting back from the store after a
 * popup pick or a click, so they check both what is stored and what is shown.
 */
package nm.security.namooprotector.ui;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import nm.security.namooprotector.R;
import nm.security.namooprotector.controller.ActivationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginScreensTest {

    /** ButterKnife drops clicks until the main looper runs the re-enable its last click posted. */
    @After
    public void releaseClickDebounce() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Built for each test instance over the application, so it shares storage with every screen
     * the test builds; putBoolean and putInt take the value first and then section and key, and
     * the getters take a default first.
     */
    ActivationManager store = new ActivationManager(RuntimeEnvironment.getApplication());

    @Test
    public void pluginMarkersFollowBothFlagsAndRowsOpenBothScreens() {
        ActivityController<PluginActivity> controller = Robolectric.buildActivity(PluginActivity.class).setup();
        PluginActivity plugin = controller.get();
        // Both markers show before any flag is written; the first mark is the fake cover and the
        // second the watcher.
        assertEquals("VV", marks(plugin));
        store.putBoolean(false, "Security", "fakeCover");
        // Pausing and resuming makes the screen re-read its flags, so turning the fake cover off
        // hides only its marker.
        assertEquals("-V", marks(controller.pause().resume().get()));
        store.putBoolean(true, "Security", "fakeCover");
        store.putBoolean(false, "Security", "watcher");
        assertEquals("V-", marks(controller.pause().resume().get()));

        ((View) plugin.findViewById(R.id.plugin_essential_fake_cover_state).getParent()).performClick();
        assertEquals(FakeCover.class.getName(), shadowOf(plugin).getNextStartedActivity().getComponent().getClassName());
        ((View) plugin.findViewById(R.id.plugin_essential_watcher_state).getParent()).performClick();
        assertEquals(Watcher.class.getName(), shadowOf(plugin).getNextStartedActivity().getComponent().getClassName());
    }

    private String marks(PluginActivity plugin) {
        // A visible marker gives V and any other visibility gives -, so "-V" means only the
        // watcher marker shows.
        return (plugin.fakeCoverState.getVisibility() == View.VISIBLE ? "V" : "-")
                + (plugin.watcherState.getVisibility() == View.VISIBLE ? "V" : "-");
    }

    @Test
    public void watcherStoresAndShowsActivatorTypeAndCount() {
        // Stored before the screen is built so its setup reads this value, and the label is
        // checked against it just after.
        store.putInt(31, "Security", "watcherTime");
        Watcher watcher = Robolectric.buildActivity(Watcher.class).setup().get();
        assertEquals("3 wrong entries", watcher.timeState.getText().toString());
        assertActivator(watcher, R.id.watcher_activator, "watcher");

        // Each pick takes a popup item by index: in the type menu item 0 is Flash and item 1 is
        // Bell, and in the count menu item 0 stores 1 and item 4 stores 30 as plain ints.
        pick(watcher, R.id.watcher_setting_type_state, 1, "Bell");
        assertEquals("bell", store.getString("", "Security", "watcherType"));
        pick(watcher, R.id.watcher_setting_type_state, 0, "Flash");
        assertEquals("flash", store.getString("", "Security", "watcherType"));
        pick(watcher, R.id.watcher_setting_time_state, 0, "1 wrong entries");
        assertEquals(1, store.getInt(0, "Security", "watcherTime"));
        pick(watcher, R.id.watcher_setting_time_state, 4, "30 wrong entries");
        assertEquals(30, store.getInt(0, "Security", "watcherTime"));
    }

    @Test
    public void fakeCoverStoresAndShowsActivatorTypeAndRandomExecute() {
        FakeCover cover = Robolectric.buildActivity(FakeCover.class).setup().get();
        assertActivator(cover, R.id.fake_cover_activator, "fakeCover");

        pick(cover, R.id.fake_cover_setting_type_state, 1, "Loading screen");
        assertEquals("progress", store.getString("", "Security", "fakeCoverType"));
        pick(cover, R.id.fake_cover_setting_type_state, 0, "Error message");
        assertEquals("dismiss", store.getString("", "Security", "fakeCoverType"));

        View marker = cover.randomExecuteState;
        // Each pass checks the marker and the flag and then clicks the row, so the three passes
        // see on, off, on across two toggles; the last click is not checked.
        for (boolean on : new boolean[]{true, false, true}) {
            assertEquals(on ? View.VISIBLE : View.INVISIBLE, marker.getVisibility());
            assertEquals(on, store.getBoolean(true, "Security", "fakeCoverRandom"));
            ((View) marker.getParent()).performClick();
        }
    }

    /** The activator starts on, shows stop while on and start while off. */
    private void assertActivator(Activity screen, int id, String flag) {
        ImageView activator = (ImageView) screen.findViewById(id);
        assertEquals(R.drawable.stop, shadowOf(activator.getDrawable()).getCreatedFromResId());
        // Starting on stop means the screen starts on, so the first click must turn the flag off
        // and the second turn it back on.
        for (boolean on : new boolean[]{false, true}) {
            activator.performClick();
            // Idling lets ButterKnife accept the next click.
            shadowOf(Looper.getMainLooper()).idle();
            // The default passed is the opposite of the expected value, so a missing entry fails
            // the check instead of passing by default.
            assertEquals(on, store.getBoolean(!on, "Security", flag));
            assertEquals(on ? R.drawable.stop : R.drawable.start, shadowOf(activator.getDrawable()).getCreatedFromResId());
        }
    }

    private void pick(Activity screen, int stateId, int item, String shown) {
        TextView state = (TextView) screen.findViewById(stateId);
        ((View) state.getParent()).performClick();
        // The popup's listener is called directly with the item at the given index, as a tap on
        // that item would.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
        assertEquals(shown, state.getText().toString());
    }
}
