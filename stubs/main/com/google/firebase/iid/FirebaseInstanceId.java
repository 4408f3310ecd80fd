// Stand-in for Firebase's instance id service (firebase-iid is not served here), a push service: the token is made
// from the app's package name, so each app gets its own.
package com.google.firebase.iid;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class FirebaseInstanceId {
    private static Context context;

    // The messaging service registers the app's context when it starts.
    public static void init(Context ctx) {
        context = ctx;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Every call fails until FirebaseMessagingService.onCreate has run init; the library has
        // its default app set up at process start, without that service.
        if (context == null) {
            return Tasks.forException(new IllegalStateException("FirebaseApp is not initialized"));
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + "|fcm").getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            final String id = hex.substring(0, 22);
            final String token = id + ":" + hex.substring(22);
            return Tasks.forResult(new InstanceIdResult() {
                public String getId() {
                    return id;
                }

                public String getToken() {
                    return token;
                }
            });
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
