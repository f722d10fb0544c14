/*
 * Lets a user recover an account on two swipeable pages: the first finds the login email and the
 * second requests a new password. The activity binds a ViewPager to action-bar tabs, keeps the two
 * in sync in both directions, and opens on the page named by the "tab" intent extra.
 * PlaceholderFragment builds either page from its section number and wires its buttons to
 * OveyRestClient calls that return Bolts tasks. Each request shows a cancelable progress dialog
 * and handles success in onSuccess. It then always dismisses the dialog in continueWith and
 * reports any fault through UIUtil.processError.
 */
package com.alrarix.ovey.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.IntentCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.data.AuthInfo;
import com.alrarix.ovey.android.data.AuthMethod;
import com.alrarix.ovey.android.data.AuthResponseCode;
import com.alrarix.ovey.android.data.v1.Email;
import com.alrarix.ovey.android.util.UIUtil;

import java.util.Locale;

public class FindAccountActivity extends OveyActionBarActivity implements
		ActionBar.TabListener {
	
	/**
	 * The Up arrow enabled in onCreate closes this screen instead of navigating to a parent
	 * activity, and returning true marks the event as handled.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		finish();
		
		return true;
	}
	
    /**
     * Built once in onCreate, it supplies the two pages and their tab titles.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Both tab selection and page swipes move this pager.
     */
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_find_account);

        // Declared final so the page-change listener below can select tabs on it.
        final ActionBar actionBar = getSupportActionBar();

        // Specify that tabs should be displayed in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        actionBar.setTitle(R.string.title_find_account);
        
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Create the adapter that will return a fragment for each of the sections
        // of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // When swiping between different sections, select the corresponding tab.
        // We can also use ActionBar.Tab#select() to do this if we have a reference to the
        // Tab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Mirrors a swipe onto the tab bar, while onTabSelected does the reverse, so the
                // tab index and the page index stay equal.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by the adapter.
            // Also specify this Activity object, which implements the TabListener interface, as the
            // listener for when this tab is selected.
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }
        
        // This is the page index to open, and it is 0 (find email) when the extra is absent; for
        // example "tab" = 1 opens the password page, and ViewPager clamps values outside 0..1.
        int tab = getIntent().getIntExtra("tab", 0);
        mViewPager.setCurrentItem(tab);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    /**
     * Nothing is needed when a tab loses focus or is tapped again, because the pager already shows
     * the matching page.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Maps 0-based pager positions to fragments and upper-cased tab titles, while the section
     * number given to each fragment is 1-based.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 becomes section 1 (the find-email form), and position 1 becomes section 2,
         * which onCreateView treats as the password form.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // The page count is fixed at two, and getPageTitle and the fragment's switch cover
            // exactly positions 0 and 1, so adding a page means extending all three.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Upper-casing uses the device locale, so that locale's case rules apply to the
            // titles.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_find_email).toUpperCase(l);
                case 1:
                    return getString(R.string.title_find_password).toUpperCase(l);
            }
            // Reached only for positions beyond getCount.
            return null;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fraagment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Only the views of the inflated page get assigned, so on the email page the password-page
         * fields stay null and the reverse; each listener is attached only to its own page's
         * button.
         */
        private Button mFindEmailButton, mSmsButton, mEmailButton;
        private EditText editTextCpId, editTextName, editTextEmailId, editTextPhone, editTextEmail;

        /**
         * The section number travels in the arguments bundle, so it survives when the framework
         * re-creates the fragment through the empty constructor.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The framework needs this public no-argument constructor on restore, so all state comes
         * from getArguments.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView;
            
            // Section 1 builds the find-email form, and any other number, in practice 2, builds
            // the password form with its SMS and email options.
            switch(getArguments().getInt(ARG_SECTION_NUMBER)) {
            case 1:
            	rootView = inflater.inflate(R.layout.intro_find_email, container, false);
            	
            	mFindEmailButton = (Button)rootView.findViewById(R.id.buttonFindEmail);
            	mFindEmailButton.setOnClickListener(mFindEmailButtonClickListener);
            	
            	editTextCpId = (EditText)rootView.findViewById(R.id.editTextCpId);
            	editTextName = (EditText)rootView.findViewById(R.id.editTextName);
            	
            	UIUtil.setLengthVerification(editTextCpId, (ImageView)rootView.findViewById(R.id.imageViewCpId), null, R.drawable.phone_icon_on, R.drawable.phone_icon_off, 4);
        		UIUtil.setLengthVerification(editTextName, (ImageView)rootView.findViewById(R.id.imageViewName), null, R.drawable.name_icon_on, R.drawable.name_icon_off, 2);
            	
            	break;
            default:
            	rootView = inflater.inflate(R.layout.intro_find_password, container, false);
            	
            	TextView tvSms = (TextView)rootView.findViewById(R.id.textViewSms);
            	// The guide strings carry HTML markup, which is rendered as styled text.
            	tvSms.setText(Html.fromHtml(getString(R.string.guide_find_password_sms)));
            	TextView tvEmail = (TextView)rootView.findViewById(R.id.textViewEmail);
            	tvEmail.setText(Html.fromHtml(getString(R.string.guide_find_password_email)));
            	
            	mSmsButton = (Button)rootView.findViewById(R.id.buttonSms);
            	mSmsButton.setOnClickListener(mSmsButtonClickListener);
            	
            	mEmailButton = (Button)rootView.findViewById(R.id.buttonEmail);
            	mEmailButton.setOnClickListener(mEmailButtonClickListener);
            	
            	editTextEmailId = (EditText)rootView.findViewById(R.id.editTextEmailId);
            	editTextPhone = (EditText)rootView.findViewById(R.id.editTextPhone);
            	editTextEmail = (EditText)rootView.findViewById(R.id.editTextEmail);
            	
            	UIUtil.setLengthVerification(editTextEmailId, (ImageView)rootView.findViewById(R.id.imageViewEmailId), null, R.drawable.email_icon_on, R.drawable.email_icon_off, 4);
        		UIUtil.setCellphoneVerification(editTextPhone, (ImageView)rootView.findViewById(R.id.imageViewPhone), null);
        		UIUtil.setEmailVerification(editTextEmail, (ImageView)rootView.findViewById(R.id.imageViewEmail), null);
            	
            	break;
            }
            
            return rootView;
        }
        
        private View.OnClickListener mFindEmailButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// One field takes either a phone number or a user id: text matching the
				// cellphone_pattern resource is sent as cp with id empty, and anything else is
				// sent as id with cp empty.
				String cpId = editTextCpId.getText().toString();
				String cp = "";
				String id = "";
				if(cpId.matches(getString(R.string.cellphone_pattern)))
					cp = cpId;
				else
					id = cpId;
				// The dialog is indeterminate and cancelable, so the user can back out, and the
				// continueWith step below dismisses it whatever the outcome.
				final ProgressDialog pd = ProgressDialog.show(v.getContext(), null, getString(R.string.progress_wait_msg), true, true);
				OveyRestClient.getInstance().findEmail(cp, id, editTextName.getText().toString())
					.onSuccess(new Continuation<Email, Void>() {
						@Override
						public Void then(Task<Email> task) throws Exception {
							// Runs only when findEmail succeeded, and the found address is both
							// shown in the dialog and carried into the login screen.
							final String email = task.getResult().getEmail();
							String message = "회원님의 이메일은 " + email + "입니다. 로그인을 원하시면 이동 버튼을 눌러주세요.";
							
					        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					        alertDialog.setMessage(message);
					        alertDialog.setPositiveButton("이동", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Pre-fills the login screen with the found email and
									// AuthMethod.ALRARIX, with no password.
									final AuthInfo authInfo = new AuthInfo(email, null, null, AuthMethod.ALRARIX);
									final Intent intent = new Intent(getActivity(), LoginActivity.class);
					                // makeRestartActivityTask clears the current task, so
					                // LoginActivity becomes its root and this screen leaves the
					                // back stack.
					                startActivity(IntentCompat.makeRestartActivityTask(intent.getComponent())
					                		.putExtra("AuthInfo", authInfo));
								}
							});
					        // Cancel only closes the dialog and leaves the user on this page.
					        alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					        alertDialog.show();
							
							return null;
						}
					}).continueWith(new Continuation<Void, Void>() {
						@Override
						public Void then(Task<Void> task) throws Exception {
							// Runs after success, failure or cancellation alike; a fault covers
							// both a failed request and an exception thrown inside the onSuccess
							// block, and it is reported with a no-matching-account message and
							// AuthResponseCode.NO_USER.
							pd.dismiss();
							if(task.isFaulted())
								UIUtil.processError(getActivity(), task.getError(), "일치하는 계정이 존재하지 않습니다.", AuthResponseCode.NO_USER);
							
							return null;
						}
					});

			}
		};
		
		private View.OnClickListener mSmsButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// One field takes either an email or an id: text containing "@" is sent as email
				// with id null, and anything else as id with email null, so "a@b" goes as email
				// and "abc" as id.
				String emailId = editTextEmailId.getText().toString();
				String email = null;
				String id = null;
				if(emailId.contains("@"))
					email = emailId;
				else
					id = emailId;
				final ProgressDialog pd = ProgressDialog.show(v.getContext(), null, getString(R.string.progress_wait_msg), true, true);
				// The phone number is sent as typed, and on success a toast says that a temporary
				// password was texted to that phone.
				OveyRestClient.getInstance().findPassword(email, id, editTextPhone.getText().toString())
					.onSuccess(new Continuation<Void, Void>() {
						@Override
						public Void then(Task<Void> task) throws Exception {
							Toast.makeText(getActivity(), "임시 비밀번호를 휴대전화번호로 발송하였습니다. 문자메세지함을 확인하세요.", Toast.LENGTH_SHORT).show();
							
							return null;
						}
					}).continueWith(new Continuation<Void, Void>() {
						@Override
						public Void then(Task<Void> task) throws Exception {
							// Does the same cleanup as the find-email form: dismiss the dialog,
							// then report any fault with the no-matching-account message for
							// NO_USER.
							pd.dismiss();
							if(task.isFaulted())
								UIUtil.processError(getActivity(), task.getError(), "일치하는 계정이 존재하지 않습니다.", AuthResponseCode.NO_USER);
							
							return null;
						}
					});

			}
		};
		
		private View.OnClickListener mEmailButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The email is sent as typed, and it is final so the success toast can echo it,
				// showing the user where the reset link went.
				final String email = editTextEmail.getText().toString();
				final ProgressDialog pd = ProgressDialog.show(v.getContext(), null, getString(R.string.progress_wait_msg), true, true);
				OveyRestClient.getInstance().resetPassword(email)
					.onSuccess(new Continuation<Void, Void>() {
						@Override
						public Void then(Task<Void> task) throws Exception {
							Toast.makeText(getActivity(), email + "(으)로 비밀번호 재설정 링크를 보내드렸습니다.", Toast.LENGTH_SHORT).show();
							
							return null;
						}
					}).continueWith(new Continuation<Void, Void>() {
						@Override
						public Void then(Task<Void> task) throws Exception {
							// Dismisses the dialog on every outcome, and a fault is reported with
							// a message that the email does not exist, tied to NO_USER.
							pd.dismiss();
							if(task.isFaulted())
								UIUtil.processError(getActivity(), task.getError(), "존재하지 않는 이메일입니다.", AuthResponseCode.NO_USER);
							
							return null;
						}
					});

			}
		};
    }
}
