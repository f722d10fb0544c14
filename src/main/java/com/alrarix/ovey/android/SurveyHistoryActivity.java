package com.alrarix.ovey.android;

import android.os.Bundle;

import com.alrarix.ovey.android.util.HttpsCompatUtil;

/**
 * The user's survey history page, opened from the activity totals of My page.
 */
public class SurveyHistoryActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url", HttpsCompatUtil.getSurveyUrl(getString(R.string.url_survey_history)))
                .putExtra("title", getString(R.string.title_survey_history));
        super.onCreate(savedInstanceState);
    }
}
