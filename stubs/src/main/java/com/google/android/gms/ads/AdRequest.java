// Stand-in for the ad service's ad request (com.google.android.gms.ads.AdRequest): it carries
// nothing, since the stand-in service never fetches an ad.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
