/*
 * Runs a setup wizard that shows which setup steps are done. Each time the activity resumes,
 * refreshPermissionStates asks a SetupChecker on a worker thread. If setup is complete, it stores
 * a flag, starts AppProtectorService, returns RESULT_OK and closes; otherwise it shows or hides
 * one tick image per step. Restoring a backup first checks storage permission, asks for it with
 * request code 1 when missing, and continues in onRequestPermissionsResult once it is granted. The
 * backup scan also runs off the UI thread and posts its dialog or toast back to it.
 */
package nm.security.namooprotector.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.util.ArrayList;

import nm.security.namooprotector.R;
import nm.security.namooprotector.base.activity.BaseActivity;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.BackupManager;
import nm.security.namooprotector.controller.PinManager;
import nm.security.namooprotector.controller.SetupChecker;
import nm.security.namooprotector.service.AppProtectorService;

public class WizardActivity extends BaseActivity {
    /**
     * Shared by refreshPermissionStates. It cannot be cancelled, so the screen stays blocked until
     * the check posts its result and dismisses it.
     */
    ProgressDialog progressDialog;
    BackupManager backupManager;
    /**
     * Used only for its hasStoragePermission check in restore(View).
     */
    PinManager storagePermissionChecker;
    /**
     * Used only to write the service flag once setup is complete.
     */
    ActivationManager preferences;
    SetupChecker setupChecker;
    /**
     * Filled by ButterKnife.bind in onCreate; each image is visible only while its step is
     * reported done.
     */
    @BindView(R.id.wizard_element_password_state) ImageView passwordState;
    @BindView(R.id.wizard_element_applist_state) ImageView applistState;
    @BindView(R.id.wizard_element_usage_access_permission_state) ImageView usageAccessPermissionState;
    @BindView(R.id.wizard_element_overlay_permission_state) ImageView overlayPermissionState;

    /**
     * Opens AppChooserActivity; the tick for this step is updated on the next onResume, when the
     * user comes back.
     */
    public void applist(View view) {
        startActivity(new Intent(this, AppChooserActivity.class));
    }

