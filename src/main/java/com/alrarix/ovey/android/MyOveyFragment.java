/*
 * Shows the signed-in user's "my page": profile, activity counts, money totals and an accrual-rate
 * gauge. Each time the fragment resumes or becomes visible it fetches a MyPageInfo from
 * OveyRestClient and fills the views from it and from the stored Panel. After the first successful
 * fill it may run a chain of three full-window coach-mark overlays. Each overlay is removed on tap
 * before the next is added, and the last one opens AccRateActivity. Taps on the stat rows open
 * other screens, or swap in OveyShopFragment.
 */
package com.alrarix.ovey.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.data.v1.Activity;
import com.alrarix.ovey.android.data.v1.MyPageInfo;
import com.alrarix.ovey.android.data.v1.Panel;
import com.alrarix.ovey.android.data.v1.Profile;
import com.alrarix.ovey.android.util.HttpsCompatUtil;
import com.alrarix.ovey.android.util.UIUtil;
import com.alrarix.ovey.android.widget.GaugeView;

import java.util.Calendar;

public class MyOveyFragment extends Fragment implements OnClickListener {

	/**
	 * Host activity, set in onCreateView. It is used for the action bar height, the drawer's name
	 * line, the back-press hook and the activity's own coach-mark view.
	 */
	MainActivity mainActivity;

	RelativeLayout layoutRate;

	GaugeView gaugeViewRate;

    TextView tvRate;
    TextView tvNameEmail;
    TextView tvAddress;
    TextView tvGender;
    TextView tvAge;
    ImageView ivAddress;
    ImageView ivGender;
    ImageView ivAge;

    TextView tvTotalAnswer;
    TextView tvGreatAnswer;
    TextView tvRecommendee;
    TextView tvOveyMoney;
    TextView tvTotalSaving;
    TextView tvTotalPurchase;

    TextView buttonUpdatePanel;

    /**
     * Holds whichever overlay is currently in the window. Each showCoachMark step reassigns it, so
     * the back-press Runnable and the click handlers always remove the latest one.
     */
    View coachMark;
    View layoutProfile;

    /**
     * Assigned by updateContents from the most recent fetch; the first two coach-mark steps read
     * its name, so they must run after updateContents.
     */
    Profile profile;


