package nm.security.namooprotector.ui;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import nm.security.namooprotector.R;
import nm.security.namooprotector.base.activity.BaseActivity;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.ActivityHelper;

/**
 * Screen for the fake cover option: an on/off switch, the chosen cover and whether it shows only
 * at random, all kept in the "Security" settings.
 */
public class FakeCover extends BaseActivity {

    @BindView(R.id.fake_cover_activator)
    FloatingActionButton activator;

    @BindView(R.id.fake_cover_setting_type_state)
    TextView typeState;
    @BindView(R.id.fake_cover_setting_random_execute_state)
    ImageView randomExecuteState;

    ActivationManager securitySettings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_fake_cover);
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

    public void updateActivatorIcon() {
        if (securitySettings.getBoolean(true, "Security", "fakeCover")) {
            activator.setImageResource(R.drawable.stop);
        }
        else {
            activator.setImageResource(R.drawable.start);
        }
    }

    /**
     * Any stored type other than "progress", including an empty one, shows the error message
     * label, the same cover the type menu falls back to.
     */
    public void updateStates() {
        String type = securitySettings.getString("", "Security", "fakeCoverType");

        if (type.equals("progress")) {
            typeState.setText(R.string.plugin_fake_cover_java_type_progress);
        }
        else {
            typeState.setText(R.string.plugin_fake_cover_java_type_dismiss);
        }

        if (securitySettings.getBoolean(true, "Security", "fakeCoverRandom")) {
            randomExecuteState.setVisibility(View.VISIBLE);
        }
        else {
            randomExecuteState.setVisibility(View.INVISIBLE);
        }
    }

    @OnClick
    public void activate(View view) {
        // Uses true as the first argument, the same as updateActivatorIcon, so the icon always
        // matches the value that was flipped.
        if (securitySettings.getBoolean(true, "Security", "fakeCover")) {
            securitySettings.putBoolean(false, "Security", "fakeCover");
        }
        else {
            securitySettings.putBoolean(true, "Security", "fakeCover");
        }
        updateActivatorIcon();
    }

    public void type(View view) {
        PopupMenu menu = new PopupMenu(this, view);
        menu.getMenu().add(R.string.plugin_fake_cover_java_type_dismiss);
        menu.getMenu().add(R.string.plugin_fake_cover_java_type_progress);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String type;
                // Matched on the label text, so every label other than the loading screen label
                // stores "dismiss".
                if (item.getTitle().toString().equals(getString(R.string.plugin_fake_cover_java_type_progress))) {
                    type = "progress";
                }
                else {
                    type = "dismiss";
                }

                securitySettings.putString(type, "Security", "fakeCoverType");
                updateStates();

                return true;
            }
        });

        menu.show();
    }

    public void randomExecute(View view) {
        // Read with true as the first argument, the same as updateStates.
        if (securitySettings.getBoolean(true, "Security", "fakeCoverRandom")) {
            securitySettings.putBoolean(false, "Security", "fakeCoverRandom");
        }
        else {
            securitySettings.putBoolean(true, "Security", "fakeCoverRandom");
        }
        updateStates();
    }

    /**
     * The icon and states are read again on every resume so they show the stored values.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateActivatorIcon();
        updateStates();
    }

}
