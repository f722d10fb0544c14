/*
 * Hosts the app's main screen: a left navigation drawer that swaps fragments in one content frame
 * or opens web pages, plus a first-run coach-mark tour. onCreate sends the user to the splash
 * screen when no panel is configured; otherwise it registers for push, builds the drawer in
 * initialize and shows the starting tab in initFragment. Drawer taps, the launch tab and the last
 * tour step all go through the private onClick(int) or the same fragment replace. The coachMark
 * field holds whichever tour overlay is current, so back presses can remove it before they close
 * the drawer or ask to exit.
 */
package com.alrarix.ovey.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.facebook.AppEventsLogger;
import com.alrarix.ovey.android.Push.PushRegistrationManager;
import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.data.v1.AccrualRate;
import com.alrarix.ovey.android.data.v1.Badge;
import com.alrarix.ovey.android.data.v1.Panel;
import com.alrarix.ovey.android.util.HttpsCompatUtil;

public class MainActivity extends OveyActionBarActivity implements View.OnClickListener {

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	public LeftDrawer leftDrawer;

	private FragmentManager fragmentManager;
	private Fragment oveyShopFragment;
	private Fragment homeFragment;
	private Fragment surveyListFragment;
	private Fragment settingFragment;
	private MyOveyFragment myOveyFragment;

