package nm.security.namooprotector.ui;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import nm.security.namooprotector.R;
import nm.security.namooprotector.base.activity.BaseActivity;
import nm.security.namooprotector.controller.ActivityHelper;
import nm.security.namooprotector.controller.LockModeManager;

/**
 * Screen for choosing a PIN: it is typed twice and saved as slot 1's secret only when both
 * entries agree.
 */
public class PinSetting extends BaseActivity {

    @BindView(R.id.pin_setting_input_a)
    EditText inputA;
    @BindView(R.id.pin_setting_input_b)
    EditText inputB;
    @BindView(R.id.pin_setting_ok)
    FloatingActionButton ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_setting);
        ButterKnife.bind(this);
        new ActivityHelper(this).apply();
    }

    /**
     * Called by the ok button through android:onClick in the layout. A refused PIN leaves both
     * fields as typed, so the user can correct them.
     */
    public void ok(View view) {
        String pin = inputA.getText().toString();

        if (pin.length() < 4) {
            Toast.makeText(this, R.string.pin_setting_java_too_short, Toast.LENGTH_SHORT).show();
        }
        else if (!pin.equals(inputB.getText().toString())) {
            Toast.makeText(this, R.string.pin_setting_java_mismatch, Toast.LENGTH_SHORT).show();
        }
        else {
            new LockModeManager(this).setPassword(1, "pin", pin);
            finish();
        }
    }
}
