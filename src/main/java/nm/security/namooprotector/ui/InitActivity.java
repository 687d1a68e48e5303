package nm.security.namooprotector.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import nm.security.namooprotector.R;
import nm.security.namooprotector.base.activity.BaseActivity;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.ActivityHelper;
import nm.security.namooprotector.service.AppProtectorService;

/**
 * The launcher. Until the wizard has finished it offers only the start button; afterwards it
 * resumes protection and leads to the other screens.
 */
public class InitActivity extends BaseActivity {

    @BindView(R.id.init_start_layout)
    RelativeLayout startLayout;

    ActivationManager preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init);
        ButterKnife.bind(this);
        new ActivityHelper(this).apply();
        preferences = new ActivationManager(this);
    }

    /**
     * The wizard's result needs no handling here: onResume runs after it returns and reads the
     * flag the wizard saved.
     */
    @OnClick(R.id.init_start_button)
    public void start(View view) {
        startActivityForResult(new Intent(this, WizardActivity.class), 1);
    }

    /**
     * The wizard saves "appProtectorService" once every step passes, so the flag tells whether
     * setup is done. Starting the service again is harmless when it already runs.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (preferences.getBoolean(false, "Service", "appProtectorService")) {
            startLayout.setVisibility(View.GONE);
            startService(new Intent(this, AppProtectorService.class));
        }
        else {
            startLayout.setVisibility(View.VISIBLE);
        }
    }

    public void appChooser(View view) {
        startActivity(new Intent(this, AppChooserActivity.class));
    }

    public void setting(View view) {
        startActivity(new Intent(this, SettingActivity.class));
    }

    public void theme(View view) {
        startActivity(new Intent(this, ThemeActivity.class));
    }

    public void plugin(View view) {
        startActivity(new Intent(this, PluginActivity.class));
    }
}
