/*
 * Polls the foreground app on a background thread and reports each change to a listener. For the
 * app that left and the app that arrived, it says whether each appears in the stored
 * space-delimited app list. start registers a receiver that reloads the list on update broadcasts,
 * loads it once and launches the loop, and stop unregisters the receiver and ends the loop.
 * appList is volatile because the receiver writes it on the main thread while the loop reads it.
 */
package nm.security.namooprotector.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.ForegroundAppDetector;

public class AppListMonitor {

    private Context context;
    private ForegroundAppDetector foregroundApp;
    private ActivationManager settings;

    private volatile String appList;
    private Listener listener;
    private String lastPackage;
    private Thread monitorThread;

    private volatile boolean running;

    public interface Listener{
        public void onPackageSelected(String packageName, boolean triggered);
        public void onPackageDeselected(String packageName, boolean wasTriggered);
    }

    public AppListMonitor(Context context){
        this.context = context;
        initDependencies();
    }

    private void initDependencies(){
        // The string "null" stands for no previous app, so the first deselect callback receives
        // "null" and checks it against the list like a real name.
        this.lastPackage = "null";
        foregroundApp = new ForegroundAppDetector(this.context);
        settings = new ActivationManager(this.context);
    }

    private BroadcastReceiver updateReceiver;
    private void registerUpdateReceiver(){
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts whose updateApplist extra is true, as AppAdd sends, trigger a
                // reload.
                if(intent.getBooleanExtra("updateApplist", false))reloadAppList();
            }
        };
        context.registerReceiver(updateReceiver, new IntentFilter("nm.security.namooprotector.UPDATE_APPLIST"));
    }

    private void reloadAppList(){
        appList = settings.getString("", "Security", "applist");
    }

    private void startMonitorThread(){
        running = true;
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop polls back to back, and because running is volatile, the write made by
                // stop is seen on the next check.
                while (running){
                    if(listener!=null){
                        String foregroundPackage = foregroundApp.getForegroundPackage();
                        // A null or empty result keeps the previous state.
                        if(foregroundPackage!=null&&!foregroundPackage.equals("")){
                            if(!foregroundPackage.equals(lastPackage)){
                                // This app's own package is skipped and not stored in lastPackage.
                                // So switching to this app and back to the same listed app raises
                                // no new callbacks.
                                if(!foregroundPackage.equals(context.getPackageName())) {
                                    // Space wrapping stops partial hits: the list " com.a "
                                    // matches com.a but not com.a.x.
                                    boolean wasValid = appList.contains(" " + lastPackage + " ");
                                    boolean isValid = appList.contains(" " + foregroundPackage + " ");
                                    // Deselect is reported before select, so the listener sees the
                                    // old app leave before the new one arrives.
                                    listener.onPackageDeselected(lastPackage, wasValid);
                                    listener.onPackageSelected(foregroundPackage, isValid);
                                    lastPackage = foregroundPackage;
                                }
                            }
                        }
                    }
                }
            }
        });
        monitorThread.start();
    }

    public void start(){
        // The thread field acts as a guard, so a second start while running does nothing, and
        // after stop clears it, start works again.
        if(monitorThread==null){
            registerUpdateReceiver();
            reloadAppList();
            startMonitorThread();
        }
    }

    /**
     * While the listener is null the loop skips polling, so lastPackage stays unchanged until a
     * listener is set.
     */
    public void setListener(Listener listener){
        this.listener = listener;
    }

    public void stop(){
        if(updateReceiver!=null) {
            context.unregisterReceiver(updateReceiver);
        }
        // Clearing running ends the loop at its next check, and nulling the thread field lets a
        // later start run again.
        running = false;
        if(monitorThread!=null){
            monitorThread.interrupt();
            monitorThread = null;
        }
    }
}
