package nm.security.namooprotector.ui;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Binds the annotated views of a PluginActivity found through finder in source, and returns the
 * Unbinder for them.
 */
public final class PluginActivity_ViewBinder implements ViewBinder<PluginActivity> {
  @Override
  public Unbinder bind(Finder finder, PluginActivity target, Object source) {
    return new PluginActivityUnbinder<>(target, finder, source);
  }
}
