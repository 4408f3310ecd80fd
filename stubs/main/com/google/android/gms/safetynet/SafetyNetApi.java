// Stand-in for Google Play Services' SafetyNet (play-services-safetynet is not served here): the answers of the client.
package com.google.android.gms.safetynet;

import java.util.List;

public interface SafetyNetApi {
    class VerifyAppsUserResponse {
        private final boolean enabled;

        VerifyAppsUserResponse(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isVerifyAppsEnabled() {
            return enabled;
        }
    }

    class HarmfulAppsResponse {
        private final List<HarmfulAppsData> apps;

        HarmfulAppsResponse(List<HarmfulAppsData> apps) {
            this.apps = apps;
        }

        public List<HarmfulAppsData> getHarmfulAppsList() {
            return apps;
        }
    }
}
