/*
 * Copies each key and value of the agent's current consent strings into a list of consent entries.
 */
package com.flurry.sdk.ads;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryConsent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ConsentCollector {

    /**
     * Always returns a new list, never null; it stays empty when there is no consent object or
     * when its map is null or empty.
     */
    public static List<ConsentEntry> collectConsents() {
        List<ConsentEntry> consentEntries = new ArrayList<>();

        FlurryConsent flurryConsent = FlurryAgent.getFlurryConsent();
        if (null != flurryConsent) {
            Map<String, String> consentStrings = flurryConsent.getConsentStrings();
            if (null != consentStrings && !consentStrings.isEmpty()) {
                for (Map.Entry<String, String> consentEntryEntry : consentStrings.entrySet()) {
                    ConsentEntry consentEntry = new ConsentEntry();
                    consentEntry.key = consentEntryEntry.getKey();
                    consentEntry.value = consentEntryEntry.getValue();
                    consentEntries.add(consentEntry);
                }
            }
        }

        return consentEntries;
    }
}
