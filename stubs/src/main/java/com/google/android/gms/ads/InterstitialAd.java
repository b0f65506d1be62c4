// Stand-in for the ad service's full-screen ad (com.google.android.gms.ads.InterstitialAd): it
// never has an ad loaded, so isLoaded() answers false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Always false, unlike a real loaded ad.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
