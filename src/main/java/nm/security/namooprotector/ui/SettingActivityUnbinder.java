/*
 * Ties a SettingActivity to its settings screen. The constructor stores seventeen views in the
 * target: two LinearLayout groups and fifteen state indicators. It then finds seventeen clickable
 * rows and routes each row's clicks to a matching target method. The rows are kept in this
 * object's own fields, not the target's, so unbind can later detach their listeners. unbind first
 * nulls the target's views, then detaches and drops each row, then the target, and throws if it
 * runs a second time.
 */
package nm.security.namooprotector.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import nm.security.namooprotector.R;

public class SettingActivityUnbinder<T extends SettingActivity> implements Unbinder {
  protected T target;
  /**
   * Each row view is held here for the life of the binding; the target never gets a reference to
   * the clickable rows.
   */
  private View pinButton;
  private View patternButton;
  private View fingerprintButton;
  private View pinVibrateFeedbackButton;
  private View pinQuickUnlockButton;
  private View pinHideKeyClickEffectButton;
  private View rearrangeKeyButton;
  private View patternVibrateFeedbackButton;
  private View patternHidePatternButton;
  private View preventUninstallButton;
  private View darkBrightnessButton;
  private View protectionNotificationButton;
  private View lockscreenAnimationButton;
  private View hideShakeAnimationButton;
  private View hideOpenAnimationButton;
  /**
   * These two rows have no paired indicator field in the target.
   */
  private View backupButton;
  private View restoreButton;

