/*
 * Ties an InitActivity to its layout: the start layout is stored in the target, and the start
 * button's clicks call target.start. unbind clears both and can run only once.
 */
package nm.security.namooprotector.ui;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import nm.security.namooprotector.R;

public class InitActivityUnbinder<T extends InitActivity> implements Unbinder {
  protected T target;
  private View startButtonView;

  public InitActivityUnbinder(final T target, Finder finder, Object source) {
    this.target = target;

    target.startLayout = finder.findRequiredViewAsType(source, R.id.init_start_layout, "field 'startLayout'",
        RelativeLayout.class);
    // The button is not stored in the target. It is looked up only to attach the click handler,
    // and it is kept here so unbind can detach it.
    View view = finder.findRequiredView(source, R.id.init_start_button, "method 'start'");
    startButtonView = view;
    startButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.start(view);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.startLayout = null;

    startButtonView.setOnClickListener(null);
    startButtonView = null;

    this.target = null;
  }
}
