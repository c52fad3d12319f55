// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: loading an ad only marks
// it loaded and tells the listener; nothing is fetched or shown. Members keep the names the app calls.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /** Adds a targeting keyword; the stand-in fetches nothing, so it keeps none. */
        public Builder addKeyword(String keyword) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
