/*
 * Stand-in for the Google+ API (com.google.android.gms.plus.Plus), which is not served anywhere.
 * The signed-in account is the default Google account chosen in the stand-in account chooser
 * (com.google.android.gms.common.AccountPickerActivity).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.AccountPickerActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api<PlusOptions> API = new Api<PlusOptions>();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Accounts AccountApi = new Accounts();

    private Plus() {
    }

    public static final class PlusOptions {
        private PlusOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    public static final class Accounts {
        private Accounts() {
        }

        /**
         * Reads the saved default account without checking that the client is connected, unlike
         * Google Play services, which requires a connected client.
         */
        public String getAccountName(GoogleApiClient client) {
            return AccountPickerActivity.getDefaultAccount(client.getContext());
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            AccountPickerActivity.setDefaultAccount(client.getContext(), null);
        }
    }
}
