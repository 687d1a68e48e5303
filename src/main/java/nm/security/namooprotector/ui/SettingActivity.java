/*
 * Shows the app's security settings screen and turns taps on its rows into changes of stored
 * "Security" values, device-admin state, and backup or restore runs. Views are bound by
 * ButterKnife in onCreate and the managers are built right after. onResume then redraws every
 * check mark and label from stored state through updateLockViews and updateSwitchStates. Most row
 * handlers go through toggleSecuritySetting, which flips one key and redraws; the fingerprint,
 * animation and uninstall rows have their own flows. Backup and restore check storage permission
 * first, request it with code 1 or 2 when missing, and continue from onRequestPermissionsResult
 * once it is granted.
 */
package nm.security.namooprotector.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nm.security.namooprotector.R;
import nm.security.namooprotector.base.activity.BaseSupportActivity;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.ActivityHelper;
import nm.security.namooprotector.controller.BackupManager;
import nm.security.namooprotector.controller.FingerprintManager;
import nm.security.namooprotector.controller.LockModeManager;
import nm.security.namooprotector.controller.PinManager;

public class SettingActivity extends BaseSupportActivity {

    /**
     * The bound fields stay null until ButterKnife.bind runs in onCreate, so any code that touches
     * them must run after that call. onResume and the click handlers only run later, so they are
     * unaffected. Most of these are check-mark images whose visibility mirrors one stored boolean.
     */
    @BindView(R.id.setting_additional_pin)
    LinearLayout additionalPinLayout;
    @BindView(R.id.setting_lock_pin_state)
    ImageView pinState;
    @BindView(R.id.setting_additional_pin_vibrate_feedback_state)
    ImageView pinVibrateFeedbackState;
    @BindView(R.id.setting_additional_pin_quick_unlock_state)
    ImageView pinQuickUnlockState;
    @BindView(R.id.setting_additional_pin_hide_key_click_effect_state)
    ImageView pinHideKeyClickEffectState;
    @BindView(R.id.setting_additional_pin_rearrange_key_state)
    ImageView rearrangeKeyState;

    @BindView(R.id.setting_additional_pattern)
    LinearLayout additionalPatternLayout;
    @BindView(R.id.setting_lock_pattern_state)
    ImageView patternState;
    @BindView(R.id.setting_additional_pattern_vibrate_feedback_state)
    ImageView patternVibrateFeedbackState;
    @BindView(R.id.setting_additional_pattern_hide_pattern_state)
    ImageView patternHidePatternState;

    @BindView(R.id.setting_lock_fingerprint_state)
    ImageView fingerprintState;

    @BindView(R.id.setting_notification_protection_notification_state)
    ImageView protectionNotificationState;

    @BindView(R.id.setting_security_dark_brightness_state)
    ImageView darkBrightnessState;

    /**
     * Unlike the other state views this one is a TextView, because the animation setting has
     * several values and shows the chosen one as a label rather than a check mark.
     */
    @BindView(R.id.setting_animation_lockscreen_animation_state)
    TextView lockscreenAnimationState;
    @BindView(R.id.setting_animation_hide_shake_animation_state)
    ImageView hideShakeAnimationState;
    @BindView(R.id.setting_animation_hide_open_animation_state)
    ImageView hideOpenAnimationState;

    @BindView(R.id.setting_security_prevent_uninstall_state)
    ImageView preventUninstallState;

    /**
     * All reads and writes of "Security" keys in this class go through this one manager, so a
     * value written by a toggle is what the next redraw reads back.
     */
    ActivationManager securitySettings;
    /**
     * Used here only for hasStoragePermission, which gates both backup and restore.
     */
    PinManager storagePermission;
    LockModeManager lockTypeHelper;
    FingerprintManager fingerprintManager;
    BackupManager backupManager;

