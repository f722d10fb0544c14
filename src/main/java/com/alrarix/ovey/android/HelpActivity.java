/*
 * Shows the support SDK's help screen with an action-bar Up arrow that simply closes it.
 */
package com.alrarix.ovey.android;

import android.os.Bundle;

import com.zendesk.sdk.support.SupportActivity;

public class HelpActivity extends SupportActivity {

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
