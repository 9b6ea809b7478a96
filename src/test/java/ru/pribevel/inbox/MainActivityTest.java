/*
 * Robolectric tests of MainActivity's WebView shell. The helpers launch the activity with a given
 * intent or a launcher intent and take the WebView as its content view. They also report page
 * finishes through the WebViewClient the activity installed. ShareTest reuses launch, webView,
 * finish and START. The tests cover the first load and its settings, steering after sign-in, which
 * links leave the app, back handling through the page, the file chooser, load errors and restoring
 * the page after recreation.
 */
package ru.pribevel.inbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL expected as the first load and as the target the activity steers to after sign-in.
     */
    static final String START = "https://crm.example/inbox?tab=direct";

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() drives create, start, postCreate, resume and visible in order, so the WebView is
        // loaded before the controller is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static WebView webView(Activity activity) {
        // Relies on the WebView being the activity's whole content view; the cast fails otherwise.
        return (WebView) shadowOf(activity).getContentView();
    }

    // страница загрузилась: так, как WebView зовёт клиент активности
    static void finish(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    @Test
    public void start() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);

        // The first load is START, with JavaScript and DOM storage on and first-party cookies
        // accepted but third-party ones refused. Launch also requests POST_NOTIFICATIONS.
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(webView));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void afterSignInSteersToInboxAndClearsHistory() {
        WebView webView = webView(launch().get());
        ShadowWebView shadow = shadowOf(webView);
        webView.loadUrl("https://crm.example/login");
        // A finished login page is left alone, and the last loaded URL stays the login page.
        finish(webView, "https://crm.example/login");
        assertEquals("https://crm.example/login", shadow.getLastLoadedUrl());

        webView.loadUrl("https://crm.example/deals/7");
        // The first other CRM page finished after login is replaced by START, but the history is
        // not cleared yet.
        finish(webView, "https://crm.example/deals/7");
        assertEquals(START, shadow.getLastLoadedUrl());
        assertFalse(shadow.wasClearHistoryCalled());

        finish(webView, START);
        // History is cleared only when START itself finishes loading.
        assertTrue(shadow.wasClearHistoryCalled());
    }

    @Test
    public void linksAndDownloadsLeaveOnlyForOtherApps() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        ShadowActivity shadow = shadowOf(activity);
        // Drops intents started during launch so getNextStartedActivity sees only this test's
        // ones.
        shadow.clearNextStartedActivities();

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A URL on the CRM origin stays in the WebView: false is returned and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://crm.example/deals/7", true)));
        assertNull(shadow.getNextStartedActivity());

        // A host that only shares a prefix with the CRM host counts as foreign: loading is
        // overridden and an ACTION_VIEW intent carries the URL out.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://crm.example.org/x", true)));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://crm.example.org/x", view.getDataString());

        String file = "https://crm.example/files/a.pdf";
        // Downloads are handed to another app as a VIEW intent even when the file is on the CRM
        // origin.
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 10);
        assertEquals(file, shadow.getNextStartedActivity().getDataString());

        // нет приложения для ссылки
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 10);
        assertEquals("Нет приложения, чтобы открыть ссылку", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksThePageThenSkipsLogin() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        // History becomes login, START, login?again and chat/5, with chat/5 current.
        shadow.pushEntryToHistory("https://crm.example/login");
        shadow.pushEntryToHistory(START);
        shadow.pushEntryToHistory("https://crm.example/login?again");
        shadow.pushEntryToHistory("https://crm.example/chat/5");

        // страница обработала «назад» сама
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back first evaluates JavaScript naming crmNativeBack, and the callback's value decides
        // what happens next.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("crmNativeBack"));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("https://crm.example/chat/5", webView.getUrl());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // With "false" the activity goes back itself, skipping the login?again entry and landing
        // on START.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(START, webView.getUrl());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // With "null" on START, the only earlier entry is a login page, so nothing is navigated.
        // The task moves to the background instead of the activity finishing.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(START, webView.getUrl());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileUploadAnswersEachRequestOnce() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        List<String> answers = new ArrayList<>();
        assertTrue(choose(webView, answers, "first"));
        // The picker is ACTION_GET_CONTENT with multiple selection allowed.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // новый запрос отвечает прежнему null
        choose(webView, answers, "second");
        Intent picked = new Intent();
        // Two ClipData items must reach the "second" callback together as one array.
        picked.setClipData(ClipData.newRawUri("", Uri.parse("content://docs/1")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        // отменённый выбор
        choose(webView, answers, "third");
        // The same picker intent is reused as the request key; the canceled result answers "third"
        // with null.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("first null", "second [content://docs/1, content://docs/2]",
                "third null"), answers);
    }

    @Test
    public void offlineToastOnlyForTheMainFrame() {
        WebView webView = webView(launch().get());
        // An error for a subresource request shows no toast.
        shadowOf(webView).getWebViewClient().onReceivedError(webView,
                request("https://crm.example/img/a.png", false), ERROR);
        assertNull(ShadowToast.getLatestToast());

        // Only a main-frame error shows the offline string resource.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(START, true), ERROR);
        assertEquals(webView.getContext().getString(R.string.offline),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedScreenKeepsItsPage() {
        ActivityController<MainActivity> controller = launch();
        shadowOf(webView(controller.get())).pushEntryToHistory("https://crm.example/chat/5");
        // After recreate and a run of the main looper, the new activity loads the page that was
        // current before, not START.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://crm.example/chat/5",
                shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    /**
     * Host-lookup error used for both calls, so only the request's main-frame flag differs between
     * them.
     */
    private static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    /**
     * Returns onShowFileChooser's result and passes null chooser params. The callback records the
     * request name with Arrays.toString of the URIs, which is "null" for a null answer.
     */
    private static boolean choose(WebView webView, List<String> answers, String name) {
        return shadowOf(webView).getWebChromeClient().onShowFileChooser(webView,
                value -> answers.add(name + " " + Arrays.toString(value)), null);
    }

    /**
     * Minimal request in which only the URL and the main-frame flag vary; the method is always GET
     * and hasGesture is always true.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
