// Stand-in for Google Play Services' SafetyNet client, a device service that is absent here. It reports Verify Apps
// as switched on and, as harmful apps, those a test hands it (none otherwise).
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class SafetyNetClient {
    /**
     * Static: every client sees the last list set; the library asks the device's Verify Apps
     * service instead.
     */
    private static List<HarmfulAppsData> harmfulApps = new ArrayList<>();

    // Only for tests: the harmful apps the device reports from now on.
    public static void setHarmfulApps(List<HarmfulAppsData> apps) {
        harmfulApps = new ArrayList<>(apps);
    }

    public Task<SafetyNetApi.VerifyAppsUserResponse> isVerifyAppsEnabled() {
        return Tasks.forResult(new SafetyNetApi.VerifyAppsUserResponse(true));
    }

    public Task<SafetyNetApi.HarmfulAppsResponse> listHarmfulApps() {
        return Tasks.forResult(new SafetyNetApi.HarmfulAppsResponse(new ArrayList<>(harmfulApps)));
    }
}
