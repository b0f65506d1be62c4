// Stand-in for the ad service's banner view (com.google.android.gms.ads.AdView): the app's code
// runs against it, but no ad is ever loaded, so the banner stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Fetches no ad, unlike the real AdView.
     */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
