// Stand-in for Firebase's instance id (firebase-iid is not served here): the id and the token of this app.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
