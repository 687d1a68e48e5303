package nm.security.namooprotector.ui;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import nm.security.namooprotector.R;
import nm.security.namooprotector.base.activity.BaseActivity;
import nm.security.namooprotector.base.widget.MaterialLockView;
import nm.security.namooprotector.controller.ActivityHelper;
import nm.security.namooprotector.controller.LockModeManager;

/**
 * Screen for choosing a pattern: it is drawn twice, and ok saves it as slot 1's secret only after
 * the second drawing matched the first.
 */
public class PatternSetting extends BaseActivity {

    @BindView(R.id.pattern_setting_pattern_view)
    MaterialLockView patternView;
    @BindView(R.id.pattern_setting_state)
    TextView state;
    @BindView(R.id.pattern_setting_ok)
    FloatingActionButton ok;

    /** The first drawing, "" while none is kept; the binder seeds it. */
    String savedPattern;
    boolean confirmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pattern_setting);
        ButterKnife.bind(this);
        new ActivityHelper(this).apply();

        patternView.setOnPatternListener(new MaterialLockView.OnPatternListener() {
            @Override
            public void onPatternDetected(String pattern) {
                if (pattern.length() < 4) {
                    startOver(R.string.pattern_setting_java_too_short);
                }
                else if (savedPattern.equals("")) {
                    savedPattern = pattern;
                    patternView.clearPattern();
                    state.setText(R.string.pattern_setting_java_draw_again);
                }
                else if (savedPattern.equals(pattern)) {
                    confirmed = true;
                    state.setText(R.string.pattern_setting_java_confirmed);
                }
                else {
                    startOver(R.string.pattern_setting_java_mismatch);
                }
            }
        });
    }

    /**
     * Drops the kept drawing, so the next pattern counts as a first one again.
     */
    public void startOver(int message) {
        savedPattern = "";
        confirmed = false;
        patternView.clearPattern();
        state.setText(message);
    }

    /**
     * Called by the ok button through android:onClick in the layout.
     */
    public void ok(View view) {
        if (confirmed) {
            new LockModeManager(this).setPassword(1, "pat", savedPattern);
            finish();
        }
        else {
            state.setText(R.string.pattern_setting_java_not_confirmed);
        }
    }
}
