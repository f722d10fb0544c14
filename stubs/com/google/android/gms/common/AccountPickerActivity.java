/*
 * Stand-in for the Google Play services account chooser used to resolve a sign-in, which cannot
 * be had here. It lists the device's AccountManager accounts of type "com.google"; the one the
 * user clicks becomes the app's default Google account (kept in the "gms_stub_account"
 * SharedPreferences file) and the activity finishes with RESULT_OK. With no such account it
 * finishes at once with RESULT_CANCELED.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AccountPickerActivity extends Activity implements AdapterView.OnItemClickListener {
    public static final String ACCOUNT_TYPE = "com.google";

    private static final String PREFS_NAME = "gms_stub_account";
    private static final String KEY_DEFAULT_ACCOUNT = "default_account";

    private Account[] mAccounts;

    /**
     * Returns the chosen default account's name while that account is still on the device, else
     * null.
     */
    public static String getDefaultAccount(Context context) {
        String name = getPrefs(context).getString(KEY_DEFAULT_ACCOUNT, null);
        if (name != null) {
            for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
                if (account.name.equals(name)) {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * A null name clears the default account.
     */
    public static void setDefaultAccount(Context context, String name) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (name == null) {
            editor.remove(KEY_DEFAULT_ACCOUNT);
        } else {
            editor.putString(KEY_DEFAULT_ACCOUNT, name);
        }
        editor.commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        if (mAccounts.length == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        String[] names = new String[mAccounts.length];
        for (int i = 0; i < mAccounts.length; i++) {
            names[i] = mAccounts[i].name;
        }
        setTitle("Choose an account");
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Account account = mAccounts[position];
        setDefaultAccount(this, account.name);

        Intent data = new Intent();
        data.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        data.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        setResult(RESULT_OK, data);
        finish();
    }
}
