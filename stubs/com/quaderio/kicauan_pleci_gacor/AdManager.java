package com.quaderio.kicauan_pleci_gacor;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and keeps the ad
 * space hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void resetAdState() {
    }
}
