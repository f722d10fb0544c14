/*
 * Checks ExtLinkController's watch-time rules through a ContextWrapper that records the last watch
 * outcome and the activity it was asked to start. It then checks BeaconParser's status order and
 * version comparison, and HttpsCompatUtil's URL joining with and without the ovey.server property.
 * watch drives one full open, measure, count and close cycle on the controller singleton, so time
 * carries between calls unless fresh resets it. The system property is restored in a finally
 * block.
 */
package com.alrarix.ovey.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Point;
import android.webkit.WebView;

import com.alrarix.ovey.android.BeaconParser.BeaconStatus;
import com.alrarix.ovey.android.data.BeaconMessage;
import com.alrarix.ovey.android.extlink.AvPlayerActivity;
import com.alrarix.ovey.android.extlink.ExtLinkController;
import com.alrarix.ovey.android.extlink.ExtLinkWatch;
import com.alrarix.ovey.android.extlink.ExtWebLinkActivity;
import com.alrarix.ovey.android.util.HttpsCompatUtil;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.alrarix.ovey.android.TestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the main-screen jobs: ExtLinkController's times, BeaconParser, HttpsCompatUtil. */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {

    /** The survey screen's side of a watch: the outcome of the last close and the screen opened. */
    private static class Survey extends ContextWrapper implements ExtLinkWatch {
        /**
         * Null until the first watched callback. Each close overwrites it, so every assertion
         * reads the latest outcome.
         */
        Boolean watched;
        Intent opened;

        Survey() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void watched(boolean bWatched, String url) {
            watched = bWatched;
        }

        /**
         * Capturing startActivity keeps the chosen screen from launching, so tests can read its
         * component class and extras.
         */
        @Override
        public void startActivity(Intent intent) {
            opened = intent;
        }
    }

    /** Opens the link (a new question when fresh), sets its length or height, counts the seconds and closes it. */
    private static boolean watch(Survey survey, boolean fresh, String mime, int length, int seconds, boolean bottom) {
        // A singleton: time carried from one watch stays for the next unless resetWatchingTime
        // clears it.
        ExtLinkController controller = ExtLinkController.getInstance();
        if (fresh) {
            controller.resetWatchingTime(0);
        }
        controller.openUrl(survey, "http://media.example/link", mime);
        // length is used both as the page height in px and as the media length in seconds. The
        // mime type decides which one counts.
        controller.calcRequiredTime(new Point(0, length), length);
        for (int i = 0; i < seconds; i++) {
            // Each call counts one watched second without waiting for a timer.
            controller.increaseWatchingTime();
        }
        if (bottom) {
            controller.scrolledToBottom();
        }
        controller.closeLinkPage();
        return survey.watched;
    }

    @Test
    public void requiredTimeByLinkType() {
        Survey s = new Survey();
        // media: all but the last 5 s above 10 s, the whole of a short clip, never without a length
        assertTrue(!watch(s, true, "video/mp4", 60, 54, false) && watch(s, true, "Video/MP4", 60, 55, false));
        // An 8 s clip is at most 10 s, so all 8 seconds are needed.
        assertTrue(!watch(s, true, "audio/mpeg", 8, 7, false) && watch(s, true, "audio/mpeg", 8, 8, false));
        assertEquals(AvPlayerActivity.class.getName(), s.opened.getComponent().getClassName());
        assertTrue(!watch(s, true, "video/mp4", 0, 1000, false));
        // a page: one second per 480 px of height, and its bottom reached
        assertTrue(!watch(s, true, "text/html", 1200, 1, true) && watch(s, true, "text/html", 1200, 2, true));
        // Without reaching the bottom even 10 s fails, while a 300 px page passes at 0 s once its
        // bottom is reached.
        assertTrue(!watch(s, true, "text/html", 1200, 10, false) && watch(s, true, "text/html", 300, 0, true));
        // an image opens like a page and passes by the page rule
        s.opened = null;
        assertTrue(!watch(s, true, "image/png", 1200, 1, true) && watch(s, true, "image/png", 1200, 2, true));
        assertEquals(ExtWebLinkActivity.class.getName(), s.opened.getComponent().getClassName());
    }

    @Test
    public void shortfallIsCarriedToTheNextTryOfTheSameQuestion() {
        Survey s = new Survey();
        assertTrue(!watch(s, true, "video/mp4", 60, 30, false)); // 29 carried: one second less
        assertTrue(!watch(s, false, "video/mp4", 60, 25, false)); // 29 + 25 = 54, 53 carried
        assertTrue(watch(s, false, "video/mp4", 60, 2, false)); // 53 + 2 = 55: passed, nothing carried
        // After a pass nothing is carried, so 54 s alone fails again.
        assertTrue(!watch(s, false, "video/mp4", 60, 54, false));
        assertTrue(!watch(s, true, "video/mp4", 60, 54, false) && !watch(s, true, "video/mp4", 60, 2, false)); // a new question starts over
        // a page carries nothing
        assertTrue(!watch(s, true, "text/html", 4800, 9, true) && !watch(s, false, "text/html", 4800, 9, true));
    }

    /** A page's seconds: one a second however often it finishes loading, and none once it is gone. */
    @Test
    public void aPageCountsItsSecondsOnceAndOnlyWhileOpen() {
        Survey s = new Survey();
        ExtLinkController controller = ExtLinkController.getInstance();
        controller.resetWatchingTime(0);
        controller.openUrl(s, "http://media.example/page", "text/html");
        ActivityController<ExtWebLinkActivity> page = Robolectric.buildActivity(ExtWebLinkActivity.class, s.opened).setup();
        WebView view = (WebView) page.get().findViewById(R.id.webView);
        // Two onPageFinished calls must not start two counters, or the 3 idle seconds would count
        // as 6 and pass the 4 s page.
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://media.example/page");
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://media.example/page"); // after a redirect
        idleFor(1);
        controller.calcRequiredTime(new Point(0, 480 * 4), 0); // four seconds tall, as a device measures it
        controller.scrolledToBottom();
        idleFor(2);
        page.get().onBackPressed();
        assertEquals(Boolean.FALSE, s.watched); // 3 s of 4

        // closed without back, e.g. on rotation: the next link's time is its own
        controller.openUrl(s, "http://media.example/page", "text/html");
        page = Robolectric.buildActivity(ExtWebLinkActivity.class, s.opened).setup();
        view = (WebView) page.get().findViewById(R.id.webView);
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://media.example/page");
        // The page is destroyed without back, and its counter must stop. Otherwise it would keep
        // adding seconds while the clip below runs.
        page.pause().stop().destroy();
        controller.resetWatchingTime(0);
        controller.openUrl(s, "http://media.example/clip", "video/mp4");
        controller.calcRequiredTime(new Point(), 60);
        idleFor(30);
        controller.closeLinkPage();
        controller.openUrl(s, "http://media.example/clip", "video/mp4");
        // 30 idle seconds on the clip count nothing, because no player screen runs, so prevWatched
        // must be 0. A timer left from the destroyed page would carry its seconds here instead.
        assertEquals(0, s.opened.getIntExtra("prevWatched", -1));
    }

    private static BeaconMessage beacon(String json) {
        // Uses the same underscore naming as the beacon JSON fields, such as min_version and
        // url_panel.
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson(json, BeaconMessage.class);
    }

    private static BeaconStatus status(String minVersion, String... types) {
        StringBuilder messages = new StringBuilder();
        for (String type : types) {
            messages.append(messages.length() > 0 ? "," : "").append("{\"type\":\"").append(type)
                    .append("\",\"message_type\":\"TEXT\",\"message\":\"").append(type).append(" 안내\"}");
        }
        // A null minVersion is written as JSON null. The parser singleton keeps this beacon for
        // the verdict asked for next.
        BeaconParser.getInstance().setBeaconMessage(beacon("{\"min_version\":" + (minVersion == null ? "null" : "\"" + minVersion + "\"")
                + ",\"messages\":[" + messages + "]}"));
        return BeaconParser.getInstance().checkExecutable(RuntimeEnvironment.getApplication()); // the app is 2.0.0
    }

    @Test
    public void beaconStatusOrderAndVersionCompare() {
        // A needed upgrade comes ahead of a SYSTEM message. 2.10 is above 2.0.0 because the parts
        // compare as numbers, not as text.
        assertEquals(BeaconStatus.BeaconStatusNeedUpgrade, status("2.0.1", "SYSTEM"));
        assertEquals(BeaconStatus.BeaconStatusNeedUpgrade, status("2.10", "NORMAL"));
        // At the minimum exactly (2.0 against 2.0.0), a SYSTEM message blocks the start even
        // beside a NORMAL one.
        assertEquals(BeaconStatus.BeaconStatusNotExecutable, status("2.0", "NORMAL", "SYSTEM"));
        assertEquals("SYSTEM 안내", BeaconParser.getInstance().getMessageWithType(BeaconMessage.BeaconType.SYSTEM).message);
        // NORMAL messages alone let the app run and show them, and no minimum with no messages
        // runs plainly.
        assertEquals(BeaconStatus.BeaconStatusExecutableWithMessages, status("1.9.9", "NORMAL"));
        assertEquals(BeaconStatus.BeaconStatusExecutable, status(null));

        // In these cases the parts compare as numbers, missing parts count as zero, and a suffix
        // after the last number is ignored.
        assertTrue(BeaconParser.compareVersion("2.10.0", "2.9.1") > 0);
        assertTrue(BeaconParser.compareVersion("1.10", "2") < 0);
        assertEquals(0, BeaconParser.compareVersion("2.0", "2.0.0"));
        assertEquals(0, BeaconParser.compareVersion("2.0.0-beta", "2.0.0"));
    }

    @Test
    public void urlsJoinTheBeaconBaseAndFollowTheServerSetting() {
        // ovey.server is a JVM-wide system property, so it is saved here and restored in finally
        // for the other tests.
        String saved = System.getProperty("ovey.server");
        try {
            System.clearProperty("ovey.server");
            BeaconParser.getInstance().setBeaconMessage(beacon("{\"url_legacy\":\"https://www.surveyapp.example/survey\","
                    + "\"url_panel\":\"https://panel.surveyapp.example/\",\"url_shop\":\"https://shop.surveyapp.example/shop/\"}"));
            // A leading slash on the path, or a missing trailing slash on the survey base, still
            // gives exactly one slash between base and path.
            assertEquals("https://panel.surveyapp.example/pages/cashlog", HttpsCompatUtil.getPanelUrl("pages/cashlog"));
            assertEquals("https://panel.surveyapp.example/pages/cashlog", HttpsCompatUtil.getPanelUrl("/pages/cashlog"));
            assertEquals("https://www.surveyapp.example/survey/profile.action?profileSurveyNo=1",
                    HttpsCompatUtil.getSurveyUrl("profile.action?profileSurveyNo=1"));
            // An empty path drops the shop base's trailing slash.
            assertEquals("https://shop.surveyapp.example/shop", HttpsCompatUtil.getOveyShopUrl(""));

            // With ovey.server set, the server's scheme, host and port replace those of the URL,
            // while the path and query stay.
            System.setProperty("ovey.server", "http://127.0.0.1:8080");
            assertEquals("http://127.0.0.1:8080/shop/?keyword=%EC%BB%A4%ED%94%BC",
                    HttpsCompatUtil.getOveyShopUrl("?keyword=%EC%BB%A4%ED%94%BC"));
            assertEquals("http://127.0.0.1:8080/ovey/beacon_android.json",
                    HttpsCompatUtil.getProperUrl("https://static.surveyapp.example/ovey/beacon_android.json"));
        } finally {
            if (saved == null) {
                System.clearProperty("ovey.server");
            } else {
                System.setProperty("ovey.server", saved);
            }
        }
    }
}
