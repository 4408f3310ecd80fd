/*
 * Registers and removes a system proximity alert around a given point. Both calls use the same
 * broadcast PendingIntent from getIntent, so removal matches the alert set earlier. A missing
 * location permission when setting the alert is only logged.
 */
package com.melberen.culturalllibrary;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

// Näherungsalarm am Theater: beim Betreten des Umkreises kommt der Broadcast com.melberen.proximity.
public class CultLocationManager {
    static final String PROXIMITY_ACTION = "com.melberen.proximity";

    /**
     * Expiration -1 keeps the alert registered until removeProximityAlert is called with an equal
     * PendingIntent.
     */
    public static void setupProximityAlert(Context ctx, double lat, double lon, float radius) {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            lm.addProximityAlert(lat, lon, radius, -1, getIntent(ctx));
        } catch (SecurityException e) {
            CultLogger.addRecordToLog("CultLocationManager Exception e = " + e, "INFO", "CultLocationManager", "setupProximityAlert", 0, ctx);
        }
    }

    public static void removeProximityAlert(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        lm.removeProximityAlert(getIntent(ctx));
    }

    /**
     * Request code 0 and the package-bound intent make every call yield an equal PendingIntent,
     * which lets removeProximityAlert find the registered alert.
     */
    static PendingIntent getIntent(Context ctx) {
        return PendingIntent.getBroadcast(ctx, 0, new Intent(PROXIMITY_ACTION).setPackage(ctx.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
    }
}
