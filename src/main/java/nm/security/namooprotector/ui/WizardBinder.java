/*
 * Fills a WizardActivity's four state image views by id from a layout source, with the Finder
 * failing if any view is missing. unbind later nulls them so the activity no longer holds them.
 */
package nm.security.namooprotector.ui;

import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import nm.security.namooprotector.R;

public class WizardBinder<T extends WizardActivity> implements Unbinder {
  protected T target;

  public WizardBinder(T target, Finder finder, Object source) {
    this.target = target;
    target.passwordState = finder.findRequiredViewAsType(source, R.id.wizard_element_password_state, "field 'passwordState'", ImageView.class);
    target.applistState = finder.findRequiredViewAsType(source, R.id.wizard_element_applist_state, "field 'applistState'", ImageView.class);
    target.usageAccessPermissionState = finder.findRequiredViewAsType(source, R.id.wizard_element_usage_access_permission_state, "field 'usageAccessPermissionState'", ImageView.class);
    target.overlayPermissionState = finder.findRequiredViewAsType(source, R.id.wizard_element_overlay_permission_state, "field 'overlayPermissionState'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A cleared target marks the bindings as already released, so calling unbind twice throws
    // instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.passwordState = null;
    target.applistState = null;
    target.usageAccessPermissionState = null;
    target.overlayPermissionState = null;

    // Dropping the target last is what makes the check above fail on any later call.
    this.target = null;
  }
}
