/*
 * Stand-in for the Facebook SDK's login screen, which cannot sign anyone in here. It lists the
 * device's AccountManager accounts of type "com.facebook.auth.login" (Session.ACCOUNT_TYPE); the
 * one the user clicks is returned with RESULT_OK (its name in AccountManager.KEY_ACCOUNT_NAME).
 * With no such account it finishes at once with RESULT_CANCELED.
 */
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AccountLoginActivity extends Activity implements AdapterView.OnItemClickListener {

    private Account[] mAccounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccounts = AccountManager.get(this).getAccountsByType(Session.ACCOUNT_TYPE);
        if (mAccounts.length == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        String[] names = new String[mAccounts.length];
        for (int i = 0; i < mAccounts.length; i++) {
            names[i] = mAccounts[i].name;
        }
        setTitle("Log in with Facebook");
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra(AccountManager.KEY_ACCOUNT_NAME, mAccounts[position].name);
        setResult(RESULT_OK, data);
        finish();
    }
}
