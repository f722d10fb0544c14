/*
 * Settings tab. Two switches mirror OveyConfiguration's push vibrate and sound flags and save each
 * change as soon as it is made. Five text entries share a single onClick switch. The test push and
 * logout entries call OveyRestClient and report a failed Task through UIUtil.processError; the
 * other entries only open their screens. A successful logout also ends the Facebook session and
 * restarts the task with TutorialActivity as its only screen.
 */
package com.alrarix.ovey.android;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.IntentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.sns.FacebookManager;
import com.alrarix.ovey.android.util.UIUtil;

/**
 * Settings tab: push vibrate and sound switches, a test push, and the account entries (change
 * info, withdraw, help, log out).
 */
public class SettingFragment extends Fragment implements OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host activity to be an OveyActionBarActivity.
        OveyActionBarActivity activity = ((OveyActionBarActivity) getActivity());
        // The check covers a host whose theme has no action bar.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(R.string.title_setting);
        }

        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        // The final local lets both listeners share the one configuration instance.
        final OveyConfiguration config = OveyConfiguration.getInstance();
        CompoundButton switchVibrate = (CompoundButton) view.findViewById(R.id.switchVibratePush);
        // The state is set before the listener is attached, so the initial value does not trigger
        // a save.
        switchVibrate.setChecked(config.isVibratePush());
        switchVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setVibratePush(isChecked);
                // Each toggle is saved at once; NotifyUtil reads these flags when it builds the
                // next push notification.
                config.saveConfig();
            }
        });
        CompoundButton switchSound = (CompoundButton) view.findViewById(R.id.switchSoundPush);
        switchSound.setChecked(config.isSoundPush());
        switchSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setSoundPush(isChecked);
                config.saveConfig();
            }
        });

        // The fragment is the listener for all five entries, and their ids must match the cases in
        // onClick.
        view.findViewById(R.id.textViewTestPush).setOnClickListener(this);
        view.findViewById(R.id.textViewChangeInfo).setOnClickListener(this);
        view.findViewById(R.id.textViewWithdraw).setOnClickListener(this);
        view.findViewById(R.id.textViewHelp).setOnClickListener(this);
        view.findViewById(R.id.textViewLogout).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewTestPush:
                requestTestPush();
                break;
            case R.id.textViewChangeInfo:
                startActivity(new Intent(getActivity(), ChangeInfoActivity.class));
                break;
            case R.id.textViewWithdraw:
                startActivity(new Intent(getActivity(), WithdrawActivity.class));
                break;
            case R.id.textViewHelp:
                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;
            case R.id.textViewLogout:
                logout();
                break;
        }
    }

    /**
     * The server pushes the message to this device; like any push it reads "title (text)".
     */
    private void requestTestPush() {
        // No progress dialog is shown here. The toast confirms only that the server accepted the
        // request, not that the push arrived.
        OveyRestClient.getInstance().requestTestPush(getString(R.string.msg_test_push)).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isFaulted()) {
                    UIUtil.processError(getActivity(), task.getError());
                } else {
                    Toast.makeText(getActivity(), R.string.msg_test_push_requested, Toast.LENGTH_SHORT).show();
                }
                return null;
            }
        });
    }

    /**
     * OveyRestClient.logout clears the stored user only when the server accepts it; then the
     * Facebook session is closed too and the tutorial becomes the only screen.
     */
    private void logout() {
        // The dialog is cancelable, and closing it does not stop the logout request.
        final ProgressDialog pd = ProgressDialog.show(getActivity(), null, getString(R.string.progress_wait_msg), true, true);
        OveyRestClient.getInstance().logout().continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // The dialog is dismissed before branching, so it closes on success and on
                // failure.
                pd.dismiss();
                if (task.isFaulted()) {
                    UIUtil.processError(getActivity(), task.getError());
                } else {
                    // The Facebook session is closed only after the server logout succeeds; after
                    // a fault the user stays logged in everywhere.
                    FacebookManager.logout();
                    // makeRestartActivityTask clears the current task and starts TutorialActivity
                    // as its root, so back cannot return to logged-in screens.
                    startActivity(IntentCompat.makeRestartActivityTask(new ComponentName(getActivity(), TutorialActivity.class)));
                }
                return null;
            }
        });
    }
}
