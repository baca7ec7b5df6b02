/*
 * Wraps a WebView-based contractor site with native back handling, a notification list dialog and
 * an update prompt. One main-thread Handler does all the timing: onResume starts a notification
 * refresh that repeats every 60 seconds. Also from onResume, 2.5 seconds later, it checks for
 * updates, syncs notifications and opens the notification list if the launching intent asked for
 * it. onPause cancels the repeat, and onDestroy drops every pending post. The update check runs on
 * its own thread and posts each state change back through the handler rather than setting the
 * fields itself.
 */
package com.dalvovex.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  WebView web;
  FrameLayout content;
  /**
   * hideFullScreen calls the callback without a null check, so the callback must be set whenever
   * the view is.
   */
  View fullScreenView; WebChromeClient.CustomViewCallback fullScreenCallback;
  /**
   * onDestroy answers a pending file chooser request with null so it is not left without a reply.
   */
  ValueCallback<Uri[]> fileCallback;
  /**
   * updateChecking stops overlapping update threads, updatePromptVisible stops a second prompt,
   * and paymentFlow suppresses the prompt; lastUpdateCheck holds the start time in milliseconds,
   * and informationPage and contractorSignedIn steer back navigation and whether notifications
   * open.
   */
  boolean updateChecking; boolean updatePromptVisible; boolean paymentFlow; long lastUpdateCheck; boolean informationPage; boolean contractorSignedIn;

  /**
   * handler is declared below this field, which works because run only reads it after the activity
   * is constructed.
   */
  Runnable notificationRefresh = new Runnable(){
    // Reposting itself makes one post repeat every 60 seconds until the handler's callbacks are
    // removed.
    public void run(){ syncNotifications(); handler.postDelayed(this,60000); }
  };
  Handler handler = new Handler(Looper.getMainLooper());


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
    for(int i=0;i<labels.size();i++){final String a=actions.get(i);LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.VERTICAL);String lbl=labels.get(i);String[]parts=lbl.split("\\n",2);String[]np=parts[0].split(" • ",2);TextView t=new TextView(this);t.setText(np[0]);t.setTextColor(Color.rgb(15,41,66));t.setTextSize(15);t.setTypeface(null,Typeface.BOLD);row.addView(t);TextView b=new TextView(this);String body=np.length>1?np[1]:"";if(parts.length>1)body+=(body.isEmpty()?"":"\n")+parts[1];b.setText(body);b.setTextColor(Color.rgb(71,85,105));b.setPadding(0,dp(5),0,dp(8));row.addView(b);TextView hint=new TextView(this);hint.setText(a.equals("update")?"Update Now":a.equals("my")?"View Tenders":"Check Details");hint.setTextColor(Color.rgb(185,28,60));hint.setTypeface(null,Typeface.BOLD);row.addView(hint);row.setPadding(dp(16),dp(16),dp(16),dp(16));row.setMinimumHeight(dp(64));GradientDrawable rowBg=new GradientDrawable();rowBg.setColor(Color.rgb(248,250,252));rowBg.setStroke(dp(1),Color.rgb(203,213,225));rowBg.setCornerRadius(dp(12));row.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(35,214,40,40)),rowBg,null));row.setClickable(true);row.setFocusable(true);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);rp.setMargins(0,dp(6),0,dp(6));list.addView(row,rp);row.setOnClickListener(v->{dlg[0].dismiss();if(a.startsWith("reply:"))web.loadUrl("https://tenderwatch.example/contractor/?tab=all&tender="+Uri.encode(a.substring(6))+"&comments=1");else if(a.equals("update"))startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://tenderwatch.example/downloads/download.php")));else web.loadUrl("https://tenderwatch.example"+(a.equals("status")?"/contractor/app-registration-status.php":"/contractor/?tab=my"));});}
    // Mark As Read updates the stored state and badge but does not rebuild the rows already shown.
    // The window is reached only after show; it gets a transparent background so the rounded,
    // clipped panel shows through, and is sized to the screen minus 24dp wide and 80dp tall.
    LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(255,232,232),Color.rgb(255,249,249),Color.rgb(247,250,252)}));LinearLayout title=new LinearLayout(this);title.setGravity(Gravity.CENTER_VERTICAL);TextView tv=new TextView(this);tv.setText("Notifications");tv.setTextSize(18);tv.setPadding(dp(16),dp(16),0,dp(16));title.addView(tv,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));Button mark=new Button(this);mark.setText("Mark As Read");mark.setAllCaps(false);title.addView(mark);Button close=new Button(this);close.setText("×");title.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48)));root.addView(title);root.addView(sc,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));Button back=new Button(this);back.setText("Back to Tenders");back.setAllCaps(false);back.setTextColor(Color.rgb(214,40,40));GradientDrawable backBg=new GradientDrawable();backBg.setColor(Color.rgb(248,250,252));backBg.setStroke(dp(1),Color.rgb(220,228,235));backBg.setCornerRadius(dp(10));back.setBackground(backBg);LinearLayout.LayoutParams backLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(48));backLp.setMargins(dp(14),dp(12),dp(14),dp(14));root.addView(back,backLp);back.setOnClickListener(v->{dlg[0].dismiss();web.loadUrl("https://tenderwatch.example/contractor/?tab=all");});dlg[0]=new AlertDialog.Builder(this).setView(root).create();mark.setOnClickListener(v->{NotificationHub.markRead(this);refreshNotificationBadge();});close.setOnClickListener(v->dlg[0].dismiss());dlg[0].show();if(dlg[0].getWindow()!=null){GradientDrawable panel=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(255,232,232),Color.rgb(255,249,249),Color.rgb(247,250,252)});panel.setCornerRadius(dp(24));root.setBackground(panel);root.setClipToOutline(true);dlg[0].getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));dlg[0].getWindow().setLayout(getResources().getDisplayMetrics().widthPixels-dp(24),getResources().getDisplayMetrics().heightPixels-dp(80));}syncNotifications();
  }
  /**
   * Only the result for request code 7001 triggers a notification sync.
   */
  @Override public void onRequestPermissionsResult(int rc,String[] p,int[] g){super.onRequestPermissionsResult(rc,p,g);if(rc==7001)syncNotifications();}
  /**
   * setIntent makes later getIntent calls, including the delayed check in onResume, see the new
   * extras.
   */
  @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);if(i.getBooleanExtra("openNotifications",false))handler.postDelayed(this::showNotifications,500);}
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
  @Override public void onBackPressed(){ if(fullScreenView!=null)hideFullScreen(); else if(informationPage)navigate(contractorSignedIn?"https://tenderwatch.example/contractor/":"https://tenderwatch.example/contractor/mobile.php"); else if(web.canGoBack())web.goBack(); else new AlertDialog.Builder(this).setMessage("Close Tender Watch?").setNegativeButton("Stay", null).setPositiveButton("Close",(d,w)->finish()).show(); }
  /**
   * Adds the WebView's own state to the saved bundle alongside the activity's.
   */
  @Override protected void onSaveInstanceState(Bundle o){super.onSaveInstanceState(o);web.saveState(o);}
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
      // The extra is removed before showing, so later resumes of the same intent do not reopen the
      // list.
      if(getIntent().getBooleanExtra("openNotifications",false)){getIntent().removeExtra("openNotifications");showNotifications();}
    },2500);
  }
  // Checks at most once a minute; the version response is read up to about 16 KB.
  void checkAppUpdate(){ if(updateChecking||updatePromptVisible||isFinishing()||System.currentTimeMillis()-lastUpdateCheck<60000)return; updateChecking=true; lastUpdateCheck=System.currentTimeMillis(); new Thread(()->{HttpURLConnection c=null;try{c=(HttpURLConnection)new URL("https://tenderwatch.example/downloads/version.php").openConnection();c.setConnectTimeout(8000);c.setReadTimeout(8000);c.setUseCaches(false);c.setInstanceFollowRedirects(false);if(c.getResponseCode()!=200)return;ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream in=c.getInputStream()){byte[]b=new byte[1024];int n;while((n=in.read(b))!=-1){out.write(b,0,n);if(out.size()>16384)return;}}JSONObject j=new JSONObject(out.toString("UTF-8"));int local=getPackageManager().getPackageInfo(getPackageName(),0).versionCode,remote=j.optInt("versionCode",0);String name=j.optString("versionName","");if(j.optBoolean("ok")&&remote>local&&name.length()<=50)handler.post(()->{if(isFinishing()||isDestroyed()||updatePromptVisible||paymentFlow)return;SharedPreferences app=getSharedPreferences("contractor_app",MODE_PRIVATE);if(app.getInt("updateLaterVersion",0)==remote&&System.currentTimeMillis()-app.getLong("updateLaterAt",0)<86400000L)return;updatePromptVisible=true;AlertDialog d=new AlertDialog.Builder(this).setTitle("App update available").setMessage("Tender Watch "+name+" is available. Download the latest version to get new features and fixes.").setPositiveButton("Update now",(x,z)->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://tenderwatch.example/downloads/download.php")));}catch(Exception e){toast("No browser is available to download the update.");}}).setNegativeButton("Later",(x,z)->app.edit().putInt("updateLaterVersion",remote).putLong("updateLaterAt",System.currentTimeMillis()).apply()).create();d.setOnDismissListener(x->updatePromptVisible=false);d.show();});}catch(Exception ignored){}finally{if(c!=null)c.disconnect();handler.post(()->updateChecking=false);}},"TenderWatchUpdateCheck").start(); }
  /**
   * Removing every callback and message also drops any update prompt still posted by the
   * background thread, before the WebView is destroyed.
   */
  @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null); if(fileCallback!=null)fileCallback.onReceiveValue(null);web.destroy();super.onDestroy();}
}
