package nm.security.namooprotector.controller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store: one SharedPreferences file per name ("Security", "NewTheme",
 * "Service"). Every getter takes the default first, then the file, then the key.
 */
public class ActivationManager {

    Context context;

    public ActivationManager(Context context) {
        this.context = context;
    }

    private SharedPreferences file(String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public String getString(String def, String file, String key) {
        return file(file).getString(key, def);
    }

    public int getInt(int def, String file, String key) {
        return file(file).getInt(key, def);
    }

    public boolean getBoolean(boolean def, String file, String key) {
        return file(file).getBoolean(key, def);
    }

    public void putString(String value, String file, String key) {
        file(file).edit().putString(key, value).apply();
    }

    public void putInt(int value, String file, String key) {
        file(file).edit().putInt(key, value).apply();
    }

    public void putBoolean(boolean value, String file, String key) {
        file(file).edit().putBoolean(key, value).apply();
    }

    /**
     * Empties the whole file, so every getter on it returns its default again.
     */
    public void reset(String file) {
        file(file).edit().clear().apply();
    }
}
