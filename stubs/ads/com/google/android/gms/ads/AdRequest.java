// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: loading an ad only marks
// it loaded and tells the listener; nothing is fetched or shown. Members keep the names the app calls.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
    private final Set<String> keywords;

    private AdRequest(Set<String> keywords) {
        this.keywords = keywords;
    }

    public static class Builder {
        private final Set<String> keywords = new HashSet<>();

        /** Adds a targeting keyword. */
        public Builder a(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdRequest a() {
            return build();
        }

        public AdRequest build() {
            return new AdRequest(new HashSet<>(keywords));
        }
    }
}
