/*
 * Hosts the CRM web inbox in a full-screen WebView and connects it to Android sharing, file
 * picking, back navigation and self-update. Shared content read from launch or new intents waits
 * in pendingShare. The page is nudged through crmNativeShareReady and collects the content once
 * through the CrmNative bridge. Page loads pass through CrmWebViewClient, which keeps only CRM
 * URLs inside the WebView and tracks lastLoadedUrl. After the first non-login CRM page it steers
 * to the inbox and drops the earlier history. Update checks run on launch from a notification tap
 * and on every resume, and the updater is shut down in onDestroy.
 */
package ru.pribevel.inbox;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.List;

// Единственный экран приложения.
public class MainActivity extends AppCompatActivity {

    /**
     * Created in code, not inflated, and used as the whole content view.
     */
    private WebView webView;

    // Последний URL, на который перешёл WebView; обновляется в onPageFinished
    // и в doUpdateVisitedHistory (срабатывает и для SPA-переходов без полной
    // перезагрузки).
    private volatile String lastLoadedUrl = "";

    /**
     * Holds the WebView's pending file-chooser request between onShowFileChooser and
     * deliverChosenFiles. Each callback must be answered exactly once.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    private ActivityResultLauncher<String> fileChooser;
    private AppUpdater updater;

    // данные шаринга, которые страница ещё не забрала через мост
    private volatile String pendingShare;
    // после первой загруженной страницы CRM, кроме логина, перейти на /inbox
    private boolean wantsInbox;
    // очистить историю, когда после такого перехода загрузится /inbox
    private boolean clearHistoryOnNextFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // регистрируется только в Activity, до первого запуска - иначе
        // IllegalStateException
        fileChooser = registerForActivityResult(
                new ActivityResultContracts.GetMultipleContents(),
                this::deliverChosenFiles);

        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setMediaPlaybackRequiresUserGesture(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        // The page sees this object as window.CrmNative. Only methods annotated with
        // @JavascriptInterface are callable from JS.
        webView.addJavascriptInterface(new ShareBridge(), "CrmNative");
        webView.setWebViewClient(new CrmWebViewClient());
        webView.setWebChromeClient(new CrmChromeClient());
        // Downloads are not handled in the WebView. The URL goes to whatever external app opens
        // it.
        webView.setDownloadListener((url, userAgent, disposition, mime, length) ->
                openExternally(url));

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBack();
            }
        });

        updater = new AppUpdater(this);
        UpdateWorker.schedule(this);
        askForNotifications();
        // запуск по тапу на уведомлении об обновлении
        if (getIntent() != null
                && getIntent().getBooleanExtra("ru.pribevel.inbox.START_UPDATE", false)) {
            UpdateNotifier.cancel(this);
            // Launch from the update notification removes the notification and runs an unthrottled
            // check.
            updater.checkFromNotification();
        }
        pendingShare = SharedPayload.read(getContentResolver(), getIntent());

        // On a fresh start the app loads the start URL and arms the redirect to the inbox. After
        // recreation, the saved WebView history is restored instead, and no redirect is armed.
        if (savedInstanceState == null) {
            wantsInbox = true;
            webView.loadUrl(startUrl());
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    private void askForNotifications() {
        // разрешение на уведомления запрашивается только с Android 13
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The launcher is registered inside onCreate, where registration is still allowed. The
        // result is ignored, and a denial only means no notifications are posted.
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        }).launch(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    private static String startUrl() {
        // With the current config this gives the CRM origin followed by /inbox?tab=direct.
        return BuildConfig.CRM_ORIGIN + BuildConfig.CRM_START_PATH;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // An update tap skips share handling, so a notification intent never replaces
        // pendingShare.
        if (intent != null && intent.getBooleanExtra("ru.pribevel.inbox.START_UPDATE", false)) {
            UpdateNotifier.cancel(this);
            updater.checkFromNotification();
            return;
        }
        String payload = SharedPayload.read(getContentResolver(), intent);
        if (payload == null) {
            return;
        }
        pendingShare = payload;
        wantsInbox = true;
        // If the inbox is already showing, the page is nudged at once. Otherwise the start URL
        // loads, and onPageFinished nudges it once that page finishes.
        if (isInboxUrl(lastLoadedUrl)) {
            notifyPageAboutShare();
        } else {
            webView.loadUrl(startUrl());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreate. The throttle in AppUpdater
        // absorbs closely spaced calls.
        updater.checkThrottled();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // куки Android не пишет на диск немедленно - без flush вход может не
        // пережить закрытие приложения
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // The updater is shut down before super.onDestroy.
        updater.shutdown();
        super.onDestroy();
    }

    private void handleBack() {
        // сначала спрашиваем страницу, не обработает ли она «назад» сама
        webView.evaluateJavascript(
                "!!(window.crmNativeBack && window.crmNativeBack())",
                value -> {
                    // evaluateJavascript returns the result as a JSON value, so a true result
                    // arrives as true, possibly quoted. Quotes and spaces are stripped before the
                    // comparison.
                    boolean handledByPage = "true".equals(
                            value == null ? "" : value.replace("\"", "").trim());
                    if (!handledByPage) {
                        goBackOrLeave();
                    }
                }
        );
    }

    private void goBackOrLeave() {
        // пропускаем страницы логина в истории
        WebBackForwardList list = webView.copyBackForwardList();
        int current = list.getCurrentIndex();
        // Searches backwards for the nearest non-login entry. Example: with history [login, inbox,
        // chat] and current index 2, index 1 is not a login page, so the WebView goes back 1. With
        // [login, inbox] and current index 1, only the login page precedes it, and the app moves
        // to the background.
        for (int i = current - 1; i >= 0; i--) {
            if (!isLoginUrl(list.getItemAtIndex(i).getUrl())) {
                webView.goBackOrForward(i - current);
                return;
            }
        }
        moveTaskToBack(true);
    }

    private void notifyPageAboutShare() {
        if (pendingShare == null) {
            return;
        }
        // функция вызывается, только если страница её определила; данные она
        // забирает через мост
        webView.evaluateJavascript("window.crmNativeShareReady && window.crmNativeShareReady();",
                null);
    }

    private void deliverChosenFiles(List<Uri> uris) {
        ValueCallback<Uri[]> callback = fileChooserCallback;
        fileChooserCallback = null;
        // A null callback means there is no outstanding chooser request, so the result is dropped.
        if (callback == null) {
            return;
        }
        if (uris == null || uris.isEmpty()) {
            // Passing null tells the WebView the pick was cancelled, which lets the page open the
            // chooser again.
            callback.onReceiveValue(null);
            return;
        }
        // возвращаем URI без takePersistableUriPermission: WebView читает файл
        // сразу по коллбэку
        callback.onReceiveValue(uris.toArray(new Uri[0]));
    }

    private void openExternally(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException e) {
            Toast.makeText(this, "Нет приложения, чтобы открыть ссылку",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isCrmUrl(String url) {
        // The trailing slash makes the check match only URLs on the CRM origin itself. A host that
        // merely begins with the same text does not pass.
        return url != null && url.startsWith(BuildConfig.CRM_ORIGIN + "/");
    }

    private boolean isInboxUrl(String url) {
        return url != null && url.startsWith(BuildConfig.CRM_ORIGIN + "/inbox");
    }

    private boolean isLoginUrl(String url) {
        return url != null && url.startsWith(BuildConfig.CRM_ORIGIN + "/login");
    }

    // Единственный мост JS -> native. Никаких произвольных вызовов: страница
    // CRM забирает принятое от шеринга, больше ничего.
    private final class ShareBridge {
        @JavascriptInterface
        public String takeShare() {
            // Runs on a WebView background thread. Content is released only while the last
            // recorded URL is on the CRM origin. The read-then-clear hands each share out at most
            // once, and every later call gets an empty string.
            if (!isCrmUrl(lastLoadedUrl)) {
                return "";
            }
            String payload = pendingShare;
            pendingShare = null;
            return payload != null ? payload : "";
        }
    }

    private final class CrmWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl() == null ? "" : request.getUrl().toString();
            // Returning false keeps CRM navigation inside the WebView. Any other URL opens
            // externally, and the WebView load is cancelled.
            if (isCrmUrl(url)) {
                return false;
            }
            openExternally(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            lastLoadedUrl = url == null ? "" : url;
            // Reaching the inbox disarms the redirect. If the redirect itself led here, the
            // history is cleared, so back cannot return to the login page or the intermediate
            // page.
            if (isInboxUrl(url)) {
                wantsInbox = false;
                if (clearHistoryOnNextFinish) {
                    clearHistoryOnNextFinish = false;
                    // убираем из истории страницы до перехода на /inbox
                    view.clearHistory();
                }
            } else if (wantsInbox && isCrmUrl(url) && !isLoginUrl(url)) {
                // загрузилась не /inbox - переходим туда
                wantsInbox = false;
                clearHistoryOnNextFinish = true;
                view.loadUrl(startUrl());
                // Returns without a nudge, because the inbox load that follows will send it.
                return;
            }
            notifyPageAboutShare();
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // вызывается и при SPA-переходах (pushState/replaceState), без
            // полной перезагрузки
            lastLoadedUrl = url == null ? "" : url;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Errors for subresources are ignored. Only a failed main page shows the offline
            // toast.
            if (request.isForMainFrame()) {
                Toast.makeText(MainActivity.this, R.string.offline, Toast.LENGTH_LONG).show();
            }
        }
    }

    private final class CrmChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // A still-pending request is answered with null first, so the earlier callback does
            // not stay open forever.
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
            }
            fileChooserCallback = callback;
            try {
                fileChooser.launch("*/*");
                return true;
            } catch (RuntimeException e) {
                // выбор файлов не открылся
                fileChooserCallback = null;
                // Returning false tells the WebView that no chooser was shown.
                return false;
            }
        }
    }
}
