/*
 * Stand-in for Google Play services' token source (com.google.android.gms.auth.GoogleAuthUtil),
 * which cannot be had here. It makes up a fresh random token ("google-" + UUID) on each call for a
 * Google account (type "com.google") that is in AccountManager, and fails for any other account.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.UUID;

public final class GoogleAuthUtil {
    private static final String ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account name given");
        }
        return getToken(context, new Account(accountName, ACCOUNT_TYPE), scope);
    }

    public static String getToken(Context context, Account account, String scope) throws GoogleAuthException {
        if (ACCOUNT_TYPE.equals(account.type)) {
            for (Account deviceAccount : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
                if (deviceAccount.equals(account)) {
                    return "google-" + UUID.randomUUID();
                }
            }
        }
        throw new GoogleAuthException("Unknown account: " + account.name);
    }
}
