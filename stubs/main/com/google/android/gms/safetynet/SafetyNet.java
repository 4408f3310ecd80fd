// Stand-in for Google Play Services' SafetyNet (play-services-safetynet is not served here): gives the client.
package com.google.android.gms.safetynet;

import android.content.Context;

public class SafetyNet {
    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
