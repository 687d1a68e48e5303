/*
 * Attaches an AppChooserActivity to its views. The constructor finds four required views in the
 * source by id, casts each to its widget type and stores it in the target, and also loads one
 * string resource into the target. unbind undoes the view part and throws if it is called a second
 * time.
 */
package nm.security.namooprotector.ui;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import nm.security.namooprotector.R;

public class AppChooserActivityUnbinder<T extends AppChooserActivity> implements Unbinder {
  protected T target;

  public AppChooserActivityUnbinder(T target, Finder finder, Object source, Resources res) {
    this.target = target;

    target.recyclerView = finder.findRequiredViewAsType(source, R.id.appchooser_list, "field 'recyclerView'", RecyclerView.class);
    target.content = finder.findRequiredViewAsType(source, R.id.appchooser_content, "field 'content'", LinearLayout.class);
    target.loadingState = finder.findRequiredViewAsType(source, R.id.appchooser_state, "field 'loadingState'", LinearLayout.class);
    target.lockAllState = finder.findRequiredViewAsType(source, R.id.appchooser_lock_all_state, "field 'lockAllState'",
        ImageView.class);
    // Read from resources at bind time only. unbind leaves this string as it is and clears only
    // the views.
    target.allApps = res.getString(R.string.empty);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.recyclerView = null;
    target.content = null;
    target.loadingState = null;
    target.lockAllState = null;

    this.target = null;
  }
}
