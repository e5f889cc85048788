/*
 * Robolectric tests of how Main's WebView loads pages, hands links off, shows progress, grants
 * location and asks before exiting. Each test first calls launch(), which stores the controller,
 * activity, WebView and its shadow in fields that the test then works on. Tests call the installed
 * WebViewClient and WebChromeClient directly and then read the shadow's last loaded URL or history
 * counters. They answer dialogs through answer(). The offline cases are forced by clearing the
 * active network in ShadowConnectivityManager.
 */
package fenrotix.ominder.app;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.content.Intent.ACTION_MAIN;
import static android.content.Intent.ACTION_VIEW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * BASE is the home page, EVENT and MONTH are in-app pages under it, and OUTSIDE is on another
     * host.
     */
    private static final String BASE = "https://www.calendar-app.example";
    private static final String EVENT = BASE + "/calendar/event?id=42";
    private static final String MONTH = BASE + "/calendar/month";
    private static final String OUTSIDE = "https://maps.example/place";

    private ActivityController<Main> controller;
    private Main main;
    private WebView view;
    private ShadowWebView web;

    /**
     * A null url gives an intent with no data.
     */
    private void launch(String action, String url) {
        controller = Robolectric.buildActivity(Main.class, new Intent(action, url == null ? null : Uri.parse(url)));
        main = controller.setup().get();
        view = main.findViewById(R.id.webView);
        web = shadowOf(view);
    }

    /** Checks the latest dialog's texts and that it can't be cancelled, then clicks one of its buttons. */
    private static void answer(String title, String message, String yes, String no, int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals(yes, dialog.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals(no, dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(which).performClick();
        // Idling the main looper runs work posted by the click, such as a reload or a new dialog,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerOffline(int which) {
        answer("No Internet Connection", "You don't have an internet connection.", "Try Again", "Try Later", which);
    }

    @Test
    public void launchLoadsHomePageWithoutTitle() {
        launch(ACTION_MAIN, null);
        assertEquals(BASE, web.getLastLoadedUrl());
        assertNull(main.getSupportActionBar());
    }

    @Test
    public void eventLinkLoadsEventPageOrWithNoIdTheHomePage() {
        // Each pair is a link and the address expected to load. An event link with an id loads as
        // given, while a missing id, an empty id or no data falls back to BASE.
        String[][] loads = {{EVENT, EVENT}, {BASE + "/calendar/event", BASE}, {BASE + "/calendar/event?id=", BASE},
                {null, BASE}};
        for (String[] link : loads) {
            launch(ACTION_VIEW, link[0]);
            assertEquals(link[1], web.getLastLoadedUrl());
        }
    }

    @Test
    public void laterResumeReloadsNothing() {
        launch(ACTION_VIEW, EVENT);
        web.getWebViewClient().shouldOverrideUrlLoading(view, MONTH);
        // The last load is still MONTH after a full stop and restart, so resuming does not reload
        // the launch link.
        controller.pause().stop().restart().start().resume();
        assertEquals(MONTH, web.getLastLoadedUrl());
    }

    @Test
    public void offlineAsksUntilTryAgainOnlineLoadsAndTryLaterCloses() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The real network info is kept so it can be restored later to simulate coming back
        // online.
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        connectivity.setActiveNetworkInfo(null);
        launch(ACTION_VIEW, EVENT);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        answerOffline(BUTTON_POSITIVE);
        // Try Again while still offline shows a new dialog instead of reusing the old one, and
        // nothing is loaded.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(web.getLastLoadedUrl());
        connectivity.setActiveNetworkInfo(network);
        answerOffline(BUTTON_POSITIVE);
        assertEquals(EVENT, web.getLastLoadedUrl());
        connectivity.setActiveNetworkInfo(null);
        // An in-app link followed while offline is not loaded, so the last load stays EVENT and
        // the offline dialog is shown again.
        web.getWebViewClient().shouldOverrideUrlLoading(view, MONTH);
        assertEquals(EVENT, web.getLastLoadedUrl());
        answerOffline(BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void outsideLinkGoesToAnotherAppAndInAppLinkLoads() {
        launch(ACTION_MAIN, null);
        // The second address starts with BASE, but its host differs, so it must also be handed to
        // another app rather than loaded.
        for (String outside : new String[] {OUTSIDE, BASE + ".org/place"}) {
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, outside));
            Intent sent = shadowOf(main).getNextStartedActivity();
            assertEquals(ACTION_VIEW + " " + outside, sent.getAction() + " " + sent.getDataString());
        }
        assertEquals(BASE, web.getLastLoadedUrl());
        // With checkActivities(true), starting an activity that nothing handles throws. The
        // nosuchapp link therefore checks that Main still reports the link as handled.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "nosuchapp:open"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, MONTH));
        assertEquals(MONTH, web.getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryThenAsksToExit() {
        launch(ACTION_MAIN, null);
        // Two entries let the first back press go back once. After that the history is at its
        // start, so back asks to exit.
        web.pushEntryToHistory(BASE);
        web.pushEntryToHistory(MONTH);
        main.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.onBackPressed();
        answer("Exit", "Are you sure?", "Yes", "No", BUTTON_NEGATIVE);
        // No dismisses the dialog and leaves the activity running.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        answer("Exit", "Are you sure?", "Yes", "No", BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void progressShowsWhileLoadingButNotAfterOutsideLink() {
        launch(ACTION_MAIN, null);
        WebViewClient client = web.getWebViewClient();
        View bar = main.findViewById(R.id.progressBar);
        client.onPageStarted(view, BASE, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        client.onPageFinished(view, BASE);
        assertEquals(View.GONE, bar.getVisibility());
        // After a link is handed off, the next page start keeps the bar hidden.
        client.shouldOverrideUrlLoading(view, OUTSIDE);
        client.onPageStarted(view, MONTH, null);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void locationIsGrantedOnlyToAppOriginAndNeverRetained() {
        launch(ACTION_MAIN, null);
        List<String> answers = new ArrayList<>();
        // Only BASE's exact scheme, host and default port are allowed. http, the bare domain, an
        // explicit port and a null origin are denied, and retain is false in every answer.
        for (String origin : new String[] {BASE, "http://www.calendar-app.example", "https://calendar-app.example",
                BASE + ":8443", null})
            web.getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                    (asked, allow, retain) -> answers.add(allow + " " + retain));
        assertEquals(List.of("true false", "false false", "false false", "false false", "false false"), answers);
    }
}