    /**
     * First overlay step: it installs the back-press hook for the whole chain, then adds an
     * overlay whose top frame ends where the profile block begins.
     */
    void showCoachMark1() {
        // Back press removes the overlay only while it is on screen; once none is showing, the
        // press falls through to the activity's normal back handling.
        mainActivity.onBackPressedListener =
                new Runnable() {
                    @Override
                    public void run() {
                        if(coachMark != null && coachMark.isShown()) {
                            ViewManager vm = (ViewManager) coachMark.getParent();
                            vm.removeView(coachMark);
                        } else {
                            mainActivity.onBackPressed();
                        }
                    }
                };

        coachMark = getLayoutInflater(null).inflate(R.layout.coachmark2_1, null);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();

        // Offsets the top frame by action bar height plus the profile block's top within the
        // fragment view, e.g. 56 + 120 = 176 px, so the uncovered area lines up with the profile.
        // This reads layout positions, so it relies on the fragment view already being laid out.
        coachMark.findViewById(R.id.frameTop).getLayoutParams().height = appCompatActivity.getSupportActionBar().getHeight() + layoutProfile.getTop();

        TextView tvGuide = (TextView) coachMark.findViewById(R.id.textViewGuide);
        tvGuide.setText(Html.fromHtml(String.format(getString(R.string.guide_coachmark2_1), profile.getName())));
        // Tapping anywhere on the overlay detaches it and advances to step two.
        coachMark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewManager vm = (ViewManager) coachMark.getParent();
                vm.removeView(coachMark);
                showCoachMark2();
            }
        });

        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // addContentView stacks the overlay on top of the window's existing content at full size,
        // so the fragment underneath stays in place but is covered.
        getActivity().getWindow().addContentView(coachMark, params);
    }

    /**
     * Second step: same pattern, but the top frame reaches the profile block's bottom, uncovering
     * the area just below it.
     */
    void showCoachMark2() {
        coachMark = getLayoutInflater(null).inflate(R.layout.coachmark2_2, null);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();

        coachMark.findViewById(R.id.frameTop).getLayoutParams().height = appCompatActivity.getSupportActionBar().getHeight() + layoutProfile.getBottom();

        TextView tvGuide = (TextView) coachMark.findViewById(R.id.textViewGuide);
        tvGuide.setText(Html.fromHtml(String.format(getString(R.string.guide_coachmark2_2), profile.getName())));
        coachMark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewManager vm = (ViewManager) coachMark.getParent();
                vm.removeView(coachMark);
                showCoachMark3();
            }
        });

        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getActivity().getWindow().addContentView(coachMark, params);
    }

    /**
     * Last step: it uncovers the rate gauge row. The top frame covers only the action bar, and the
     * bottom frame starts below the action bar plus the rate layout's height.
     */
    void showCoachMark3() {
        coachMark = getLayoutInflater(null).inflate(R.layout.coachmark2_3, null);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();

        coachMark.findViewById(R.id.frameTop).getLayoutParams().height = appCompatActivity.getSupportActionBar().getHeight();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) coachMark.findViewById(R.id.frameBottom).getLayoutParams();
        layoutParams.topMargin = appCompatActivity.getSupportActionBar().getHeight() + layoutRate.getHeight();

        TextView tvGuide = (TextView) coachMark.findViewById(R.id.textViewGuide);
        tvGuide.setText(Html.fromHtml(String.format(getString(R.string.guide_coachmark2_3))));
        coachMark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewManager vm = (ViewManager) coachMark.getParent();
                vm.removeView(coachMark);
                // Passes coachmark=true so AccRateActivity can tell it was opened from this guide;
                // the plain rate-row tap omits the extra.
                startActivity(new Intent(getActivity(), AccRateActivity.class).putExtra("coachmark", true));
            }
        });

        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getActivity().getWindow().addContentView(coachMark, params);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast assumes this fragment is always hosted by MainActivity; other code here uses
		// MainActivity-only fields.
		mainActivity = (MainActivity) getActivity();

        if(mainActivity.getSupportActionBar() != null) {
            mainActivity.getSupportActionBar().setTitle(R.string.tab_mypage);
        }

		View view = getLayoutInflater(null).inflate(R.layout.myovey, null);

		layoutRate = (RelativeLayout) view.findViewById(R.id.layoutRate);
		layoutRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AccRateActivity.class));
			}
		});

		gaugeViewRate = (GaugeView) view.findViewById(R.id.gaugeViewRate);

		tvRate = (TextView) view.findViewById(R.id.textViewRate);
        tvNameEmail = (TextView) view.findViewById(R.id.textViewNameEmail);
        tvAddress = (TextView) view.findViewById(R.id.textViewAddress);
        tvGender = (TextView) view.findViewById(R.id.textViewGender);
        tvAge = (TextView) view.findViewById(R.id.textViewAge);
        ivAddress = (ImageView) view.findViewById(R.id.imageViewAddress);
        ivGender = (ImageView) view.findViewById(R.id.imageViewGender);
        ivAge = (ImageView) view.findViewById(R.id.imageViewAge);

        tvTotalAnswer = (TextView) view.findViewById(R.id.textViewTotalSurvey);
        tvGreatAnswer = (TextView) view.findViewById(R.id.textViewGoodSurvey);
        tvRecommendee = (TextView) view.findViewById(R.id.textViewRecommend);
        tvOveyMoney = (TextView) view.findViewById(R.id.textViewOveyMoney);
        tvTotalSaving = (TextView) view.findViewById(R.id.textViewTotalEarned);
        tvTotalPurchase = (TextView) view.findViewById(R.id.textViewTotalUsed);

        buttonUpdatePanel = (TextView) view.findViewById(R.id.buttonUpdatePanel);
		// This fragment is the listener for the update button and all six stat rows; onClick
		// dispatches on view id.
		buttonUpdatePanel.setOnClickListener(this);
        view.findViewById(R.id.layoutTotalSurvey).setOnClickListener(this);
        view.findViewById(R.id.layoutGoodSurvey).setOnClickListener(this);
        view.findViewById(R.id.layoutRecommend).setOnClickListener(this);
        view.findViewById(R.id.layoutOveyMoney).setOnClickListener(this);
        view.findViewById(R.id.layoutTotalEarned).setOnClickListener(this);
        view.findViewById(R.id.layoutTotalUsed).setOnClickListener(this);

        // Kept so the coach-mark steps can measure the profile block's top and bottom.
        layoutProfile = view.findViewById(R.id.layoutProfile);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refetches on every resume so counts and money reflect changes made in screens opened
		// from here.
		loadData();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			loadData();
		}
	}

	/**
	 * Latest server response; updateContents reads both its profile and activity parts.
	 */
	private MyPageInfo mMypageInfo;
	public void loadData() {

        // Indeterminate and cancelable, so the user can dismiss the spinner with back without
        // stopping the request.
        final ProgressDialog pd = ProgressDialog.show(getActivity(), null, getString(R.string.progress_wait_msg), true, true);

        OveyRestClient restClient = OveyRestClient.getInstance();
		Task<MyPageInfo> task = restClient.getMyPageInfo();
		// onSuccess runs only when the fetch succeeded; an exception thrown in updateContents
		// faults the chained task instead of escaping.
		task.onSuccess(new Continuation<MyPageInfo, Void>() {
			@Override
			public Void then(Task<MyPageInfo> task) throws Exception {
				mMypageInfo = task.getResult();
				updateContents();
				return null;
			}
		}).continueWith(new Continuation<Void, Void>() {
			@Override
			public Void then(Task<Void> task) throws Exception {


				pd.dismiss();
				if (task.isFaulted()) {
					UIUtil.processError(getActivity(), task.getError());
				}

				return null;
			}
		});
	}

	/**
	 * Fills all views from mMypageInfo plus the locally stored Panel (email and accrual rate),
	 * then decides whether any coach mark should appear.
	 */
	private void updateContents() throws InterruptedException {

        profile = mMypageInfo.getProfileInfo();
        Panel panel = OveyConfiguration.getInstance().getPanel();
        // With no profile, only the email is shown and the gender, age and address views keep
        // their previous content.
        if (profile != null) {

            buttonUpdatePanel.setText(getString(R.string.btn_update_panel));

            mainActivity.leftDrawer.setNameEmail(profile.getName() + " " + panel.getEmail());
            tvNameEmail.setText(profile.getName() + " " + panel.getEmail());

            tvAddress.setText(profile.getArea());
            ivAddress.setImageResource(R.drawable.myovey_gps_icon);

            // Gender codes other than 1 (male label) or 2 (female label) leave the gender text and
            // icon untouched.
            switch(profile.getGender()){
                case 1:
                    tvGender.setText("남성");
                    ivGender.setImageResource(R.drawable.myovey_male_icon);
                    break;
                case 2:
                    tvGender.setText("여성");
                    ivGender.setImageResource(R.drawable.myovey_female_icon);
                    break;
            }

            Calendar birth = Calendar.getInstance();
            Calendar today = Calendar.getInstance();
            // getBirth is treated as epoch milliseconds; only the year field is used afterwards.
            birth.setTimeInMillis(profile.getBirth());

            // age counted with the birth year as one
            int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR) + 1;

            // Integer division picks the decade: an age of 25 gives 2, the twenties label. Ages 0
            // to 19 share the teens label, and 60 or more falls to the default branch.
            switch(age / 10) {
                case 0:
                case 1:
                    tvAge.setText("10대");
                    ivAge.setImageResource(R.drawable.myovey_10s_icon);
                    break;
                case 2:
                    tvAge.setText("20대");
                    ivAge.setImageResource(R.drawable.myovey_20s_icon);
                    break;
                case 3:
                    tvAge.setText("30대");
                    ivAge.setImageResource(R.drawable.myovey_30s_icon);
                    break;
                case 4:
                    tvAge.setText("40대");
                    ivAge.setImageResource(R.drawable.myovey_40s_icon);
                    break;
                case 5:
                    tvAge.setText("50대");
                    ivAge.setImageResource(R.drawable.myovey_50s_icon);
                    break;
                default:
                    tvAge.setText("60대 이상");
                    ivAge.setImageResource(R.drawable.myovey_60s_icon);
                    break;
            }
        } else {
            tvNameEmail.setText(panel.getEmail());
        }

		Activity activity = mMypageInfo.getActivityInfo();
        tvTotalAnswer.setText(String.valueOf(activity.getTotalAnswer()));
        tvGreatAnswer.setText(String.valueOf(activity.getTotalGreatAnswer()));
        tvRecommendee.setText(String.valueOf(activity.getTotalRecommendee()));
        // "%,d" inserts locale grouping separators, e.g. 1234567 becomes "1,234,567"; the three
        // money values use this while the counts above are plain.
        tvOveyMoney.setText(String.format("%,d", activity.getCash()));
        tvTotalSaving.setText(String.format("%,d", activity.getTotalSaving()));
        tvTotalPurchase.setText(String.format("%,d", activity.getTotalPurchase()));

        // The gauge is handed tvRate so it can update that label along with the needle.
        gaugeViewRate.setPercent(panel.getAccrualRate(), tvRate);

        // If MainActivity is in the middle of its own guide at the coachmark1_3 step, that overlay
        // is resized to start at the profile block and added here, once this page has data.
        if(mainActivity.coachMark != null && mainActivity.coachMark.getId() == R.id.coachmark1_3) {
            mainActivity.coachMark.findViewById(R.id.frameTop).getLayoutParams().height = mainActivity.getSupportActionBar().getHeight() + layoutProfile.getTop();
            ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mainActivity.getWindow().addContentView(mainActivity.coachMark, params);
        } else if (OveyConfiguration.getInstance().getCoachMark() == OveyConfiguration.COACH_MARK_BEFORE_2) {
            OveyConfiguration.getInstance().setCoachMark(OveyConfiguration.COACH_MARK_AFTER_2);
            OveyConfiguration.getInstance().saveConfig();
            showCoachMark1();
        }
	}

    @Override
    public void onClick(View v) {
        // Total and good survey rows share one destination; ids not listed here do nothing.
        switch(v.getId()) {
            case R.id.buttonUpdatePanel:
                startActivity(new Intent(getActivity(), SurveyWebViewActivity.class).putExtra("url", HttpsCompatUtil.getSurveyUrl(getString(R.string.url_profile_first))));
                break;
            case R.id.layoutTotalSurvey:
            case R.id.layoutGoodSurvey:
                startActivity(new Intent(getActivity(), SurveyHistoryActivity.class));
                break;
            case R.id.layoutTotalEarned:
                startActivity(new Intent(getActivity(), WebViewActivity.class)
                        .putExtra("url", HttpsCompatUtil.getPanelUrl(getString(R.string.url_cashlog)))
                        .putExtra("title", getString(R.string.title_cashlog)));
                break;
            case R.id.layoutRecommend:
                startActivity(new Intent(getActivity(), WebViewActivity.class)
                        .putExtra("url", HttpsCompatUtil.getPanelUrl(getString(R.string.url_recommendeelist)))
                        .putExtra("title", getString(R.string.title_recommendeelist)));
                break;
            case R.id.layoutOveyMoney:
                // Replaces this fragment inside MainActivity's content frame rather than starting
                // a new activity, and is not added to the back stack.
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new OveyShopFragment()).commit();
                break;
            case R.id.layoutTotalUsed:
                startActivity(new Intent(getActivity(), WebViewActivity.class)
                        .putExtra("url", HttpsCompatUtil.getOveyShopUrl(getString(R.string.url_buylist)))
                        .putExtra("title", getString(R.string.title_buylist)));
                break;
        }
    }
}
