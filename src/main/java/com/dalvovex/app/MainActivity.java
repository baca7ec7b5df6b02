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

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * ENTRY and every in-app path are built from BASE, so changing the host here moves all
     * navigation with it.
     */
    static final String BASE="https://tenders.example", ENTRY=BASE+"/contractor/mobile.php";
    static final int PICK_FILE=101,SAVE_FILE=102;
    /**
     * currentUrl is what the retry button on the error panel reloads, and handler runs all delayed
     * work on the main thread.
     */
    String currentUrl=ENTRY; WebView web; ProgressBar progress; TextView subtitle; LinearLayout root,error; Handler handler=new Handler(Looper.getMainLooper());
    ValueCallback<Uri[]> fileCallback; boolean failed=false,informationPage=false,contractorSignedIn=false,paymentFlow=false,updateChecking=false,updatePromptVisible=false,notificationSyncing=false; long lastUpdateCheck=0;
    boolean blobBusy; int blobPoll;
    byte[] pendingDownload; String pendingDownloadUrl,pendingUserAgent;
    /**
     * After each syncNotifications call this runnable posts itself again 60000 ms later, so once
     * posted it repeats until it is removed from the handler.
     */
    TextView notificationBadge; Runnable notificationRefresh=new Runnable(){public void run(){syncNotifications();handler.postDelayed(this,60000);}};
    JSONObject menuCompletion=new JSONObject();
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
        Button dashboard=new Button(this);dashboard.setText("Live Tenders");dashboard.setAllCaps(false);dashboard.setTextSize(14);dashboard.setTextColor(Color.rgb(51,65,85));dashboard.setBackgroundColor(Color.TRANSPARENT);dashboard.setContentDescription("Live Tenders - Open app home");dashboard.setOnClickListener(event->{hideFullScreen();String dashboardPath="/contractor/?tab=all";web.loadUrl(BASE+dashboardPath);});dashboard.setGravity(Gravity.CENTER);dashboard.setMaxLines(1);dashboard.setPadding(dp(4),0,dp(4),0);{Drawable icon=getDrawable(getResources().getIdentifier("ic_dashboard","drawable",getPackageName()));icon.setBounds(0,0,dp(18),dp(18));dashboard.setCompoundDrawables(icon,null,null,null);}dashboard.setCompoundDrawablePadding(dp(5));dashboard.addOnLayoutChangeListener((view,left,layoutTop,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{int contentWidth=dp(18)+dp(5)+(int)Math.ceil(dashboard.getPaint().measureText("Live Tenders"));int padding=Math.max(dp(4),(dashboard.getWidth()-contentWidth)/2);if(dashboard.getPaddingLeft()!=padding)dashboard.setPadding(padding,0,padding,0);});top.addView(dashboard,new LinearLayout.LayoutParams(0,dp(48),1));
        ImageButton profile=new ImageButton(this);profile.setImageDrawable(getDrawable(getResources().getIdentifier("ic_profile","drawable",getPackageName())));profile.setBackgroundColor(Color.TRANSPARENT);profile.setContentDescription("Open profile menu");profile.setOnClickListener(event->showMenu(profile));
        FrameLayout iconContainer=new FrameLayout(this);FrameLayout.LayoutParams profileParams=new FrameLayout.LayoutParams(dp(36),dp(48),Gravity.CENTER_VERTICAL|Gravity.LEFT);profileParams.leftMargin=dp(7);iconContainer.addView(profile,profileParams);
        ImageButton notifications=new ImageButton(this);notifications.setImageDrawable(getDrawable(getResources().getIdentifier("ic_bell","drawable",getPackageName())));notifications.setBackgroundColor(Color.TRANSPARENT);notifications.setContentDescription("Notifications");notifications.setOnClickListener(event->showNotifications());FrameLayout.LayoutParams notificationParams=new FrameLayout.LayoutParams(dp(36),dp(48),Gravity.CENTER_VERTICAL|Gravity.RIGHT);notificationParams.rightMargin=dp(7);iconContainer.addView(notifications,notificationParams);
        // The badge starts hidden. Its 18 dp minimum width and rounded corners make a single digit
        // show as a circle and longer counts as a pill.
        notificationBadge=new TextView(this);notificationBadge.setTextSize(9);notificationBadge.setTypeface(null,Typeface.BOLD);notificationBadge.setTextColor(Color.WHITE);notificationBadge.setGravity(Gravity.CENTER);GradientDrawable red=new GradientDrawable();red.setColor(Color.rgb(214,40,40));red.setCornerRadius(dp(12));notificationBadge.setBackground(red);notificationBadge.setPadding(dp(3),0,dp(3),0);notificationBadge.setMinWidth(dp(18));FrameLayout.LayoutParams badgeParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,dp(18),Gravity.TOP|Gravity.RIGHT);badgeParams.topMargin=dp(2);badgeParams.rightMargin=dp(1);iconContainer.addView(notificationBadge,badgeParams);notificationBadge.setVisibility(TextView.GONE);
        // Inserting at index 0 puts the profile and bell container first, and filters is removed
        // so it can be re-added last, giving the order icons, dashboard, filter.
        top.addView(iconContainer,0,new LinearLayout.LayoutParams(dp(86),dp(48)));top.removeView(filters);
        Button activity=new Button(this);activity.setText("▥");activity.setTextSize(24);activity.setTextColor(Color.rgb(51,65,85));activity.setBackgroundColor(Color.TRANSPARENT);activity.setContentDescription("App Activity");activity.setOnClickListener(event->{if(contractorSignedIn)web.evaluateJavascript("window.openAppActivity&&window.openAppActivity()",null);else toast("Please log in to view activity.");});
        // This re-adds filters after the dashboard with its final label, size and icon, then
        // attaches the finished toolbar to root.
        filters.setText("Filter");filters.setTextSize(14);filters.setPadding(dp(4),0,dp(4),0);{Drawable icon=getDrawable(getResources().getIdentifier("ic_filter","drawable",getPackageName()));icon.setBounds(0,0,dp(24),dp(24));filters.setCompoundDrawables(icon,null,null,null);}filters.setCompoundDrawablePadding(dp(5));top.addView(filters,new LinearLayout.LayoutParams(dp(86),dp(48)));root.addView(top,new LinearLayout.LayoutParams(-1,dp(48)));
        View divider=new View(this);divider.setBackgroundColor(Color.rgb(226,232,240));root.addView(divider,new LinearLayout.LayoutParams(-1,dp(1)));
        // Uses the same centering as the dashboard button but with a floor of 0, so narrow widths
        // can drop the padding entirely.
        filters.setGravity(Gravity.CENTER);filters.setCompoundDrawablePadding(dp(4));filters.addOnLayoutChangeListener((view,left,layoutTop,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{int contentWidth=dp(24)+dp(4)+(int)Math.ceil(filters.getPaint().measureText("Filter"));int padding=Math.max(0,(filters.getWidth()-contentWidth)/2);if(filters.getPaddingLeft()!=padding)filters.setPadding(padding,0,padding,0);});
        // The maximum of 100 lets page-load percentages be set directly.
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setMax(100);root.addView(progress,new LinearLayout.LayoutParams(-1,dp(3)));
        // Zero height with weight 1 lets content take all the vertical space left under the
        // toolbar, divider and progress bar.
        content=new FrameLayout(this);root.addView(content,new LinearLayout.LayoutParams(-1,0,1));
        web=new WebView(this);content.addView(web,new FrameLayout.LayoutParams(-1,-1));configureWebView();
        // The error panel is stacked over the WebView in the same frame and starts hidden. Retry
        // hides it and reloads currentUrl, not ENTRY.
        error=new LinearLayout(this);error.setOrientation(LinearLayout.VERTICAL);error.setGravity(Gravity.CENTER);error.setPadding(dp(28),dp(28),dp(28),dp(28));error.setBackgroundColor(Color.WHITE);TextView hint=new TextView(this);hint.setText("Unable to load Bid Watch\n\nCheck your internet connection and try again. Your account data stays on the server.");hint.setTextSize(17);hint.setGravity(Gravity.CENTER);error.addView(hint);Button retry=new Button(this);retry.setText("Try again");retry.setOnClickListener(v->{error.setVisibility(LinearLayout.GONE);web.loadUrl(currentUrl);});error.addView(retry);content.addView(error,new FrameLayout.LayoutParams(-1,-1));error.setVisibility(LinearLayout.GONE);
        // The splash is shown only when save is null, so a recreated activity, for example after
        // rotation, skips it.
        FrameLayout appFrame=new FrameLayout(this);appFrame.addView(root,new FrameLayout.LayoutParams(-1,-1));setContentView(appFrame);if(save==null)showStartupAnimation(appFrame);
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
        appFrame.addView(splash,new FrameLayout.LayoutParams(-1,-1));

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
    void addTab(LinearLayout bar,String label,String path){Button tab=new Button(this);tab.setText(label);tab.setTextSize(12);tab.setAllCaps(false);tab.setOnClickListener(v->navigate(BASE+path));bar.addView(tab,new LinearLayout.LayoutParams(0,-1,1));}

    /**
     * If the url equals the page already shown, nothing happens. Otherwise the page loads only
     * when Open is chosen, and Stay just closes the dialog.
     */
    void navigate(String url){if(url.equals(web.getUrl()))return;new AlertDialog.Builder(this).setTitle("Open another page?").setMessage("Save any unfinished form before leaving this page.").setNegativeButton("Stay",null).setPositiveButton("Open",(d,w)->web.loadUrl(url)).show();}

}
