package com.alrarix.ovey.android.Push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.alrarix.ovey.android.R;
import com.alrarix.ovey.android.SplashActivity;
import com.alrarix.ovey.android.util.NotifyUtil;

/**
 * Shows an incoming push as a dialog over the lock screen and also posts a notification that opens
 * the same tab.
 */
public class PushPopupActivity extends Activity {

    private String msg;

    private int tabNumberToGo;
    private String title;
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Turn ON the Screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // initData must run first, because the dialog and the notification read the fields it
        // sets.
        initData();
        showDialog();
        notifyOveyPush();
    }

    private void initData() {
        int type = getIntent().getIntExtra("type", 0);
        msg = getIntent().getStringExtra("msg");
        title = getString(R.string.app_name);
        text = msg;

        // The expected format is a title, a space, then text in parentheses at the end. For
        // example, "Survey (New one)" gives title "Survey" and text "New one". Without '(', or with
        // it first or last, the title stays the app name and the text is the whole message.
        if (!TextUtils.isEmpty(msg)) {
            int pos = msg.lastIndexOf('(');
            if (pos > 0 && pos < msg.length() - 1) {
                title = msg.substring(0, pos - 1);
                text = msg.substring(pos + 1, msg.length() - 1);
            }

            // Types 1 and 2 open tab 2 and type 3 opens tab 1. Any other type opens tab 0, and so
            // does an empty message.
            tabNumberToGo = 0;
            if (type == 1 || type == 2) {
                tabNumberToGo = 2;
            } else if (type == 3) {
                tabNumberToGo = 1;
            }
        }
    }

    private void showDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.app_name);
        // The dialog shows the whole raw message, not the split title and text.
        adb.setMessage(msg);
        adb.setPositiveButton("열기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PushPopupActivity.this, SplashActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("tab", tabNumberToGo);
                startActivity(intent);

                // This also clears the notification posted by this activity.
                NotifyUtil.cancelAll();
                finish();
            }
        });
        adb.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // The dialog cannot be cancelled, so the activity ends only through one of the buttons.
        adb.setCancelable(false);
        adb.show();
    }

    private void notifyOveyPush() {
        Intent i = new Intent(this, SplashActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("tab", tabNumberToGo);
        // One request code per tab: with flags 0 an existing PendingIntent keeps its old extras.
        PendingIntent pi = PendingIntent.getActivity(this, tabNumberToGo, i, 0);

        // The same "type" extra is passed here as surveyNo.
        int surveyNo = getIntent().getIntExtra("type", 0);
        NotifyUtil.notifyOveyPush(pi, surveyNo, title, text);
    }

}
