package nm.security.namooprotector.ui;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Binds the annotated views of a PatternSetting found through finder in source, and returns the
 * Unbinder for them. The binder reads savedPattern's seed from resources, so it gets them too.
 */
public final class PatternSetting_ViewBinder implements ViewBinder<PatternSetting> {
  @Override
  public Unbinder bind(Finder finder, PatternSetting target, Object source) {
    return new PatternSettingUnbinder<>(target, finder, source, finder.getContext(source).getResources());
  }
}
