/*
 * Robolectric tests that log a panel in against the local server and then drive the main activity,
 * its fragments and the activities they start, checking views, started intents, WebView loads and
 * dialogs. Each test logs in first, because every screen reads the logged-in panel and asks the
 * server for its data. The helpers read WebView state from Robolectric shadows, refetch the loaded
 * page over HttpURLConnection with the WebView's own headers, and pull links out of that HTML.
 * They then call the WebView's URL override and its JavaScript alert and confirm handlers
 * directly, as the page would. Queued main-thread work runs only when a helper idles or advances
 * the main looper, so most steps idle before asserting.
 */
package com.alrarix.ovey.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alrarix.ovey.android.extlink.AvPlayerActivity;
import com.alrarix.ovey.android.extlink.ExtWebLinkActivity;
import com.alrarix.ovey.android.util.HttpsCompatUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static com.alrarix.ovey.android.TestSupport.dialog;
import static com.alrarix.ovey.android.TestSupport.idleFor;
import static com.alrarix.ovey.android.TestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12-J21: the main screen and the screens it leads to, after a real login against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * One server per test, created in setUp; link() also uses its base URL to make root-relative
     * hrefs absolute.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // Started before each test so that every login, badge request and page fetch below has
        // something to answer it.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when a test fails, so a server never outlives its test.
        server.stop();
    }

    // ---- helpers

    /** Logs P1001 in and opens the main screen again with the given "tab" extra. */
    private static ActivityController<MainActivity> mainAt(int tab) {
        // Finishing the returned activity keeps the login state, and setup() then takes a fresh
        // MainActivity through create, start and resume with the tab extra. The tests use 1 for My
        // page, 2 for the survey list and 3 for the shop.
        TestSupport.login("panel.user@example.com", "ovey1234").finish();
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", tab)).setup();
    }

    private static Fragment shown(MainActivity main) {
        // Idling first lets pending fragment transactions commit; without it, the fragment a click
        // just asked for may not be in the frame yet.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View root, int id) {
        // The id must name a TextView inside root; any other view type throws ClassCastException,
        // and a missing id throws NullPointerException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The page the WebView asked for, fetched as the WebView would (with the headers it was given). */
    private static String page(WebView view) throws Exception {
        // Robolectric's WebView fetches nothing, so the page is requested again from the last URL
        // passed to loadUrl.
        HttpURLConnection c = (HttpURLConnection) new URL(lastUrl(view)).openConnection();
        // This is null when loadUrl was called without extra headers, in which case the request
        // goes out with only the connection's defaults.
        Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                c.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes next() throw.
            return s.useDelimiter("\\A").next();
        }
    }

    /** The first link of the page whose address contains the text, made absolute. */
    private String link(String html, String contains) {
        // Only single-quoted href attributes match, so a link written with double quotes is never
        // found.
        Matcher m = Pattern.compile("href='([^']*)'").matcher(html);
        while (m.find()) {
            // HTML-escaped ampersands are turned back into plain ones, so query strings compare
            // and load as a browser would send them.
            String href = m.group(1).replace("&amp;", "&");
            if (href.contains(contains)) {
                // Only root-relative hrefs get the server base prepended: "/survey/history"
                // becomes the server URL plus "/survey/history", while ovey: links and absolute
                // URLs are returned unchanged.
                return href.startsWith("/") ? server.getUrl() + href : href;
            }
        }
        // With no match the test fails and shows the whole page, rather than following a null
        // link.
        throw new AssertionError("no link with " + contains + " in " + html);
    }

    private static String reward(String html) {
        // Takes the digits after "id=reward value=": a page with value=300 gives "300". With no
        // match it gives "", so the alert sent back reads just "@getCoin:", the case of a page
        // without a reward.
        Matcher m = Pattern.compile("id=reward value=(\\d+)").matcher(html);
        return m.find() ? m.group(1) : "";
    }

    /** True when the app takes over the link. */
    private static boolean follow(WebView view, String url) {
        // Calls the app's WebViewClient directly: true means the app handled the URL itself, false
        // means it lets the WebView load it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** alert() of the page: confirmed? */
    private static boolean alert(WebView view, String message) {
        // The chrome client decides the outcome by calling confirm() or cancel() on this result;
        // if it calls neither, getResult() stays false.
        JsResult result = result();
        shadowOf(view).getWebChromeClient().onJsAlert(view, lastUrl(view), message, result);
        return result.getResult();
    }

    private static JsResult result() {
        // The receiver ignores the outcome, so tests read it back from the JsResult itself or from
        // its shadow.
        return new JsResult(r -> {
        });
    }

    private static void answer(AlertDialog dialog, int which) {
        // Idling after the click lets the button's listener and whatever it posts, such as a
        // dismissal or an activity start, finish before the test checks them.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(MainActivity main, int keyCode) {
        // A full down and up pair is sent, because a key may be handled on either event; frames
        // then let any drawer slide it started settle.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frames(main);
    }

    /** Robolectric draws no frames: the drawer's slide is stepped on as each frame would. */
    private static void frames(MainActivity main) {
        // Sixty 16 ms steps advance about 960 ms of clock time, roughly one second at sixty frames
        // per second. computeScroll moves the drawer one settling step per frame, which is long
        // enough for an open or close to finish.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.findViewById(R.id.drawer_layout).computeScroll();
        }
    }

    private static boolean drawerOpen(MainActivity main) {
        // The panel held in leftDrawer is the one whose open state is asked for.
        return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(main.leftDrawer);
    }

    private static Intent started(android.app.Activity from, Class<?> expected) {
        // Each call consumes the oldest started intent, so successive calls see starts in the
        // order they happened; if nothing was started, getComponent throws on null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // ---- J12 main screen

    @Test
    public void mainScreenDrawerKeysAndFirstTour() {
        // With no tab extra the main screen opens on home, and this second account lets the drawer
        // header be checked against its own name.
        MainActivity main = TestSupport.login("facebook.user@example.com", "fbuser12");
        assertTrue(shown(main) instanceof HomeFragment);

        // drawer header on resume: rate and name + e-mail
        LeftDrawer drawer = main.leftDrawer;
        // The header is filled asynchronously after resume, so the test polls until the profile
        // text is non-empty.
        TestSupport.waitFor(() -> !text(drawer, R.id.left_drawer_profile).isEmpty());
        assertEquals("한페북 facebook.user@example.com", text(drawer, R.id.left_drawer_profile));
        assertEquals("70", text(drawer, R.id.textViewRate)); // 64: the gauge's scale starts at 70

        // menu key opens the drawer, badges come from the server: 5 new surveys, no coupon
        press(main, KeyEvent.KEYCODE_MENU);
        // The badges appear only once the server's counts arrive, so the test waits for the survey
        // badge to become visible.
        TestSupport.waitFor(() -> drawer.findViewById(R.id.layoutSurveyBadge).getVisibility() == View.VISIBLE);
        assertEquals("5", text(drawer, R.id.textViewSurveyBadge));
        assertEquals(View.GONE, drawer.findViewById(R.id.layoutGoodsBadge).getVisibility());
        // A second menu press closes the drawer again, so the entry clicks below start from a
        // closed drawer.
        press(main, KeyEvent.KEYCODE_MENU);
        assertFalse(drawerOpen(main));

        // each entry
        int[] entries = {R.id.left_drawer_myovey, R.id.left_drawer_new_survey, R.id.left_drawer_survey,
                R.id.left_drawer_ovey_shop, R.id.left_drawer_setting, R.id.left_drawer_home};
        // Parallel to entries: click i must show fragment i. Both survey entries share
        // SurveyListFragment, and the loop ends on home so the tour below starts there.
        Class<?>[] fragments = {MyOveyFragment.class, SurveyListFragment.class, SurveyListFragment.class,
                OveyShopFragment.class, SettingFragment.class, HomeFragment.class};
        for (int i = 0; i < entries.length; i++) {
            drawer.findViewById(entries[i]).performClick();
            assertEquals(fragments[i], shown(main).getClass());
        }
        // Coupons and recommendation open separate WebViewActivity screens instead of swapping the
        // fragment, so they are checked through the started intents.
        drawer.findViewById(R.id.left_drawer_goods).performClick();
        Intent coupons = started(main, WebViewActivity.class);
        assertEquals(HttpsCompatUtil.getOveyShopUrl("pages/couponlist"), coupons.getStringExtra("url"));
        assertEquals("쿠폰함", coupons.getStringExtra("title"));
        drawer.findViewById(R.id.left_drawer_rec).performClick();
        assertEquals(HttpsCompatUtil.getPanelUrl("pages/recommend"), started(main, WebViewActivity.class).getStringExtra("url"));

        // first tour: 1 -> 2 (drawer open) -> 3 (My page) -> profile survey, once
        main.onWindowFocusChanged(true);
        // Focus gained starts the tour, and step 1 is the overlay that holds the main frame.
        View first = main.coachMark;
        assertTrue(first.isShown() && first.findViewById(R.id.frameMain) != null);
        // Clicking step 1 hides it and starts opening the drawer, which only finishes after frames
        // are stepped.
        first.performClick();
        assertFalse(first.isShown());
        frames(main);
        assertTrue(drawerOpen(main));
        // Step 2's click switches to My page, whose step 3 overlay appears asynchronously;
        // clicking that opens the profile survey.
        main.coachMark.performClick();
        assertTrue(shown(main) instanceof MyOveyFragment);
        TestSupport.waitFor(() -> main.coachMark.isShown());
        main.coachMark.performClick();
        assertEquals(HttpsCompatUtil.getSurveyUrl("profile.action?profileSurveyNo=1"),
                started(main, SurveyWebViewActivity.class).getStringExtra("url"));
        // Once the tour has run, gaining focus again creates no overlay, so coachMark stays null.
        main.onWindowFocusChanged(true);
        assertNull(main.coachMark);

        // back: overlay, then drawer, then the exit question
        OveyConfiguration.getInstance().setCoachMark(OveyConfiguration.COACH_MARK_BEFORE_1);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.onWindowFocusChanged(true);
        press(again, KeyEvent.KEYCODE_MENU);
        // The first back closes only the overlay and leaves the drawer open; the second closes the
        // drawer; the third asks to exit, and yes finishes the activity.
        press(again, KeyEvent.KEYCODE_BACK);
        assertFalse(again.coachMark != null && again.coachMark.isShown());
        assertTrue(drawerOpen(again));
        press(again, KeyEvent.KEYCODE_BACK);
        assertFalse(drawerOpen(again));
        press(again, KeyEvent.KEYCODE_BACK);
        AlertDialog exit = dialog();
        assertEquals("오베이를 종료하시겠습니까?", message(exit));
        answer(exit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
    }

    // ---- J13 home

    @Test
    public void homeListsNoticesAndOpensThem() throws Exception {
        // Dates like "3.5" are formatted in the default zone, so it is pinned for the test and
        // restored in finally, keeping later tests unaffected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul")); // a device in Korea
        try {
            MainActivity main = TestSupport.login("panel.user@example.com", "ovey1234");
            ListView list = (ListView) shown(main).getView();
            // The list fills asynchronously; three rows are expected.
            TestSupport.waitFor(() -> list.getAdapter().getCount() == 3); // the ended notice is left out
            // Passing null as the convert view makes the adapter inflate a fresh row for that
            // position.
            View personal = list.getAdapter().getView(0, null, list);
            assertEquals("3.5", text(personal, R.id.textViewDate));
            assertEquals("[내 알림] 적립금 5,000원이 지급되었습니다", text(personal, R.id.textViewTitle));
            assertEquals("3월 설문 우수 응답 보상입니다.", text(personal, R.id.textViewContent));
            assertEquals(View.GONE, personal.findViewById(R.id.imageViewPreview).getVisibility());
            View news = list.getAdapter().getView(2, null, list);
            assertEquals("2.20", text(news, R.id.textViewDate));
            assertEquals("[기획 보도] 2030 직장인 점심 설문 결과", text(news, R.id.textViewTitle));
            ImageView preview = (ImageView) news.findViewById(R.id.imageViewPreview);
            assertEquals(View.VISIBLE, preview.getVisibility());
            // The preview bitmap loads asynchronously; the test waits until a 40-pixel-wide bitmap
            // has replaced any placeholder.
            TestSupport.waitFor(() -> {
                Drawable image = preview.getDrawable();
                return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getWidth() == 40;
            });

            // The arguments are the row view, its position and its id; a news row opens its
            // external link with the category as the screen title.
            list.performItemClick(news, 2, 2);
            Intent link = started(main, WebViewActivity.class);
            assertEquals(server.getUrl() + "/ext/lunch-report.html", link.getStringExtra("url"));
            assertEquals("기획 보도", link.getStringExtra("title"));
            list.performItemClick(personal, 0, 0);
            // A personal notice instead opens in-app, loading the panel's notice URL, and the page
            // served there carries the notice summary.
            WebViewActivity notice = TestSupport.next(main, WebViewActivity.class);
            assertEquals(HttpsCompatUtil.getPanelUrl("v2/panels/P1001/notices/501"), lastUrl(notice.mWebView));
            assertTrue(page(notice.mWebView).contains("<p id=summary>3월 설문 우수 응답 보상입니다.</p>"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ---- J14 My page

    @Test
    public void myPageShowsProfileTotalsEntriesAndSecondTour() {
        // Marking the first tour as seen means resuming My page triggers the second tour, not the
        // first.
        OveyConfiguration.getInstance().setCoachMark(OveyConfiguration.COACH_MARK_AFTER_1); // first tour seen
        ActivityController<MainActivity> controller = mainAt(1);
        MainActivity main = controller.get();
        MyOveyFragment my = (MyOveyFragment) shown(main);
        View v = my.getView();
        // Totals arrive asynchronously, so the test waits for the survey count and then idles once
        // more so the remaining fields settle.
        TestSupport.waitFor(() -> text(v, R.id.textViewTotalSurvey).equals("57"));
        idleFor(1);
        assertEquals("김오베 panel.user@example.com", text(v, R.id.textViewNameEmail));
        assertEquals("서울특별시 강남구", text(v, R.id.textViewAddress));
        assertEquals("남성", text(v, R.id.textViewGender));
        // With current year Y the age is Y - 1988 + 1, and integer division by 10 keeps the
        // decade: an age of 38 gives 3 and the label "30대".
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1988 + 1; // born 1988, counted with the birth year as one
        assertEquals(age / 10 + "0대", text(v, R.id.textViewAge));
        // The six figures are joined with spaces so a single comparison checks all of them in
        // order.
        assertEquals("12 3 12,500 48,000 35,500 72", text(v, R.id.textViewGoodSurvey) + " " + text(v, R.id.textViewRecommend) + " "
                + text(v, R.id.textViewOveyMoney) + " " + text(v, R.id.textViewTotalEarned) + " "
                + text(v, R.id.textViewTotalUsed) + " " + text(v, R.id.textViewRate));

        // Parallel arrays: clicking entry i must start screens[i] with urls[i] as its url extra,
        // and null means no url extra. The last intent, for the profile survey, is kept for the
        // step below.
        int[] entries = {R.id.layoutTotalSurvey, R.id.layoutGoodSurvey, R.id.layoutTotalEarned, R.id.layoutRecommend,
                R.id.layoutTotalUsed, R.id.layoutRate, R.id.buttonUpdatePanel};
        Class<?>[] screens = {SurveyHistoryActivity.class, SurveyHistoryActivity.class, WebViewActivity.class,
                WebViewActivity.class, WebViewActivity.class, AccRateActivity.class, SurveyWebViewActivity.class};
        String[] urls = {null, null, HttpsCompatUtil.getPanelUrl("pages/cashlog"), HttpsCompatUtil.getPanelUrl("pages/recommendees"),
                HttpsCompatUtil.getOveyShopUrl("pages/buylist"), null, HttpsCompatUtil.getSurveyUrl("profile.action?profileSurveyNo=1")};
        Intent intent = null;
        for (int i = 0; i < entries.length; i++) {
            v.findViewById(entries[i]).performClick();
            intent = started(main, screens[i]);
            assertEquals(urls[i], intent.getStringExtra("url"));
        }

        // the profile survey is done: back on My page the second tour runs once, ending on the rate screen
        controller.pause();
        SurveyWebViewActivity profile = Robolectric.buildActivity(SurveyWebViewActivity.class, intent).setup().get();
        assertTrue(follow(profile.mWebView, "ovey://done"));
        assertTrue(profile.isFinishing());
        // Resuming after the profile survey is done starts the second tour, whose first guide text
        // names the panel.
        controller.resume();
        TestSupport.waitFor(() -> my.coachMark != null && my.coachMark.isShown());
        assertEquals("김오베님의 프로필입니다.\n프로필에 맞는 설문이 도착합니다.", text(my.coachMark, R.id.textViewGuide));
        // Each click advances one step; the third click hides the last overlay and opens the rate
        // screen.
        my.coachMark.performClick();
        my.coachMark.performClick();
        View last = my.coachMark;
        last.performClick();
        assertFalse(last.isShown());
        AccRateActivity rate = TestSupport.next(main, AccRateActivity.class);
        View guide = rate.findViewById(R.id.textViewAccRateGuide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // Arriving from the tour shows the rate guide, and tapping it hides it.
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());
        // After another pause and resume the overlay object is unchanged and still hidden, so the
        // second tour does not run again.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last == my.coachMark && !last.isShown());

        // The money entry swaps the shop fragment into the same activity rather than starting a
        // screen.
        v.findViewById(R.id.layoutOveyMoney).performClick();
        assertTrue(shown(main) instanceof OveyShopFragment);
    }

    // ---- J15 survey list

    @Test
    public void surveyListOpensASurvey() throws Exception {
        // Tab 2 shows a WebView loading the survey list, and the page served for it omits survey
        // 101.
        ActivityController<MainActivity> controller = mainAt(2);
        MainActivity main = controller.get();
        WebView web = (WebView) shown(main).getView();
        assertEquals(HttpsCompatUtil.getSurveyUrl("pages/surveys"), lastUrl(web));
        String html = page(web);
        assertTrue(html.contains("김오베 panel.user@example.com") && !html.contains("surveyNo=101"));

        String survey = link(html, "surveyNo=102");
        // A survey link is handled by the app and opens in SurveyWebViewActivity with that exact
        // URL.
        assertTrue(follow(web, survey));
        assertEquals(survey, started(main, SurveyWebViewActivity.class).getStringExtra("url"));
        String history = link(html, "/survey/history");
        // The history link is also handled by the app but is loaded in the same WebView, so no
        // activity is started.
        assertTrue(follow(web, history));
        assertEquals(history, lastUrl(web));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Each resume reloads the list once, so the count rises by exactly one.
        int reloads = shadowOf(web).getReloadInvocations();
        controller.pause().resume();
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
    }

    // ---- J16 survey page

    @Test
    public void surveyPageCallsDialogsAndBack() throws Exception {
        TestSupport.login("panel.user@example.com", "ovey1234").finish();
        String url = HttpsCompatUtil.getSurveyUrl("survey.action?surveyNo=104");
        SurveyWebViewActivity survey = Robolectric.buildActivity(SurveyWebViewActivity.class, new Intent().putExtra("url", url)).setup().get();
        WebView web = survey.mWebView;
        String html = page(web);
        assertTrue(html.contains("오베이 앱 사용 경험 조사"));

        // Back asks before leaving, and answering no keeps the survey open.
        survey.onBackPressed();
        AlertDialog leave = dialog();
        assertEquals(survey.getString(R.string.exit_survey_title), message(leave));
        answer(leave, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(survey.isFinishing());

        // each page is asked for the reward earned: none yet
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals("javascript:alert('@getCoin:'+$('#reward').val())", lastUrl(web));
        assertTrue(alert(web, "@getCoin:" + reward(html)));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // checkInstall with no package answers by starting the survey; with a package not on the
        // device it shows a toast instead.
        assertTrue(follow(web, link(html, "ovey://checkInstall")));
        assertEquals("javascript: surveyStart();", lastUrl(web));
        assertTrue(follow(web, "ovey://checkInstall?android=com.example.notinstalled.game"));
        assertEquals(survey.getString(R.string.app_install_dlg_msg), ShadowToast.getTextOfLatestToast());
        // Plain alerts are shown as toasts and confirmed at once.
        assertTrue(alert(web, "응답을 선택해 주세요"));
        assertEquals("응답을 선택해 주세요", ShadowToast.getTextOfLatestToast());
        JsResult confirm = result();
        // A confirm becomes a dialog, and the positive button confirms the JsResult.
        shadowOf(web).getWebChromeClient().onJsConfirm(web, url, "제출하시겠습니까?", confirm);
        assertEquals("제출하시겠습니까?", message(dialog()));
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirm.getResult());

        // the complete page holds the reward: the rating prompt, once
        String complete = link(html, "complete.action");
        assertTrue(follow(web, complete));
        assertEquals(complete, lastUrl(web));
        String done = page(web);
        assertTrue(done.contains("300원 적립"));
        shadowOf(web).getWebViewClient().onPageFinished(web, complete);
        assertTrue(alert(web, "@getCoin:" + reward(done)));
        AlertDialog rating = dialog();
        assertEquals(survey.getString(R.string.rating_app_title), message(rating));
        answer(rating, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.alrarix.ovey.android", shadowOf(survey).getNextStartedActivity().getDataString());
        // On a second visit no script is injected, so the last loaded URL stays the complete page.
        assertTrue(follow(web, complete));
        shadowOf(web).getWebViewClient().onPageFinished(web, complete);
        assertEquals(complete, lastUrl(web)); // rated: not asked again

        assertTrue(follow(web, "ovey://done"));
        assertTrue(survey.isFinishing());
        // Finishing a survey leaves the stored tour state as it was.
        assertEquals(OveyConfiguration.COACH_MARK_BEFORE_1, OveyConfiguration.getInstance().getCoachMark());
    }

    // ---- J17 external links

    @Test
    public void pageLinkCountsScrollAndReportsBack() throws Exception {
        TestSupport.login("panel.user@example.com", "ovey1234").finish();
        SurveyWebViewActivity survey = Robolectric.buildActivity(SurveyWebViewActivity.class,
                new Intent().putExtra("url", HttpsCompatUtil.getSurveyUrl("survey.action?surveyNo=103"))).setup().get();
        WebView web = survey.mWebView;
        // The checkReliability link sends the app into the external-link flow.
        String ext = link(page(web), "ovey://checkReliability");
        String article = server.getUrl() + "/ext/article.html";
        // Two rounds: one without scrolling reports true to the page and one scrolled to 200
        // reports false, as the expected script shows.
        for (boolean scroll : new boolean[]{false, true}) {
            assertTrue(follow(web, ext));
            // The app first asks the page which question is current; answering question 1 opens
            // the reader on that question's article.
            assertEquals("javascript:alert('@getQuestionNo:'+ getCurQuestionNo())", lastUrl(web));
            assertTrue(alert(web, "@getQuestionNo:1"));
            Intent open = started(survey, ExtWebLinkActivity.class);
            assertEquals(article, open.getStringExtra("url"));
            ExtWebLinkActivity reader = Robolectric.buildActivity(ExtWebLinkActivity.class, open).setup().get();
            WebView view = (WebView) reader.findViewById(R.id.webView);
            assertTrue(page(view).contains("끝까지 읽어 주세요."));
            shadowOf(view).getWebViewClient().onPageFinished(view, article);
            // Three seconds pass after the page finishes before any scroll, and back returns the
            // result to the survey page as a script call.
            idleFor(3);
            if (scroll) {
                view.scrollTo(0, 200);
            }
            reader.onBackPressed();
            assertEquals("javascript:changeCheckExtLinkState(" + !scroll + ", \"" + article + "\")", lastUrl(web));
        }
        assertTrue(follow(web, "ovey://exit"));
        assertTrue(survey.isFinishing());
    }

    @Test
    public void videoTimeIsCountedCarriedAndReportedBack() throws Exception {
        TestSupport.login("panel.user@example.com", "ovey1234").finish();
        SurveyWebViewActivity survey = Robolectric.buildActivity(SurveyWebViewActivity.class,
                new Intent().putExtra("url", HttpsCompatUtil.getSurveyUrl("survey.action?surveyNo=102"))).setup().get();
        WebView web = survey.mWebView;
        String ext = link(page(web), "ovey://checkReliability");
        String clip = server.getUrl() + "/ext/ad-clip.mp4";
        // Registering a 60000 ms length lets ShadowMediaPlayer prepare the clip; without it,
        // prepare would not know the source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
        int[] carried = {0, 29}; // 60 s clip needs 55 s: 30 s leaves 29 carried (one second less), the next 30 s pass
        for (int i = 0; i < 2; i++) {
            assertTrue(follow(web, ext));
            assertTrue(alert(web, "@getQuestionNo:2"));
            Intent play = started(survey, AvPlayerActivity.class);
            assertEquals(clip, play.getStringExtra("mediaUrl"));
            assertEquals(carried[i], play.getIntExtra("prevWatched", -1));
            ActivityController<AvPlayerActivity> player = Robolectric.buildActivity(AvPlayerActivity.class, play).setup();
            // A separately prepared player for the same clip is passed to the VideoView's
            // listeners as the one that became ready and later failed.
            MediaPlayer media = new MediaPlayer();
            media.setDataSource(clip);
            media.prepare();
            VideoView video = (VideoView) player.get().findViewById(R.id.avPlayerVideoView);
            shadowOf(video).getOnPreparedListener().onPrepared(media);
            if (i == 0) { // 10 s, 20 s in the background, 20 s, then playback fails: 30 s counted in all
                idleFor(10);
                player.pause();
                idleFor(20);
                player.resume();
                idleFor(20);
                shadowOf(video).getOnErrorListener().onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
                player.pause().resume(); // and nothing after the failure
            }
            // Per the counts above, round 0 ends with 30 s counted and reports true; round 1
            // starts with 29 carried plus 30 s watched, which passes the 55 s and reports false.
            idleFor(30);
            player.get().finish();
            // Finishing and then taking the player through pause, stop and destroy runs the
            // teardown that reports back to the survey page.
            player.pause().stop().destroy();
            assertEquals("javascript:changeCheckExtLinkState(" + (i == 0) + ", \"" + clip + "\")", lastUrl(web));
        }
    }

    // ---- J18 shop

    @Test
    public void shopRoutesLinksMenuAndDialogs() throws Exception {
        // Tab 3 shows the shop WebView on the shop's root URL.
        MainActivity main = mainAt(3).get();
        WebView web = (WebView) shown(main).getView();
        assertEquals(HttpsCompatUtil.getOveyShopUrl(""), lastUrl(web));
        String html = page(web);
        assertTrue(html.contains("김오베 panel.user@example.com"));

        // A keyword search link is not overridden, so it loads inside the shop WebView.
        assertFalse(follow(web, link(html, "keyword=")));
        String coupons = link(html, "couponlist");
        // The coupon link from the page opens WebViewActivity titled with the shop's name, while
        // the toolbar item below opens the same list titled as the coupon box.
        assertTrue(follow(web, coupons));
        Intent page = started(main, WebViewActivity.class);
        assertEquals(coupons, page.getStringExtra("url"));
        assertEquals("오베이샵", page.getStringExtra("title"));

        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_couponlist) != null);
        shadowOf(main).clickMenuItem(R.id.action_couponlist);
        page = started(main, WebViewActivity.class);
        assertEquals(HttpsCompatUtil.getOveyShopUrl("pages/couponlist"), page.getStringExtra("url"));
        assertEquals("쿠폰함", page.getStringExtra("title"));

        // Shop alerts become toasts, and declining a confirm cancels the JsResult, which its
        // shadow reports.
        assertTrue(alert(web, "구매가 완료되었습니다."));
        assertEquals("구매가 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        JsResult confirm = result();
        shadowOf(web).getWebChromeClient().onJsConfirm(web, lastUrl(web), "구매하시겠습니까?", confirm);
        assertEquals("구매하시겠습니까?", message(dialog()));
        answer(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    // ---- J19-J21 web pages, rate, history

    @Test
    public void webPageShowsTitleAndTheUsersPage() throws Exception {
        TestSupport.login("panel.user@example.com", "ovey1234").finish();
        String url = HttpsCompatUtil.getPanelUrl("pages/cashlog");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", url).putExtra("title", "적립 내역")).setup().get();
        // The title extra becomes the action bar title, and the page served for the loaded URL
        // names the logged-in panel.
        assertEquals("적립 내역", activity.getSupportActionBar().getTitle());
        assertEquals(url, lastUrl(activity.mWebView));
        assertTrue(page(activity.mWebView).contains("<p id=owner>김오베 panel.user@example.com (P1001)</p>"));
        // Up navigation finishes the screen rather than going back in the WebView.
        activity.onSupportNavigateUp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accRateShowsRateAndActivityScore() {
        TestSupport.login("panel.user@example.com", "ovey1234").finish();
        AccRateActivity rate = Robolectric.buildActivity(AccRateActivity.class).setup().get();
        // The score loads asynchronously, so the test waits for it and idles once more before
        // reading the rate.
        TestSupport.waitFor(() -> text(rate.findViewById(android.R.id.content), R.id.textViewScore).equals("85"));
        idleFor(1);
        assertEquals("72", text(rate.findViewById(android.R.id.content), R.id.textViewRate));
        assertEquals("적립률", rate.getSupportActionBar().getTitle());
        // Opened directly rather than from the tour, the rate screen keeps its guide hidden.
        assertEquals(View.GONE, rate.findViewById(R.id.textViewAccRateGuide).getVisibility());
    }

    @Test
    public void surveyHistoryShowsAnsweredSurveys() throws Exception {
        TestSupport.login("panel.user@example.com", "ovey1234").finish();
        SurveyHistoryActivity history = Robolectric.buildActivity(SurveyHistoryActivity.class).setup().get();
        assertEquals("설문 참여 내역", history.getSupportActionBar().getTitle());
        assertEquals(HttpsCompatUtil.getSurveyUrl("pages/surveyhistory"), lastUrl(history.mWebView));
        String html = page(history.mWebView);
        // The history page lists surveys the panel answered and leaves out ones it did not.
        assertTrue(html.contains("모바일 쇼핑 이용 습관 조사") && !html.contains("신규 광고 영상 평가"));
    }
}
