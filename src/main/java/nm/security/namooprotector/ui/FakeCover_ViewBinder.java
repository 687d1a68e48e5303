package nm.security.namooprotector.ui;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Binds the annotated views of a FakeCover found through finder in source, and returns the
 * Unbinder for them.
 */
public final class FakeCover_ViewBinder implements ViewBinder<FakeCover> {
  @Override
  public Unbinder bind(Finder finder, FakeCover target, Object source) {
    return new FakeCoverUnbinder<>(target, finder, source);
  }
}
