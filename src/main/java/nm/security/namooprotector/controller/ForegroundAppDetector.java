package nm.security.namooprotector.controller;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

public class ForegroundAppDetector {

    Context context;

    public ForegroundAppDetector(Context context) {
        this.context = context;
    }

    /**
     * The package of the latest move-to-foreground event of the last five seconds, or null when
     * there is none, so the caller keeps the package it had.
     */
    public String getForegroundPackage() {
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usageStats.queryEvents(now - 5000, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String packageName = null;
        long latest = 0;
        while (events != null && events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getTimeStamp() >= latest) {
                latest = event.getTimeStamp();
                packageName = event.getPackageName();
            }
        }
        return packageName;
    }
}
