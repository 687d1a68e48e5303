/*
 * Supplies the binding step for WizardActivity: bind creates a WizardBinder for the target and
 * source and returns it as the Unbinder.
 */
package nm.security.namooprotector.ui;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class WizardActivity_ViewBinder implements ViewBinder<WizardActivity> {
  @Override
  public Unbinder bind(Finder finder, WizardActivity target,
      Object source) {
    return new WizardBinder<>(target, finder, source);
  }
}
