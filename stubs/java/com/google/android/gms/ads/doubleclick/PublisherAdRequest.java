/*
 * Stand-in for the Google Mobile Ads SDK (not the real library): an ad request with its custom
 * targeting.
 */
package com.google.android.gms.ads.doubleclick;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PublisherAdRequest {
    final Map<String, List<String>> customTargeting;

    private PublisherAdRequest(Map<String, List<String>> customTargeting) {
        this.customTargeting = customTargeting;
    }

    public static final class Builder {
        private final Map<String, List<String>> customTargeting = new LinkedHashMap<String, List<String>>();

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, values);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(new LinkedHashMap<String, List<String>>(customTargeting));
        }
    }
}
