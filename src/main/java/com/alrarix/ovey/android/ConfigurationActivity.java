/*
 * Shows a form of URL fields and a change button. Pressing the button asks the OveyConfiguration
 * singleton to save its configuration. The singleton is also fetched once during onCreate, before
 * any click can happen.
 */
package com.alrarix.ovey.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ConfigurationActivity extends Activity {

	private EditText baseUrl;
	private EditText homeUrl;
	private EditText myPageUrl;
	private EditText oveyShopUrl;
	private EditText surveyUrl;
	private Button changeBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_activity);
		
		baseUrl = (EditText) findViewById(R.id.baseUrlEditText);
		homeUrl = (EditText) findViewById(R.id.homeUrlEditText);
		myPageUrl = (EditText) findViewById(R.id.myPageUrlEditText);
		surveyUrl = (EditText) findViewById(R.id.surveyUrlEditText);
		oveyShopUrl = (EditText) findViewById(R.id.oveyShopUrlEditText);
		changeBtn = (Button) findViewById(R.id.changeBtn);
		
		// The returned instance is not kept; the click handler fetches it again each time.
		OveyConfiguration.getInstance();

		changeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OveyConfiguration config = OveyConfiguration.getInstance();
				config.saveConfig();
			}
		});
	}
}
