// Stand-in for the ad service's banner view (not served here): an empty view group that shows
// nothing and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /** Fetches nothing: the banner stays empty. */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
