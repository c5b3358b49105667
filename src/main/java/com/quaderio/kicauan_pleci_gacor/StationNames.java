package com.quaderio.kicauan_pleci_gacor;

import android.content.Context;

/**
 * Names of what a screen plays, for the share text when no track is known. The app has one
 * station: itself.
 */
public final class StationNames {

    private StationNames() {
    }

    public static int getDefaultStationId(Context context) {
        // Always 0; getStationName ignores the id, so any id gives the app's name.
        return 0;
    }

    public static String getStationName(Context context, int stationId) {
        return context.getString(R.string.app_name);
    }
}
