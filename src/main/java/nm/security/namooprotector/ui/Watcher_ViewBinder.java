/*
 * Creates a WatcherBinder from the target, finder and source passed by ButterKnife and returns it
 * as the Unbinder.
 */
package nm.security.namooprotector.ui;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class Watcher_ViewBinder implements ViewBinder<Watcher> {
  @Override
  public Unbinder bind(Finder finder, Watcher target, Object source) {
    return new WatcherBinder<>(target, finder, source);
  }
}
