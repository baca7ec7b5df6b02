/*
 * Polls the contractor server for notification data, decides which notices are new, keeps that
 * state in private preferences and posts the matching system notifications. sync drives the flow:
 * it reads the stored session cookie, fetches notification and version JSON through get, compares
 * fingerprints with the previous run, writes the new state, then calls post, which rebuilds the
 * cards from what was just stored. markRead and clear reset the same preference state from outside
 * the polling path. sync is synchronized so overlapping runs do not interleave their reads and
 * writes.
 */
package com.dalvovex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotificationHub{
 static final String CHANNEL="nivida_profile_updates";
 static SharedPreferences prefs(Context c){return c.getSharedPreferences("notifications",Context.MODE_PRIVATE);}
 /**
  * Performs one GET on BASE_URL plus path, sending the cookie only when it is non-empty. Redirects
  * are not followed, so any 3xx lands in the non-200 branch as IOException, while 401 and 403
  * raise SecurityException so callers can tell a rejected session from other failures; the
  * connection is disconnected in finally even when JSON parsing throws.
  */
 static JSONObject get(String path,String cookie)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(AppConfig.BASE_URL+path).openConnection();
  c.setConnectTimeout(10000);c.setReadTimeout(15000);c.setInstanceFollowRedirects(false);c.setUseCaches(false);if(cookie!=null&&!cookie.isEmpty())c.setRequestProperty("Cookie",cookie);
  try{int code=c.getResponseCode();if(code==401||code==403)throw new SecurityException();if(code!=200)throw new IOException();
  // Response body is capped at 128 KiB
  ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream in=c.getInputStream()){byte[] b=new byte[4096];int r;while((r=in.read(b))!=-1){out.write(b,0,r);if(out.size()>131072)throw new IOException();}}
  return new JSONObject(out.toString("UTF-8"));}finally{c.disconnect();}}
 static void clear(Context c){prefs(c).edit().clear().apply();((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();}
 /**
  * Joins every field that marks a distinct notification state; negative todayLiveCount is clamped,
  * so -2 and 0 give the same key. markRead stores this key and sync compares against it, so both
  * must build it from the same fields in the same order.
  */
 static String readKey(JSONObject n,int version){return n.optString("profileId")+":"+n.optString("tenderFingerprint")+":"+n.optString("profileFingerprint")+":"+n.optString("notificationDate")+":"+Math.max(0,n.optInt("todayLiveCount"))+":"+version+":"+n.optString("replyFingerprint");}
 /**
  * Marks the stored data plus update version as read, clears the sticky notice flags and count,
  * and cancels only the 7001 card; if stored data is not valid JSON nothing is written.
  */
 static void markRead(Context c){SharedPreferences p=prefs(c);try{JSONObject n=new JSONObject(p.getString("data","{}"));p.edit().putString("readKey",readKey(n,p.getInt("updateVersion",0))).putBoolean("tenderNotice",false).putBoolean("profileNotice",false).putInt("count",0).apply();((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(7001);}catch(JSONException ignored){}}
 /**
  * With no stored cookie there is no session, so all state and notifications are wiped.
  */
 static synchronized void sync(Context ctx){SharedPreferences p=prefs(ctx);String cookie=p.getString("cookie","");if(cookie.isEmpty()){clear(ctx);return;}
  // If ok is false nothing is written and notifications stay as they are. Fingerprint comparisons
  // below only count when the profile id matches the stored one.
  try{JSONObject env=get("/api/contractor.php?notifications=1",cookie);if(!env.optBoolean("ok"))return;JSONObject n=env.getJSONObject("notifications");String profile=n.optString("profileId");boolean same=p.getString("profile","").equals(profile);
   // A new tender needs a previous non-empty fingerprint that differs, so the first sync after
   // clear or a profile change only records a baseline.
   boolean newTender=same&&!p.getString("tenderFingerprint","").isEmpty()&&!p.getString("tenderFingerprint","").equals(n.optString("tenderFingerprint"));
   boolean newProfile=same&&!p.getString("profileFingerprint","").isEmpty()&&!p.getString("profileFingerprint","").equals(n.optString("profileFingerprint"));
   // Notice flags are sticky: once true they stay true across syncs until markRead or a profile
   // change resets them.
   boolean tender=newTender||(same&&p.getBoolean("tenderNotice",false));boolean profileNotice=newProfile||(same&&p.getBoolean("profileNotice",false));
   int version=same?p.getInt("updateVersion",0):0;String name=same?p.getString("updateName",""):"";
   // The update check is best-effort; on any failure version and name keep their previous values.
   // Server versionCode 12 against installed 11 gives 12, while 11 against 11 gives 0.
   try{JSONObject u=get("/downloads/version.php",null);int installed=ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0).versionCode;if(u.optBoolean("ok")){version=u.optInt("versionCode")>installed?u.optInt("versionCode"):0;name=u.optString("versionName");}}catch(Exception ignored){}
   int live=Math.max(0,n.optInt("liveCount"));
  // Example: todayLiveCount 3, replyCount 2, profileNotice true and no update give 1+2+1+0 = 4;
  // the today slot counts once however many tenders there are.
  int total=(n.optInt("todayLiveCount",0)>0||tender?1:0)+Math.max(0,n.optInt("replyCount"))+(profileNotice?1:0)+(version>0?1:0);
  // Already-read state: suppress notices and report no pending count
  if(readKey(n,version).equals(p.getString("readKey",""))){tender=profileNotice=false;total=0;}String sig=profile+":"+n.optString("tenderFingerprint")+":"+n.optString("profileFingerprint")+":"+version+":"+total+":"+n.optString("replyFingerprint")+":"+n.optString("notificationDate")+":"+n.optInt("todayLiveCount");boolean changed=!sig.equals(p.getString("signature",""));
   // The signature covers everything the cards show, so changed tells post whether visible cards
   // may be left in place. The edit comes before post because post re-reads data, notice flags and
   // update fields from these preferences, and apply updates the in-memory values at once.
   p.edit().putString("profile",profile).putString("data",n.toString()).putString("tenderFingerprint",n.optString("tenderFingerprint")).putString("profileFingerprint",n.optString("profileFingerprint")).putBoolean("tenderNotice",tender).putBoolean("profileNotice",profileNotice).putInt("updateVersion",version).putString("updateName",name).putInt("count",total).putString("signature",sig).apply();
   post(ctx,total,live,changed);
  }catch(SecurityException e){clear(ctx);}catch(Exception ignored){}}
 /**
  * Re-registering an existing channel id is harmless. A zero total clears everything; otherwise it
  * stops quietly when posting is not permitted or when nothing changed
  * and cards are still showing.
  */
 static void post(Context ctx,int total,int live,boolean changed){NotificationManager m=(NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);NotificationChannel ch=new NotificationChannel(CHANNEL,"Tender, profile and reply updates",NotificationManager.IMPORTANCE_DEFAULT);ch.setShowBadge(true);m.createNotificationChannel(ch);if(total==0){m.cancelAll();return;}if(Build.VERSION.SDK_INT>=33&&ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return;if(!m.areNotificationsEnabled())return;if(!changed&&m.getActiveNotifications().length>0)return;
  // Cards are rebuilt after cancelAll with fixed ids: 7001 today's tenders, 7002 profile, 7003
  // update, and 7100 plus the index per reply, so the third reply is 7102.
  try{SharedPreferences p=prefs(ctx);JSONObject n=new JSONObject(p.getString("data","{}"));m.cancelAll();int today=Math.max(0,n.optInt("todayLiveCount"));if(today>0||p.getBoolean("tenderNotice",false))postCard(ctx,7001,"Today’s Live Tenders • "+today,n.optString("notificationDate")+" • New tenders published today");if(p.getBoolean("profileNotice",false))postCard(ctx,7002,"Profile / payment update",n.optString("profileStatus"));if(p.getInt("updateVersion",0)>0)postCard(ctx,7003,"App update available",p.getString("updateName",""));JSONArray replies=n.optJSONArray("replies");if(replies!=null)for(int i=0;i<replies.length();i++){JSONObject r=replies.optJSONObject(i);if(r!=null)postCard(ctx,7100+i,"Admin reply • "+r.optString("tenderId"),r.optString("reply"));}}catch(JSONException ignored){}}
 /**
  * The notification id doubles as the PendingIntent request code so each card keeps its own
  * intent; FLAG_UPDATE_CURRENT replaces the extras of a reused one, and tapping opens MainActivity
  * with openNotifications set.
  */
 static void postCard(Context ctx,int id,String title,String text){PendingIntent pi=PendingIntent.getActivity(ctx,id,new Intent(ctx,MainActivity.class).putExtra("openNotifications",true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);int icon=ctx.getResources().getIdentifier("ic_notification","drawable",ctx.getPackageName());Notification.Builder b=new Notification.Builder(ctx,CHANNEL).setSmallIcon(icon).setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(pi).setNumber(1).setOnlyAlertOnce(true).setAutoCancel(false);((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id,b.build());}
}
