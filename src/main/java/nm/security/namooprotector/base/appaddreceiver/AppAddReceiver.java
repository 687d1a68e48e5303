package nm.security.namooprotector.base.appaddreceiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import nm.security.namooprotector.R;
import nm.security.namooprotector.controller.AppLabelResolver;

/**
 * Hears about newly installed packages and offers to lock each one through a notification whose
 * tap opens AppAdd for that package.
 */
public class AppAddReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An update of an installed app arrives as PACKAGE_ADDED too; only new installs count.
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;

        String packageName = intent.getData().getSchemeSpecificPart();
        String label = new AppLabelResolver(context).getAppLabel(packageName);

        Intent addIntent = new Intent(context, AppAdd.class);
        addIntent.putExtra("packageName", packageName);
        addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The package's hash is both the request code and the notification id, so each new app
        // keeps its own notification and its own extra.
        int id = packageName.hashCode();
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, addIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.check)
                .setContentTitle(context.getString(R.string.app_add_receiver_java_notification_title))
                .setContentText(context.getString(R.string.app_add_receiver_java_notification_text, label))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }
}
