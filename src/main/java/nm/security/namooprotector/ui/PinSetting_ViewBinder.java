package nm.security.namooprotector.ui;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Binds the annotated views of a PinSetting found through finder in source, and returns the
 * Unbinder for them.
 */
public final class PinSetting_ViewBinder implements ViewBinder<PinSetting> {
  @Override
  public Unbinder bind(Finder finder, PinSetting target, Object source) {
    return new PinSettingUnbinder<>(target, finder, source);
  }
}
