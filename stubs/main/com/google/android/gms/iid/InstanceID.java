// Stand-in for the GCM instance id service (play-services-iid, discontinued and not served here), a push service.
// The token is made from the app's package name, the sender and the scope, so each app and sender gets its own.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class InstanceID {
    private final String packageName;

    private InstanceID(String packageName) {
        this.packageName = packageName;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getPackageName());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null) {
            throw new IOException("INVALID_PARAMETERS");
        }
        try {
            // Here the token is the first 20 hash bytes in hex, 40 characters, with extras
            // ignored; the library gets it from the server.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((packageName + "|" + authorizedEntity + "|" + scope).getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (int i = 0; i < 20; i++) {
                token.append(String.format("%02x", hash[i]));
            }
            return token.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
