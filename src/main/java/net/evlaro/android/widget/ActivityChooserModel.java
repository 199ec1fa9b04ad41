/*
 * Keeps one model for each history file name. setIntent asks the package manager which activities
 * handle the intent and sorts them by stored choice counts. chooseActivity adds one to the chosen
 * activity's count and returns a copy of the intent aimed at it. Call setIntent first, because
 * indices refer to the order from the last setIntent call.
 */
package net.evlaro.android.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activities that can handle a share intent, the most often chosen first. How often each
 * was chosen is kept in a preferences file named by the history file name.
 */
public class ActivityChooserModel {
    /**
     * Cache shared across callers, keyed by history file name; the synchronized get is the only
     * place that reads or fills it.
     */
    private static final Map<String, ActivityChooserModel> models = new HashMap<>();

    private final Context context;
    private final SharedPreferences history;
    private Intent intent;
    private final List<ResolveInfo> activities = new ArrayList<>();

    public static synchronized ActivityChooserModel get(Context context, String historyFileName) {
        ActivityChooserModel model = models.get(historyFileName);
        if (model == null) {
            // The application context is stored, so a cached model never holds on to an activity.
            model = new ActivityChooserModel(context.getApplicationContext(), historyFileName);
            models.put(historyFileName, model);
        }
        return model;
    }

    private ActivityChooserModel(Context context, String historyFileName) {
        this.context = context;
        this.history = context.getSharedPreferences(historyFileName, Context.MODE_PRIVATE);
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
        activities.clear();
        if (intent != null) activities.addAll(context.getPackageManager().queryIntentActivities(intent, 0));
        // Sorts by b's count minus a's count, which puts the highest count first. For example, if
        // a has 3 and b has 5, the comparison gives 2, so b comes before a. Collections.sort is
        // stable, so equal counts keep the package manager's order.
        Collections.sort(activities, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo a, ResolveInfo b) {
                return history.getInt(key(b), 0) - history.getInt(key(a), 0);
            }
        });
    }

    public int getActivityCount() {
        return activities.size();
    }

    public ResolveInfo getActivity(int index) {
        return activities.get(index);
    }

    public int getActivityIndex(ResolveInfo activity) {
        return activities.indexOf(activity);
    }

    /** The share intent aimed at one activity; the choice is counted in the history. */
    public Intent chooseActivity(int index) {
        ResolveInfo chosen = activities.get(index);
        // The new count changes the order only at the next setIntent; the current list stays as it
        // is.
        history.edit().putInt(key(chosen), history.getInt(key(chosen), 0) + 1).apply();
        // A copy is aimed at the component, so the stored intent itself stays without a target.
        return new Intent(intent).setComponent(new ComponentName(chosen.activityInfo.packageName, chosen.activityInfo.name));
    }

    private static String key(ResolveInfo info) {
        // The key combines package and class name, so two activities of one package are counted
        // apart.
        return info.activityInfo.packageName + "/" + info.activityInfo.name;
    }
}
