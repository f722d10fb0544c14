/*
 * Verifies a cellphone number with a code sent by text message. The send button asks
 * OveyRestClient for a code; on success it registers an SMS receiver that copies a matched code
 * into the code field and starts a three-minute countdown. The verify button submits the number
 * and the code; on success it stores the verified number in the panel configuration, then either
 * closes or enters the main screen. The receiver and the timer are shared fields: the send path
 * creates them, the verify path cancels the timer, and onDestroy releases both.
 */
package com.alrarix.ovey.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.data.v1.Cellphone;
import com.alrarix.ovey.android.util.UIUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerificationActivity extends BaseAuthActivity {
	
	private Button mButtonSendCode;
	private Button mButtonVerify;
	private EditText mCellphoneEditText;
	private EditText mVerificationCodeEditText;
	private TextView mRemainTimeTextView;
	/**
	 * SMS receiver, created and registered at most once, on the first successful code request, and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver br;

	/**
	 * Seconds left in the countdown, reset to 180 on each successful send and decremented once per
	 * tick on the UI thread.
	 */
	int remainTime;
	/**
	 * Countdown timer; each resend cancels the previous one before replacing it, so only one
	 * counts down at a time.
	 */
	Timer timer;
	
	private View.OnClickListener mSendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			final ProgressDialog pd = ProgressDialog.show(v.getContext(), null, getString(R.string.progress_wait_msg), true, true);
			
			
			// The onSuccess block runs only when the request succeeded, while continueWith always
			// runs, so the dialog is dismissed in every case and errors from either the request or
			// the success block are reported.
			OveyRestClient.getInstance().requestVerificationCode(mCellphoneEditText.getText().toString())
				.onSuccess(new Continuation<Void, Void>() {
	
						public Void then(Task<Void> task) throws Exception {
							mButtonSendCode.setText("인증번호 재전송");
							Toast.makeText(v.getContext(), "인증번호가 전송되었습니다.", Toast.LENGTH_SHORT).show();

							// Fill in the code automatically from the incoming SMS
							if(br == null) {
								// Guarding on br keeps repeated resends from registering a second
								// receiver.
								br = new BroadcastReceiver() {
								    @Override
								    public void onReceive(Context context, Intent intent) 
								    {
								        final Bundle bundle = intent.getExtras();
								
								        // The SMS_RECEIVED broadcast carries the raw message PDUs
								        // under "pdus"; intents without them are ignored.
								        if (bundle != null&&bundle.get("pdus") != null) {
								
								            final Object[] pdusObj = (Object[]) bundle.get("pdus") ;
								            for (Object object : pdusObj) {
								                SmsMessage sm = SmsMessage.createFromPdu((byte[]) object);
								                String msg = sm.getDisplayMessageBody();
								                
								                // Each PDU is matched against the sms_pattern
								                // resource, and group(1) of its first match becomes
								                // the code, so a later matching PDU in the same
								                // broadcast overwrites an earlier one.
								                Pattern p = Pattern.compile(getString(R.string.sms_pattern), Pattern.MULTILINE);
								                Matcher m = p.matcher(msg);       
								                if( m.find() ) {
								                   String authcode = m.group(1);
								                   mVerificationCodeEditText.setText(authcode);
								                }
								            }
								        }
									}
								};
								registerReceiver(br,new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
							}
							
							// 60*3 = 180 seconds, shown as 3 minutes 0 seconds on the first tick.
							remainTime = 60*3;
							if(timer != null) timer.cancel();
							
							timer = new Timer();
							TimerTask timerTask = new TimerTask() {
								
								public void run() {
									// TimerTask runs on a background thread, so the field update
									// and the view change are posted to the UI thread.
									runOnUiThread(new Runnable() {
									    public void run() {

											// Each tick shows the current value and then
											// decrements it; for example 179 shows as 2 minutes 59
											// seconds, and on reaching 0 the timer is cancelled
											// after that last reading is shown.
											if(remainTime==0) {
												timer.cancel();
											}
											mRemainTimeTextView.setText(String.format("%d분 %d초", remainTime/60, remainTime%60));
											remainTime--;
										    
									    }
									});
								}
							};
							
							// First tick runs immediately, then one every 1000 ms.
							timer.schedule(timerTask, 0, 1000);
							return null;
						}
					}).continueWith(new Continuation<Void, Void>() {
						
						@Override
						public Void then(Task<Void> task) throws Exception {
							pd.dismiss();
						
							if(task.isFaulted()) {
								UIUtil.processError(v.getContext(), task.getError());
							}
							return null;
						}
					});
			
		}
	};
	
	private View.OnClickListener mVerifyClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			final ProgressDialog pd = ProgressDialog.show(v.getContext(), null, getString(R.string.progress_wait_msg), true, true);
			OveyRestClient.getInstance().verification(mCellphoneEditText.getText().toString(), mVerificationCodeEditText.getText().toString())
				.onSuccess(new Continuation<Cellphone, Void>() {
					@Override
					public Void then(Task<Cellphone> task) throws Exception {
						Toast.makeText(v.getContext(), "인증이 완료되었습니다.", Toast.LENGTH_SHORT).show();
						String cellphone = task.getResult().getCellphone();
						
						// The number returned by the server, not the typed text, is what gets
						// stored.
						OveyConfiguration.getInstance().getPanel().setCellphone(cellphone);
						if(timer != null) timer.cancel();
						// When started with a "cp" extra the activity just closes back to its
						// caller; otherwise enterMain continues to the main screen.
						if(getIntent().getStringExtra("cp") != null) {
							finish();
						}else {
							enterMain();
						}
						return null;
					}
				}).continueWith(new Continuation<Void, Void>() {
					
					@Override
					public Void then(Task<Void> task) throws Exception {
						pd.dismiss();
					
						if(task.isFaulted()) {
							UIUtil.processError(v.getContext(), task.getError());
						}
						return null;
					}
				});
		}
	};
	
	@Override
	public boolean onSupportNavigateUp() {
		finish();
		// Finishes before delegating, so up navigation always ends this screen whatever the
		// superclass returns.
		return super.onSupportNavigateUp();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_confirm);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.intro_verify);
		
		final TextView tvGuide = (TextView) findViewById(R.id.textViewGuide);
		tvGuide.setText(Html.fromHtml(getString(R.string.guide_confirm))); 
		
		mButtonSendCode = (Button) findViewById(R.id.buttonSendCode);
		mButtonSendCode.setOnClickListener(mSendClickListener);
		mButtonVerify = (Button) findViewById(R.id.buttonVerify);
		mButtonVerify.setOnClickListener(mVerifyClickListener);
		
		mCellphoneEditText = (EditText) findViewById(R.id.editTextCP);
		mVerificationCodeEditText = (EditText) findViewById(R.id.editTextCode);
		mRemainTimeTextView = (TextView) findViewById(R.id.textViewRemainTime);
		
		// Hands each input field to UIUtil together with its indicator image and the button it
		// governs; the code field uses a length of 6 and the codeno on/off drawables.
		UIUtil.setCellphoneVerification(mCellphoneEditText, (ImageView) findViewById(R.id.imageViewCP), findViewById(R.id.buttonSendCode));
		UIUtil.setLengthVerification(mVerificationCodeEditText, (ImageView) findViewById(R.id.imageViewCode), findViewById(R.id.buttonVerify), 
										R.drawable.codeno_icon_on, R.drawable.codeno_icon_off, 6);
		
		// A "cp" extra takes priority; only without it is the device's own line number read.
		if(getIntent().getStringExtra("cp") != null) {
			mCellphoneEditText.setText(getIntent().getStringExtra("cp"));
		}
		else {
			
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if(tm.getLine1Number()!=null) {
				// A leading country prefix is turned into a domestic one, for example "+8210..."
				// becomes "010...".
				mCellphoneEditText.setText(tm.getLine1Number().replace("+82","0"));
			}
		
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only if the send path created a receiver, since unregistering one that was
		// never registered throws.
		if(br != null) {
			unregisterReceiver(br);
		}
		if(timer != null) timer.cancel();
	}

}
