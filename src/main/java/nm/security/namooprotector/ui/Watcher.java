/*
 * Shows a screen that switches the "watcher" setting on or off and lets the user pick its type and
 * count, all stored as "Security" keys through ActivationManager. The manager is built in onCreate
 * after views are bound. onResume redraws the activator icon and both labels from stored values.
 * Each change writes a key and then redraws only the view it affects.
 */
package nm.security.namooprotector.ui;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import nm.security.namooprotector.R;
import nm.security.namooprotector.base.activity.BaseActivity;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.ActivityHelper;

public class Watcher extends BaseActivity {

    @BindView(R.id.watcher_activator)
    FloatingActionButton activator;

    @BindView(R.id.watcher_setting_type_state)
    TextView typeState;
    @BindView(R.id.watcher_setting_time_state)
    TextView timeState;

    /**
     * All watcher keys in this class are read and written through this manager, so the values
     * shown after a change are the ones just stored.
     */
    ActivationManager securitySettings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_watcher);
        ButterKnife.bind(this);
        initHelper();
        initSettings();

    }

    public void initHelper() {
        new ActivityHelper(this).apply();
    }

    public void initSettings() {
        securitySettings = new ActivationManager(this);
    }

    /**
     * A stored true shows the stop icon and false shows the start icon, so the button offers the
     * opposite of the current state.
     */
    public void updateActivatorIcon() {
        if (securitySettings.getBoolean(true, "Security", "watcher")) {
            activator.setImageResource(R.drawable.stop);
        }
        else {
            activator.setImageResource(R.drawable.start);
        }
    }

    /**
     * Any type value other than "bell", including an empty one, is shown as flash. A count outside
     * 1 to 30, such as an unset 0, is displayed as 3. Every count the time menu offers (1, 3, 5,
     * 10, 30) falls inside that range and is shown as stored.
     */
    public void updateLabels() {
        String type = securitySettings.getString("", "Security", "watcherType");
        int time = securitySettings.getInt(0, "Security", "watcherTime");

        if (type.equals("bell")) {
            typeState.setText(R.string.plugin_watcher_java_type_bell);
        }
        else {
            typeState.setText(R.string.plugin_watcher_java_type_flash);
        }

        if (time < 1 || time > 30) {
            timeState.setText("3" + getString(R.string.plugin_watcher_java_times));
        }
        else {
            timeState.setText(time + getString(R.string.plugin_watcher_java_times));
        }
    }

    /**
     * Flips the stored "watcher" value and redraws only the icon, since the labels are unaffected.
     */
    @OnClick
    public void activate(View view) {
        if (securitySettings.getBoolean(true, "Security", "watcher")) {
            securitySettings.putBoolean(false, "Security", "watcher");
        }
        else {
            securitySettings.putBoolean(true, "Security", "watcher");
        }
        updateActivatorIcon();
    }

    /**
     * Maps the chosen title back to a stored value by comparing it with the bell string; every
     * other title is stored as "flash".
     */
    public void type(View view) {
        PopupMenu menu = new PopupMenu(this, view);
        menu.getMenu().add(R.string.plugin_watcher_java_type_flash);
        menu.getMenu().add(R.string.plugin_watcher_java_type_bell);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String type;
                if (item.getTitle().toString().equals(getString(R.string.plugin_watcher_java_type_bell))) {
                    type = "bell";
                }
                else {
                    type = "flash";
                }

                securitySettings.putString(type, "Security", "watcherType");
                updateLabels();

                return true;
            }
        });

        menu.show();
    }

    /**
     * Each item title is a number followed by the same suffix string, and the listener recovers
     * the number by removing that suffix.
     */
    public void time(View view) {
        PopupMenu menu = new PopupMenu(this, view);
        menu.getMenu().add("1" + getString(R.string.plugin_watcher_java_times));
        menu.getMenu().add("3" + getString(R.string.plugin_watcher_java_times));
        menu.getMenu().add("5" + getString(R.string.plugin_watcher_java_times));
        menu.getMenu().add("10" + getString(R.string.plugin_watcher_java_times));
        menu.getMenu().add("30" + getString(R.string.plugin_watcher_java_times));

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = item.getTitle().toString();
                // 3 is used when the title does not contain the suffix. For example, "10" plus the
                // suffix becomes "10" after replace, which parses to 10 and is stored.
                int time = 3;
                if (title.contains(getString(R.string.plugin_watcher_java_times))) {
                    time = Integer.parseInt(title.replace(getString(R.string.plugin_watcher_java_times), ""));
                }

                securitySettings.putInt(time, "Security", "watcherTime");
                updateLabels();

                return true;
            }
        });

        menu.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Redraws from stored values each time the screen comes back into view.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateActivatorIcon();
        updateLabels();
    }

}
