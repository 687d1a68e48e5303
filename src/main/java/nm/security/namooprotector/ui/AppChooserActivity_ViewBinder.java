package nm.security.namooprotector.ui;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Binds the annotated views of an AppChooserActivity found through finder in source, and returns
 * the Unbinder for them.
 */
public final class AppChooserActivity_ViewBinder implements ViewBinder<AppChooserActivity> {
  @Override
  public Unbinder bind(Finder finder, AppChooserActivity target, Object source) {
    // The binder reads a string resource too, so it needs the Resources of source's context.
    return new AppChooserActivityUnbinder<>(target, finder, source, finder.getContext(source).getResources());
  }
}
