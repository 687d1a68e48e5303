/*
 * Ties a FakeCover to its views: two status views and a floating action button are stored in the
 * target, and the button's clicks call target.activate. unbind undoes all of this and throws if it
 * is called a second time.
 */
package nm.security.namooprotector.ui;

import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import nm.security.namooprotector.R;

public class FakeCoverUnbinder<T extends FakeCover> implements Unbinder {
  protected T target;
  /**
   * Kept apart from target.activator so that unbind can remove the click listener without relying
   * on the target's field.
   */
  private View activatorView;

  public FakeCoverUnbinder(final T target, Finder finder, Object source) {
    this.target = target;

    target.typeState = finder.findRequiredViewAsType(source, R.id.fake_cover_setting_type_state, "field 'typeState'", TextView.class);
    target.randomExecuteState = finder.findRequiredViewAsType(source, R.id.fake_cover_setting_random_execute_state, "field 'randomExecuteState'",
        ImageView.class);
    // One lookup serves both the field and the click method, and castView then narrows that same
    // view to FloatingActionButton.
    View view = finder.findRequiredView(source, R.id.fake_cover_activator, "field 'activator' and method 'activate'");
    target.activator = finder.castView(view, R.id.fake_cover_activator, "field 'activator'", FloatingActionButton.class);
    activatorView = view;
    activatorView.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.activate(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.typeState = null;
    target.randomExecuteState = null;
    target.activator = null;

    // The listener holds the constructor's target, not this.target, so only detaching it stops
    // activate from running after unbind.
    activatorView.setOnClickListener(null);
    activatorView = null;

    this.target = null;
  }
}
