/*
 * Builds a single-screen app that shows the tender site in a WebView beneath a toolbar, with every
 * view created in code. onCreate assembles the views from top to bottom: toolbar, divider, thin
 * progress bar, then a frame that holds the WebView with a hidden error panel over it. An outer
 * frame wraps all of this so a startup splash can sit on top. Toolbar buttons either load site
 * pages directly or call optional JavaScript hooks in the page, gated by the contractorSignedIn
 * flag. On first launch cookies are cleared once before the entry page loads; later starts restore
 * the saved WebView state or load the entry page.
 */
package com.dalvovex.app;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
    /**
     * ENTRY and every in-app path are built from BASE, so changing the host here moves all
     * navigation with it.
     */
    static final String BASE=AppConfig.BASE_URL, ENTRY=BASE+"/contractor/mobile.php";
    static final int PICK_FILE=101,SAVE_FILE=102;
    /**
     * currentUrl is what the retry button on the error panel reloads, and handler runs all delayed
     * work on the main thread.
     */
    String currentUrl=ENTRY; ProgressBar progress; TextView subtitle; LinearLayout root,error;
    ValueCallback<Uri[]> fileCallback; boolean failed=false,paymentFlow=false,updateChecking=false,updatePromptVisible=false,notificationSyncing=false; long lastUpdateCheck=0;
    WebView web;
    /**
     * Bytes of a file waiting to be written. While this is non-null, download and downloadBlob
     * refuse to start another transfer.
     */
    byte[] pendingDownload;
    /**
     * Remembered when the save-document picker is launched under request 102, together with
     * pendingUserAgent, and cleared again if the picker cannot start.
     */
    String pendingDownloadUrl;
    String pendingUserAgent;
    /**
     * Bound to the main looper so that the delayed pollBlob retries run on the UI thread, where
     * WebView calls must be made.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the moment a blob export script is injected until polling ends with data, an error,
     * a timeout, or a move to an untrusted page.
     */
    boolean blobBusy;
    /**
     * Count of polls for the current blob export, reset to 0 by downloadBlob and capped at 120.
     */
    int blobPoll;
    /**
     * Set by showInformation once a bundled asset page has been read and loaded.
     */
    boolean informationPage;
    /**
     * Decides which menu item list is shown and whether completion badges are fetched from the
     * server.
     */
    boolean contractorSignedIn;
    /**
     * Maps a completion key such as "profile" to a boolean. It starts empty, so every row shows as
     * pending until the server answers.
     */
    JSONObject menuCompletion = new JSONObject();
    /**
     * After each syncNotifications call this runnable posts itself again 60000 ms later, so once
     * posted it repeats until it is removed from the handler.
     */
    TextView notificationBadge; Runnable notificationRefresh=new Runnable(){public void run(){syncNotifications();handler.postDelayed(this,60000);}};
    WebChromeClient.CustomViewCallback fullScreenCallback;
    View fullScreenView;
    FrameLayout content;

    @Override public void onCreate(Bundle save){
        super.onCreate(save);
        if(Build.VERSION.SDK_INT>=30)getWindow().setDecorFitsSystemWindows(false);
        root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Color.WHITE);
        // The system bar and cutout insets become padding on root, keeping the toolbar and page
        // clear of them once decor fitting is off. Returning CONSUMED stops child views from
        // applying the same insets again.
        if(Build.VERSION.SDK_INT>=30)root.setOnApplyWindowInsetsListener((view,insets)->{Insets bars=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());view.setPadding(bars.left,bars.top,bars.right,bars.bottom);return WindowInsets.CONSUMED;});
        LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.setPadding(dp(10),0,dp(10),0);
        subtitle=new TextView(this);
        // The JavaScript checks that the hook exists before calling it, so pages without
        // openContractorFilters ignore the tap rather than throwing.
        Button filters=new Button(this);filters.setText("☷ Filters");filters.setAllCaps(false);filters.setTextColor(Color.rgb(51,65,85));filters.setBackgroundColor(Color.TRANSPARENT);filters.setContentDescription("Open tender filters");filters.setOnClickListener(event->{if(contractorSignedIn)web.evaluateJavascript("window.openContractorFilters&&window.openContractorFilters()",null);else toast("Please log in to filter tenders.");});top.addView(filters,new LinearLayout.LayoutParams(dp(112),dp(48)));
        // The layout listener centers the icon and label together by padding both sides. At
        // density 2 with a 200 px width and 90 px of text, the content is 36+10+90=136, giving a
        // padding of (200-136)/2=32, with a floor of dp(4)=8. Padding is reset only when it
        // changes, which prevents an endless relayout loop.
        Button dashboard=new Button(this);dashboard.setText("Live Tenders");dashboard.setAllCaps(false);dashboard.setTextSize(14);dashboard.setTextColor(Color.rgb(51,65,85));dashboard.setBackgroundColor(Color.TRANSPARENT);dashboard.setContentDescription("Live Tenders - Open app home");dashboard.setOnClickListener(event->{hideFullScreen();web.loadUrl(BASE+"/contractor/?tab=all");});dashboard.setGravity(Gravity.CENTER);dashboard.setMaxLines(1);dashboard.setPadding(dp(4),0,dp(4),0);{Drawable icon=getDrawable(getResources().getIdentifier("ic_dashboard","drawable",getPackageName()));icon.setBounds(0,0,dp(18),dp(18));dashboard.setCompoundDrawables(icon,null,null,null);}dashboard.setCompoundDrawablePadding(dp(5));dashboard.addOnLayoutChangeListener((view,left,layoutTop,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{int contentWidth=dp(18)+dp(5)+(int)Math.ceil(dashboard.getPaint().measureText("Live Tenders"));int padding=Math.max(dp(4),(dashboard.getWidth()-contentWidth)/2);if(dashboard.getPaddingLeft()!=padding)dashboard.setPadding(padding,0,padding,0);});top.addView(dashboard,new LinearLayout.LayoutParams(0,dp(48),1));
        ImageButton profile=new ImageButton(this);profile.setImageDrawable(getDrawable(getResources().getIdentifier("ic_profile","drawable",getPackageName())));profile.setBackgroundColor(Color.TRANSPARENT);profile.setContentDescription("Open profile menu");profile.setOnClickListener(event->showMenu(profile));
        FrameLayout iconContainer=new FrameLayout(this);FrameLayout.LayoutParams profileParams=new FrameLayout.LayoutParams(dp(36),dp(48),Gravity.CENTER_VERTICAL|Gravity.LEFT);profileParams.leftMargin=dp(7);iconContainer.addView(profile,profileParams);
        ImageButton notifications=new ImageButton(this);notifications.setImageDrawable(getDrawable(getResources().getIdentifier("ic_bell","drawable",getPackageName())));notifications.setBackgroundColor(Color.TRANSPARENT);notifications.setContentDescription("Notifications");notifications.setOnClickListener(event->showNotifications());FrameLayout.LayoutParams notificationParams=new FrameLayout.LayoutParams(dp(36),dp(48),Gravity.CENTER_VERTICAL|Gravity.RIGHT);notificationParams.rightMargin=dp(7);iconContainer.addView(notifications,notificationParams);
        // The badge starts hidden. Its 18 dp minimum width and rounded corners make a single digit
        // show as a circle and longer counts as a pill.
        notificationBadge=new TextView(this);notificationBadge.setTextSize(9);notificationBadge.setTypeface(null,Typeface.BOLD);notificationBadge.setTextColor(Color.WHITE);notificationBadge.setGravity(Gravity.CENTER);GradientDrawable red=new GradientDrawable();red.setColor(Color.rgb(214,40,40));red.setCornerRadius(dp(12));notificationBadge.setBackground(red);notificationBadge.setPadding(dp(3),0,dp(3),0);notificationBadge.setMinWidth(dp(18));FrameLayout.LayoutParams badgeParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,dp(18),Gravity.TOP|Gravity.RIGHT);badgeParams.topMargin=dp(2);badgeParams.rightMargin=dp(1);iconContainer.addView(notificationBadge,badgeParams);notificationBadge.setVisibility(View.GONE);
        // Inserting at index 0 puts the profile and bell container first, and filters is removed
        // so it can be re-added last, giving the order icons, dashboard, filter.
        top.addView(iconContainer,0,new LinearLayout.LayoutParams(dp(86),dp(48)));top.removeView(filters);
        Button activity=new Button(this);activity.setText("▥");activity.setTextSize(24);activity.setTextColor(Color.rgb(51,65,85));activity.setBackgroundColor(Color.TRANSPARENT);activity.setContentDescription("App Activity");activity.setOnClickListener(event->{if(contractorSignedIn)web.evaluateJavascript("window.openAppActivity&&window.openAppActivity()",null);else toast("Please log in to view activity.");});
        // This re-adds filters after the dashboard with its final label, size and icon, then
        // attaches the finished toolbar to root.
        filters.setText("Filter");filters.setTextSize(14);filters.setPadding(dp(4),0,dp(4),0);{Drawable icon=getDrawable(getResources().getIdentifier("ic_filter","drawable",getPackageName()));icon.setBounds(0,0,dp(24),dp(24));filters.setCompoundDrawables(icon,null,null,null);}filters.setCompoundDrawablePadding(dp(5));top.addView(filters,new LinearLayout.LayoutParams(dp(86),dp(48)));root.addView(top,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(48)));
        View divider=new View(this);divider.setBackgroundColor(Color.rgb(226,232,240));root.addView(divider,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(1)));
        // Uses the same centering as the dashboard button but with a floor of 0, so narrow widths
        // can drop the padding entirely.
        filters.setGravity(Gravity.CENTER);filters.setCompoundDrawablePadding(dp(4));filters.addOnLayoutChangeListener((view,left,layoutTop,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{int contentWidth=dp(24)+dp(4)+(int)Math.ceil(filters.getPaint().measureText("Filter"));int padding=Math.max(0,(filters.getWidth()-contentWidth)/2);if(filters.getPaddingLeft()!=padding)filters.setPadding(padding,0,padding,0);});
        // The maximum of 100 lets page-load percentages be set directly.
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setMax(100);root.addView(progress,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(3)));
        // Zero height with weight 1 lets content take all the vertical space left under the
        // toolbar, divider and progress bar.
        content=new FrameLayout(this);root.addView(content,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        web=new WebView(this);content.addView(web,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));configureWebView();
        // The error panel is stacked over the WebView in the same frame and starts hidden. Retry
        // hides it and reloads currentUrl, not ENTRY.
        error=new LinearLayout(this);error.setOrientation(LinearLayout.VERTICAL);error.setGravity(Gravity.CENTER);error.setPadding(dp(28),dp(28),dp(28),dp(28));error.setBackgroundColor(Color.WHITE);TextView hint=new TextView(this);hint.setText("Unable to load Bid Watch\n\nCheck your internet connection and try again. Your account data stays on the server.");hint.setTextSize(17);hint.setGravity(Gravity.CENTER);error.addView(hint);Button retry=new Button(this);retry.setText("Try again");retry.setOnClickListener(v->{error.setVisibility(View.GONE);web.loadUrl(currentUrl);});error.addView(retry);content.addView(error,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));error.setVisibility(View.GONE);
        // The splash is shown only when save is null, so a recreated activity, for example after
        // rotation, skips it.
        FrameLayout appFrame=new FrameLayout(this);appFrame.addView(root,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));setContentView(appFrame);if(save==null)showStartupAnimation(appFrame);
        SharedPreferences prefs=getSharedPreferences("contractor_app",MODE_PRIVATE);
        // One-time cookie reset before the first contractor-only load
        if(!prefs.getBoolean("contractorOnlyV2",false)){CookieManager.getInstance().removeAllCookies(ok->{CookieManager.getInstance().flush();prefs.edit().putBoolean("contractorOnlyV2",true).apply();web.loadUrl(ENTRY);});return;}
        // restoreState returns null when nothing could be restored, so both a fresh start and a
        // failed restore fall back to ENTRY.
        if(save==null||web.restoreState(save)==null)web.loadUrl(ENTRY);
    }

    void showStartupAnimation(FrameLayout appFrame){
        FrameLayout splash=new FrameLayout(this);
        splash.setBackgroundColor(Color.WHITE);
        // Being clickable lets the splash absorb touches, so taps do not reach the WebView
        // underneath while it is visible.
        splash.setClickable(true);
        splash.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        splash.setContentDescription("Bid Watch is starting");
        appFrame.addView(splash,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView logo=new ImageView(this);
        logo.setImageDrawable(getDrawable(getResources().getIdentifier("startup_logo","drawable",getPackageName())));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams logoParams=new FrameLayout.LayoutParams(dp(96),dp(96),Gravity.CENTER);
        splash.addView(logo,logoParams);
        logo.setAlpha(0.0f);
        logo.setScaleX(0.65f);
        logo.setScaleY(0.65f);
        // The logo fades and grows in over 450 ms, then pulses for 650 ms, so its animation ends
        // at about 1100 ms, before the fade-out below begins.
        logo.animate()
            .alpha(1.0f)
            .scaleX(1.0f)
            .scaleY(1.0f)
            .setDuration(450)
            .setInterpolator(new DecelerateInterpolator())
            .withEndAction(()->{
                ObjectAnimator pulseX=ObjectAnimator.ofFloat(logo,"scaleX",1.0f,1.08f,1.0f);
                ObjectAnimator pulseY=ObjectAnimator.ofFloat(logo,"scaleY",1.0f,1.08f,1.0f);
                AnimatorSet pulse=new AnimatorSet();
                pulse.playTogether(pulseX,pulseY);
                pulse.setDuration(650);
                pulse.setInterpolator(new AccelerateDecelerateInterpolator());
                pulse.start();
            })
            .start();

        // At 1400 ms the splash fades for 250 ms and is then removed from appFrame, so it leaves
        // no invisible layer over the app after about 1650 ms.
        handler.postDelayed(()->splash.animate()
            .alpha(0.0f)
            .setDuration(250)
            .withEndAction(()->appFrame.removeView(splash))
            .start(),1400);
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5+0.5=28.0, so 28 px.
     */
    int dp(int value){return (int)(value*getResources().getDisplayMetrics().density+0.5f);}
    /**
     * Delegates the whole decision to UrlPolicy.isTrusted, so this method adds no rules of its
     * own.
     */
    boolean trusted(String url){return UrlPolicy.isTrusted(url);}
    /**
     * Each tab gets weight 1 with zero width, so the tabs split the bar evenly. Tapping one goes
     * through navigate, not a direct load.
     */
    void addTab(LinearLayout bar,String label,String path){Button tab=new Button(this);tab.setText(label);tab.setTextSize(12);tab.setAllCaps(false);tab.setOnClickListener(v->navigate(BASE+path));bar.addView(tab,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));}

    /**
     * If the url equals the page already shown, nothing happens. Otherwise the page loads only
     * when Open is chosen, and Stay just closes the dialog.
     */
    void navigate(String url){if(url.equals(web.getUrl()))return;new AlertDialog.Builder(this).setTitle("Open another page?").setMessage("Save any unfinished form before leaving this page.").setNegativeButton("Stay",null).setPositiveButton("Open",(d,w)->web.loadUrl(url)).show();}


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
                        request.getUrl().toString().equals(ENTRY)) {
                    v.loadUrl(BASE+"/login/?contractorApp=1"); return;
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
                    startActivityForResult(intent, PICK_FILE);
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
                // MATCH_PARENT in both directions makes the view cover the whole container.
                content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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

    /*
     * Keeps a WebView on the contractor side of the tender portal by deciding, for each navigated URL,
     * whether to let it load, redirect to a contractor page, hand it to another app, or block it with
     * a toast. route makes that decision, reading the informationPage and paymentFlow flags and
     * calling paymentIntent and appPath. The remaining methods inject JavaScript into the current page
     * to trim the login screen, log out with a CSRF token, or apply a theme script from assets.
     */
    /**
     * Every button and the dismiss listener each resolve the JsResult, so the page's confirm()
     * never stays pending; dismissing the dialog counts as Cancel.
     */
    void confirm(String message,JsResult result){new AlertDialog.Builder(this).setMessage(message).setPositiveButton("Continue",(d,w)->result.confirm()).setNegativeButton("Cancel",(d,w)->result.cancel()).setOnCancelListener(d->result.cancel()).show();}
    /**
     * Returns false for schemes outside the UPI list so route can keep deciding. Component,
     * selector and flags are cleared and BROWSABLE added, so the intent resolves through normal
     * browsable matching rather than a target named in the URL. Any exception, including no
     * installed handler, shows a toast and still returns true, consuming the URL.
     */
    boolean paymentIntent(String url){try{Uri uri=Uri.parse(url);Intent intent="intent".equals(uri.getScheme())?Intent.parseUri(url,Intent.URI_INTENT_SCHEME):new Intent(Intent.ACTION_VIEW,uri);Uri target=intent.getData();if(target==null||!Arrays.asList("upi","phonepe","paytmmp","tez","gpay").contains(target.getScheme()))return false;intent.setComponent(null);intent.setSelector(null);intent.setAction(Intent.ACTION_VIEW);intent.addCategory(Intent.CATEGORY_BROWSABLE);intent.setFlags(0);startActivity(intent);return true;}catch(Exception ignored){toast("No supported UPI app is installed. Choose another payment method.");return true;}}
    /**
     * Removes the base URL's path prefix; when the base has no path, as here, the path comes back
     * unchanged, e.g. "/contractor/index.php".
     */
    String appPath(String url){String path=Uri.parse(url).getPath();String base=Uri.parse(BASE).getPath();if(base!=null&&!base.isEmpty()&&path.startsWith(base))path=path.substring(base.length());return path;}
    boolean isDashboard(String url){if(!trusted(url))return false;String path=appPath(url);return "/contractor/".equals(path)||"/contractor/index.php".equals(path);}
    /**
     * True means the WebView must not load the URL. Policy links are checked first so they open
     * externally even on the portal host. Payment links are checked before the host check, and
     * non-https payment links fall through. A "/login" URL without contractorApp=1 is redirected
     * to mobile.php, while one with it loads, so the redirect cannot loop. Unlisted portal paths
     * are blocked with a toast. data: URLs are downloaded only when the current page passes
     * trusted().
     */
    boolean route(String url){if(url.equals(BASE+"/privacy-policy.php")||url.equals(BASE+"/data-deletion.php")){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception ignored){toast("Open this policy at tenderportal.example in your browser.");}return true;}if(paymentFlow&&!trusted(url)){if(paymentIntent(url))return true;if("https".equals(Uri.parse(url).getScheme()))return false;}if(informationPage&&CONTACT_LINKS.contains(url))return openContactLink(url);if(trusted(url)){String path=appPath(url);if(path.startsWith("/login")){if(!url.contains("contractorApp=1")){web.loadUrl(ENTRY);return true;}return false;}if(path.equals("/contractor/register.php")){web.loadUrl(BASE+"/contractor/app-registration.php?step=profile");return true;}if(path.startsWith("/contractor/"))return false;if(path.startsWith("/home")||path.equals("/")||path.startsWith("/m/")){web.loadUrl(ENTRY);return true;}if(path.equals("/bill/")||path.equals("/bill/index.php"))return false;toast("This app is for contractor accounts only.");return true;}if(url.startsWith("data:")&&trusted(web.getUrl())){downloadData(url);return true;}try{Uri uri=Uri.parse(url);String scheme=uri.getScheme();if(Arrays.asList("https","http","tel","mailto","whatsapp","market").contains(scheme))startActivity(new Intent(Intent.ACTION_VIEW,uri));else toast("This link cannot be opened in the app.");}catch(Exception ignored){toast("No app is available to open this link.");}return true;}
    void contractorLoginOnly(){
        // Visibility is set only in the callback, after the script has run. The wrapped fetch sets
        // rememberDevice=true on JSON login bodies, and non-JSON bodies pass through unchanged.
        web.evaluateJavascript("(()=>{const p=document.querySelector('[data-mode=partner]');if(p)p.remove();const c=document.getElementById('chooseBusinessPartner');if(c)c.remove();document.querySelectorAll('header,.intro,.welcome').forEach(e=>e.style.display='none');const style=document.createElement('style');style.textContent='.shell{display:block!important;max-width:440px!important;margin:auto}.panel{width:100%!important}.tabs{grid-template-columns:1fr 1fr!important}';document.head.appendChild(style);const signup=document.querySelector('[data-mode=signup]');if(signup)signup.onclick=()=>location.assign("+JSONObject.quote(BASE+"/contractor/app-registration.php?step=profile")+");if(typeof setAccessMode==='function')setAccessMode('contractor',document.querySelector('[data-mode=contractor]'));const original=window.fetch;window.fetch=(url,options)=>{if(String(url).includes('contractor/login.php')&&options&&options.body){try{const b=JSON.parse(options.body);b.rememberDevice=true;options={...options,body:JSON.stringify(b)}}catch(e){}}return original(url,options)};})()",value->web.setVisibility(View.VISIBLE));
    }
    void logoutContractor(){
        // Fetches a CSRF token before posting the logout. A 401 is treated like success, and
        // location.replace keeps the logged-out page out of history.
        new AlertDialog.Builder(this).setMessage("Log out of this contractor account?").setNegativeButton("Stay",null).setPositiveButton("Log out",(d,w)->web.evaluateJavascript("(async()=>{try{const c=await fetch("+JSONObject.quote(BASE+"/contractor/login.php?csrf=1")+",{credentials:'same-origin'}).then(r=>r.json());const r=await fetch("+JSONObject.quote(BASE+"/api/auth/logout.php")+",{method:'POST',credentials:'same-origin',headers:{'X-CSRF-Token':c.csrfToken}});if(r.ok||r.status===401)location.replace("+JSONObject.quote(ENTRY)+");else alert('Logout failed. Check your connection and try again.');}catch(e){alert('Logout failed. Check your connection and try again.');}})()",null)).show();
    }
    /**
     * Reads the whole asset in 4096-byte chunks and runs it as UTF-8. Untrusted pages are skipped,
     * and a read failure is only logged.
     */
    void applyAccountTheme(String url){if(!trusted(url))return;try(InputStream in=getAssets().open("account-theme.js")){ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[4096];int n;while((n=in.read(buffer))!=-1)out.write(buffer,0,n);web.evaluateJavascript(out.toString("UTF-8"),null);}catch(IOException e){Log.w("TenderPortal","Unable to load account theme",e);}}

    /*
     * Hosts the contractor portal in a WebView and adds native features around it: a popup menu whose
     * rows load portal pages or bundled asset pages, completion badges fetched on a background thread,
     * injected scripts that restyle loaded pages, and file downloads. Downloads take one of three
     * paths depending on the URL scheme and the trusted check. Data URLs are handed straight on, blob
     * URLs are exported through injected JavaScript and then polled every 250 ms, and other trusted
     * URLs open a system save dialog under request code 102. The fields pendingDownload,
     * pendingDownloadUrl and blobBusy are shared guards that stop a second download from starting
     * before the first is saved. WebView and view work stays on the main thread through handler and
     * runOnUiThread.
     */
  /**
   * Clearing the cache and appending the current time as appRefresh makes the profile page load
   * fresh instead of from a stored copy.
   */
  void showProfile() {
    web.clearCache(true);
    web.loadUrl(BASE+"/contractor/app-profile.php?appRefresh=" + System.currentTimeMillis());
  }

  void profileSettings() {
    web.loadUrl(BASE+"/contractor/app-registration.php?mode=edit&step=profile");
  }

  /**
   * Runs the bundled app layout on trusted pages only, as applyAccountTheme does.
   */
  void applyAppLayout(String url) {
    if (trusted(url)) applyPlayLayout();
  }

  /**
   * Reads the bundled play-layout.js asset in 4 KB chunks and runs it in the current page,
   * ignoring the script's result. A read failure shows a toast instead.
   */
  void applyPlayLayout() {
    try (InputStream in = getAssets().open("play-layout.js")) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      // The text is decoded once from the full buffer, so a multibyte UTF-8 character split across
      // two 4 KB chunks still decodes correctly.
      web.evaluateJavascript(out.toString("UTF-8"), null);
    } catch (IOException ignored) {
      toast("Please reopen the app to load the member layout.");
    }
  }

  /**
   * Offers three choices: Cancel, opening the deletion policy page in an external app, or an email
   * request with the subject and body already filled in.
   */
  void requestAccountDeletion() {
    new AlertDialog.Builder(this)
        .setTitle("Delete Nivida Alert account?")
        .setMessage("Request deletion of your account and associated personal data. We verify ownership before deletion. Legally required transaction records may be retained. Include your registered mobile or email, never your password or OTP.")
        .setNegativeButton("Cancel", null)
        .setNeutralButton("Deletion policy", (d, w) -> {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE+"/data-deletion.php")));
          } catch (Exception e) {
            toast("Open tenderportal.example/data-deletion.php in your browser.");
          }
        })
        .setPositiveButton("Request deletion", (d, w) -> {
          // Subject and body go through Uri.encode so that spaces and newlines survive inside the
          // mailto URI.
          Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse(
              "mailto:support@tenderportal.example?subject="
                  + Uri.encode("Nivida Alert account deletion request")
                  + "&body=" + Uri.encode("Please delete my Nivida Alert account and associated personal data."
                  + "\nRegistered mobile/email: "
                  + "\nPlease confirm the ownership verification steps and deletion outcome.")));
          // If no app handles ACTION_SENDTO, startActivity throws, and a second dialog gives the
          // address and subject to use by hand.
          try {
            startActivity(mail);
          } catch (Exception e) {
            new AlertDialog.Builder(this)
                .setTitle("Send deletion request")
                .setMessage("Email support@tenderportal.example with subject: Nivida Alert account deletion request. Include your registered mobile/email. You can also use tenderportal.example/data-deletion.php.")
                .setPositiveButton("OK", null)
                .show();
          }
        })
        .show();
  }

  void showAbout() {
    showInformation("about-us.html");
  }

  void showContact() {
    showInformation("contact-us.html");
  }

  /**
   * Reads a bundled HTML asset and loads it under a portal base URL, so relative links and scripts
   * in the page resolve against the portal host. The same string is used as the history URL. For
   * example, "about-us.html" becomes .../contractor/app-info-about-us.html.
   */
  void showInformation(String page) {
    try (InputStream in = getAssets().open(page)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
      // Set only after the asset has been read in full, so a failed read leaves the flag
      // unchanged.
      informationPage = true;
      web.loadDataWithBaseURL(BASE+"/contractor/app-info-" + page, out.toString("UTF-8"), "text/html", "UTF-8", BASE+"/contractor/app-info-" + page);
    } catch (IOException ignored) { toast("This section could not be opened. Please try again."); }
  }

  /**
   * The contact links that information pages carry; route hands exactly these to openContactLink.
   */
  static final List<String> CONTACT_LINKS = Arrays.asList(
      "tel:+910000000000",
      "https://wa.me/910000000000",
      "mailto:support@tenderportal.example",
      BASE+"/",
      "https://maps.google.com/?cid=1234567890123456789"
  );

  /**
   * Only exact string matches against the list are acted on, so a link with extra query text or a
   * trailing slash difference is not opened. It returns true on every path, so the caller treats
   * every link as handled by the app.
   */
  boolean openContactLink(String url) {
    // Links outside the allowed set are consumed without being opened.
    if (!CONTACT_LINKS.contains(url)) return true;
    try {
      // tel: links use ACTION_DIAL, which opens the dialer with the number filled in rather than
      // placing the call.
      startActivity(new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Exception ignored) { toast("No app is available to open this link."); }
    return true;
  }

  /**
   * Turns a menu button label into its key in menuCompletion. Both profile labels share "profile".
   * Any other label gives "", which applyMenuCompletion skips.
   */
  String completionKey(String title) {
    if (title.equals("My Profile") || title.equals("Edit Profile")) return "profile";
    if (title.equals("Select Location")) return "location";
    if (title.equals("Select Department")) return "department";
    if (title.equals("Select Keywords")) return "keywords";
    if (title.equals("Tender Value Selection")) return "limits";
    if (title.equals("Payment & History")) return "payment";
    return "";
  }

  /**
   * Walks the popup's direct children and skips headings and separators because they are not
   * Buttons. Each mapped button gets a leading complete or pending icon and a content description
   * such as "Select Keywords, Complete". A key missing from menuCompletion counts as pending.
   */
  void applyMenuCompletion(LinearLayout layout) {
    for (int i = 0; i < layout.getChildCount(); i++) {
      View view = layout.getChildAt(i);
      if (!(view instanceof Button)) continue;
      Button button = (Button) view;
      String key = completionKey(button.getText().toString());
      if (key.isEmpty()) continue;
      boolean done = menuCompletion.optBoolean(key, false);
      // The drawable is looked up by name at run time. If the name is not found, getIdentifier
      // returns 0 and the button shows no icon.
      int icon = getResources().getIdentifier(done ? "ic_complete_circle" : "ic_pending_circle", "drawable", getPackageName());
      button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
      button.setCompoundDrawablePadding(dp(8));
      button.setContentDescription(button.getText() + ", " + (done ? "Complete" : "Pending"));
    }
  }

  /**
   * Paints badges from the cached state at once, then fetches fresh flags on a worker thread and
   * repaints on the UI thread. Any network or parse failure is swallowed, which leaves the cached
   * badges in place.
   */
  void refreshMenuCompletion(LinearLayout layout) {
    applyMenuCompletion(layout);
    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(BASE+"/api/mobile-registration.php?completion=1").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        // Sends the WebView's cookies for this URL so the server sees the same signed-in session,
        // or an empty header when none are stored.
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(BASE+"/api/mobile-registration.php?completion=1") == null ? "" : CookieManager.getInstance().getCookie(BASE+"/api/mobile-registration.php?completion=1"));
        connection.setRequestProperty("Cache-Control", "no-cache");
        try (InputStream input = connection.getInputStream()) {
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          byte[] buffer = new byte[4096];
          int read;
          while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
          JSONObject response = new JSONObject(output.toString("UTF-8"));
          // Expects a body such as {"ok":true,"completion":{"profile":true,"location":false}}. Any
          // other shape keeps the previous state.
          if (response.optBoolean("ok") && response.optJSONObject("completion") != null) {
            JSONObject completion = response.getJSONObject("completion");
            // The field is replaced and the views repainted on the main thread, because the menu
            // reads both there.
            runOnUiThread(() -> { menuCompletion = completion; applyMenuCompletion(layout); });
          }
        }
      } catch (Exception ignored) {
      } finally { if (connection != null) connection.disconnect(); }
    }).start();
  }

  /**
   * Injects two scripts into the loaded page. The first creates or reuses a style element that
   * forces a system font on all text except icon-font elements. The second sets two root
   * attributes to 'original-red' and adds colour overrides keyed on them. Fixed element ids mean
   * repeated calls rewrite the same style elements instead of adding more.
   */
  private void applyMobileBrandPalette(WebView view) {
    view.evaluateJavascript("(()=>{let s=document.getElementById('nividaAppTypography');if(!s){s=document.createElement('style');s.id='nividaAppTypography';(document.head||document.documentElement).appendChild(s);}s.textContent='body,body :not(svg):not(.fa):not(.fas):not(.far):not(.fab):not(.material-icons):not(.material-symbols-outlined):not([class^=icon-]){font-family:system-ui,-apple-system,Roboto,Arial,sans-serif!important}';})();", null);
    // A MutationObserver puts the accent attribute back whenever the page changes it. It is stored
    // on the root element, so only one is attached per document.
    view.evaluateJavascript("(()=>{const root=document.documentElement;if(!root)return;const brand=()=>{if(root.getAttribute('data-contractor-accent')!=='original-red')root.setAttribute('data-contractor-accent','original-red');if(root.getAttribute('data-nivida-native-brand')!=='original-red')root.setAttribute('data-nivida-native-brand','original-red');};brand();if(!root.__nividaBrandObserver){root.__nividaBrandObserver=new MutationObserver(brand);root.__nividaBrandObserver.observe(root,{attributes:true,attributeFilter:['data-contractor-accent']});}let style=document.getElementById('nividaNativeBrandPalette');if(!style){style=document.createElement('style');style.id='nividaNativeBrandPalette';(document.head||root).appendChild(style);}style.textContent=':root[data-contractor-accent=original-red],:root[data-contractor-theme=nivida]{--coral-flame:#D62828!important;--coral-hover:#D62828!important;--accent-soft:#FFF0F0!important;--public-accent:214 40 40!important;--public-shade-700:214 40 40!important;--red:#D62828!important;--red-soft:#FFF0F0!important;}[data-nivida-native-brand=original-red] .mobile-workspace-tabs button[aria-pressed=true],[data-nivida-native-brand=original-red] .mobile-workspace-empty a{background:#D62828!important;border-color:#D62828!important;box-shadow:0 3px 8px rgba(214,40,40,.15)!important;}[data-nivida-native-brand=original-red] .mobile-filter-toggle>summary span i,[data-nivida-native-brand=original-red] .mobile-tender-summary .mobile-tender-detail{color:#D62828!important;}[data-nivida-native-brand=original-red] .mobile-tender-summary .mobile-calendar-number{color:#D62828!important;border-color:#D62828!important;background:linear-gradient(to bottom,#D62828 0 7px,#fff 7px)!important;}[data-nivida-native-brand=original-red] .mobile-tender-summary .mobile-tender-heading,[data-nivida-native-brand=original-red] .mobile-tender-summary .mobile-tender-detail{background:#FFF0F0!important;border-color:#F2DCDC!important;}';})();", null);
  }

  /**
   * Builds the menu as a vertical list of section headings and buttons inside a popup, wraps the
   * list in a ScrollView, sizes it to fit the screen, and shows it below the anchor.
   */
  void showMenu(View anchor) {
    LinearLayout list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setPadding(dp(12), dp(12), dp(12), dp(12));
    list.setBackgroundColor(Color.WHITE);

    PopupWindow popup = new PopupWindow(list, dp(250), ViewGroup.LayoutParams.WRAP_CONTENT, true);
    popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    popup.setOutsideTouchable(true);
    popup.setElevation(dp(16));

    String[] items = contractorSignedIn
        ? new String[] { "My Profile", "Edit Profile", "Select Location", "Select Department", "Select Keywords",
            "Tender Value Selection", "Payment & History", "About Us", "App Activity", "Contact Us", "Privacy Policy",
            "Delete Account", "Logout" }
        : new String[] { "Login", "Sign Up", "Edit Profile", "About Us", "Contact Us" };
    for (String item : items) {
      // A heading goes before the item that opens each group. For example, when signed in, "Select
      // Location" is preceded by "Preferences", and the rows that follow it belong to that group
      // until the next heading.
      String section = item.equals("My Profile") || item.equals("Login") ? "Profile"
          : item.equals("Select Location") ? "Preferences"
          : item.equals("Payment & History") ? "Account & Info"
          : item.equals("Logout") ? "Session"
          : "";
      if (!section.isEmpty()) {
        TextView heading = new TextView(this);
        heading.setText(section);
        heading.setTextSize(12);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setTextColor(Color.rgb(100, 116, 139));
        heading.setPadding(dp(10), dp(10), 0, dp(4));
        list.addView(heading);
      }
      Button option = new Button(this);
      option.setText(item);
      option.setAllCaps(false);
      option.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      option.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      option.setBackgroundColor(Color.WHITE);
      // Logout is set apart by a 1 dp separator line above it and by coloured text.
      if (item.equals("Logout")) {
        View separator = new View(this);
        separator.setBackgroundColor(Color.rgb(226, 232, 240));
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        separatorParams.topMargin = dp(4);
        list.addView(separator, separatorParams);
        option.setTextColor(Color.rgb(214, 40, 40));
      }
      list.addView(option, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
      // Each click dismisses the popup first and then dispatches on the label. Any label that
      // matches none of the checks falls through to showAbout, and "About Us" relies on that.
      option.setOnClickListener(v -> {
        popup.dismiss();
        if (item.equals("My Profile")) { showProfile(); return; }
        if (item.equals("Edit Profile")) { profileSettings(); return; }
        if (item.equals("Tender Value Selection")) { web.loadUrl(BASE+"/contractor/tender-value-limits.php"); return; }
        if (item.equals("App Activity")) { web.loadUrl(BASE+"/contractor/app-activity.php"); return; }
        if (item.equals("Select Location")) { web.loadUrl(BASE+"/contractor/interests.php?type=pincodes"); return; }
        if (item.equals("Select Department")) { web.loadUrl(BASE+"/contractor/interests.php?type=departments"); return; }
        if (item.equals("Select Keywords")) { web.loadUrl(BASE+"/contractor/interests.php?type=keywords"); return; }
        if (item.equals("Payment & History")) { web.loadUrl(BASE+"/contractor/app-registration-status.php"); return; }
        if (item.equals("Logout")) { logoutContractor(); return; }
        if (item.equals("Login")) { navigate(ENTRY); return; }
        if (item.equals("Sign Up")) { navigate(BASE+"/contractor/app-registration.php?step=profile"); return; }
        if (item.equals("Privacy Policy")) { showInformation("privacy-policy.html"); return; }
        if (item.equals("Delete Account")) { requestAccountDeletion(); return; }
        if (item.equals("Contact Us")) { showContact(); return; }
        showAbout();
      });
    }
    // Only the signed-in list contains rows with completion keys, so badges are fetched only in
    // that case.
    if (contractorSignedIn) refreshMenuCompletion(list);
    GradientDrawable popupBackground = new GradientDrawable();
    popupBackground.setColor(Color.WHITE);
    // The radii come in pairs for top-left, top-right, bottom-right and bottom-left, which leaves
    // the top corners square and rounds the bottom corners by 18 dp.
    popupBackground.setCornerRadii(new float[] { 0, 0, 0, 0, dp(18), dp(18), dp(18), dp(18) });
    popupBackground.setStroke(dp(1), Color.rgb(238, 212, 212));
    list.setBackground(popupBackground);
    list.setClipToOutline(true);
    popup.setBackgroundDrawable(popupBackground);

    // The popup height is capped to the screen so the rows scroll inside it.
    ScrollView menuScroller = new ScrollView(this);
    menuScroller.setFillViewport(false);
    menuScroller.addView(list);
    popup.setContentView(menuScroller);
    // The height counts every child, headings included, as a 54 dp row and adds 24 dp. For
    // example, the signed-out menu has 1 heading and 5 buttons, so it is 6 × 54 + 24 = 348 dp,
    // unless the screen height minus 160 dp is smaller.
    int available = getResources().getDisplayMetrics().heightPixels - dp(160);
    int desired = list.getChildCount() * dp(54) + dp(24);
    popup.setHeight(Math.min(desired, available));

    int[] location = new int[2];
    anchor.getLocationOnScreen(location);
    // Shifting by the anchor's negative screen x lines the popup's left edge up with the screen's
    // left edge.
    popup.showAsDropDown(anchor, -location[0], 0);
  }

  /**
   * Chooses a path by URL. data: and blob: URLs are handled in the app only while the current page
   * passes trusted. Any other URL that fails trusted goes to route. A trusted URL opens the save
   * picker, but only when no other download is pending.
   */
  void download(String url, String agent, String disposition, String type) {
    if (url.startsWith("data:") && trusted(web.getUrl())) {
      downloadData(url);
      return;
    }
    if (url.startsWith("blob:") && trusted(web.getUrl())) {
      downloadBlob(url, type);
      return;
    }
    if (!trusted(url)) {
      route(url);
      return;
    }
    if (!(pendingDownload != null || pendingDownloadUrl != null || blobBusy)) {
      try {
        pendingDownloadUrl = url;
        pendingUserAgent = agent;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type == null || type.isEmpty() ? "application/octet-stream" : type);
        intent.putExtra(Intent.EXTRA_TITLE, URLUtil.guessFileName(url, disposition, type));
        // The picker's result comes back under request code 102, with the URL and user agent kept
        // in the pending fields.
        startActivityForResult(intent, SAVE_FILE);
      } catch (Exception ignored) {
        // The URL is cleared so that a failed picker launch does not block later downloads.
        pendingDownloadUrl = null;
        toast("Download failed. Try opening this page in your browser.");
      }
      return;
    }
    toast("Save the current file first.");
  }

  /**
   * Exports a blob URL by running a fetch inside the page, because a blob: URL can only be read
   * from the page that created it. The result is then collected by pollBlob.
   */
  void downloadBlob(String url, String fallback) {
    if (pendingDownload != null || pendingDownloadUrl != null || blobBusy) {
      toast("Save the current file first.");
      return;
    }
    blobPoll = 0;
    blobBusy = true;
    // The script publishes its progress on window.__nividaAndroidExport. It starts as
    // {pending:true} and becomes either {data, type} with a data URL or {error}. Blobs larger than
    // 25 MB are turned into an error.
    String script = "(()=>{window.__nividaAndroidExport={pending:true};fetch("
        + JSONObject.quote(url)
        + ").then(r=>r.blob()).then(b=>{if(b.size>25*1024*1024)throw Error('File exceeds 25 MB. Use browser download.');const reader=new FileReader();reader.onload=()=>{window.__nividaAndroidExport={data:reader.result,type:b.type}};reader.onerror=()=>{window.__nividaAndroidExport={error:'File could not be read'}};reader.readAsDataURL(b)}).catch(e=>{window.__nividaAndroidExport={error:e.message}})})();";
    web.evaluateJavascript(script, null);
    // The first poll runs 250 ms after the script is injected.
    handler.postDelayed(() -> pollBlob(fallback), 250);
  }

  /**
   * Reads the export object from the page and posts another poll while it is still pending.
   * Otherwise it hands the data to saveData or shows the error message.
   */
  void pollBlob(String fallback) {
    // If the page has moved to a URL that fails trusted, polling stops and the export is dropped
    // without a message.
    if (!trusted(web.getUrl())) {
      blobBusy = false;
      return;
    }
    web.evaluateJavascript("JSON.stringify(window.__nividaAndroidExport||{})", result -> {
      try {
        // evaluateJavascript reports the script's value JSON-encoded, so JSON.stringify output
        // arrives as a quoted string. JSONTokener unwraps that outer string, and the inner text is
        // parsed as the object.
        JSONObject value = new JSONObject(String.valueOf(new JSONTokener(result).nextValue()));
        if (value.optBoolean("pending")) {
          // With 120 polls spaced 250 ms apart, the export times out after about 30 seconds.
          if (++blobPoll < 120) {
            handler.postDelayed(() -> pollBlob(fallback), 250);
            return;
          }
          blobBusy = false;
          toast("Download timed out. Try again.");
          return;
        }
        blobBusy = false;
        // The page global is deleted so that a later export does not read stale data from this
        // one.
        web.evaluateJavascript("delete window.__nividaAndroidExport", null);
        if (value.has("error")) {
          toast(value.getString("error"));
          return;
        }
        // If the blob reported no type, the MIME type given to download is used instead.
        saveData(value.getString("data"), value.optString("type").isEmpty() ? fallback : value.getString("type"));
      } catch (Exception ignored) {
        // Both guards are reset so that a failed parse or save does not block the next download.
        blobBusy = false;
        pendingDownload = null;
        toast("Export could not be saved. Try the browser download.");
      }
    });
  }

    /*
     * An activity hosting a WebView portal that saves exported files to storage the user picks and
     * shows a notifications dialog built in code. A download first stores bytes (or, elsewhere, a
     * remote URL with user agent) in the pending fields, then opens the system create-document picker
     * with request 102; onActivityResult writes the data on a worker thread and clears the fields.
     * Notification data comes from NotificationHub preferences: syncNotifications refreshes it in the
     * background and schedules job 7001, while refreshNotificationBadge and showNotifications read the
     * cached count and JSON, gated on contractorSignedIn.
     *
     * Request code 101 answers the WebView file chooser and 102 answers the save-as picker, so both
     * flows share onActivityResult.
     */
    /**
     * Takes the MIME type from a data URL and hands it to saveData, refusing while another save is
     * pending.
     */
    void downloadData(String dataUrl){
        if(pendingDownload!=null||pendingDownloadUrl!=null||blobBusy){toast("Save the current file first.");return;}
        // For "data:application/pdf;base64,…" the substring from index 5 up to the comma is
        // "application/pdf;base64", and splitting on ';' leaves "application/pdf". A URL with no
        // comma makes substring throw and ends in the failure toast.
        try{saveData(dataUrl,dataUrl.substring(5,dataUrl.indexOf(',')).split(";")[0]);}catch(Exception e){pendingDownload=null;toast("Document could not be downloaded.");}
    }
    /**
     * Rejects a data URL longer than 35 MB of characters, then decoded bytes over 25 MB.
     * Non-base64 payloads are percent-decoded after turning '+' into "%2B", so literal plus signs
     * stay plus signs instead of becoming spaces. Any exception here leaves pendingDownload
     * cleared or unset and the picker unopened.
     */
    void saveData(String url,String type)throws Exception{int c=url.indexOf(',');if(c<0||url.length()>35*1024*1024)throw new IOException("Invalid or oversized export");String meta=url.substring(0,c),data=url.substring(c+1);pendingDownload=meta.contains(";base64")?Base64.decode(data,Base64.DEFAULT):URLDecoder.decode(data.replace("+","%2B"),"UTF-8").getBytes("UTF-8");if(pendingDownload.length>25*1024*1024){pendingDownload=null;throw new IOException("Export exceeds 25 MB");}if(type==null||type.isEmpty())type="application/octet-stream";
        // The suggested file name is a fixed prefix, the current millisecond time and an extension
        // derived from the MIME type; the picker result returns through request 102.
        Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE,"TenderWatch-"+System.currentTimeMillis()+extension(type));startActivityForResult(i,SAVE_FILE);}
    /**
     * Checks run in order, so "pdf" wins first and "spreadsheetml" must come before "excel":
     * "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" gives ".xlsx", while
     * "application/vnd.ms-excel" gives ".xls". Unknown types get ".bin".
     */
    String extension(String t){return t.contains("pdf")?".pdf":t.contains("spreadsheetml")?".xlsx":t.contains("excel")?".xls":t.contains("csv")?".csv":t.contains("json")?".json":t.contains("zip")?".zip":".bin";}
    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        // parseResult returns null on cancel, which still completes the chooser so the page can
        // open it again.
        if(request==PICK_FILE&&fileCallback!=null){fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result,data));fileCallback=null;}
        // The pending values are copied to locals and cleared before the result is checked, so a
        // cancelled picker also frees the slot for the next download. A remote URL takes priority
        // over bytes; writing runs off the main thread because it may use the network, and toasts
        // return through runOnUiThread.
        if(request==SAVE_FILE){byte[] bytes=pendingDownload;String url=pendingDownloadUrl,agent=pendingUserAgent;pendingDownload=null;pendingDownloadUrl=null;pendingUserAgent=null;if(result!=RESULT_OK||data==null||data.getData()==null||(bytes==null&&url==null))return;Uri target=data.getData();toast("Saving file…");new Thread(()->{try{if(url!=null)saveRemoteFile(url,agent,target);else try(OutputStream o=getContentResolver().openOutputStream(target)){if(o==null)throw new IOException();o.write(bytes);}runOnUiThread(()->toast("File saved."));}catch(Exception e){runOnUiThread(()->toast("File could not be saved. Check your connection and login, then try again."));}}).start();}
    }
    // Redirects are followed by hand so that every hop is checked with trusted().
    void saveRemoteFile(String url,String agent,Uri target)throws Exception{for(int r=0;r<6;r++){if(!trusted(url))throw new IOException("External download blocked");HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();try{c.setInstanceFollowRedirects(false);c.setConnectTimeout(20000);c.setReadTimeout(60000);String cookie=CookieManager.getInstance().getCookie(url);if(cookie!=null)c.setRequestProperty("Cookie",cookie);if(agent!=null)c.setRequestProperty("User-Agent",agent);int code=c.getResponseCode();if(code>=300&&code<400){String next=c.getHeaderField("Location");if(next==null)throw new IOException();url=new URL(new URL(url),next).toString();continue;}if(code<200||code>=300)throw new IOException("HTTP "+code);try(InputStream input=c.getInputStream();OutputStream output=getContentResolver().openOutputStream(target)){if(output==null)throw new IOException();byte[] buffer=new byte[32768];for(int n;(n=input.read(buffer))!=-1;)output.write(buffer,0,n);}return;}finally{c.disconnect();}}throw new IOException("Too many redirects");}

    /**
     * The badge shows only when signed in and the cached count is above zero; otherwise it is
     * GONE, and a zero count hides it even with a label of "0".
     */
    void refreshNotificationBadge(){if(notificationBadge==null)return;int count=NotificationHub.prefs(this).getInt("count",0);notificationBadge.setText(String.valueOf(count));notificationBadge.setContentDescription(count+" live tenders and updates");notificationBadge.setVisibility(contractorSignedIn&&count>0?View.VISIBLE:View.GONE);}
    /**
     * notificationSyncing stops overlapping syncs and is reset on the main thread only after
     * NotificationHub.sync returns. The WebView cookie for the contractor API is copied into the
     * hub preferences, as an empty string when absent, before the thread starts. Periodic job 7001
     * is scheduled every 15 minutes only when none is pending, so repeated calls do not replace
     * it. On API 33+ the notification permission is requested at most once, tracked by the
     * notificationPermissionAsked flag.
     */
    void syncNotifications(){if(notificationSyncing||isFinishing())return;if(!contractorSignedIn){refreshNotificationBadge();return;}String cookie=CookieManager.getInstance().getCookie(BASE+"/api/contractor.php");NotificationHub.prefs(this).edit().putString("cookie",cookie==null?"":cookie).apply();notificationSyncing=true;new Thread(()->{NotificationHub.sync(this);handler.post(()->{notificationSyncing=false;refreshNotificationBadge();});},"TenderWatchBell").start();JobScheduler scheduler=(JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);if(scheduler.getPendingJob(7001)==null)scheduler.schedule(new JobInfo.Builder(7001,new ComponentName(this,NotificationJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15*60*1000L).setPersisted(true).build());if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED&&!getSharedPreferences("contractor_app",MODE_PRIVATE).getBoolean("notificationPermissionAsked",false)){getSharedPreferences("contractor_app",MODE_PRIVATE).edit().putBoolean("notificationPermissionAsked",true).apply();requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},7001);}}

    /**
     * Builds a rounded button with a pressed and a normal background. Phase 0 adds the pressed
     * state first; StateListDrawable uses the first matching state, and the empty state set
     * matches everything, so reversing the order would hide the pressed look.
     */
    Button notificationAction(String label,boolean filled){int crimson=Color.rgb(185,28,60);Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setTextSize(14);b.setSingleLine(true);b.setTypeface(Typeface.create(Typeface.create("sans-serif",Typeface.NORMAL),600,false));b.setTextColor(filled?Color.WHITE:crimson);b.setPadding(dp(16),0,dp(16),0);StateListDrawable states=new StateListDrawable();for(int phase=0;phase<2;phase++){boolean pressed=phase==0;GradientDrawable bg=new GradientDrawable();bg.setCornerRadius(dp(10));bg.setColor(filled?(pressed?Color.rgb(153,27,59):crimson):(pressed?Color.rgb(255,241,242):Color.WHITE));bg.setStroke(dp(1),filled?crimson:Color.rgb(203,213,225));states.addState(pressed?new int[]{android.R.attr.state_pressed}:new int[0],bg);}b.setBackground(states);return b;}
    /**
     * A missing or unparsable cached "data" string falls back to an empty object, so the dialog
     * still opens with its fixed first entry. list and types are parallel: index i in one
     * describes index i in the other.
     */
    void showNotifications(){if(!contractorSignedIn){toast("Sign in to see your profile notifications.");return;}SharedPreferences prefs=NotificationHub.prefs(this);JSONObject d;try{d=new JSONObject(prefs.getString("data","{}"));}catch(Exception e){d=new JSONObject();}ArrayList<String> list=new ArrayList<>();ArrayList<String> types=new ArrayList<>();
        // Each entry is "Title • detail" with an optional body after the first newline; the dialog
        // later splits on these separators. The "my" entry is always first, and reply types carry
        // the tender id after "reply:".
        list.add("Today’s Live Tenders • "+d.optInt("todayLiveCount",0)+"\n"+d.optString("notificationDate")+" • New tenders published today"+(prefs.getBoolean("tenderNotice",false)?"\nTender updates available":""));types.add("my");if(prefs.getBoolean("profileNotice",false)){list.add("Profile / payment status updated • "+d.optString("profileStatus"));types.add("status");}if(prefs.getInt("updateVersion",0)>0){list.add("Update App now • "+prefs.getString("updateName",""));types.add("update");}JSONArray replies=d.optJSONArray("replies");if(replies!=null)for(int i=0;i<replies.length();i++){JSONObject r=replies.optJSONObject(i);if(r!=null){list.add("Admin reply • "+r.optString("tenderId")+" • "+r.optString("title")+"\n"+r.optString("reply"));types.add("reply:"+r.optString("tenderId"));}}
        // Layout example: "Admin reply • T12 • Title\nText" gives the bold "Admin reply", then
        // "T12 • Title" and "Text" on the next line. The one-slot holder lets click listeners
        // reach the dialog created after them; substring(6) strips "reply:" before the id is
        // URL-encoded. "Mark all as read" updates the badge and label but leaves the list as it
        // is. The window is sized after show(): screen width minus 24dp and height minus 80dp,
        // with a transparent background so the rounded gradient shows. The final sync refreshes
        // only the badge, not this open dialog.
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);GradientDrawable modalBg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(255,232,232),Color.rgb(255,249,249),Color.rgb(247,250,252)});modalBg.setCornerRadius(dp(24));root.setBackground(modalBg);root.setClipToOutline(true);LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);TextView title=new TextView(this);title.setText("Notifications");title.setTextSize(18);title.setPadding(dp(16),dp(16),0,dp(16));head.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView unread=new TextView(this);unread.setText(prefs.getInt("count",0)+" unread");unread.setTextColor(Color.rgb(185,28,60));unread.setTextSize(12);unread.setPadding(dp(6),0,dp(8),0);GradientDrawable unreadBg=new GradientDrawable();unreadBg.setColor(Color.rgb(255,241,242));unreadBg.setCornerRadius(dp(10));unread.setBackground(unreadBg);LinearLayout.LayoutParams unreadParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);unreadParams.setMarginEnd(dp(8));head.addView(unread,unreadParams);Button readAll=notificationAction("Mark all as read",false);head.addView(readAll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(44)));root.addView(head);head.setPadding(dp(4),dp(12),dp(16),dp(4));ScrollView scroll=new ScrollView(this);LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(16),dp(8),dp(16),dp(8));scroll.addView(body);final AlertDialog[] holder=new AlertDialog[1];for(int i=0;i<list.size();i++){final String type=types.get(i);LinearLayout item=new LinearLayout(this);item.setOrientation(LinearLayout.VERTICAL);String[] lines=list.get(i).split("\\n",2);String[] titleParts=lines[0].split(" • ",2);TextView strong=new TextView(this);strong.setText(titleParts[0]);strong.setTextColor(Color.rgb(15,41,66));strong.setTextSize(15);strong.setTypeface(null,Typeface.BOLD);item.addView(strong);TextView text=new TextView(this);String sub=titleParts.length>1?titleParts[1]:"";text.setText(sub+(lines.length>1?(sub.isEmpty()?"":"\n")+lines[1]:""));text.setTextColor(Color.rgb(71,85,105));text.setPadding(0,dp(5),0,dp(8));item.addView(text);TextView action=new TextView(this);action.setText(type.equals("update")?"Update Now":type.equals("my")?"View Tenders":"Check Details");action.setTextColor(Color.rgb(185,28,60));action.setTypeface(null,Typeface.BOLD);item.addView(action);item.setPadding(dp(16),dp(16),dp(16),dp(16));item.setMinimumHeight(dp(64));GradientDrawable bg=new GradientDrawable();bg.setColor(Color.rgb(248,250,252));bg.setStroke(dp(1),Color.rgb(203,213,225));bg.setCornerRadius(dp(12));item.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(35,214,40,40)),bg,null));item.setClickable(true);LinearLayout.LayoutParams itemParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);itemParams.setMargins(0,dp(6),0,dp(6));body.addView(item,itemParams);item.setOnClickListener(v->{holder[0].dismiss();if(type.startsWith("reply:"))web.loadUrl(BASE+"/contractor/?tab=all&tender="+Uri.encode(type.substring(6))+"&comments=1");else if(type.equals("update"))startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(BASE+"/downloads/download.php")));else web.loadUrl(BASE+(type.equals("status")?"/contractor/app-registration-status.php":"/contractor/?tab=my"));});}root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));Button back=notificationAction("Back to my dashboard",true);LinearLayout.LayoutParams dashboardParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(44));dashboardParams.setMargins(dp(16),dp(12),dp(16),dp(12));root.addView(back,dashboardParams);holder[0]=new AlertDialog.Builder(this).setView(root).create();readAll.setOnClickListener(v->{NotificationHub.markRead(this);refreshNotificationBadge();unread.setText("0 unread");});back.setOnClickListener(v->{holder[0].dismiss();web.loadUrl(BASE+"/contractor/?tab=all");});holder[0].show();if(holder[0].getWindow()!=null){holder[0].getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));holder[0].getWindow().setLayout(getResources().getDisplayMetrics().widthPixels-dp(24),getResources().getDisplayMetrics().heightPixels-dp(80));}syncNotifications();}

    /*
     * Wraps a WebView-based contractor site with native back handling, a notification list dialog and
     * an update prompt. One main-thread Handler does all the timing: onResume starts a notification
     * refresh that repeats every 60 seconds. Also from onResume, 2.5 seconds later, it checks for
     * updates, syncs notifications and opens the notification list if the launching intent asked for
     * it. onPause cancels the repeat, and onDestroy drops every pending post. The update check runs on
     * its own thread and posts each state change back through the handler rather than setting the
     * fields itself.
     */
  void showNotificationsLegacy(){
    if(!contractorSignedIn){ toast("Sign in to see your profile notifications."); return; }
    SharedPreferences p=NotificationHub.prefs(this); JSONObject data;
    // Missing or malformed cached data falls back to an empty object, so counts show 0 and text
    // fields show empty strings.
    try{data=new JSONObject(p.getString("data","{}"));}catch(Exception e){data=new JSONObject();}
    // labels and actions are parallel lists: index i of both describes the same row, so every add
    // to one needs a matching add to the other.
    ArrayList<String> labels=new ArrayList<String>(), actions=new ArrayList<String>();
    // Each label is "title • rest", optionally followed by a newline and more text; the tender row
    // is always first and carries the action "my".
    labels.add("Today’s Live Tenders • "+data.optInt("todayLiveCount",0)+"\n"+data.optString("notificationDate")+" • New tenders published today"+(p.getBoolean("tenderNotice",false)?"\nTender updates available":"")); actions.add("my");
    if(p.getBoolean("profileNotice",false)){labels.add("Profile / payment status updated • "+data.optString("profileStatus"));actions.add("status");}
    if(p.getInt("updateVersion",0)>0){labels.add("Update App now • "+p.getString("updateName",""));actions.add("update");}
    // Non-object entries are skipped, and each reply's action carries its tender id after the
    // six-character "reply:" prefix.
    JSONArray r=data.optJSONArray("replies");if(r!=null)for(int i=0;i<r.length();i++){JSONObject o=r.optJSONObject(i);if(o!=null){labels.add("Admin reply • "+o.optString("tenderId")+" • "+o.optString("title")+"\n"+o.optString("reply"));actions.add("reply:"+o.optString("tenderId"));}}
    // dlg is a one-element array so the row lambdas can reach a dialog that is created later; it
    // is assigned before show, so no click can see it empty.
    ScrollView sc=new ScrollView(this);LinearLayout list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);list.setPadding(dp(16),dp(8),dp(16),dp(8));sc.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(255,232,232),Color.rgb(255,249,249),Color.rgb(247,250,252)}));sc.addView(list);AlertDialog[] dlg=new AlertDialog[1];
    // Rows split the label at the first newline, then at the first " • ": "Admin reply • T12 •
    // Roof\nOK" gives the title "Admin reply" and the body "T12 • Roof\nOK". On click, reply
    // actions strip the prefix with substring(6) and URL-encode the id, update opens the download
    // page in an external app, status loads the registration page, and anything else loads the
    // my-tenders tab.
    for(int i=0;i<labels.size();i++){final String a=actions.get(i);LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.VERTICAL);String[]parts=labels.get(i).split("\\n",2);String[]titleParts=parts[0].split(" • ",2);TextView t=new TextView(this);t.setText(titleParts[0]);t.setTextColor(Color.rgb(15,41,66));t.setTextSize(15);t.setTypeface(null,Typeface.BOLD);row.addView(t);TextView b=new TextView(this);String body=titleParts.length>1?titleParts[1]:"";if(parts.length>1)body+=(body.isEmpty()?"":"\n")+parts[1];b.setText(body);b.setTextColor(Color.rgb(71,85,105));b.setPadding(0,dp(5),0,dp(8));row.addView(b);TextView hint=new TextView(this);hint.setText(a.equals("update")?"Update Now":a.equals("my")?"View Tenders":"Check Details");hint.setTextColor(Color.rgb(185,28,60));hint.setTypeface(null,Typeface.BOLD);row.addView(hint);row.setPadding(dp(16),dp(16),dp(16),dp(16));row.setMinimumHeight(dp(64));GradientDrawable rowBg=new GradientDrawable();rowBg.setColor(Color.rgb(248,250,252));rowBg.setStroke(dp(1),Color.rgb(203,213,225));rowBg.setCornerRadius(dp(12));row.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(35,214,40,40)),rowBg,null));row.setClickable(true);row.setFocusable(true);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);rp.setMargins(0,dp(6),0,dp(6));list.addView(row,rp);row.setOnClickListener(v->{dlg[0].dismiss();if(a.startsWith("reply:"))web.loadUrl(BASE+"/contractor/?tab=all&tender="+Uri.encode(a.substring(6))+"&comments=1");else if(a.equals("update"))startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(BASE+"/downloads/download.php")));else web.loadUrl(BASE+(a.equals("status")?"/contractor/app-registration-status.php":"/contractor/?tab=my"));});}
    // Mark As Read updates the stored state and badge but does not rebuild the rows already shown.
    // The window is reached only after show; it gets a transparent background so the rounded,
    // clipped panel shows through, and is sized to the screen minus 24dp wide and 80dp tall.
    LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(255,232,232),Color.rgb(255,249,249),Color.rgb(247,250,252)}));LinearLayout title=new LinearLayout(this);title.setGravity(Gravity.CENTER_VERTICAL);TextView tv=new TextView(this);tv.setText("Notifications");tv.setTextSize(18);tv.setPadding(dp(16),dp(16),0,dp(16));title.addView(tv,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));Button mark=new Button(this);mark.setText("Mark As Read");mark.setAllCaps(false);title.addView(mark);Button close=new Button(this);close.setText("×");title.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48)));root.addView(title);root.addView(sc,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));Button back=new Button(this);back.setText("Back to Tenders");back.setAllCaps(false);back.setTextColor(Color.rgb(214,40,40));GradientDrawable backBg=new GradientDrawable();backBg.setColor(Color.rgb(248,250,252));backBg.setStroke(dp(1),Color.rgb(220,228,235));backBg.setCornerRadius(dp(10));back.setBackground(backBg);LinearLayout.LayoutParams backLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(48));backLp.setMargins(dp(14),dp(12),dp(14),dp(14));root.addView(back,backLp);back.setOnClickListener(v->{dlg[0].dismiss();web.loadUrl(BASE+"/contractor/?tab=all");});dlg[0]=new AlertDialog.Builder(this).setView(root).create();mark.setOnClickListener(v->{NotificationHub.markRead(this);refreshNotificationBadge();});close.setOnClickListener(v->dlg[0].dismiss());dlg[0].show();if(dlg[0].getWindow()!=null){GradientDrawable panel=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(255,232,232),Color.rgb(255,249,249),Color.rgb(247,250,252)});panel.setCornerRadius(dp(24));root.setBackground(panel);root.setClipToOutline(true);dlg[0].getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));dlg[0].getWindow().setLayout(getResources().getDisplayMetrics().widthPixels-dp(24),getResources().getDisplayMetrics().heightPixels-dp(80));}syncNotifications();
  }
  /**
   * Only the result for request code 7001 triggers a notification sync.
   */
  @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){super.onRequestPermissionsResult(requestCode,permissions,grantResults);if(requestCode==7001)syncNotifications();}
  /**
   * setIntent makes later getIntent calls, including the delayed check in onResume, see the new
   * extras; the 500 ms open takes the extra off first, so that check does not open the list again.
   */
  @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);if(i.getBooleanExtra("openNotifications",false))handler.postDelayed(this::openNotificationsOnce,500);}
  /**
   * The extra is removed before showing, so a later check or resume of the same intent does not
   * reopen the list.
   */
  void openNotificationsOnce(){if(getIntent().getBooleanExtra("openNotifications",false)){getIntent().removeExtra("openNotifications");showNotifications();}}
  void toast(String m){Toast.makeText(this,m,Toast.LENGTH_LONG).show();}
  /**
   * The view is removed and the fields cleared before the callback is told, so a re-entrant call
   * finds fullScreenView null and returns.
   */
  void hideFullScreen(){ if(fullScreenView==null)return; content.removeView(fullScreenView); fullScreenView=null; fullScreenCallback.onCustomViewHidden(); fullScreenCallback=null; }
  /**
   * Back is handled in priority order: leave fullscreen, leave an information page for the
   * signed-in or mobile start page, go back in WebView history, then ask before finishing.
   */
  @Override public void onBackPressed(){ if(fullScreenView!=null)hideFullScreen(); else if(informationPage)navigate(contractorSignedIn?BASE+"/contractor/":ENTRY); else if(web.canGoBack())web.goBack(); else new AlertDialog.Builder(this).setMessage("Close Tender Watch?").setNegativeButton("Stay", null).setPositiveButton("Close",(d,w)->finish()).show(); }
  /**
   * Adds the WebView's own state to the saved bundle alongside the activity's.
   */
  @Override protected void onSaveInstanceState(Bundle outState){super.onSaveInstanceState(outState);web.saveState(outState);}
  /**
   * Flushing writes in-memory cookies to storage before the activity may be killed.
   */
  @Override protected void onStop(){ CookieManager.getInstance().flush(); super.onStop(); }
  /**
   * Stops the repeating refresh while the activity is not visible.
   */
  @Override protected void onPause(){handler.removeCallbacks(notificationRefresh);super.onPause();}
  @Override protected void onResume(){
    super.onResume();
    // Removing first means repeated resumes never start a second refresh chain.
    handler.removeCallbacks(notificationRefresh);
    handler.postDelayed(notificationRefresh,60000);
    handler.postDelayed(()->{
      checkAppUpdate();
      syncNotifications();
      openNotificationsOnce();
    },2500);
  }
  // Checks at most once a minute; the version response is read up to about 16 KB.
  void checkAppUpdate(){ if(updateChecking||updatePromptVisible||isFinishing()||System.currentTimeMillis()-lastUpdateCheck<60000)return; updateChecking=true; lastUpdateCheck=System.currentTimeMillis(); new Thread(()->{HttpURLConnection c=null;try{c=(HttpURLConnection)new URL(BASE+"/downloads/version.php").openConnection();c.setConnectTimeout(8000);c.setReadTimeout(8000);c.setUseCaches(false);c.setInstanceFollowRedirects(false);if(c.getResponseCode()!=200)return;ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream in=c.getInputStream()){byte[]b=new byte[1024];int n;while((n=in.read(b))!=-1){out.write(b,0,n);if(out.size()>16384)return;}}JSONObject j=new JSONObject(out.toString("UTF-8"));int local=getPackageManager().getPackageInfo(getPackageName(),0).versionCode,remote=j.optInt("versionCode",0);String name=j.optString("versionName","");if(j.optBoolean("ok")&&remote>local&&name.length()<=50)handler.post(()->{if(isFinishing()||isDestroyed()||updatePromptVisible||paymentFlow)return;SharedPreferences app=getSharedPreferences("contractor_app",MODE_PRIVATE);if(app.getInt("updateLaterVersion",0)==remote&&System.currentTimeMillis()-app.getLong("updateLaterAt",0)<86400000L)return;updatePromptVisible=true;AlertDialog d=new AlertDialog.Builder(this).setTitle("App update available").setMessage("Tender Watch "+name+" is available. Download the latest version to get new features and fixes.").setPositiveButton("Update now",(x,z)->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(BASE+"/downloads/download.php")));}catch(Exception e){toast("No browser is available to download the update.");}}).setNegativeButton("Later",(x,z)->app.edit().putInt("updateLaterVersion",remote).putLong("updateLaterAt",System.currentTimeMillis()).apply()).create();d.setOnDismissListener(x->updatePromptVisible=false);d.show();});}catch(Exception ignored){}finally{if(c!=null)c.disconnect();handler.post(()->updateChecking=false);}},"TenderWatchUpdateCheck").start(); }
  /**
   * Removing every callback and message also drops any update prompt still posted by the
   * background thread, before the WebView is destroyed.
   */
  @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null); if(fileCallback!=null)fileCallback.onReceiveValue(null);web.destroy();super.onDestroy();}
}
