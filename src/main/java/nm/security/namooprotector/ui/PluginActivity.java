package nm.security.namooprotector.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import nm.security.namooprotector.R;
import nm.security.namooprotector.base.activity.BaseActivity;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.ActivityHelper;

/**
 * Plug-ins screen: one row per plug-in opens its own screen, and each marker shows while that
 * plug-in is on.
 */
public class PluginActivity extends BaseActivity {

    @BindView(R.id.plugin_essential_fake_cover_state)
    ImageView fakeCoverState;
    @BindView(R.id.plugin_essential_watcher_state)
    ImageView watcherState;

    ActivationManager securitySettings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin);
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
     * Both flags are read with true as the first argument, the same as the plug-ins' own screens,
     * so a marker agrees with the activator there.
     */
    public void updateStates() {
        if (securitySettings.getBoolean(true, "Security", "fakeCover")) {
            fakeCoverState.setVisibility(View.VISIBLE);
        }
        else {
            fakeCoverState.setVisibility(View.INVISIBLE);
        }

        if (securitySettings.getBoolean(true, "Security", "watcher")) {
            watcherState.setVisibility(View.VISIBLE);
        }
        else {
            watcherState.setVisibility(View.INVISIBLE);
        }
    }

    public void fakeCover(View view) {
        startActivity(new Intent(this, FakeCover.class));
    }

    public void watcher(View view) {
        startActivity(new Intent(this, Watcher.class));
    }

    /**
     * The markers are read again on every resume, so they follow a change made on a plug-in's
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateStates();
    }

}
