/*
 * Stores in the static field email the first device account name that has the form of an e-mail
 * address; email stays "" if no name matches, there are no accounts or reading them fails.
 */
package com.melberen.culturalllibrary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

// Die E-Mail-Adresse des Kontos auf dem Gerät, für die Kontaktfelder der Webseiten
public class AccountsUtil {
    public static String email = "";

    public static void init(Context ctx) {
        try {
            for (Account account : AccountManager.get(ctx).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    email = account.name;
                    // Stops at the first match, so later matching accounts are never used.
                    return;
                }
            }
        } catch (Exception e) {
            CultLogger.addRecordToLog("AccountsUtil Exception e = " + e, "INFO", "AccountsUtil", "init", 0, ctx);
        }
    }
}
