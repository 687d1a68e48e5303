/*
 * Ties a PinSetting to its layout by storing two text inputs and a floating action button in the
 * target. unbind nulls them and the target, and a second unbind throws.
 */
package nm.security.namooprotector.ui;

import android.support.design.widget.FloatingActionButton;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import nm.security.namooprotector.R;

public class PinSettingUnbinder<T extends PinSetting> implements Unbinder {
  protected T target;

  public PinSettingUnbinder(T target, Finder finder, Object source) {
    this.target = target;

    target.inputA = finder.findRequiredViewAsType(source, R.id.pin_setting_input_a, "field 'inputA'", EditText.class);
    target.inputB = finder.findRequiredViewAsType(source, R.id.pin_setting_input_b, "field 'inputB'", EditText.class);
    target.ok = finder.findRequiredViewAsType(source, R.id.pin_setting_ok, "field 'ok'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target marks an unbinder that has already run, so a repeat call fails at once instead
    // of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.inputA = null;
    target.inputB = null;
    target.ok = null;

    this.target = null;
  }
}