	private View layoutSurveyBadge;
	private View layoutGoodsBadge;
	private TextView tvSurveyBadge;
	private TextView tvGoodsBadge;
	View coachMark;
	Runnable onBackPressedListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// If either static activity reference is null, the NullPointerException is swallowed
			// so startup still continues.
			LoginActivity.activity.finish();
		} catch (Exception e) {}
		try {
			TutorialActivity.activity.finish();
		} catch (Exception e) {}
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_);

		// Without a panel the screen cannot be built, so it closes and starts the splash screen
		// instead, and initialize and initFragment are skipped.
		if (OveyConfiguration.getInstance().getPanel() == null) {
			finish();
			startActivity(new Intent(this, SplashActivity.class));
		} else {
			PushRegistrationManager.getInstance().registerGCM();

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			initialize();
			initFragment();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		// Only key-down events are intercepted; key-up and other actions go to the default
		// dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// A registered onBackPressedListener takes over the back key and the event counts
				// as handled, so onBackPressed is not reached on this path.
				if (onBackPressedListener != null) {
					onBackPressedListener.run();
				} else {
					handled = super.dispatchKeyEvent(event);
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				// The menu key toggles the drawer and is reported as handled.
				toggle();
				break;
			default:
				handled = super.dispatchKeyEvent(event);
				break;
			}
		} else
			handled = super.dispatchKeyEvent(event);

		return handled;
	}

	private void initialize() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				// Each time the drawer opens, badge counts are fetched again. A count above zero
				// is shown in its badge, so 3 new surveys shows "3"; zero hides the badge with
				// GONE.
				OveyRestClient.getInstance().getBadgeInfo().onSuccess(new Continuation<Badge, Object>() {
					@Override
					public Object then(Task<Badge> task) throws Exception {
						Badge badge = task.getResult();

						if (badge.getNewSurveysCount() > 0) {
							tvSurveyBadge.setText(String.valueOf(badge.getNewSurveysCount()));
							layoutSurveyBadge.setVisibility(View.VISIBLE);
						} else
							layoutSurveyBadge.setVisibility(View.GONE);

						if (badge.getAvailableCouponsCount() > 0) {
							tvGoodsBadge.setText(String.valueOf(badge.getAvailableCouponsCount()));
							layoutGoodsBadge.setVisibility(View.VISIBLE);
						} else
							layoutGoodsBadge.setVisibility(View.GONE);

						return null;
					}
				});

				super.onDrawerOpened(drawerView);
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The drawer forwards its item clicks to this activity's onClick(View).
		leftDrawer = (LeftDrawer) findViewById(R.id.left_drawer);
		leftDrawer.setOnClickListener(this);

		layoutSurveyBadge = findViewById(R.id.layoutSurveyBadge);
		layoutGoodsBadge = findViewById(R.id.layoutGoodsBadge);
		tvSurveyBadge = (TextView) findViewById(R.id.textViewSurveyBadge);
		tvGoodsBadge = (TextView) findViewById(R.id.textViewGoodsBadge);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the toggle's indicator in line with the drawer's state once the restored layout
		// exists.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes taps on the home button to open or close the drawer; other items
		// fall through to the default handling.
		return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	private void initFragment() {
		fragmentManager = getSupportFragmentManager();

		// Each fragment is created once and reused on every switch, so a fragment keeps its
		// instance across drawer navigation.
		homeFragment = new HomeFragment();
		myOveyFragment = new MyOveyFragment();
		oveyShopFragment = new OveyShopFragment();
		surveyListFragment = new SurveyListFragment();
		settingFragment = new SettingFragment();

		// The "tab" extra picks the first screen, 0 to 4, with 0 (home) as the default when it is
		// missing. For example, tab 3 shows the shop fragment. A value outside 0 to 4 matches no
		// case, so nothing is shown.
		int tabNumToGo = getIntent().getIntExtra("tab", 0);

		switch (tabNumToGo) {
		case 0:
			onClick(R.id.left_drawer_home);
			break;
		case 1:
			onClick(R.id.left_drawer_myovey);
			break;
		case 2:
			onClick(R.id.left_drawer_new_survey);
			break;
		case 3:
			onClick(R.id.left_drawer_ovey_shop);
			break;
		case 4:
			onClick(R.id.left_drawer_setting);
			break;
		}
	}

	private void toggle() {
		if (drawerLayout.isDrawerOpen(leftDrawer))
			drawerLayout.closeDrawer(leftDrawer);
		else
			drawerLayout.openDrawer(leftDrawer);
	}

	@Override
	public void onClick(View v) {
		onClick(v.getId());
	}

	private void onClick(int viewId) {
		// Home, my page, survey, shop and settings entries replace the content frame's fragment.
		// The goods and recommend entries instead open WebViewActivity with a "url" and "title"
		// extra. Both survey ids show the same list fragment.
		switch (viewId) {
		case R.id.left_drawer_home:
			fragmentManager.beginTransaction().replace(R.id.content_frame, homeFragment).commit();
			break;
		case R.id.left_drawer_myovey:
			fragmentManager.beginTransaction().replace(R.id.content_frame, myOveyFragment).commit();
			break;
		case R.id.left_drawer_new_survey:
			fragmentManager.beginTransaction().replace(R.id.content_frame, surveyListFragment).commit();

			break;
		case R.id.left_drawer_survey:
			fragmentManager.beginTransaction().replace(R.id.content_frame, surveyListFragment).commit();
			break;
		case R.id.left_drawer_goods:
			startActivity(new Intent(this, WebViewActivity.class).putExtra("url",
					HttpsCompatUtil.getOveyShopUrl(getString(R.string.url_couponlist))).putExtra("title",
					getString(R.string.title_couponlist)));
			break;
		case R.id.left_drawer_rec:
			startActivity(new Intent(this, WebViewActivity.class).putExtra("url",
					HttpsCompatUtil.getPanelUrl(getString(R.string.url_recommend))).putExtra("title",
					getString(R.string.recommend)));
			break;
		case R.id.left_drawer_ovey_shop:
			fragmentManager.beginTransaction().replace(R.id.content_frame, oveyShopFragment).commit();
			break;
		case R.id.left_drawer_setting:
			fragmentManager.beginTransaction().replace(R.id.content_frame, settingFragment).commit();
			break;
		}

		// The drawer closes after every call, including for ids that match no case.
		drawerLayout.closeDrawer(leftDrawer);
	}

	@Override
	public void onBackPressed() {
		// Back is handled in priority order: a visible coach mark is removed first, then an open
		// drawer is closed, and only then is exit confirmed.
		if (coachMark != null && coachMark.isShown()) {
			ViewManager vm = (ViewManager) coachMark.getParent();
			vm.removeView(coachMark);
			coachMark = null;
		} else if (drawerLayout.isDrawerOpen(leftDrawer))
			drawerLayout.closeDrawer(leftDrawer);
		else {
			// The dialog is not cancelable, so the user must pick OK to finish or Cancel to stay.
			new AlertDialog.Builder(this).setMessage(R.string.alert_exit).setCancelable(false).setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton(R.string.cancel_btn, null).show();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The tour runs once. The state is moved past its first step and saved before the overlay
		// is shown, so later focus gains skip it. By the time the window has focus, layout has run
		// and the action bar height used in showCoachMark1 has been measured.
		if (hasFocus && OveyConfiguration.getInstance().getCoachMark() == OveyConfiguration.COACH_MARK_BEFORE_1) {
			OveyConfiguration.getInstance().setCoachMark(OveyConfiguration.COACH_MARK_AFTER_1);
			OveyConfiguration.getInstance().saveConfig();
			showCoachMark1();
		}

		super.onWindowFocusChanged(hasFocus);
	}

	void showCoachMark1() {
		coachMark = getLayoutInflater().inflate(R.layout.coachmark1_1, null);
		// The highlighted frame is made a square whose side is the action bar height.
		coachMark.findViewById(R.id.frameMain).getLayoutParams().height = getSupportActionBar().getHeight();
		coachMark.findViewById(R.id.frameMain).getLayoutParams().width = getSupportActionBar().getHeight();
		coachMark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the overlay removes it and chains to the next tour step, which reassigns
				// coachMark.
				ViewManager vm = (ViewManager) coachMark.getParent();
				vm.removeView(coachMark);
				showCoachMark2();
			}
		});
		// The overlay covers the whole window and catches every tap.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().addContentView(coachMark, params);
	}

	void showCoachMark2() {
		// Opens the drawer so the second overlay is drawn over the drawer's items.
		drawerLayout.openDrawer(leftDrawer);
		coachMark = getLayoutInflater().inflate(R.layout.coachmark1_2, null);
		coachMark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewManager vm = (ViewManager) coachMark.getParent();
				vm.removeView(coachMark);
				showCoachMark3();
			}
		});
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().addContentView(coachMark, params);
	}

	void showCoachMark3() {
		// Switches to the my-page fragment and closes the drawer for the last tour step, the same
		// as the my-page drawer entry.
		fragmentManager.beginTransaction().replace(R.id.content_frame, myOveyFragment).commit();
		drawerLayout.closeDrawer(leftDrawer);

		coachMark = getLayoutInflater().inflate(R.layout.coachmark1_3, null);
		coachMark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ending the tour clears coachMark so back presses no longer look for an overlay,
				// then opens the first profile survey page.
				ViewManager vm = (ViewManager) coachMark.getParent();
				vm.removeView(coachMark);
				coachMark = null;

				startActivity(new Intent(MainActivity.this, SurveyWebViewActivity.class).putExtra("url",
						HttpsCompatUtil.getSurveyUrl(getString(R.string.url_profile_first))));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Logs app activation with the Facebook events SDK on every resume.
		AppEventsLogger.activateApp(this);

		OveyRestClient.getInstance().getAccrualRate().onSuccess(new Continuation<AccrualRate, Object>() {
			@Override
			public Object then(Task<AccrualRate> task) throws Exception {
				// The drawer header is built from the stored panel after the accrual-rate request
				// succeeds. When a profile name exists, the label is name, a space, then email,
				// for example "name email"; otherwise it is the email alone.
				Panel panel = OveyConfiguration.getInstance().getPanel();

				String nameEmail = panel.getEmail();
				if (panel.getProfileInfo() != null && panel.getProfileInfo().getName() != null)
					nameEmail = panel.getProfileInfo().getName() + " " + nameEmail;
				leftDrawer.initControls(panel.getAccrualRate(), nameEmail);

				return null;
			}
		});
	}
}
