/*
 * Shows the accrual rate from the locally stored panel at once, then fetches the activity score
 * from the server behind a progress dialog. The Bolts chain writes the score only when the request
 * succeeds. Its last step runs in every outcome: it dismisses the dialog and hands any failure to
 * UIUtil.processError.
 */
package com.alrarix.ovey.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.data.v1.ActivityFactor;
import com.alrarix.ovey.android.util.UIUtil;
import com.alrarix.ovey.android.widget.GaugeView;

/**
 * Accrual-rate screen: the rate on the gauge and the activity score it comes from. Opened from
 * the last coach mark ("coachmark" extra), it first shows a guide over the screen.
 */
public class AccRateActivity extends OveyActionBarActivity {

    GaugeView gaugeViewRate;
    TextView tvRate;
    TextView tvScore;

    @Override
    public boolean onSupportNavigateUp() {
        // Up only finishes, so the user returns to whichever screen opened this one instead of a
        // declared parent.
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.title_acc_rate);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_acc_rate);

        gaugeViewRate = (GaugeView) findViewById(R.id.gaugeViewRate);
        tvRate = (TextView) findViewById(R.id.textViewRate);
        tvScore = (TextView) findViewById(R.id.textViewScore);

        // The guide stays hidden unless the caller passes coachmark as true.
        if (getIntent().getBooleanExtra("coachmark", false)) {
            View guide = findViewById(R.id.textViewAccRateGuide);
            guide.setVisibility(View.VISIBLE);
            guide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // GONE rather than INVISIBLE, so the hidden guide no longer takes space in the
                    // layout.
                    v.setVisibility(View.GONE);
                }
            });
        }

        // The rate comes from the cached panel, not from the request below, so the gauge fills
        // before the network answers.
        gaugeViewRate.setPercent(OveyConfiguration.getInstance().getPanel().getAccrualRate(), tvRate);

        // The dialog is indeterminate and cancelable; cancelling it only hides it and does not
        // stop the request.
        final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.progress_wait_msg), true, true);
        OveyRestClient.getInstance().getActivityFactor().onSuccess(new Continuation<ActivityFactor, Void>() {
            @Override
            public Void then(Task<ActivityFactor> task) throws Exception {
                // onSuccess skips this step when the request failed and passes its error on to the
                // next step.
                tvScore.setText(String.valueOf(task.getResult().getScore()));
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                pd.dismiss();
                // A fault here may come from the request or from the score step above.
                if (task.isFaulted()) {
                    UIUtil.processError(AccRateActivity.this, task.getError());
                }
                return null;
            }
        });
    }
}
