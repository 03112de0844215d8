package com.zennolio.ekonomi.sabyan.el.oum;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN. The real AdManager fronts an ad service that is not part of this app. This one shows
 * no ad: the ad layout stays empty.
 */
public class AdManager {

    /**
     * Would load an ad into adLayout; shows nothing.
     */
    public static void show(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would reload the ads when a screen comes back; does nothing.
     */
    public static void refresh() {
    }
}
