/*
 * An activity hosting a WebView portal that saves exported files to storage the user picks and
 * shows a notifications dialog built in code. A download first stores bytes (or, elsewhere, a
 * remote URL with user agent) in the pending fields, then opens the system create-document picker
 * with request 102; onActivityResult writes the data on a worker thread and clears the fields.
 * Notification data comes from NotificationHub preferences: syncNotifications refreshes it in the
 * background and schedules job 7001, while refreshNotificationBadge and showNotifications read the
 * cached count and JSON, gated on contractorSignedIn.
 */
package com.dalvovex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request code 101 answers the WebView file chooser and 102 answers the save-as picker, so both
 * flows share onActivityResult.
 */
public class MainActivity extends Activity {
    WebView web;
    /**
     * Set outside this code when the page asks for files; cleared after one delivery so the page
     * never gets two answers.
     */
    ValueCallback<Uri[]> fileCallback;
    /**
     * Only one export may be in flight: a non-null pendingDownload or pendingDownloadUrl, or a
     * true blobBusy, blocks new downloads until onActivityResult clears them. contractorSignedIn
     * gates the badge, the sync and the dialog.
     */
    byte[] pendingDownload; String pendingDownloadUrl, pendingUserAgent; boolean blobBusy, contractorSignedIn, notificationSyncing;
    /**
     * Background sync threads post their finishing UI work through this main-looper handler.
     */
    TextView notificationBadge; Handler handler=new Handler(Looper.getMainLooper());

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
        Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE,"TenderWatch-"+System.currentTimeMillis()+extension(type));startActivityForResult(i,102);}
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
        if(request==101&&fileCallback!=null){fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result,data));fileCallback=null;}
        // The pending values are copied to locals and cleared before the result is checked, so a
        // cancelled picker also frees the slot for the next download. A remote URL takes priority
        // over bytes; writing runs off the main thread because it may use the network, and toasts
        // return through runOnUiThread.
        if(request==102){byte[] bytes=pendingDownload;String url=pendingDownloadUrl,agent=pendingUserAgent;pendingDownload=null;pendingDownloadUrl=null;pendingUserAgent=null;if(result!=RESULT_OK||data==null||data.getData()==null||(bytes==null&&url==null))return;Uri target=data.getData();toast("Saving file…");new Thread(()->{try{if(url!=null)saveRemoteFile(url,agent,target);else try(OutputStream o=getContentResolver().openOutputStream(target)){if(o==null)throw new IOException();o.write(bytes);}runOnUiThread(()->toast("File saved."));}catch(Exception e){runOnUiThread(()->toast("File could not be saved. Check your connection and login, then try again."));}}).start();}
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
    void syncNotifications(){if(notificationSyncing||isFinishing())return;if(!contractorSignedIn){refreshNotificationBadge();return;}String cookie=CookieManager.getInstance().getCookie("https://portal.example/api/contractor.php");NotificationHub.prefs(this).edit().putString("cookie",cookie==null?"":cookie).apply();notificationSyncing=true;new Thread(()->{NotificationHub.sync(this);handler.post(()->{notificationSyncing=false;refreshNotificationBadge();});},"TenderWatchBell").start();JobScheduler scheduler=(JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);if(scheduler.getPendingJob(7001)==null)scheduler.schedule(new JobInfo.Builder(7001,new ComponentName(this,NotificationJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15*60*1000L).setPersisted(true).build());if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=android.content.pm.PackageManager.PERMISSION_GRANTED&&!getSharedPreferences("contractor_app",MODE_PRIVATE).getBoolean("notificationPermissionAsked",false)){getSharedPreferences("contractor_app",MODE_PRIVATE).edit().putBoolean("notificationPermissionAsked",true).apply();requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},7001);}}

    /**
     * Builds a rounded button with a pressed and a normal background. Phase 0 adds the pressed
     * state first; StateListDrawable uses the first matching state, and the empty state set
     * matches everything, so reversing the order would hide the pressed look.
     */
    Button notificationAction(String label,boolean filled){int blue=Color.rgb(185,28,60);Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setTextSize(14);b.setSingleLine(true);b.setTypeface(Typeface.create(Typeface.create("sans-serif",Typeface.NORMAL),600,false));b.setTextColor(filled?Color.WHITE:blue);b.setPadding(dp(16),0,dp(16),0);StateListDrawable states=new StateListDrawable();for(int phase=0;phase<2;phase++){boolean pressed=phase==0;GradientDrawable bg=new GradientDrawable();bg.setCornerRadius(dp(10));bg.setColor(filled?(pressed?Color.rgb(153,27,59):blue):(pressed?Color.rgb(255,241,242):Color.WHITE));bg.setStroke(dp(1),filled?blue:Color.rgb(203,213,225));states.addState(pressed?new int[]{android.R.attr.state_pressed}:new int[0],bg);}b.setBackground(states);return b;}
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
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);GradientDrawable modalBg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(255,232,232),Color.rgb(255,249,249),Color.rgb(247,250,252)});modalBg.setCornerRadius(dp(24));root.setBackground(modalBg);root.setClipToOutline(true);LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);TextView title=new TextView(this);title.setText("Notifications");title.setTextSize(18);title.setPadding(dp(16),dp(16),0,dp(16));head.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView unread=new TextView(this);unread.setText(prefs.getInt("count",0)+" unread");unread.setTextColor(Color.rgb(185,28,60));unread.setTextSize(12);unread.setPadding(dp(6),0,dp(8),0);GradientDrawable unreadBg=new GradientDrawable();unreadBg.setColor(Color.rgb(255,241,242));unreadBg.setCornerRadius(dp(10));unread.setBackground(unreadBg);LinearLayout.LayoutParams unreadParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);unreadParams.setMarginEnd(dp(8));head.addView(unread,unreadParams);Button readAll=notificationAction("Mark all as read",false);head.addView(readAll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(44)));root.addView(head);head.setPadding(dp(4),dp(12),dp(16),dp(4));ScrollView scroll=new ScrollView(this);LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(16),dp(8),dp(16),dp(8));scroll.addView(body);final AlertDialog[] holder=new AlertDialog[1];for(int i=0;i<list.size();i++){final String type=types.get(i);LinearLayout item=new LinearLayout(this);item.setOrientation(LinearLayout.VERTICAL);String[] lines=list.get(i).split("\\n",2);String[] head2=lines[0].split(" • ",2);TextView strong=new TextView(this);strong.setText(head2[0]);strong.setTextColor(Color.rgb(15,41,66));strong.setTextSize(15);strong.setTypeface(null,android.graphics.Typeface.BOLD);item.addView(strong);TextView text=new TextView(this);String sub=head2.length>1?head2[1]:"";text.setText(sub+(lines.length>1?(sub.isEmpty()?"":"\n")+lines[1]:""));text.setTextColor(Color.rgb(71,85,105));text.setPadding(0,dp(5),0,dp(8));item.addView(text);TextView action=new TextView(this);action.setText(type.equals("update")?"Update Now":type.equals("my")?"View Tenders":"Check Details");action.setTextColor(Color.rgb(185,28,60));action.setTypeface(null,android.graphics.Typeface.BOLD);item.addView(action);item.setPadding(dp(16),dp(16),dp(16),dp(16));item.setMinimumHeight(dp(64));GradientDrawable bg=new GradientDrawable();bg.setColor(Color.rgb(248,250,252));bg.setStroke(dp(1),Color.rgb(203,213,225));bg.setCornerRadius(dp(12));item.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(35,214,40,40)),bg,null));item.setClickable(true);LinearLayout.LayoutParams itemParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);itemParams.setMargins(0,dp(6),0,dp(6));body.addView(item,itemParams);item.setOnClickListener(v->{holder[0].dismiss();if(type.startsWith("reply:"))web.loadUrl("https://portal.example/contractor/?tab=all&tender="+Uri.encode(type.substring(6))+"&comments=1");else if(type.equals("update"))startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://portal.example/downloads/download.php")));else web.loadUrl("https://portal.example"+(type.equals("status")?"/contractor/app-registration-status.php":"/contractor/?tab=my"));});}root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));Button back=notificationAction("Back to my dashboard",true);LinearLayout.LayoutParams dashboardParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(44));dashboardParams.setMargins(dp(16),dp(12),dp(16),dp(12));root.addView(back,dashboardParams);holder[0]=new AlertDialog.Builder(this).setView(root).create();readAll.setOnClickListener(v->{NotificationHub.markRead(this);refreshNotificationBadge();unread.setText("0 unread");});back.setOnClickListener(v->{holder[0].dismiss();web.loadUrl("https://portal.example/contractor/?tab=all");});holder[0].show();if(holder[0].getWindow()!=null){holder[0].getWindow().setBackgroundDrawable(new ColorDrawable(0));int marginPx=dp(24);int finalHeight=getResources().getDisplayMetrics().heightPixels-dp(80);holder[0].getWindow().setLayout(getResources().getDisplayMetrics().widthPixels-marginPx,finalHeight);}syncNotifications();}

}
