/*
 * Gson maps the top-level "activities" array into Activity objects.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * activitystream.json.
 */
public class ActivityFeed extends BaseModel {

    /**
     * Empty, not null, when the key is absent.
     */
    @SerializedName("activities")
    private List<Activity> activities = new ArrayList<>();

    public List<Activity> getActivities() {
        return activities;
    }
}
