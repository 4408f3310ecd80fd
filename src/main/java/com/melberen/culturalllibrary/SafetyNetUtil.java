/*
 * Checks the device with SafetyNet in two chained asynchronous steps: first whether app
 * verification is on, then, only if it is, the list of harmful apps. The listener is called
 * exactly once on every path.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;

import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

// Virenprüfung über SafetyNet: ist "Apps überprüfen" an, und welche gefährlichen Apps meldet das Gerät?
public class SafetyNetUtil {
    public interface SafetyNetReadyListener {
        /**
         * apps is null whenever success is false; an empty list means the device reported no
         * harmful apps.
         */
        void onFinished(boolean success, List<HarmfulAppsData> apps);
    }

    // Das Ergebnis kommt auf dem UI-Thread (Listener ohne Activity: die an eine Activity gebundenen brauchen die
    // Support-Fragmente, die die App nicht hat); success ist false, wenn "Apps überprüfen" aus ist.
    public static void safetyNetCheck(final Activity activity, final SafetyNetReadyListener listener) {
        SafetyNet.getClient(activity).isVerifyAppsEnabled().addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>() {
            @Override
            public void onComplete(Task<SafetyNetApi.VerifyAppsUserResponse> task) {
                // getResult is reached only when the task succeeded, because || stops at the first
                // true test.
                if (!task.isSuccessful() || !task.getResult().isVerifyAppsEnabled()) {
                    listener.onFinished(false, null);
                    return;
                }
                SafetyNet.getClient(activity).listHarmfulApps().addOnCompleteListener(new OnCompleteListener<SafetyNetApi.HarmfulAppsResponse>() {
                    @Override
                    public void onComplete(Task<SafetyNetApi.HarmfulAppsResponse> appsTask) {
                        // A failed second step reports false with null, just like a disabled
                        // setting, so callers cannot tell the two cases apart.
                        listener.onFinished(appsTask.isSuccessful(), appsTask.isSuccessful() ? appsTask.getResult().getHarmfulAppsList() : null);
                    }
                });
            }
        });
    }
}
