package nm.security.namooprotector.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import nm.security.namooprotector.R;
import nm.security.namooprotector.base.activity.BaseActivity;
import nm.security.namooprotector.base.chooser.AppChooserAdapter;
import nm.security.namooprotector.base.chooser.AppItem;
import nm.security.namooprotector.base.chooser.RecyclerTapListener;
import nm.security.namooprotector.controller.ActivationManager;
import nm.security.namooprotector.controller.ActivityHelper;

/**
 * Lists the launchable apps and lets the user pick the ones to lock. The picks live in the
 * "Security" "applist" string, and every change is broadcast so a running monitor reloads it.
 */
public class AppChooserActivity extends BaseActivity {

    @BindView(R.id.appchooser_list) RecyclerView recyclerView;
    @BindView(R.id.appchooser_content) LinearLayout content;
    @BindView(R.id.appchooser_state) LinearLayout loadingState;
    @BindView(R.id.appchooser_lock_all_state) ImageView lockAllState;
    @BindString(R.string.empty) String allApps;

    ActivationManager securitySettings;
    List<AppItem> items;
    AppChooserAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appchooser);
        ButterKnife.bind(this);
        initHelper();
        initSettings();
        loadApps();
    }

    public void initHelper() {
        new ActivityHelper(this).apply();
    }

    public void initSettings() {
        securitySettings = new ActivationManager(this);
    }

    /**
     * Asking the package manager for every app and its icon is slow, so it runs on a worker
     * thread; the views are touched only back on the UI thread.
     */
    public void loadApps() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager packageManager = getPackageManager();
                Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> infos = packageManager.queryIntentActivities(launcherIntent, 0);

                String applist = securitySettings.getString("", "Security", "applist");
                final List<AppItem> loadedItems = new ArrayList<>();
                HashSet<String> packages = new HashSet<>();

                for (ResolveInfo info : infos) {
                    String packageName = info.activityInfo.packageName;
                    // An app with several launcher activities is listed once, and this app
                    // never locks itself.
                    if (packageName.equals(getPackageName()) || packages.contains(packageName)) {
                        continue;
                    }
                    packages.add(packageName);

                    AppItem item = new AppItem();
                    item.label = info.loadLabel(packageManager).toString();
                    item.packageName = packageName;
                    item.icon = info.loadIcon(packageManager);
                    if (applist.contains(" " + packageName + " ")) {
                        item.visibility = View.VISIBLE;
                    }
                    else {
                        item.visibility = View.INVISIBLE;
                    }
                    loadedItems.add(item);
                }

                Collections.sort(loadedItems, new Comparator<AppItem>() {
                    @Override
                    public int compare(AppItem a, AppItem b) {
                        return a.label.compareToIgnoreCase(b.label);
                    }
                });

                // Kept in the applist's own form, so lock-all can store it as it is.
                String apps = "";
                for (AppItem item : loadedItems) {
                    apps += " " + item.packageName + " ";
                }
                final String loadedApps = apps;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showApps(loadedItems, loadedApps);
                    }
                });
            }
        }).start();
    }

    public void showApps(List<AppItem> loadedItems, String loadedApps) {
        items = loadedItems;
        allApps = loadedApps;

        loadingState.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);

        adapter = new AppChooserAdapter(items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerTapListener(this, new RecyclerTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View childView, int position) {
                // A row that is being laid out again has no position yet.
                if (position == RecyclerView.NO_POSITION) return;
                toggleApp(position);
            }
        }));

        updateLockAllState();
    }

    /**
     * Entries are wrapped in spaces, so removing " name " cannot cut into another name.
     */
    public void toggleApp(int position) {
        AppItem item = items.get(position);
        String applist = securitySettings.getString("", "Security", "applist");

        if (applist.contains(" " + item.packageName + " ")) {
            securitySettings.putString(applist.replace(" " + item.packageName + " ", ""), "Security", "applist");
            item.visibility = View.INVISIBLE;
        }
        else {
            securitySettings.putString(applist + " " + item.packageName + " ", "Security", "applist");
            item.visibility = View.VISIBLE;
        }
        sendUpdateBroadcast();

        adapter.notifyItemChanged(position);
        updateLockAllState();
    }

    /**
     * Called from the lock-all row. When every listed app is locked already it unlocks them all.
     */
    public void lockAll(View view) {
        boolean lockEverything = !isAllLocked();

        if (lockEverything) {
            securitySettings.putString(allApps, "Security", "applist");
        }
        else {
            securitySettings.putString("", "Security", "applist");
        }
        sendUpdateBroadcast();

        for (AppItem item : items) {
            item.visibility = lockEverything ? View.VISIBLE : View.INVISIBLE;
        }
        adapter.notifyDataSetChanged();
        updateLockAllState();
    }

    public boolean isAllLocked() {
        String applist = securitySettings.getString("", "Security", "applist");
        for (AppItem item : items) {
            if (!applist.contains(" " + item.packageName + " ")) return false;
        }
        return true;
    }

    public void updateLockAllState() {
        if (isAllLocked()) {
            lockAllState.setVisibility(View.VISIBLE);
        }
        else {
            lockAllState.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * AppListMonitor keeps its own copy of the applist and reloads it only on this broadcast.
     */
    public void sendUpdateBroadcast() {
        sendBroadcast(new Intent("nm.security.namooprotector.UPDATE_APPLIST").putExtra("updateApplist", true));
    }
}
