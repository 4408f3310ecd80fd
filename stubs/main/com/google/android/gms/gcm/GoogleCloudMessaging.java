// Stand-in for Google Cloud Messaging (play-services-gcm, discontinued and not served here): the scope constant that
// the app asks InstanceID for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
