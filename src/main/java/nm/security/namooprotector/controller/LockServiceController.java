/*
 * Starts and stops LockService through the stored Context. Starting sends the package name as the
 * "packageName" extra of the intent, while stopping sends a plain intent for the same service
 * class.
 */
package nm.security.namooprotector.controller;

import android.content.Context;
import android.content.Intent;

import nm.security.namooprotector.service.LockService;

public class LockServiceController {

    Context context;

    public LockServiceController(Context context) {
        this.context = context;
    }

    public void stopLockService(){
        Intent mService = new Intent(context, LockService.class);
        context.stopService(mService);
    }

    public void startLockService(String packName){
        Intent mService = new Intent(context, LockService.class);
        mService.putExtra("packageName", packName);
        context.startService(mService);
    }
}
