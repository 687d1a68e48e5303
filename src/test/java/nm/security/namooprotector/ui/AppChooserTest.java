/*
 * Checks the app chooser list, the AppAdd activity and the install notification against apps added
 * to Robolectric's package manager. Four apps are installed before each test, three with a
 * launcher filter and one without; open stores an applist, waits for the chooser to show its
 * content and keeps its RecyclerView for tap and row. The applist is a string in which each
 * package sits between spaces, and updates counts the applist-update broadcasts sent so far.
 */
package nm.security.namooprotector.ui;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import nm.security.namooprotector.Idle;
import nm.security.namooprotector.R;
import nm.security.namooprotector.base.appaddreceiver.AppAdd;
import nm.security.namooprotector.controller.ActivationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppChooserTest {

    Application app = RuntimeEnvironment.getApplication();
    ActivationManager store = new ActivationManager(app);
    RecyclerView list;

    @Before
    public void installApps() {
        install("com.a", "Gamma", true);
        install("com.b", "Beta", true);
        install("com.c", "alpha", true);
        install("com.hidden", "Hidden", false);
    }

    private void install(String pkg, String label, boolean launchable) {
        // Each package gets one activity named pkg.Main with the label set on its application;
        // only launchable ones get a MAIN/LAUNCHER filter, so com.hidden is installed but has no
        // launcher entry.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(main).applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        if (launchable) pm.addIntentFilterForActivity(main, filter);
    }

    private AppChooserActivity open(String applist) throws Exception {
        store.putString(applist, "Security", "applist");
        AppChooserActivity chooser = Robolectric.buildActivity(AppChooserActivity.class).setup().get();
        // The content turns visible once loading ends off the main thread; settle then lays out
        // the rows so getChildAt finds them.
        Idle.until(() -> chooser.content.getVisibility() == View.VISIBLE);
        list = chooser.recyclerView;
        settle();
        return chooser;
    }

    /** Lets the main looper's clock run on, so frames lay the list out and a tap is not read as a double tap. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void tap(int row) {
        View child = list.getChildAt(row);
        // Taps the middle of the row in the list's own coordinates.
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        // DOWN and UP 50 ms apart make a tap; settle afterwards runs the click and pushes the
        // clock past double-tap range for the next tap.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private String row(int row) {
        View child = list.getChildAt(row);
        // Gives name, package and whether the locked marker shows, for example "Beta com.b true".
        return ((TextView) child.findViewById(R.id.appchooser_list_name)).getText() + " "
                + ((TextView) child.findViewById(R.id.appchooser_list_package)).getText() + " "
                + (child.findViewById(R.id.appchooser_list_state).getVisibility() == View.VISIBLE);
    }

    private String applist() {
        return store.getString("", "Security", "applist");
    }

    private long updates() {
        // Only UPDATE_APPLIST intents with updateApplist true count, out of every broadcast the
        // shadow has kept in this test.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getBooleanExtra("updateApplist", false)
                && i.getAction().equals("nm.security.namooprotector.UPDATE_APPLIST")).count();
    }

    @Test
    public void listsLaunchableAppsByLabelWithLockedOnesMarked() throws Exception {
        AppChooserActivity chooser = open(" com.b ");
        assertEquals(View.GONE, chooser.loadingState.getVisibility());
        // Three rows, as com.hidden has no launcher filter; labels sort ignoring case, so
        // lowercase alpha comes first, and the lock-all marker stays hidden with one of three
        // locked.
        assertEquals(3, list.getChildCount());
        assertEquals("alpha com.c false", row(0));
        assertEquals("Beta com.b true", row(1));
        assertEquals("Gamma com.a false", row(2));
        assertEquals(View.INVISIBLE, chooser.lockAllState.getVisibility());
    }

    @Test
    public void tapLocksAndSecondTapUnlocksInStoreAndRow() throws Exception {
        AppChooserActivity chooser = open(" com.a  com.c ");
        tap(1);
        // Locking appends " com.b " after the existing entries, and unlocking removes it and
        // leaves the rest as they were; each change sends one update, and the lock-all marker
        // follows whether all three are locked.
        assertEquals(" com.a  com.c  com.b ", applist());
        assertEquals("Beta com.b true", row(1));
        assertEquals(View.VISIBLE, chooser.lockAllState.getVisibility());
        tap(1);
        assertEquals(" com.a  com.c ", applist());
        assertEquals("Beta com.b false", row(1));
        assertEquals(View.INVISIBLE, chooser.lockAllState.getVisibility());
        assertEquals(2, updates());
    }

    @Test
    public void lockAllLocksEveryListedAppThenUnlocksThemAll() throws Exception {
        AppChooserActivity chooser = open(" com.b ");
        View lockAllRow = (View) chooser.lockAllState.getParent();
        // The lock-all row is the marker's parent. Locking all rewrites the applist in list order
        // with com.b included rather than appending to it; the second click empties it.
        lockAllRow.performClick();
        settle();
        assertEquals(" com.c  com.b  com.a ", applist());
        assertEquals("alpha com.c true", row(0));
        assertEquals(View.VISIBLE, chooser.lockAllState.getVisibility());
        lockAllRow.performClick();
        settle();
        assertEquals("", applist());
        assertEquals("Beta com.b false", row(1));
        assertEquals(View.INVISIBLE, chooser.lockAllState.getVisibility());
        assertEquals(2, updates());
    }

    @Test
    public void appAddAddsAPackageOnceAndToastsItsLabel() {
        store.putString(" com.c ", "Security", "applist");
        // Starting AppAdd twice for com.a adds it once, after com.c, sends one update and toasts
        // Gamma's label.
        Intent intent = new Intent(app, AppAdd.class).putExtra("packageName", "com.a");
        Robolectric.buildActivity(AppAdd.class, intent).setup();
        assertEquals("Now locking Gamma.", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(AppAdd.class, intent).setup();
        assertEquals(" com.c  com.a ", applist());
        assertEquals(1, updates());
    }

    /** Delivers a broadcast as the system does to manifest receivers: resolve, instantiate, onReceive. */
    private void deliver(Intent intent) throws Exception {
        // Each receiver class is created by name through newInstance, so it needs a public
        // no-argument constructor.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
    }

    @Test
    public void installBroadcastPostsANotificationThatOpensAppAdd() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A replacing install must post nothing; a fresh install of com.b posts one notification
        // naming Beta.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.b"));
        deliver(new Intent(added).putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals(0, shadowOf(manager).size());
        deliver(added);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(shadowOf(posted.get(0)).getContentText().toString().contains("Beta"));
        // getSavedIntent gives the intent the notification's PendingIntent was made from, here
        // AppAdd for com.b.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(AppAdd.class.getName(), opens.getComponent().getClassName());
        assertEquals("com.b", opens.getStringExtra("packageName"));
    }
}
