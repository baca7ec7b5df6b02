/*
 * Hosts the contractor portal in one WebView and adapts it for phone use. configureWebView sets up
 * the engine and cookies, then installs a WebViewClient that serves some portal pages and scripts
 * from bundled assets, injects layout style sheets once a page is visible, routes navigations, and
 * derives sign-in and payment state from each URL. A WebChromeClient turns page dialogs into
 * native dialogs and handles a receipt-print prompt, file picking, gesture-opened windows and
 * full-screen views. The flags paymentFlow, informationPage, contractorSignedIn and failed are
 * written by one page callback and read by later ones, so their meaning depends on the order in
 * which the WebView fires them.
 */
package com.dalvovex.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Container that full-screen views are added to, so they cover the page instead of replacing
     * the WebView.
     */
    FrameLayout content;

    /**
     * Set in onPageFinished from the finished URL's path. It keeps its old value while an
     * information page is shown.
     */
    boolean contractorSignedIn;

    /**
     * Error panel. It is hidden at every page start and shown on main-frame failures.
     */
    LinearLayout error;

    /**
     * Cleared in onPageStarted and set by the error callbacks. onPageFinished reads it again so a
     * load that failed still ends with the error panel visible.
     */
    boolean failed;

    /**
     * The chooser callback that is waiting for a result. There is at most one; a new chooser first
     * answers the old one with null.
     */
    ValueCallback<Uri[]> fileCallback;

    /**
     * Paired with fullScreenView; both are set together when a custom view is shown.
     */
    WebChromeClient.CustomViewCallback fullScreenCallback;

    /**
     * Non-null while a custom view is on screen. A second request is refused while it is set.
     */
    View fullScreenView;

    /**
     * True when the started URL contains "/contractor/app-info-". It stops onPageFinished from
     * recomputing contractorSignedIn.
     */
    boolean informationPage;

    /**
     * Recomputed only when a trusted page starts, so it keeps its value while external checkout
     * pages load and those pages stay inside the flow.
     */
    boolean paymentFlow;

    ProgressBar progress;

    TextView subtitle;

    WebView web;

    /**
     * The starting address. onPageStarted overwrites it on every navigation.
     */
    String currentUrl = "https://contractor-portal.example/contractor/mobile.php";

    /**
     * Bound to the main looper, where WebView and view calls must run.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Must run after web is assigned. The callbacks also use error, progress, subtitle and
     * content, so those must exist before the first page event.
     */
    void configureWebView() {
        WebSettings settings = web.getSettings();
        // Text zoom is read from the private preferences; 100 is the unscaled size used when
        // nothing is stored.
        settings.setTextZoom(getSharedPreferences("contractor_app", MODE_PRIVATE).getInt("textZoom", 100));
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(true);
        // HTTPS pages can never pull in plain HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple windows must be enabled for onCreateWindow to fire. Automatic opening stays
        // off, so only user-triggered window.open calls get that far.
        settings.setSupportMultipleWindows(true); settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true);
        // Appends an app token to the engine's default agent string instead of replacing it, so
        // the engine's own identification stays intact.
        settings.setUserAgentString(settings.getUserAgentString() + " DalvoVexContractorAndroid/1.1");
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies start off; onPageStarted turns them on only while paymentFlow is
        // true.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Serve bundled pages and scripts in place of the remote ones
                if (request.isForMainFrame() && trusted(url) && appPath(url).equals("/contractor/app-profile.php")) {
                    try {
                        return new WebResourceResponse("text/html", "UTF-8", getAssets().open("my-profile.html"));
                    } catch (IOException error) {
                        Log.w("ContractorApp", "Unable to load read-only profile", error);
                    }
                }
                // Same swap for the activity page, except that a missing asset falls through to
                // the network without logging.
                if (request.isForMainFrame() && trusted(url) && appPath(url).equals("/contractor/app-activity.php")) {
                    try {
                        return new WebResourceResponse("text/html", "UTF-8",
                                getAssets().open("app-activity.html"));
                    } catch (IOException ignored) {}
                }
                // Subresources of trusted origins: one stylesheet and a fixed set of scripts can
                // be served from assets.
                if (!request.isForMainFrame() && trusted(url)) {
                    String path = appPath(url);
                    if (path.equals("/contractor/screen-actions.css")) {
                        try {
                            return new WebResourceResponse("text/css", "UTF-8",
                                    getAssets().open("screen-actions.css"));
                        } catch (IOException error) {
                            Log.w("ContractorApp", "Unable to load screen actions", error);
                        }
                    }
                    // The asset name is the last path segment. For "/contractor/interests.js",
                    // lastIndexOf gives 11, so substring(12) opens "interests.js".
                    List<String> files = Arrays.asList("/contractor/interests.js",
                            "/contractor/app-registration.js", "/contractor/mobile-step-flow.js",
                            "/contractor/tender-value-limits.js");
                    if (files.contains(path)) {
                        try {
                            int offset = path.lastIndexOf('/');
                            return new WebResourceResponse("application/javascript", "UTF-8",
                                    getAssets().open(path.substring(offset + 1)));
                        } catch (IOException error) {
                            Log.w("ContractorApp", "Unable to load mobile controls", error);
                        }
                    }
                }

                // Anything not matched above, including untrusted URLs, loads normally.
                return super.shouldInterceptRequest(view, request);
            }
            // Each script below appends a style element to the page head. With equal specificity
            // and !important, rules appended later win, so reordering these calls changes the
            // final layout.
            @Override public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Untrusted pages, such as external checkout pages, get no injected styles.
                if (!trusted(url)) return;
                // Each :not(#id) adds ID-level specificity, which lets these rules outrank the
                // page's own styles. This sheet applies only on the registration status page.
                String css = "(()=>{const s=document.createElement('style');s.textContent='html:root body:not(#payment-layout):not(#payment-layout-two){background:#fff!important;height:100dvh!important;max-height:100dvh!important;padding:10px 10px 72px!important;overflow:hidden!important;box-sizing:border-box!important}html:root body:not(#payment-layout):not(#payment-layout-two)>main{height:100%!important;max-height:100%!important;overflow-y:auto!important;overflow-x:hidden!important;border:1px solid #EAD5D5!important;border-radius:24px!important;padding:18px 14px 24px!important;margin:0!important;box-sizing:border-box!important;background:radial-gradient(ellipse at top left,#FFE8E8,transparent 65%),linear-gradient(130deg,#FFF9F9,#f7fafc)!important}html:root body:not(#payment-layout):not(#payment-layout-two) main section:last-of-type{margin-bottom:0!important}html:root body:not(#payment-layout):not(#payment-layout-two) .mobile-step-footer{bottom:0!important;padding:8px 10px!important;min-height:60px!important;height:auto!important;background:#fff!important}html:root body:not(#payment-layout):not(#payment-layout-two) .mobile-step-footer button{font-size:12px!important;padding:10px!important;min-width:0!important}';document.head.append(s);})();";
                if (appPath(url).equals("/contractor/app-registration-status.php"))
                    view.evaluateJavascript(css, null);
                // A separate sheet that restyles the form, headings and labels of the tender value
                // limits page.
                if (appPath(url).equals("/contractor/tender-value-limits.php"))
                    view.evaluateJavascript("(()=>{const s=document.createElement('style');s.textContent='html:root body:not(#value-layout){background:#fff!important;height:100dvh!important;overflow:hidden!important;padding:10px 10px 68px!important;box-sizing:border-box!important}html:root body:not(#value-layout)>main{height:100%!important;max-height:100%!important;overflow-y:auto!important;margin:0!important;padding:18px 14px!important;border:1px solid #EAD5D5!important;border-radius:24px!important;background:radial-gradient(ellipse at top left,#FFE8E8,transparent 65%),linear-gradient(130deg,#FFF9F9,#f7fafc)!important;box-sizing:border-box!important}html:root body:not(#value-layout) main h1{font:700 23px/1.4 system-ui!important;color:#D62828!important;padding:14px 12px!important;border:1px solid #EAD5D5!important;border-radius:18px!important;margin:0 0 14px!important;background:linear-gradient(130deg,#FFE8E8,#FFF9F9,#f0f7fa)!important}html:root body:not(#value-layout) main p{font:400 14px/1.65 system-ui!important;color:#64748b!important}html:root body:not(#value-layout) form{padding:18px 14px!important;border:1px solid #EAD5D5!important;border-radius:18px!important;background:#ffffffb8!important;margin-top:18px!important}html:root body:not(#value-layout) label{display:block!important;color:#D62828!important;font:600 14px/1.5 system-ui!important;margin-bottom:18px!important}html:root body:not(#value-layout) input{display:block!important;width:100%!important;min-height:48px!important;padding:12px!important;margin-top:8px!important;border:1px solid #E5D8D8!important;border-radius:12px!important;color:#374151!important;background:#fff!important;font:400 16px system-ui!important;box-sizing:border-box!important}';document.head.append(s);})();",
                            null);
                // From here on the sheets apply to every trusted page and target the step footer
                // and profile footer.
                view.evaluateJavascript("(()=>{const s=document.createElement('style');s.textContent='html:root body:not(#plain-actions):not(#plain-actions-two):not(#plain-actions-three) .mobile-step-footer,html:root body:not(#plain-actions):not(#plain-actions-two):not(#plain-actions-three) .app-profile-footer{background:#fff!important;border:0!important;border-radius:0!important;box-shadow:none!important;left:0!important;right:0!important;bottom:0!important;width:auto!important}';document.head.append(s);})();",
                        null);
                view.evaluateJavascript("(()=>{const s=document.createElement('style');s.textContent='html body:not(#native-footer-override) .mobile-step-footer,html body:not(#native-footer-override) .app-profile-footer{background:linear-gradient(120deg,#FFF0F0,#FFF9F9 55%,#f1f7fa)!important;border:1px solid #EED4D4!important;border-bottom:0!important;border-radius:16px 16px 0 0!important;box-shadow:0 -3px 14px #7e284810!important;padding:8px 10px 6px!important;min-height:60px!important;height:auto!important;max-height:none!important;overflow:visible!important;box-sizing:border-box!important}';document.head.append(s);})();",
                        null);
                view.evaluateJavascript("(()=>{const s=document.createElement('style');s.textContent='html:root body.mobile-step-layout .mobile-step-footer,html:root body main .app-profile-footer{background:linear-gradient(120deg,#FFF0F0,#FFF9F9 55%,#f1f7fa)!important;border:1px solid #EED4D4!important;border-bottom:0!important;border-radius:16px 16px 0 0!important;box-shadow:0 -3px 14px #7e284810!important;padding:8px 10px calc(6px + env(safe-area-inset-bottom,0px))!important;height:auto!important;min-height:60px!important;max-height:none!important;box-sizing:border-box!important;overflow:visible!important}';document.head.append(s);})();",
                        null);
                // Locks the step layout to the viewport height and scrolls only the main element.
                // Interest cards get a flex column so the card fills the remaining height.
                view.evaluateJavascript("(()=>{const s=document.createElement('style');s.textContent='html:root body.mobile-step-layout{height:100dvh!important;max-height:100dvh!important;overflow:hidden!important;box-sizing:border-box!important;padding-bottom:0!important}html:root body.mobile-step-layout>main{height:calc(100dvh - 64px - env(safe-area-inset-bottom,0px))!important;max-height:calc(100dvh - 64px - env(safe-area-inset-bottom,0px))!important;overflow-y:auto!important;box-sizing:border-box!important;margin-top:0!important;margin-bottom:0!important;overscroll-behavior:contain}html:root body.mobile-step-layout>main:has(.interest-card){overflow:hidden!important;display:flex!important;flex-direction:column!important}html:root body.mobile-step-layout>main .interest-card{min-height:0!important;flex:1!important}html:root body.mobile-step-layout .mobile-step-footer{background:linear-gradient(130deg,#FFF9F9,#f7fafc)!important;border:0!important;box-shadow:none!important}';document.head.append(s);})();",
                        null);
                view.evaluateJavascript("(()=>{const s=document.createElement('style');s.textContent='html:root body.mobile-step-layout .mobile-step-footer{background:transparent!important;border:0!important;box-shadow:none!important;position:fixed!important;inset:auto 0 0!important;height:auto!important;min-height:52px!important;max-height:none!important;padding:4px 10px calc(4px + env(safe-area-inset-bottom,0px))!important;overflow:visible!important;box-sizing:border-box!important;align-items:center!important;justify-content:center!important;gap:8px!important}html:root body.mobile-step-layout .mobile-step-footer button{height:44px!important;min-height:44px!important;max-height:none!important;margin:0!important;box-sizing:border-box!important;flex-shrink:1!important;min-width:0!important}html:root body.mobile-step-layout .mobile-step-footer button[hidden]{display:none!important}html:root body.mobile-step-layout{padding-bottom:calc(64px + env(safe-area-inset-bottom,0px))!important}';document.head.append(s);})();",
                        null);
                view.evaluateJavascript(
                        "(()=>{const s=document.createElement('style');s.textContent='html:root body .mobile-step-footer,html:root body .app-profile-footer{height:auto!important;min-height:60px!important;max-height:none!important;padding:8px 10px calc(8px + env(safe-area-inset-bottom,0px))!important;overflow:visible!important;box-sizing:border-box!important}html:root body .mobile-step-footer button,html:root body .app-profile-footer button.app-back{height:44px!important;min-height:44px!important;max-height:none!important;flex-shrink:0!important;box-sizing:border-box!important}html:root body.mobile-step-layout{padding-bottom:calc(68px + env(safe-area-inset-bottom,0px))!important}';document.head.append(s);})();",
                        null);
                // Fixes both footers at 58px with 44px buttons and pads the step layout by the
                // same 58px, so content is not hidden behind the footer.
                view.evaluateJavascript(
                        "(()=>{let s=document.createElement('style');s.textContent='html body .mobile-step-footer,html body .app-profile-footer{height:58px!important;min-height:58px!important;max-height:58px!important;bottom:0!important;top:auto!important;padding:6px 10px 4px!important;display:flex!important;align-items:center!important;justify-content:center!important;gap:8px!important;overflow:hidden!important}html body .mobile-step-footer button,html body .app-profile-footer button.app-back{height:44px!important;min-height:44px!important;max-height:44px!important;font:600 14px/1.4 system-ui,sans-serif!important;padding:10px 12px!important;margin:0!important}html body .mobile-step-footer button[hidden],html body .app-profile-footer button[hidden]{display:none!important}html body.mobile-step-layout{padding-bottom:58px!important}';document.head.append(s);})();",
                        null);
                // Reuses the element with id native-fixed-actions if it exists, so repeated
                // commits replace its text instead of stacking more copies of this sheet.
                view.evaluateJavascript(
                        "(()=>{let s=document.getElementById('native-fixed-actions');if(!s){s=document.createElement('style');s.id='native-fixed-actions';document.head.append(s);}"
                        + "s.textContent='html body.mobile-step-layout,html body:has(.profile-heading){padding-bottom:60px!important}"
                        + "html body .mobile-step-footer,html body .app-profile-footer,html body:has(.profile-heading) .mobile-bottom-actions{position:fixed!important;inset:auto 0 0!important;margin:0!important;padding:6px 10px calc(4px + env(safe-area-inset-bottom,0px))!important;min-height:0!important;gap:8px!important;display:flex!important;justify-content:center!important;align-items:center!important;flex-wrap:nowrap!important;box-sizing:border-box!important;z-index:10000!important}"
                        + "html body .mobile-step-footer button,html body .app-profile-footer button.app-back{min-height:44px!important;padding:10px 12px!important;font:600 14px/1.4 system-ui,sans-serif!important;border-radius:10px!important;margin:0!important}"
                        + "html body.mobile-step-layout main:has(.interest-card){height:calc(100dvh - 58px - env(safe-area-inset-bottom,0px))!important}';"
                        + "})();", null);
            }

            // Returning true cancels the WebView's own load; returning false lets it proceed.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Checked before the main-frame test, so payment intents are cancelled during the
                // flow even when a subframe starts them.
                if (paymentFlow && paymentIntent(url)) return true;
                // Subframe navigations always load in place.
                if (!request.isForMainFrame()) return false;
                // Let external HTTPS payment pages load inside the WebView during checkout
                if (paymentFlow && !trusted(url) &&
                        "https".equals(request.getUrl().getScheme())) return false;
                // Every other top-level navigation is decided by route.
                return route(url);
            }
            // Runs before the page content arrives, so state set here is what onPageFinished and
            // shouldOverrideUrlLoading later see.
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                currentUrl = url;
                if (trusted(url)) {
                    String path = appPath(url);
                    paymentFlow = path.equals("/contractor/app-registration-status.php") ||
                            path.equals("/contractor/payment-callback.php");
                    // Enables third-party cookies on the two payment pages and turns them off
                    // again on any other trusted page.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(web, paymentFlow);
                }
                informationPage = url.contains("/contractor/app-info-");
                failed = false; error.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE);
                // Login pages stay invisible until onPageFinished either calls contractorLoginOnly
                // or shows the view.
                if (trusted(url) && appPath(url).startsWith("/login")) v.setVisibility(View.INVISIBLE);
            }
            @Override public void onPageFinished(WebView v, String url) {
                progress.setVisibility(View.GONE);
                // Runs on every finished page, trusted or not. It sets a global flag for page
                // scripts and hides the activity button if the page has one.
                v.evaluateJavascript("window.NIVIDA_NATIVE_ACTIVITY=true;var a=document.getElementById('appActivityButton');if(a)a.hidden=true;", null);
                if (trusted(url)) applyMobileBrandPalette(v);
                if (!informationPage) {
                    // The app prefix matters: "/contractor/app-profile.php" starts with
                    // "/contractor/app-", so the flag becomes true. Info pages share that prefix
                    // but skip this block, so viewing one while signed out does not mark the user
                    // signed in.
                    contractorSignedIn = isDashboard(url)
                            || appPath(url).startsWith("/contractor/app-")
                            || appPath(url).equals("/contractor/profile.php")
                            || appPath(url).equals("/contractor/settings.php")
                            || appPath(url).equals("/contractor/tender-value-limits.php")
                            || appPath(url).equals("/contractor/interests.php");
                }
                subtitle.setText(contractorSignedIn ? "My contractor profile" : "Contractor login / Sign up");
                if (trusted(url) && appPath(url).startsWith("/login")) {
                    contractorLoginOnly();
                } else {
                    // Every page that is not a login page is made visible again here, which undoes
                    // the hiding done in onPageStarted.
                    v.setVisibility(View.VISIBLE);
                    applyAppLayout(url);
                    applyAccountTheme(url);
                }
                // Writes the session cookies to persistent storage after each load.
                CookieManager.getInstance().flush();
                // Clears notifications only when signed out and on the entry page or a login page.
                if (!contractorSignedIn && trusted(url) && (appPath(url).equals("/contractor/mobile.php")
                        || appPath(url).startsWith("/login"))) NotificationHub.clear(MainActivity.this);
                syncNotifications();
                // Shows the panel again after loading ends, in case a main-frame error fired
                // during the load.
                if (failed) error.setVisibility(View.VISIBLE);
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // Failures of images, scripts and other subresources are ignored.
                if (request.isForMainFrame()) {
                    failed = true; MainActivity.this.error.setVisibility(View.VISIBLE); progress.setVisibility(View.GONE);
                }
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse response) {
                // A 404 on the exact starting URL is not treated as an error; it redirects to the
                // login page with an app marker in the query.
                if (request.isForMainFrame() && response.getStatusCode() == 404 &&
                        request.getUrl().toString().equals("https://contractor-portal.example/contractor/mobile.php")) {
                    v.loadUrl("https://contractor-portal.example/login/?contractorApp=1"); return;
                }
                // Only main-frame server errors (status 500 and up) show the panel. Other 4xx
                // responses are left to the page.
                if (request.isForMainFrame() && response.getStatusCode() >= 500) {
                    failed = true; MainActivity.this.error.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load, and the page never proceeds past it.
                handler.cancel(); failed = true; MainActivity.this.error.setVisibility(View.VISIBLE);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int value) { progress.setProgress(value); }
            @Override public boolean onJsAlert(WebView v, String url, String message, JsResult result) {
                // The JsResult must be settled exactly once. OK confirms, and dismissing the
                // dialog cancels, so the page script is never left blocked.
                new AlertDialog.Builder(MainActivity.this).setMessage(message)
                        .setPositiveButton("OK", (d, w) -> result.confirm())
                        .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }
            @Override public boolean onJsConfirm(WebView v, String url, String message, JsResult result) {
                confirm(message, result); return true;
            }
            @Override public boolean onJsBeforeUnload(WebView v, String url, String message, JsResult result) {
                // Ignores the page's own text and always shows a fixed leave-page question.
                confirm("There may be unsaved changes. Leave this page?", result); return true;
            }
            @Override public boolean onJsPrompt(WebView v, String url, String message,
                    String defaultValue, JsPromptResult result) {
                // The status page asks for a printed receipt through a special prompt message
                if (message.equals("__NividaPrintReceipt") && trusted(url) &&
                        appPath(url).equals("/contractor/app-registration-status.php")) {
                    // Settles the prompt first with an empty string, so the page's prompt call
                    // returns before the print dialog opens.
                    result.confirm("");
                    PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
                    // Prints the whole WebView content as one document, on A4 with no minimum
                    // margins.
                    manager.print("Contractor Payment Receipt",
                            web.createPrintDocumentAdapter("Contractor Payment Receipt"),
                            new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
                    return true;
                }
                // A normal prompt opens pre-filled with the page's default. OK returns the typed
                // text, and Cancel or dismissing returns null to the script.
                EditText input = new EditText(MainActivity.this);
                input.setText(defaultValue);
                new AlertDialog.Builder(MainActivity.this).setMessage(message).setView(input)
                        .setPositiveButton("OK", (d, w) -> result.confirm(input.getText().toString()))
                        .setNegativeButton("Cancel", (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // A pending callback must be answered before it is replaced; passing null tells
                // that page the pick was cancelled.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try {
                    Intent intent = params.createIntent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Request code 101 identifies this pick when the activity result comes back.
                    startActivityForResult(intent, 101);
                } catch (Exception ignored) {
                    // When no activity can handle the intent, the chooser is cancelled at once and
                    // the user is told. Returning true means this class owns the callback in both
                    // cases.
                    fileCallback = null; callback.onReceiveValue(null); toast("No file picker is available.");
                }
                return true;
            }
            @Override public boolean onCreateWindow(WebView v, boolean dialog, boolean gesture, Message resultMsg) {
                // Returning false refuses the window, so scripts that run without a user gesture
                // cannot open one.
                if (!gesture) return false;
                // Temporary window that forwards its first navigation to the main WebView
                WebView popup = new WebView(MainActivity.this);
                popup.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView p, WebResourceRequest r) {
                        String url = r.getUrl().toString();
                        if (!route(url)) web.loadUrl(url);
                        popup.destroy(); return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
                // Hands the popup to the engine through the transport; sendToTarget completes the
                // window creation.
                resultMsg.sendToTarget(); return true;
            }
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view at a time. A second one is closed immediately through its
                // own callback.
                if (fullScreenView != null) { callback.onCustomViewHidden(); return; }
                fullScreenView = view; fullScreenCallback = callback;
                // -1 is MATCH_PARENT in both directions, so the view covers the whole container.
                content.addView(view, new FrameLayout.LayoutParams(-1, -1));
            }
            @Override public void onHideCustomView() { hideFullScreen(); }
            // All page permission requests, such as camera or microphone, are refused.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        });
        // Forwards downloads without the content length, which the listener receives but does not
        // pass on.
        web.setDownloadListener((url, userAgent, disposition, mime, length) ->
                download(url, userAgent, disposition, mime));
    }
}
