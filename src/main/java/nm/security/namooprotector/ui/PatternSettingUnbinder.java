/*
 * Ties a PatternSetting to its layout. The pattern view, a status text and a floating action
 * button are found by id and stored in the target, and savedPattern is preset from a string
 * resource. unbind nulls the three views and the target, and throws on a second call.
 */
package nm.security.namooprotector.ui;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import nm.security.namooprotector.R;
import nm.security.namooprotector.base.widget.MaterialLockView;

public class PatternSettingUnbinder<T extends PatternSetting> implements Unbinder {
  protected T target;

  public PatternSettingUnbinder(T target, Finder finder, Object source, Resources res) {
    this.target = target;

    target.patternView = finder.findRequiredViewAsType(source, R.id.pattern_setting_pattern_view, "field 'patternView'",
        MaterialLockView.class);
    target.state = finder.findRequiredViewAsType(source, R.id.pattern_setting_state, "field 'state'", TextView.class);
    target.ok = finder.findRequiredViewAsType(source, R.id.pattern_setting_ok, "field 'ok'", FloatingActionButton.class);
    // Set only here, at bind time; unbind does not reset it.
    target.savedPattern = res.getString(R.string.empty);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.patternView = null;
    target.state = null;
    target.ok = null;

    this.target = null;
  }
}
