/*
 * Creates an AES key in the Android Keystore that needs user authentication and initialises a
 * cipher with it. That cipher goes to FingerprintManager, so only a recognised fingerprint unlocks
 * the key. Every outcome, including a failed key setup, reaches the caller through the single
 * listener method.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

// Identifizieren mit dem Fingerabdruck, mit einem Schlüssel im Android-Keystore, der nur nach dem Fingerabdruck gilt.
public class FingerprintAuth {
    static final String KEY_NAME = "cultFingerprintKey";

    public interface FingerprintAuthReadyListener {
        // errorCode 0 bei Erfolg oder einem Fehler ohne Code; errorString nie null
        void onFinished(boolean success, int errorCode, String errorString);
    }

    /**
     * Each call generates the key under KEY_NAME again, replacing any key with that alias.
     * schluesselFehler is the text the listener gets when key or cipher setup fails; cancel lets
     * the caller stop the scan.
     */
    public void startAuth(Context ctx, FingerprintManager manager, CancellationSignal cancel, final FingerprintAuthReadyListener listener,
                          String schluesselFehler) {
        Cipher cipher;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded with null before keys can be read from it.
            keyStore.load(null);
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            generator.generateKey();
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // Encrypt mode is used because it needs no IV from the caller; the init binds the
            // cipher to the authentication-bound key.
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(KEY_NAME, null));
        } catch (Exception e) {
            CultLogger.addRecordToLog("FingerprintAuth Exception e = " + e, "INFO", "FingerprintAuth", "startAuth", 0, ctx);
            listener.onFinished(false, 0, schluesselFehler);
            return;
        }
        // Flags are 0, and a null handler delivers the callbacks on the main looper.
        manager.authenticate(new FingerprintManager.CryptoObject(cipher), cancel, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A null error text becomes "", keeping the listener's promise that errorString is
                // never null.
                listener.onFinished(false, errorCode, errString == null ? "" : errString.toString());
            }

            @Override
            public void onAuthenticationFailed() {
                // A single unmatched finger reports failure with code 0 while the sensor keeps
                // listening, so the listener can be called several times during one scan.
                listener.onFinished(false, 0, "");
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                listener.onFinished(true, 0, "");
            }
        }, null);
    }
}
