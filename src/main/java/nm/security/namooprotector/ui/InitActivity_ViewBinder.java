package nm.security.namooprotector.ui;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Binds the annotated views of an InitActivity found through finder in source, and returns the
 * Unbinder for them.
 */
public final class InitActivity_ViewBinder implements ViewBinder<InitActivity> {
  @Override
  public Unbinder bind(Finder finder, InitActivity target, Object source) {
    return new InitActivityUnbinder<>(target, finder, source);
  }
}
