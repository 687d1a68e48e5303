/*
 * Creates a ThemeActivityUnbinder from the target, finder and source passed by ButterKnife, and
 * returns it as the Unbinder.
 */
package nm.security.namooprotector.ui;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ThemeActivity_ViewBinder implements ViewBinder<ThemeActivity> {
  @Override
  public Unbinder bind(Finder finder, ThemeActivity target, Object source) {
    return new ThemeActivityUnbinder<>(target, finder, source);
  }
}
