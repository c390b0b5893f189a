package com.elrorio.framework.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities so they can all be closed at once (logout).
 */
public final class FinishActivityManager {

    private static FinishActivityManager manager;

    private final List<Activity> activities = new ArrayList<>();

    private FinishActivityManager() {
    }

    public static synchronized FinishActivityManager getManager() {
        if (manager == null) {
            manager = new FinishActivityManager();
        }
        return manager;
    }

    public synchronized void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    /**
     * Removes the activity and finishes it unless it is already finishing or destroyed (it is
     * called from onDestroy, also when the activity is only being recreated).
     */
    public synchronized void finishActivity(Activity activity) {
        activities.remove(activity);
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.finish();
        }
    }

    public synchronized void finishAllActivity() {
        List<Activity> open = new ArrayList<>(activities);
        activities.clear();
        for (Activity activity : open) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
