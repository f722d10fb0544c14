/*
 * A navigation drawer view that inflates left_drawer into itself and caches its gauge, two text
 * views and eight menu rows. It offers setters for the rate gauge and the profile text. Its
 * setOnClickListener override passes one listener to the drawer and to every row, so the caller
 * tells clicks apart by the clicked view.
 */
package com.alrarix.ovey.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrarix.ovey.android.widget.GaugeView;

public class LeftDrawer extends LinearLayout {
	private GaugeView gaugeViewRate;
	private TextView tvRate, tvNameEmail;
	private RelativeLayout myOvey, newSurvey, survey, rec, goods, oveyShop, home, setting;
	
	public LeftDrawer(Context context) {
		super(context);
		initialize();
	}

	public LeftDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	/**
	 * Both constructors call this, and the inflated children are attached to this LinearLayout, so
	 * the lookups in initView find them.
	 */
	private void initialize() {
		LayoutInflater.from(getContext()).inflate(R.layout.left_drawer, this);
		initView();
	}

	private void initView() {
		gaugeViewRate = (GaugeView)findViewById(R.id.left_drawer_percent_view);
		// The gauge gets a fixed opaque ARGB color.
		gaugeViewRate.setColor(0xFF323A45);
		tvRate = (TextView)findViewById(R.id.textViewRate);
		
		tvNameEmail = (TextView)findViewById(R.id.left_drawer_profile);
		survey = (RelativeLayout)findViewById(R.id.left_drawer_survey);
		goods = (RelativeLayout)findViewById(R.id.left_drawer_goods);
		rec =(RelativeLayout)findViewById(R.id.left_drawer_rec);
		home = (RelativeLayout)findViewById(R.id.left_drawer_home);
		myOvey = (RelativeLayout)findViewById(R.id.left_drawer_myovey);
		newSurvey = (RelativeLayout)findViewById(R.id.left_drawer_new_survey);
		oveyShop = (RelativeLayout)findViewById(R.id.left_drawer_ovey_shop);
		setting = (RelativeLayout)findViewById(R.id.left_drawer_setting);
	}
	
	public void initControls(int percent, String nameEmail) {
		// tvRate is handed to the gauge together with the percent.
		gaugeViewRate.setPercent(percent, tvRate);
		
		tvNameEmail.setText(nameEmail);
	}
	
	public void setNameEmail(String nameEmail) {
		tvNameEmail.setText(nameEmail);
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// Calls super as well, so taps on the drawer's own background reach the same listener as
		// the eight rows.
		super.setOnClickListener(listener);
		survey.setOnClickListener(listener);
		goods.setOnClickListener(listener);
		rec.setOnClickListener(listener);
		home.setOnClickListener(listener);
		myOvey.setOnClickListener(listener);
		newSurvey.setOnClickListener(listener);
		oveyShop.setOnClickListener(listener);
		setting.setOnClickListener(listener);
	}
}
