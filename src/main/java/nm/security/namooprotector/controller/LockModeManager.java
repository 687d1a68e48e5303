package nm.security.namooprotector.controller;

import android.content.Context;

/**
 * Password slots. Each slot keeps its lock type ("pin" or "pat") and its secret in the "Security"
 * store under keys that carry the slot number, such as "lockType1" and "password1".
 */
public class LockModeManager {

    ActivationManager store;

    public LockModeManager(Context context) {
        store = new ActivationManager(context);
    }

    public String getLockType(int slot) {
        return store.getString("", "Security", "lockType" + slot);
    }

    public String getPassword(int slot) {
        return store.getString("", "Security", "password" + slot);
    }

    public void setPassword(int slot, String type, String password) {
        store.putString(type, "Security", "lockType" + slot);
        store.putString(password, "Security", "password" + slot);
    }
}
