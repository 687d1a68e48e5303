/*
 * Ties a PluginActivity to two status images found by id. unbind nulls both images and the target
 * reference, and throws if the bindings were already cleared.
 */
package nm.security.namooprotector.ui;

import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import nm.security.namooprotector.R;

public class PluginActivityUnbinder<T extends PluginActivity> implements Unbinder {
  protected T target;

  public PluginActivityUnbinder(T target, Finder finder, Object source) {
    this.target = target;

    // findRequiredViewAsType both finds and casts. The quoted description names the field in the
    // error raised when the id is absent from the layout.
    target.fakeCoverState = finder.findRequiredViewAsType(source, R.id.plugin_essential_fake_cover_state, "field 'fakeCoverState'",
        ImageView.class);
    target.watcherState = finder.findRequiredViewAsType(source, R.id.plugin_essential_watcher_state, "field 'watcherState'",
        ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.fakeCoverState = null;
    target.watcherState = null;

    this.target = null;
  }
}
