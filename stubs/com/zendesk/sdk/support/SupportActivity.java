/*
 * Stand-in for the Zendesk help-desk SDK's help-centre screen
 * (com.zendesk.sdk.support.SupportActivity), which cannot be had here. It shows a plain screen,
 * built in code, saying that this is the help centre; no articles are fetched.
 */
package com.zendesk.sdk.support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

public class SupportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Help Center");
        TextView textView = new TextView(this);
        textView.setText("Help Center");
        textView.setGravity(Gravity.CENTER);
        setContentView(textView);
    }
}
