package nm.security.namooprotector.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import nm.security.namooprotector.R;
import nm.security.namooprotector.ui.ThemeActivity;

/**
 * Settings backups (.npb, in NamooProtector/BackUp) and theme backups (.npt, in
 * NamooProtector/Theme). Both are plain text, one value a line: its type ("s", "i" or "b"), its
 * key and its value, split by tabs.
 */
public class BackupManager {

    Context context;

    public BackupManager(Context context) {
        this.context = context;
    }

    private String folder(String name) {
        return Environment.getExternalStorageDirectory() + "/NamooProtector/" + name + "/";
    }

    public void prepareDirectory(String path) {
        new File(path).mkdirs();
    }

    /**
     * The password range is slot 1's lock type and secret, the applist range the stored list, and
     * the setting range every other "Security" value. The setting range also holds each setting
     * the screens read at its default when it was never stored, so a restore brings it back too.
     */
    public void backup(String name, boolean password, boolean setting, boolean applist) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (setting) {
            for (String key : SETTING_FLAGS) values.put(key, true);
            for (String key : SETTING_STRINGS) values.put(key, "");
            values.put("watcherTime", 0);
        }
        for (Map.Entry<String, ?> entry : prefs("Security").getAll().entrySet()) {
            String key = entry.getKey();
            boolean isPassword = key.equals("lockType1") || key.equals("password1");
            if (isPassword ? password : key.equals("applist") ? applist : setting)
                values.put(key, entry.getValue());
        }
        prepareDirectory(folder("BackUp"));
        toast(write(new File(folder("BackUp") + name + ".npb"), values) ? R.string.backup_java_saved : R.string.backup_java_save_failed);
    }

    /**
     * Writes the ranges the file holds back into "Security", tells a running monitor to reload the
     * list, and recreates the activity so its markers show the restored values.
     */
    public void restore(String fileName, Activity activity) {
        SharedPreferences.Editor editor = prefs("Security").edit();
        if (read(new File(folder("BackUp") + fileName), editor)) {
            editor.commit();
            context.sendBroadcast(new Intent("nm.security.namooprotector.UPDATE_APPLIST").putExtra("updateApplist", true));
            toast(R.string.backup_java_restored);
            activity.recreate();
        } else {
            toast(R.string.backup_java_restore_failed);
        }
    }

    /**
     * Every theme value the styler has a default for, as the styler reads it.
     */
    public void saveBackup(String name, LockViewStyler styler) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : THEME_INTS) values.put(key, styler.getThemeInt(key));
        for (String key : THEME_STRINGS) values.put(key, styler.getThemeString(key));
        prepareDirectory(folder("Theme"));
        toast(write(new File(folder("Theme") + name + ".npt"), values) ? R.string.backup_java_saved : R.string.backup_java_save_failed);
    }

    public void restoreBackup(String fileName, ThemeActivity themeActivity) {
        SharedPreferences.Editor editor = prefs("NewTheme").edit();
        if (read(new File(folder("Theme") + fileName), editor)) {
            editor.commit();
            toast(R.string.backup_java_restored);
            themeActivity.refreshThemePreview();
        } else {
            toast(R.string.backup_java_restore_failed);
        }
    }

    static final String[] SETTING_FLAGS = {"vibrateFeedbackPin", "quickUnlock", "hideKeyClickEffect", "rearrangeKey",
            "vibrateFeedbackPattern", "hidePattern", "fingerprint", "darkBrightness", "protectionNotification",
            "hideShakeAnimation", "hideOpenAnimation", "watcher", "fakeCover", "fakeCoverRandom"};
    static final String[] SETTING_STRINGS = {"lockscreenAnimation", "watcherType", "fakeCoverType"};
    static final String[] THEME_INTS = {"key_text_size", "app_label_text_size", "app_label_top", "app_icon_size",
            "app_icon_top", "pin_viewer_text_size"};
    static final String[] THEME_STRINGS = {"base_background", "info_background", "app_label_background",
            "app_label_text_color", "pin_viewer_background", "pin_viewer_text_color", "pad_background",
            "key_text_color", "pattern_color"};

    private SharedPreferences prefs(String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    private void toast(int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private boolean write(File file, Map<String, Object> values) {
        try {
            FileWriter writer = new FileWriter(file);
            try {
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    Object value = entry.getValue();
                    String type = value instanceof Integer ? "i" : value instanceof Boolean ? "b" : "s";
                    writer.write(type + "\t" + entry.getKey() + "\t" + value + "\n");
                }
            } finally {
                writer.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Puts every value of the file into the editor; false when the file can't be read or parsed,
     * and then the caller drops the editor, so nothing changes.
     */
    private boolean read(File file, SharedPreferences.Editor editor) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split("\t", 3);
                    if (parts[0].equals("i")) editor.putInt(parts[1], Integer.parseInt(parts[2]));
                    else if (parts[0].equals("b")) editor.putBoolean(parts[1], Boolean.parseBoolean(parts[2]));
                    else editor.putString(parts[1], parts[2]);
                }
            } finally {
                reader.close();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
