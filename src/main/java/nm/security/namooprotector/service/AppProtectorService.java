package nm.security.namooprotector.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import nm.security.namooprotector.R;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.LockServiceController;
import nm.security.namooprotector.monitor.AppListMonitor;

/**
 * Watches which app is in front and starts the lock for a listed one. Leaving a listed app stops
 * the lock again, so it never covers the next screen.
 */
public class AppProtectorService extends Service {

    AppListMonitor monitor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (new ActivationManager(this).getBoolean(true, "Security", "protectionNotification")) {
            startForeground(1, new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.check)
                    .setContentTitle(getString(R.string.service_java_notification_title))
                    .setContentText(getString(R.string.service_java_notification_text))
                    .build());
        }
        // Both the wizard and the launcher start this service, so a later start keeps the running
        // monitor.
        if (monitor == null) {
            final LockServiceController lockServiceController = new LockServiceController(this);
            monitor = new AppListMonitor(this);
            monitor.setListener(new AppListMonitor.Listener() {
                @Override
                public void onPackageSelected(String packageName, boolean triggered) {
                    if (triggered) lockServiceController.startLockService(packageName);
                }

                @Override
                public void onPackageDeselected(String packageName, boolean wasTriggered) {
                    if (wasTriggered) lockServiceController.stopLockService();
                }
            });
            monitor.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (monitor != null) monitor.stop();
        stopForeground(true);
        super.onDestroy();
    }
}
