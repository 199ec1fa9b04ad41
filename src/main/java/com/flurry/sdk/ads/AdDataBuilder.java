/*
 * Builds the pieces of an ad request payload out of the module's live state. It snapshots device
 * orientation, a rounded location, cached parameter keys, encoded asset entries, frequency caps,
 * stream view counts and reportable stream items into plain entry objects. It also binds a fetch
 * request to the components of the matching ad unit. Apart from the id counter, the helpers share
 * no state of their own, but getAdComponents changes the configured components in place. The
 * frequency-cap and stream managers are told to update before they are read.
 */
package com.flurry.sdk.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;

import com.flurry.android.FlurryAdModule;
import com.flurry.sdk.ParamCacheStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AdDataBuilder {
    private static final String logTag = AdDataBuilder.class.getSimpleName();

    /**
     * Shared by the whole process and starting at 0, so the first nextId() returns 1;
     * incrementAndGet is atomic, so concurrent callers never receive the same id.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    public static int nextId() {
        return idCounter.incrementAndGet();
    }

    /**
     * A null spec gives null; otherwise the five fields are copied into the public spec type.
     */
    public static com.flurry.android.FlurryAdSpec toFlurryAdSpec(AdSpec adSpec) {
        return adSpec == null ? null : new com.flurry.android.FlurryAdSpec(adSpec.width, adSpec.height, adSpec.name, adSpec.label, adSpec.description);
    }

    public static Orientation getOrientation() {
        int orientation = DeviceInfo.getOrientation();
        // Only the platform's portrait and landscape constants are mapped; any other value, such
        // as undefined, becomes UNKNOWN.
        return orientation == Configuration.ORIENTATION_PORTRAIT ? Orientation.PORTRAIT : orientation == Configuration.ORIENTATION_LANDSCAPE ? Orientation.LANDSCAPE : Orientation.UNKNOWN;
    }

    @SuppressLint({"NewApi"})
    public static LocationInfo getLocation2() {
        LocationInfo locationInfo = new LocationInfo();
        LocationProvider locationProvider = LocationProvider.getInstance();
        Location location = null;
        locationLookup:
        if (locationProvider.overrideLocation != null) {
            location = locationProvider.overrideLocation;
        } else {
            if (locationProvider.trackingEnabled) {
                Context context = FlurryAdModule.getInstance().getApplicationContext();
                // Without any location permission the lookup ends here and nothing is logged
                if (!LocationProvider.hasFineLocationPermission(context) && context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    break locationLookup;
                }
                String locationProviderType = null;
                // Only fine permission selects a provider. With coarse permission alone, the
                // provider stays null and location stays null, even if lastLocation holds an
                // earlier fix.
                if (LocationProvider.hasFineLocationPermission(context)) {
                    locationProviderType = LocationProvider.getBestProvider();
                }

                if (locationProviderType != null) {
                    Location l = locationProvider.getLastKnownLocation(locationProviderType);
                    if (l != null) {
                        // Only non-null readings replace the cached fix, so a provider that
                        // returns nothing falls back to the previous reading.
                        locationProvider.lastLocation = l;
                    }
                    location = locationProvider.lastLocation;
                }
            }
            Logger.log(4, LocationProvider.logTag, "getLocation() = " + location);
        }

        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            float accuracy = location.getAccuracy();
            long time = location.getTime();
            double altitude = location.getAltitude();
            float bearing = location.getBearing();
            float speed = location.getSpeed();
            // These stay 0 below API level 26, where the accuracy accessors used below are not
            // available on Location.
            float verticalAccuracy = 0.0F;
            float bearingAccuracy = 0.0F;
            float speedAccuracy = 0.0F;
            boolean bearingAndSpeedAccuracyIncluded = false;
            if (BuildCompat.isAtLeast(Build.VERSION_CODES.O)) {
                // The flag is true only when both bearing and speed accuracy are present, while
                // vertical accuracy is copied either way.
                bearingAndSpeedAccuracyIncluded = location.hasBearingAccuracy() && location.hasSpeedAccuracy();
                verticalAccuracy = location.getVerticalAccuracyMeters();
                bearingAccuracy = location.getBearingAccuracyDegrees();
                speedAccuracy = location.getSpeedAccuracyMetersPerSecond();
            }

            // Every numeric field except time is rounded to this one precision before it leaves
            // the device.
            int precision = LocationProvider.getPrecision();
            locationInfo.latitude = DataUtil.round(latitude, precision);
            locationInfo.longitude = DataUtil.round(longitude, precision);
            locationInfo.accuracy = (float) DataUtil.round(accuracy, precision);
            // The timestamp is kept exact, because rounding milliseconds would shift the fix time.
            locationInfo.time = time;
            locationInfo.altitude = DataUtil.round(altitude, precision);
            locationInfo.verticalAccuracy = (float) DataUtil.round(verticalAccuracy, precision);
            locationInfo.bearing = (float) DataUtil.round(bearing, precision);
            locationInfo.speed = (float) DataUtil.round(speed, precision);
            locationInfo.bearingAndSpeedAccuracyIncluded = bearingAndSpeedAccuracyIncluded;
            locationInfo.bearingAccuracy = (float) DataUtil.round(bearingAccuracy, precision);
            locationInfo.speedAccuracy = (float) DataUtil.round(speedAccuracy, precision);
        }

        return locationInfo;
    }

    public static List<String> getCachedKeys() {
        List<String> cachedKeys = new ArrayList<>();

        // Only the top-level asset names are returned, not the inner parameter maps; a null or
        // empty cache gives an empty list.
        HashMap<String, Map<String, String>> permCache = ParamCacheStore.getInstance().getEntries();
        if (permCache != null && !permCache.isEmpty()) {
            for (String assetName : permCache.keySet()) {
                cachedKeys.add(assetName);
            }
        }
        return cachedKeys;
    }

    public static List<CacheEntry> getParamEntries() {
        List<CacheEntry> cacheEntries = new ArrayList<>();

        // The map must hold Integer keys and byte[] values, since the raw entries are cast
        // directly; each value is stored in encoded text form.
        for (Map.Entry entry : AdHelper.AssetMapProvider.getAssetMap().entrySet()) {
            CacheEntry cacheEntry = new CacheEntry();
            cacheEntry.key = (Integer) entry.getKey();
            cacheEntry.value = DataUtil.encodeBytes((byte[]) entry.getValue());
            cacheEntries.add(cacheEntry);
        }

        return cacheEntries;
    }

    public static List<FreqCapEntry> getFreqCaps() {
        List<FreqCapEntry> freqCapEntries = new ArrayList<>();
        FlurryAdModule.getInstance().getFreqCapManager().update();
        for (FreqCap freqCap : FlurryAdModule.getInstance().getFreqCapManager().getFreqCaps()) {
            FreqCapEntry freqCapEntry = new FreqCapEntry();
            freqCapEntry.capId = freqCap.capId;
            freqCapEntry.capType = freqCap.capType;
            freqCapEntry.streamCapDuration = freqCap.streamCapDuration;
            freqCapEntry.expiration = freqCap.expiration;
            freqCapEntry.viewCount = freqCap.viewCount;
            freqCapEntry.capLimit = freqCap.capLimit;
            // Unlike the fields copied directly around it, the remaining count is computed by the
            // cap at the moment of the snapshot.
            freqCapEntry.remainingCount = freqCap.getRemainingCount();
            freqCapEntry.capDuration = freqCap.capDuration;
            freqCapEntry.durationType = freqCap.durationType;
            freqCapEntry.lastViewedTime = freqCap.lastViewedTime;
            freqCapEntries.add(freqCapEntry);
        }
        return freqCapEntries;
    }

    public static List<AdStreamEntry> getAdStreamInfos() {
        List<AdStreamEntry> adStreamEntries = new ArrayList<>();

        // With no stream manager, an empty list is returned instead of null.
        if (FlurryAdModule.getInstance().getAdStreamInfoManager() == null) {
            return adStreamEntries;
        }
        FlurryAdModule.getInstance().getAdStreamInfoManager().update();
        for (AdStreamInfo adStreamInfo : FlurryAdModule.getInstance().getAdStreamInfoManager().getAdStreamInfos()) {
            AdStreamEntry adStreamEntry = new AdStreamEntry();
            adStreamEntry.streamId = adStreamInfo.streamId;
            adStreamEntry.viewCount = adStreamInfo.viewCount;
            adStreamEntry.lastShownTime = adStreamInfo.lastShownTime;
            adStreamEntries.add(adStreamEntry);
        }
        return adStreamEntries;
    }

    /**
     * Emits one stream per group, holding only its reportable items, and drops groups that have
     * none. For example, a group with three items of which one is reportable yields a one-item
     * stream, and a group with no reportable items is omitted. A null group name becomes "".
     */
    public static List<AdStream> buildAdStreams(List<AdStreamGroup> adStreamGroups) {
        List<AdStream> adStreams = new ArrayList<>();

        for (AdStreamGroup adStreamGroup : adStreamGroups) {
            AdStream adStream = new AdStream();
            adStream.groupId = adStreamGroup.groupId;
            adStream.groupName = adStreamGroup.groupName == null ? "" : adStreamGroup.groupName;

            List<AdStreamItem> adStreamItems = new ArrayList<>();
            // Iteration holds the group's monitor, so it is excluded from other code that
            // synchronizes on the same group while items are read.
            synchronized (adStreamGroup) {
                for (AdItem adItem : adStreamGroup.items) {
                    if (adItem.reportable) {
                        AdStreamItem adStreamItem = new AdStreamItem();
                        adStreamItem.name = adItem.name;
                        adStreamItem.timestamp = adItem.timestamp;

                        Map<String, String> itemProperties = adItem.properties;
                        // Copying the map means later changes to the item's properties do not
                        // reach the built entry; properties must not be null, as putAll rejects a
                        // null map.
                        Map<String, String> itemPropsCopy = new HashMap<>();
                        itemPropsCopy.putAll(itemProperties);
                        adStreamItem.properties = itemPropsCopy;

                        adStreamItems.add(adStreamItem);
                    }
                }
            }
            adStream.items = adStreamItems;

            if (adStreamItems.size() > 0) {
                adStreams.add(adStream);
            }
        }
        return adStreams;
    }

    /**
     * Looks up the ad unit by the request's ad space name and returns an empty list if the config,
     * units, unit or component list is missing. Otherwise it returns the unit's own list, after
     * stamping this request and its event params onto each component and variant in place.
     * adFetchRequest must be non-null.
     */
    public static List<AdComponent> getAdComponents(AdConfig adConfig, AdFetchRequest adFetchRequest) {
        List<AdComponent> emptyAdComponents = new ArrayList<>();
        if (adConfig == null || adConfig.adUnits == null) {
            return emptyAdComponents;
        }

        String adName = adFetchRequest.adObject.adSpaceName;
        AdUnit adUnit = adConfig.adUnits.get(adName);
        if (adUnit == null || adUnit.components == null) {
            return emptyAdComponents;
        }

        for (AdComponent component : adUnit.components) {
            //set the AdFetchRequest for each component and variant
            component.descriptor.fetchRequest = adFetchRequest;
            mergeEventParams(component.descriptor.params, adFetchRequest.eventParams);

            // Group components also carry keyed variant lists, and each variant is bound to the
            // request the same way.
            if (component instanceof AdComponentGroup) {
                for (List<AdVariant> variants : ((AdComponentGroup) component).variantsByKey.values()) {
                    for (AdVariant variant : variants) {
                        mergeEventParams(variant.params, adFetchRequest.eventParams);
                        variant.fetchRequest = adFetchRequest;
                    }
                }
            }
        }

        return adUnit.components;
    }

    /**
     * Touches only maps that contain the marker key. Event params are copied over, overwriting
     * equal keys, and then the marker is removed, so a second call on the same map does nothing.
     * For example, {EVENT_PARAMS_MACRO=x, a=1} with {a=2, b=3} becomes {a=2, b=3}. A null event
     * map just drops the marker.
     */
    private static void mergeEventParams(Map<String, String> componentParams, Map<String, String> eventParams) {
        if (componentParams == null || !componentParams.containsKey("EVENT_PARAMS_MACRO")) {
            return;
        }

        if (eventParams != null) {
            componentParams.putAll(eventParams);
        }

        componentParams.remove("EVENT_PARAMS_MACRO");
    }
}