    /**
     * Identifies the DeviceManagerHelper receiver. The same component is passed to isAdminActive,
     * removeActiveAdmin and the add-admin request, so all three refer to the same admin.
     */
    ComponentName adminComponent;
    DevicePolicyManager devicePolicyManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before ButterKnife.bind, since binding looks the ids up in the
        // inflated layout; the managers are then built before onResume first calls the update
        // methods that use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        ButterKnife.bind(this);
        initHelper();
        initManagers();

    }

    //device admin receiver used for uninstall prevention
    public static class DeviceManagerHelper extends DeviceAdminReceiver {
        /**
         * Both callbacks do nothing; this class keeps no admin flag of its own, and the screen
         * asks DevicePolicyManager directly whether the admin is active.
         */
        @Override
        public void onEnabled(Context context, Intent intent) {
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
        }
    }

    //code for initializing helpers
    public void initHelper() {
        new ActivityHelper(this).apply();
    }
    /**
     * Builds every helper the screen uses, each given this activity as its context. It must run
     * before onResume, because both update methods dereference these fields.
     */
    public void initManagers() {
        adminComponent = new ComponentName(this, DeviceManagerHelper.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        securitySettings = new ActivationManager(this);
        storagePermission = new PinManager(this);
        lockTypeHelper = new LockModeManager(this);
        fingerprintManager = new FingerprintManager(this);

        backupManager = new BackupManager(this);
    }

    /**
     * Chooses which lock type is marked and which block of extra options is shown from the string
     * returned by getLockType(1). "pin" shows the pin mark and pin options, and "pat" shows the
     * pattern mark and pattern options. Any other value hides both marks and both blocks. The
     * fingerprint mark is handled separately, so fingerprint can be marked together with either
     * type.
     */
    public void updateLockViews() {
        String type = lockTypeHelper.getLockType(1);

        switch (type) {
            case "pin":
                pinState.setVisibility(View.VISIBLE);
                patternState.setVisibility(View.INVISIBLE);

                // Option blocks use GONE so a hidden block takes no space, while the check marks
                // use INVISIBLE so their rows keep their layout when unmarked.
                additionalPinLayout.setVisibility(View.VISIBLE);
                additionalPatternLayout.setVisibility(View.GONE);
                break;
            case "pat":
                pinState.setVisibility(View.INVISIBLE);
                patternState.setVisibility(View.VISIBLE);

                additionalPinLayout.setVisibility(View.GONE);
                additionalPatternLayout.setVisibility(View.VISIBLE);
                break;
            default:
                pinState.setVisibility(View.INVISIBLE);
                patternState.setVisibility(View.INVISIBLE);

                additionalPinLayout.setVisibility(View.GONE);
                additionalPatternLayout.setVisibility(View.GONE);
        }

        // The fingerprint mark is drawn here rather than in updateSwitchStates, which is why
        // fingerprint() calls this method after flipping the setting.
        boolean fingerprint = fingerprintManager.isEnabled();
        if (fingerprint) {
            fingerprintState.setVisibility(View.VISIBLE);
        }
        else {
            fingerprintState.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads every value first and then maps each boolean to its check mark: true makes the mark
     * VISIBLE, false makes it INVISIBLE. The lockscreen animation is the one exception and is
     * shown as a text label. Every toggle handler calls this after writing, so the marks always
     * show what was last stored.
     */
    public void updateSwitchStates() {
        //load all parameters to variables
        boolean vibrateFeedbackPin = securitySettings.getBoolean(true, "Security", "vibrateFeedbackPin");
        boolean quickUnlock = securitySettings.getBoolean(true, "Security", "quickUnlock");
        boolean hideKeyClickEffect = securitySettings.getBoolean(true, "Security", "hideKeyClickEffect");
        boolean rearrangeKey = securitySettings.getBoolean(true, "Security", "rearrangeKey");

        boolean vibrateFeedbackPattern = securitySettings.getBoolean(true, "Security", "vibrateFeedbackPattern");
        boolean hidePattern = securitySettings.getBoolean(true, "Security", "hidePattern");

        // Unlike the other values this one is not a stored key. It asks DevicePolicyManager
        // whether the admin component is active, so the mark also reflects an admin that was
        // enabled or removed from outside this screen.
        boolean preventUninstall = devicePolicyManager.isAdminActive(adminComponent);
        boolean darkBrightness = securitySettings.getBoolean(true, "Security", "darkBrightness");
        boolean protectionNotification = securitySettings.getBoolean(true, "Security", "protectionNotification");

        // Read as a string because the animation has several values; the switch below turns it
        // into a label.
        String animation = securitySettings.getString("", "Security", "lockscreenAnimation");
        boolean hideShakeAnimation = securitySettings.getBoolean(true, "Security", "hideShakeAnimation");
        boolean hideOpenAnimation = securitySettings.getBoolean(true, "Security", "hideOpenAnimation");

        //pin rules
        if (vibrateFeedbackPin) {
            pinVibrateFeedbackState.setVisibility(View.VISIBLE);
        }
        else {
            pinVibrateFeedbackState.setVisibility(View.INVISIBLE);
        }
        if (quickUnlock) {
            pinQuickUnlockState.setVisibility(View.VISIBLE);
        }
        else {
            pinQuickUnlockState.setVisibility(View.INVISIBLE);
        }
        if (hideKeyClickEffect) {
            pinHideKeyClickEffectState.setVisibility(View.VISIBLE);
        }
        else {
            pinHideKeyClickEffectState.setVisibility(View.INVISIBLE);
        }
        if (rearrangeKey) {
            rearrangeKeyState.setVisibility(View.VISIBLE);
        }
        else {
            rearrangeKeyState.setVisibility(View.INVISIBLE);
        }

        //pattern rules
        if (vibrateFeedbackPattern) {
            patternVibrateFeedbackState.setVisibility(View.VISIBLE);
        }
        else {
            patternVibrateFeedbackState.setVisibility(View.INVISIBLE);
        }
        if (hidePattern) {
            patternHidePatternState.setVisibility(View.VISIBLE);
        }
        else {
            patternHidePatternState.setVisibility(View.INVISIBLE);
        }

        //feature rules
        if (preventUninstall) {
            preventUninstallState.setVisibility(View.VISIBLE);
        }
        else {
            preventUninstallState.setVisibility(View.INVISIBLE);
        }
        if (darkBrightness) {
            darkBrightnessState.setVisibility(View.VISIBLE);
        }
        else {
            darkBrightnessState.setVisibility(View.INVISIBLE);
        }
        if (protectionNotification) {
            protectionNotificationState.setVisibility(View.VISIBLE);
        }
        else {
            protectionNotificationState.setVisibility(View.INVISIBLE);
        }

        //animation rules
        switch (animation) {
            // Each stored value written by the popup in lockscreenAnimation maps back to the label
            // it came from. "none", an empty string or any unknown value falls to the default
            // branch and shows the "none" label.
            case "alpha":
                lockscreenAnimationState.setText(R.string.setting_java_animation_fade_out);
                break;

            case "leftToRight":
                lockscreenAnimationState.setText(R.string.setting_java_animation_left_to_right);
                break;

            case "rightToLeft":
                lockscreenAnimationState.setText(R.string.setting_java_animation_right_to_left);
                break;

            case "upToDown":
                lockscreenAnimationState.setText(R.string.setting_java_animation_up_to_down);
                break;

            case "downToUp":
                lockscreenAnimationState.setText(R.string.setting_java_animation_down_to_up);
                break;

            default:
                lockscreenAnimationState.setText(R.string.setting_java_animation_none);
        }
        if (hideShakeAnimation) {
            hideShakeAnimationState.setVisibility(View.VISIBLE);
        }
        else {
            hideShakeAnimationState.setVisibility(View.INVISIBLE);
        }
        if (hideOpenAnimation) {
            hideOpenAnimationState.setVisibility(View.VISIBLE);
        }
        else {
            hideOpenAnimationState.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Redrawing here, not only in onCreate, picks up changes made on screens this activity opens:
     * the pin and pattern setup screens and the system add-admin screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateLockViews();
        updateSwitchStates();
    }

    //pin buttons
    @OnClick
    public void pin(View view) {
        // The lock type chosen there is only seen here when onResume runs updateLockViews on
        // return.
        startActivity(new Intent(this, PinSetting.class));
    }
    /**
     * Each of these handlers flips one boolean key through toggleSecuritySetting, which also
     * redraws the marks; the key string must match the one read in updateSwitchStates for the mark
     * to follow.
     */
    @OnClick
    public void pinVibrateFeedback(View view) {
        toggleSecuritySetting("vibrateFeedbackPin");
    }
    @OnClick
    public void pinQuickUnlock(View view) {
        toggleSecuritySetting("quickUnlock");
    }
    @OnClick
    public void pinHideKeyClickEffect(View view) {
        toggleSecuritySetting("hideKeyClickEffect");
    }
    @OnClick
    public void pinRearrangeKey(View view) {
        toggleSecuritySetting("rearrangeKey");
    }

    //pat buttons
    @OnClick
    public void pattern(View view) {
        // As with the pin row, the result is picked up by updateLockViews in onResume.
        startActivity(new Intent(this, PatternSetting.class));
    }
    @OnClick
    public void patternVibrateFeedback(View view) {
        toggleSecuritySetting("vibrateFeedbackPattern");
    }
    @OnClick
    public void patternHidePattern(View view) {
        toggleSecuritySetting("hidePattern");
    }

    //fingerprint
    @OnClick
    public void fingerprint(View view) {
        //code for toggling fingerprint
        int result = fingerprintManager.checkAvailability();

        // Each code from checkAvailability selects the error message shown. 7 through 11 each get
        // a specific message, 5 is the only code that changes the setting, and any other code gets
        // the generic fingerprint error.
        if (result == 7) {
            showMessageDialog(getString(R.string.setting_java_fingerprint_error_invalid_android_version));
        }
        else if (result == 8) {
            showMessageDialog(getString(R.string.setting_java_fingerprint_error_no_hardware));
        }
        else if (result == 9) {
            showMessageDialog(getString(R.string.setting_java_fingerprint_error_no_lockscreen));
        }
        else if (result == 10) {
            showMessageDialog(getString(R.string.setting_java_fingerprint_error_no_enrolled_fingerprint));
        }
        else if (result == 11) {
            showMessageDialog(getString(R.string.setting_java_fingerprint_error_no_password));
        }
        else if (result == 5) {
            // Flips the stored "fingerprint" key based on fingerprintManager.isEnabled(). If that
            // call reports true, false is written and the mark is then hidden by updateLockViews.
            if (fingerprintManager.isEnabled()) {
                securitySettings.putBoolean(false, "Security", "fingerprint");
            }
            else {
                securitySettings.putBoolean(true, "Security", "fingerprint");
            }
            updateLockViews();
        }
        else {
            showMessageDialog(getString(R.string.setting_java_fingerprint_error));
        }
    }

    @OnClick
    public void protectionNotification(View view) {
        toggleSecuritySetting("protectionNotification");
    }

    @OnClick
    public void darkBrightness(View view) {
        toggleSecuritySetting("darkBrightness");
    }

    @OnClick
    public void lockscreenAnimation(View view) {
        // Items are added by string resource with no item ids, so the listener below can only tell
        // them apart by comparing titles against the same strings.
        PopupMenu menu = new PopupMenu(this, view);
        menu.getMenu().add(R.string.setting_java_animation_fade_out);
        menu.getMenu().add(R.string.setting_java_animation_up_to_down);
        menu.getMenu().add(R.string.setting_java_animation_down_to_up);
        menu.getMenu().add(R.string.setting_java_animation_right_to_left);
        menu.getMenu().add(R.string.setting_java_animation_left_to_right);
        menu.getMenu().add(R.string.setting_java_animation_none);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String action;

                // The title of the tapped item is compared with each resource string in turn to
                // get the value that updateSwitchStates expects, for example the fade-out title
                // becomes "alpha".
                if (item.getTitle().toString().equals(getString(R.string.setting_java_animation_fade_out))) {
                    action = "alpha";
                }
                else if (item.getTitle().toString().equals(getString(R.string.setting_java_animation_left_to_right))) {
                    action = "leftToRight";
                }
                else if (item.getTitle().toString().equals(getString(R.string.setting_java_animation_right_to_left))) {
                    action = "rightToLeft";
                }
                else if (item.getTitle().toString().equals(getString(R.string.setting_java_animation_up_to_down))) {
                    action = "upToDown";
                }
                else if (item.getTitle().toString().equals(getString(R.string.setting_java_animation_down_to_up))) {
                    action = "downToUp";
                }
                else {
                    // Reached by the "none" item, and by any title that matches none of the
                    // strings above; updateSwitchStates then shows the "none" label.
                    action = "none";
                }

                securitySettings.putString(action, "Security", "lockscreenAnimation");
                // Redraws so the animation label shows the new choice at once.
                updateSwitchStates();

                return true;
            }
        });

        menu.show();
    }

    @OnClick
    public void hideShakeAnimation(View view) {
        toggleSecuritySetting("hideShakeAnimation");
    }

    @OnClick
    public void hideOpenAnimation(View view) {
        toggleSecuritySetting("hideOpenAnimation");
    }

    @OnClick
    public void preventUninstall(View view) {
        // When the admin is active, a confirmation dialog offers to release it; otherwise the
        // system add-admin screen is opened with the explanation text.
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.setting_java_prevent_uninstall_dialog_message);
            builder.setPositiveButton(R.string.setting_java_prevent_uninstall_dialog_release, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Removes the admin and hides the mark directly, without rereading the state;
                    // the next onResume reads it again through isAdminActive.
                    devicePolicyManager.removeActiveAdmin(adminComponent);
                    preventUninstallState.setVisibility(View.INVISIBLE);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.show();
        }
        else {
            // The user's answer on the system screen is not received here; the mark is updated
            // when onResume reads isAdminActive on return.
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.setting_java_prevent_uninstall_dialog_description));
            startActivity(intent);
        }
    }

    @OnClick
    public void backup(View view) {
        // With permission the dialog opens at once; without it the user is asked first, and a
        // grant continues through onRequestPermissionsResult case 1.
        if (storagePermission.hasStoragePermission()) {
            showBackupDialog();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.storage_permission_title);
            builder.setMessage(R.string.storage_permission_message);
            builder.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                @Override
                @TargetApi(23)
                public void onClick(DialogInterface dialog, int id) {
                    // Request code 1 must match case 1 in onRequestPermissionsResult, which opens
                    // the backup dialog once the permission is granted.
                    requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        }
    }

    /**
     * Formats the current time with a year-month-day pattern, so backups made on the same day get
     * the same default name.
     */
    public String buildBackupName() {
        long time = System.currentTimeMillis();
        Date date = new Date(time);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    public void showBackupDialog() {
        // The three range buttons work as independent on/off choices. Their selected state is the
        // only record of which parts to back up, and the OK handler reads it.
        View layout = getLayoutInflater().inflate(R.layout.setting_backup_dialog, null);
        final EditText name = layout.findViewById(R.id.backup_dialog_name);
        final Button passwordButton = layout.findViewById(R.id.backup_dialog_range_password);
        final Button settingButton = layout.findViewById(R.id.backup_dialog_range_setting);
        final Button appListButton = layout.findViewById(R.id.backup_dialog_range_applist);

        // The default name is the date followed by "-np-backup", and the user may edit it.
        name.setText(buildBackupName() + "-np-backup");
        // Tapping flips the button's selected state, so two taps restore the starting state. The
        // settings and app list buttons below work the same way.
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordButton.isSelected()) {
                    passwordButton.setSelected(false);
                }
                else {
                    passwordButton.setSelected(true);
                }
            }
        });
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingButton.isSelected()) {
                    settingButton.setSelected(false);
                }
                else {
                    settingButton.setSelected(true);
                }
            }
        });
        appListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appListButton.isSelected()) {
                    appListButton.setSelected(false);
                }
                else {
                    appListButton.setSelected(true);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setting_java_backup_dialog_title);
        builder.setView(layout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Needs at least one range selected, a name that is not blank once trimmed, and a
                // name with no "." in it. For example, "   " and "my.backup" are rejected with a
                // toast and nothing is written.
                if (settingButton.isSelected() || appListButton.isSelected() || passwordButton.isSelected()) {
                    if (name.getText().toString().trim().equals("") || name.getText().toString().contains(".")) {
                        Toast.makeText(getApplicationContext(), R.string.setting_java_backup_dialog_error_invalid_name, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Passes the name as typed (untrimmed), then the three choices in the
                        // order password, settings, app list.
                        backupManager.backup(name.getText().toString(), passwordButton.isSelected(), settingButton.isSelected(), appListButton.isSelected());
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.setting_java_backup_dialog_error_backup_range, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.show();
    }

    @OnClick
    public void restore(View view) {
        // Same flow as backup, but a grant continues through case 2 of onRequestPermissionsResult,
        // which calls restore().
        if (storagePermission.hasStoragePermission()) {
            restore();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.storage_permission_title);
            builder.setMessage(R.string.storage_permission_message);
            builder.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                @Override
                @TargetApi(23)
                public void onClick(DialogInterface dialog, int id) {
                    // Request code 2 routes the result to the restore branch of
                    // onRequestPermissionsResult.
                    requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        }
    }

    /**
     * Lists the backup directory on a new thread so file access stays off the UI thread. Every
     * dialog and toast is posted back through runOnUiThread, because views may only be touched on
     * the UI thread.
     */
    public void restore() {
        new Thread() {
            @Override
            public void run() {
                // The backup folder sits under the external storage root; the same path, with a
                // trailing slash, is passed to prepareDirectory before listing.
                final String path = Environment.getExternalStorageDirectory() + "/NamooProtector/BackUp";
                backupManager.prepareDirectory(path + "/");

                File[] files = new File(path).listFiles();
                final ArrayList<String> items = new ArrayList<>();

                // A null listing means the directory could not be read, and this is reported as a
                // rejected permission. A directory with no backup gets a separate message.
                if (files != null) {
                    for (File file : files) {
                        // Only visible plain files ending in ".npb" are offered.
                        if (!file.isHidden() && file.isFile() && file.getName().endsWith(".npb")) {
                            items.add(file.getName());
                        }
                    }
                    if (items.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Copies the list into an array so the item listener can look up
                                // the tapped file by its index `which`.
                                final String[] names = new String[items.size()];
                                items.toArray(names);

                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                                builder.setTitle(R.string.setting_java_restore_dialog_title);
                                builder.setItems(names, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the file name, not the full path, is handed to
                                        // backupManager.restore together with this activity.
                                        backupManager.restore(names[which], SettingActivity.this);
                                        dialog.dismiss();
                                    }
                                });
                                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                                builder.show();
                            }
                        });
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingActivity.this, R.string.setting_java_restore_exception, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SettingActivity.this, R.string.setting_java_restore_exception_permission_rejected, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Reads the key's current value, writes the opposite, and redraws. For example, "quickUnlock"
     * read as true is stored as false, and updateSwitchStates then hides its mark. The read and
     * the write use the same "Security" group, so later reads see the flipped value.
     */
    public void toggleSecuritySetting(String key) {
        if (securitySettings.getBoolean(true, "Security", key)) {
            securitySettings.putBoolean(false, "Security", key);
        }
        else {
            securitySettings.putBoolean(true, "Security", key);
        }

        updateSwitchStates();
    }

    /**
     * Request codes 1 and 2 come from the backup and restore permission prompts. Only the first
     * result is checked, since only one permission is requested. Any other code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showBackupDialog();
                }
                else {
                    Toast.makeText(SettingActivity.this, R.string.setting_java_backup_exception_permission_rejected, Toast.LENGTH_SHORT).show();
                }
                break;

            // A grant runs the restore listing; a denial gets the same toast restore() shows for
            // an unreadable folder.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    restore();
                }
                else {
                    Toast.makeText(SettingActivity.this, R.string.setting_java_restore_exception_permission_rejected, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Shows a message in a dialog titled with the fingerprint error title. In this class it is
     * called only from fingerprint(), and its OK button just closes the dialog.
     */
    public void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setting_java_fingerprint_error_dialog_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.show();
    }

}