  public SettingActivityUnbinder(final T target, Finder finder, Object source) {
    // Stored first so unbind can later reach the target; the views below are assigned straight
    // into it.
    this.target = target;

    // The two group layouts are bound as plain containers, and no listener is attached to them
    // here.
    target.additionalPinLayout = finder.findRequiredViewAsType(source, R.id.setting_additional_pin, "field 'additionalPinLayout'",
        LinearLayout.class);
    target.additionalPatternLayout = finder.findRequiredViewAsType(source, R.id.setting_additional_pattern, "field 'additionalPatternLayout'",
        LinearLayout.class);
    // An indicator's id is its row's id plus _state. For example, setting_lock_pin is the row and
    // setting_lock_pin_state is its indicator.
    target.pinState = finder.findRequiredViewAsType(source, R.id.setting_lock_pin_state, "field 'pinState'",
        ImageView.class);
    target.patternState = finder.findRequiredViewAsType(source, R.id.setting_lock_pattern_state, "field 'patternState'",
        ImageView.class);
    target.fingerprintState = finder.findRequiredViewAsType(source, R.id.setting_lock_fingerprint_state, "field 'fingerprintState'",
        ImageView.class);
    target.pinVibrateFeedbackState = finder.findRequiredViewAsType(source, R.id.setting_additional_pin_vibrate_feedback_state, "field 'pinVibrateFeedbackState'",
        ImageView.class);
    target.pinQuickUnlockState = finder.findRequiredViewAsType(source, R.id.setting_additional_pin_quick_unlock_state, "field 'pinQuickUnlockState'",
        ImageView.class);
    target.pinHideKeyClickEffectState = finder.findRequiredViewAsType(source, R.id.setting_additional_pin_hide_key_click_effect_state, "field 'pinHideKeyClickEffectState'",
        ImageView.class);
    // This id keeps the pin group prefix while the field name drops it, and the matching click
    // method below is pinRearrangeKey.
    target.rearrangeKeyState = finder.findRequiredViewAsType(source, R.id.setting_additional_pin_rearrange_key_state, "field 'rearrangeKeyState'",
        ImageView.class);
    // The pattern group's indicators follow the same id-plus-_state rule under
    // setting_additional_pattern.
    target.patternVibrateFeedbackState = finder.findRequiredViewAsType(source, R.id.setting_additional_pattern_vibrate_feedback_state, "field 'patternVibrateFeedbackState'",
        ImageView.class);
    target.patternHidePatternState = finder.findRequiredViewAsType(source, R.id.setting_additional_pattern_hide_pattern_state, "field 'patternHidePatternState'",
        ImageView.class);
    // Security, notification and animation indicators carry their section name in the id, for
    // example setting_security_prevent_uninstall_state.
    target.preventUninstallState = finder.findRequiredViewAsType(source, R.id.setting_security_prevent_uninstall_state, "field 'preventUninstallState'",
        ImageView.class);
    target.darkBrightnessState = finder.findRequiredViewAsType(source, R.id.setting_security_dark_brightness_state, "field 'darkBrightnessState'",
        ImageView.class);
    target.protectionNotificationState = finder.findRequiredViewAsType(source, R.id.setting_notification_protection_notification_state, "field 'protectionNotificationState'",
        ImageView.class);
    // The target's field receives a TextView here, while every other indicator is an ImageView.
    target.lockscreenAnimationState = finder.findRequiredViewAsType(source, R.id.setting_animation_lockscreen_animation_state, "field 'lockscreenAnimationState'",
        TextView.class);
    target.hideShakeAnimationState = finder.findRequiredViewAsType(source, R.id.setting_animation_hide_shake_animation_state, "field 'hideShakeAnimationState'",
        ImageView.class);
    target.hideOpenAnimationState = finder.findRequiredViewAsType(source, R.id.setting_animation_hide_open_animation_state, "field 'hideOpenAnimationState'",
        ImageView.class);

    // Rows are looked up with findRequiredView and kept as plain Views, since only
    // setOnClickListener is needed. The one local variable is reused for every lookup, and each
    // result is copied into its own field.
    View view = finder.findRequiredView(source, R.id.setting_lock_pin, "method 'pin'");
    pinButton = view;
    // Each anonymous listener reads the final constructor parameter target, not this.target. It
    // therefore keeps working whatever happens to the field, and must be removed explicitly in
    // unbind.
    pinButton.setOnClickListener(new DebouncingOnClickListener() {
      // ButterKnife's debouncing listener filters rapid repeat clicks before doClick forwards the
      // clicked row to the target.
      @Override public void doClick(View view) {
        target.pin(view);
      }
    });

    view = finder.findRequiredView(source, R.id.setting_lock_pattern, "method 'pattern'");
    patternButton = view;
    patternButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.pattern(view);
      }
    });

    // No device check happens here; the row is bound, and its clicks reach target.fingerprint.
    view = finder.findRequiredView(source, R.id.setting_lock_fingerprint, "method 'fingerprint'");
    fingerprintButton = view;
    fingerprintButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.fingerprint(view);
      }
    });

    // Like every row in this constructor, the pin-group rows are bound unconditionally; this
    // binder never checks visibility or which lock type is in use.
    view = finder.findRequiredView(source, R.id.setting_additional_pin_vibrate_feedback, "method 'pinVibrateFeedback'");
    pinVibrateFeedbackButton = view;
    pinVibrateFeedbackButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.pinVibrateFeedback(view);
      }
    });

    view = finder.findRequiredView(source, R.id.setting_additional_pin_quick_unlock, "method 'pinQuickUnlock'");
    pinQuickUnlockButton = view;
    pinQuickUnlockButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.pinQuickUnlock(view);
      }
    });

    view = finder.findRequiredView(source, R.id.setting_additional_pin_hide_key_click_effect, "method 'pinHideKeyClickEffect'");
    pinHideKeyClickEffectButton = view;
    pinHideKeyClickEffectButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.pinHideKeyClickEffect(view);
      }
    });

    // The field is named rearrangeKeyButton but the handler is pinRearrangeKey. The description
    // string passed to the finder names the method, so an error for this id mentions
    // pinRearrangeKey.
    view = finder.findRequiredView(source, R.id.setting_additional_pin_rearrange_key, "method 'pinRearrangeKey'");
    rearrangeKeyButton = view;
    rearrangeKeyButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.pinRearrangeKey(view);
      }
    });

    // The pattern-group rows mirror the pin group, with pattern-prefixed handlers.
    view = finder.findRequiredView(source, R.id.setting_additional_pattern_vibrate_feedback, "method 'patternVibrateFeedback'");
    patternVibrateFeedbackButton = view;
    patternVibrateFeedbackButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.patternVibrateFeedback(view);
      }
    });

    view = finder.findRequiredView(source, R.id.setting_additional_pattern_hide_pattern, "method 'patternHidePattern'");
    patternHidePatternButton = view;
    patternHidePatternButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.patternHidePattern(view);
      }
    });

    view = finder.findRequiredView(source, R.id.setting_security_prevent_uninstall, "method 'preventUninstall'");
    preventUninstallButton = view;
    preventUninstallButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.preventUninstall(view);
      }
    });

    view = finder.findRequiredView(source, R.id.setting_security_dark_brightness, "method 'darkBrightness'");
    darkBrightnessButton = view;
    darkBrightnessButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.darkBrightness(view);
      }
    });

    view = finder.findRequiredView(source, R.id.setting_notification_protection_notification, "method 'protectionNotification'");
    protectionNotificationButton = view;
    protectionNotificationButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.protectionNotification(view);
      }
    });

    // This row's indicator is the TextView bound above; its click goes through the same kind of
    // listener as every other row.
    view = finder.findRequiredView(source, R.id.setting_animation_lockscreen_animation, "method 'lockscreenAnimation'");
    lockscreenAnimationButton = view;
    lockscreenAnimationButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.lockscreenAnimation(view);
      }
    });

    view = finder.findRequiredView(source, R.id.setting_animation_hide_shake_animation, "method 'hideShakeAnimation'");
    hideShakeAnimationButton = view;
    hideShakeAnimationButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.hideShakeAnimation(view);
      }
    });

    view = finder.findRequiredView(source, R.id.setting_animation_hide_open_animation, "method 'hideOpenAnimation'");
    hideOpenAnimationButton = view;
    hideOpenAnimationButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.hideOpenAnimation(view);
      }
    });

    view = finder.findRequiredView(source, R.id.setting_backup_backup, "method 'backup'");
    backupButton = view;
    backupButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.backup(view);
      }
    });

    view = finder.findRequiredView(source, R.id.setting_backup_restore, "method 'restore'");
    restoreButton = view;
    restoreButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.restore(view);
      }
    });
  }

  @Override
  public void unbind() {
    // Reading the field into a local first lets the null check and the clearing work on one value.
    T target = this.target;
    // A null target means unbind already ran, so a second call throws instead of touching views
    // that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Only the target's view fields are cleared; the target object itself and its other state are
    // untouched.
    target.additionalPinLayout = null;
    target.additionalPatternLayout = null;
    target.pinState = null;
    target.patternState = null;
    target.fingerprintState = null;
    target.pinVibrateFeedbackState = null;
    target.pinQuickUnlockState = null;
    target.pinHideKeyClickEffectState = null;
    target.rearrangeKeyState = null;
    target.patternVibrateFeedbackState = null;
    target.patternHidePatternState = null;
    target.preventUninstallState = null;
    target.darkBrightnessState = null;
    target.protectionNotificationState = null;
    target.lockscreenAnimationState = null;
    target.hideShakeAnimationState = null;
    target.hideOpenAnimationState = null;

    // Detaching the listeners stops later clicks from reaching a target whose views have been
    // cleared.
    pinButton.setOnClickListener(null);
    // Each row is detached before its field is nulled, because the reference is needed for the
    // detach call.
    pinButton = null;
    patternButton.setOnClickListener(null);
    patternButton = null;
    fingerprintButton.setOnClickListener(null);
    fingerprintButton = null;
    pinVibrateFeedbackButton.setOnClickListener(null);
    pinVibrateFeedbackButton = null;
    pinQuickUnlockButton.setOnClickListener(null);
    pinQuickUnlockButton = null;
    pinHideKeyClickEffectButton.setOnClickListener(null);
    pinHideKeyClickEffectButton = null;
    rearrangeKeyButton.setOnClickListener(null);
    rearrangeKeyButton = null;
    patternVibrateFeedbackButton.setOnClickListener(null);
    patternVibrateFeedbackButton = null;
    patternHidePatternButton.setOnClickListener(null);
    patternHidePatternButton = null;
    preventUninstallButton.setOnClickListener(null);
    preventUninstallButton = null;
    darkBrightnessButton.setOnClickListener(null);
    darkBrightnessButton = null;
    protectionNotificationButton.setOnClickListener(null);
    protectionNotificationButton = null;
    lockscreenAnimationButton.setOnClickListener(null);
    lockscreenAnimationButton = null;
    hideShakeAnimationButton.setOnClickListener(null);
    hideShakeAnimationButton = null;
    hideOpenAnimationButton.setOnClickListener(null);
    hideOpenAnimationButton = null;
    backupButton.setOnClickListener(null);
    backupButton = null;
    restoreButton.setOnClickListener(null);
    restoreButton = null;

    // Cleared last, after the listeners are gone, so this unbinder no longer holds the target.
    this.target = null;
  }
}