    /**
     * Must run before the first onResume, because refreshPermissionStates uses progressDialog and
     * setupChecker; onCreate calls it in time.
     */
    public void initComponents() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        backupManager = new BackupManager(this);
        storagePermissionChecker = new PinManager(this);
        preferences = new ActivationManager(this);
        setupChecker = new SetupChecker(this);
    }

    public void disableUnsupportedViews() {
        /* below 21, disable usage-access permission and overlay permission */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Example: on API 19 both rows are disabled; on API 23 or later neither branch
            // matches, and both rows stay enabled.
            findViewById(R.id.wizard_element_usage_access_permission).setEnabled(false);
            findViewById(R.id.wizard_element_overlay_permission).setEnabled(false);
        }
        /* 21 to 22, disable overlay permission */
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            findViewById(R.id.wizard_element_overlay_permission).setEnabled(false);
        }
    }

    public void refreshPermissionStates() {
        // Shown before the thread starts, so the user cannot act on stale ticks while the checks
        // run.
        progressDialog.show();

        new Thread(new Runnable() {
            @Override public void run() {
                // Each call starts a new thread for the checks, so every resume starts another
                // one.
                if(setupChecker.isSetupComplete()) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            progressDialog.dismiss();

                            // Saves a true flag under the keys given, then starts the service and
                            // closes the wizard with RESULT_OK so the caller can tell that setup
                            // finished.
                            preferences.putBoolean(true, "Service", "appProtectorService");

                            startService(new Intent(WizardActivity.this, AppProtectorService.class));

                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }

                else {
                    // All four checks run on the worker thread. Only their results cross to the UI
                    // thread, which is why they are final locals.
                    final boolean hasPassword = setupChecker.hasPassword();
                    final boolean hasApplist = setupChecker.hasApplist();
                    final boolean hasUsageAccess = setupChecker.hasUsageAccessPermission();
                    final boolean hasOverlay = setupChecker.hasOverlayPermission();

                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // Each tick is VISIBLE when its check passed and GONE otherwise, so a
                            // step that is no longer done loses its tick on the next refresh.
                            if(hasPassword) {
                                passwordState.setVisibility(View.VISIBLE);
                            }
                            else {
                                passwordState.setVisibility(View.GONE);
                            }

                            if(hasApplist) {
                                applistState.setVisibility(View.VISIBLE);
                            }
                            else {
                                applistState.setVisibility(View.GONE);
                            }

                            if(hasUsageAccess) {
                                usageAccessPermissionState.setVisibility(View.VISIBLE);
                            }
                            else {
                                usageAccessPermissionState.setVisibility(View.GONE);
                            }

                            if(hasOverlay) {
                                overlayPermissionState.setVisibility(View.VISIBLE);
                            }
                            else {
                                overlayPermissionState.setVisibility(View.GONE);
                            }

                            // Dismissed only after all four views are updated.
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wizard);
        // The layout must be set before ButterKnife.bind, which looks up the four state images in
        // it.
        ButterKnife.bind(this);

        initComponents();
        // Runs after setContentView because it looks up the rows with findViewById.
        disableUnsupportedViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 matches the request made in restore(View). Only the first result is read, since
        // that request asks for a single permission.
        switch (requestCode) {
            case 1:
                // an interrupted request delivers empty results
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    restore();
                else
                    Toast.makeText(this, R.string.wizard_java_restore_exception_permission_rejected, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks on every resume, so returning from a settings or chooser screen either
        // refreshes the ticks or finishes the wizard.
        refreshPermissionStates();
    }

    public void overlayPermission(View view) {
        // Opens the system overlay-permission page for this app through a package: URI.
        Intent overlayPermission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        overlayPermission.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(overlayPermission);
    }

    public void password(View view) {
        // Labels are read from resources, and the click handler compares the chosen label with the
        // same strings. For example, which 1 holds the pattern label and opens PatternSetting.
        final CharSequence[] lockTypes = new CharSequence[2];
        lockTypes[0] = getString(R.string.wizard_java_lock_type_pin);
        lockTypes[1] = getString(R.string.wizard_java_lock_type_pattern);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wizard_java_lock_type);
        builder.setItems(lockTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(lockTypes[which].equals(getString(R.string.wizard_java_lock_type_pin))) {
                    startActivity(new Intent(WizardActivity.this, PinSetting.class));
                }
                else if(lockTypes[which].equals(getString(R.string.wizard_java_lock_type_pattern))) {
                    startActivity(new Intent(WizardActivity.this, PatternSetting.class));
                }

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.show();
    }

    /**
     * Scans the backup folder without a permission check of its own. It is called from
     * restore(View) when permission is present, and from onRequestPermissionsResult after a grant.
     */
    public void restore() {
        (new Thread() {
            @Override public void run() {
                // A fixed folder under the external storage root; prepareDirectory is given the
                // same path with a trailing slash before the listing.
                String backupPath = Environment.getExternalStorageDirectory() + "/NamooProtector/BackUp";
                backupManager.prepareDirectory(backupPath + "/");
                File[] files = new File(backupPath).listFiles();

                final ArrayList<String> backupFiles = new ArrayList<>();
                // listFiles returns null when the path is not a readable directory, and that case
                // gets the permission toast. A folder with no backup gets the separate restore
                // toast.
                if(files != null) {
                    for(File file : files) {
                        // Only visible regular files ending in .npb qualify. For example, a.npb is
                        // listed, while notes.txt, a subfolder and a dot-prefixed .old.npb are
                        // skipped.
                        if(!file.isHidden() && file.isFile() && file.getName().endsWith(".npb")) {
                            // Only the file name is kept; it is what the list shows and what
                            // BackupManager.restore receives.
                            backupFiles.add(file.getName());
                        }
                    }
                    if(backupFiles.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // Built on the UI thread from the list the worker filled, so the
                                // array index matches the dialog's which value.
                                final String[] backupFileList = backupFiles.toArray(new String[backupFiles.size()]);

                                AlertDialog.Builder builder = new AlertDialog.Builder(WizardActivity.this);
                                builder.setTitle(R.string.wizard_java_restore);
                                builder.setItems(backupFileList, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        backupManager.restore(backupFileList[which], WizardActivity.this);
                                        dialog.dismiss();
                                    }
                                });
                                // Cancel sits on the positive button here, unlike the other
                                // dialogs in this activity, and only closes the list.
                                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                });
                                builder.show();
                            }
                        });
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(getApplicationContext(), R.string.wizard_java_restore_exception, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(getApplicationContext(), R.string.wizard_java_restore_exception_permission_rejected, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    public void restore(View view) {
        // Without storage permission, an explanation dialog comes first; the actual request, with
        // code 1, happens only if the user taps grant.
        if(!storagePermissionChecker.hasStoragePermission()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.storage_permission_title);
            builder.setMessage(R.string.storage_permission_message);
            builder.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                @Override
                @TargetApi(23)
                public void onClick(DialogInterface dialog, int which) {
                    // The result arrives in onRequestPermissionsResult, which starts the scan on a
                    // grant or shows the rejected toast.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            builder.show();
        }
        else {
            restore();
        }
    }

    public void usageAccessPermission(View view) {
        try {
            // Any exception while opening usage-access settings, such as no activity handling that
            // action, shows an explanatory dialog instead.
            Intent usageAccessPermission = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            usageAccessPermission.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(usageAccessPermission);
        }
        catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.wizard_java_usage_access_permission_exception);
            builder.setMessage(R.string.wizard_java_usage_access_permission_exception_message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            builder.show();
        }
    }
}
