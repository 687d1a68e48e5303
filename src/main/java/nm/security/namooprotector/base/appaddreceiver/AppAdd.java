/*
 * Invisible activity that adds the package named in its launch intent to the stored app list. It
 * then broadcasts an update so a running AppListMonitor reloads the list, shows a toast with the
 * app's label and closes. Enter and exit transitions are zeroed, so the activity shows no
 * animation.
 */
package nm.security.namooprotector.base.appaddreceiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Toast;

import nm.security.namooprotector.R;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.AppLabelResolver;

public class AppAdd extends Activity {

    /*
    *
    *      VIRTUALLY INVISIBLE ACTIVITY
    *
     */

    AppLabelResolver labelResolver;

    ActivationManager store;
    private LayoutInflater inflater;

    //INITIALIZE SERVICES
    public void initServices(){
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        store = new ActivationManager(AppAdd.this);
        labelResolver = new AppLabelResolver(this);
    }

    /**
     * The list is one string of package names, each wrapped in spaces, so checking for the
     * space-wrapped name cannot match a longer name that merely contains it. A package already
     * present is not appended again, but the toast still shows.
     */
    public void addPackageFromIntent(){
        String packageName = getIntent().getStringExtra("packageName");
        String hookedApps = store.getString("", "Security", "applist");
        if(!hookedApps.contains(" "+packageName+" ")){
            // Appending keeps the old spacing: " a " becomes " a  b " with a double space, which
            // still contains " b ".
            store.putString(hookedApps+" "+packageName+" ", "Security", "applist");
            // The extra must be true, or the monitor's receiver ignores the broadcast.
            sendBroadcast(new Intent("nm.security.namooprotector.UPDATE_APPLIST").putExtra("updateApplist", true));
        }
        Toast.makeText(AppAdd.this, getString(R.string.app_add_java_notification_message_a)+labelResolver.getAppLabel(packageName)+getString(R.string.app_add_java_notification_message_b), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Zero resources turn off the enter animation, and finish does the same for the exit.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        // The services must exist before addPackageFromIntent reads the store and resolves the
        // label.
        initServices();
        addPackageFromIntent();
    }
}
