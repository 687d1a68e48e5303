/*
 * Looks up a Watcher's two text views and activator button in a layout source, and sends clicks on
 * that button to the target's activate method. unbind clears those fields and the listener; a
 * second call throws, as the target is already gone.
 */
package nm.security.namooprotector.ui;

import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import nm.security.namooprotector.R;

public class WatcherBinder<T extends Watcher> implements Unbinder {
  protected T target;

  public WatcherBinder(T target, Finder finder, Object source) {
    this.target = target;
    target.typeState = finder.findRequiredViewAsType(source, R.id.watcher_setting_type_state, "field 'typeState'", TextView.class);
    target.timeState = finder.findRequiredViewAsType(source, R.id.watcher_setting_time_state, "field 'timeState'", TextView.class);
    // The activator view is fetched once and cast separately, because it backs both a field and
    // the click listener.
    View view = finder.findRequiredView(source, R.id.watcher_activator, "field 'activator' and method 'activate'");
    target.activator = finder.castView(view, R.id.watcher_activator, "field 'activator'", FloatingActionButton.class);
    activatorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.activate(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.typeState = null;
    target.timeState = null;
    target.activator = null;

    activatorView.setOnClickListener(null);
    activatorView = null;

    this.target = null;
  }

  /**
   * Kept apart from target.activator so unbind can still remove the listener after that field is
   * cleared.
   */
  private View activatorView;
}
