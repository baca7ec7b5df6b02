/*
 * Runs NotificationHub.sync against the portal using a session cookie seeded into the hub's
 * preferences. It then checks what the hub stores there (data, count and the notice flags) and
 * which card ids it posts. The first sync records a baseline, and a later sync posts cards for
 * what changed. markRead zeroes the count, and a rejected session wipes the stored data and every
 * card. The later tests follow the same data into the bell dialog, the scheduled job and a card
 * tapped while the app is running.
 */
package com.dalvovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationsTest extends AppTestBase {
  final Context context = RuntimeEnvironment.getApplication();
  /**
   * The hub's own preferences object, so tests can seed the cookie and read what sync leaves
   * behind.
   */
  final SharedPreferences prefs = NotificationHub.prefs(context);

  ShadowNotificationManager cards() {
    return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  void syncAs(String cookie) {
    // apply updates the in-memory preferences at once, so the sync that follows already sees the
    // cookie.
    prefs.edit().putString("cookie", cookie).apply();
    // The assertions that follow read results straight away, with no await.
    NotificationHub.sync(context);
  }

  @Test
  public void firstSyncRecordsBaselineThenNewTenderAndProfileChangePostCards() throws Exception {
    syncAs(ALPHA);
    // After the first sync both notice flags are false: the baseline on its own does not count as
    // a new tender or a profile change.
    assertFalse(prefs.getBoolean("tenderNotice", true));
    assertFalse(prefs.getBoolean("profileNotice", true));
    // One tender published today, one reply and version 12 against the installed 11.
    assertEquals(3, prefs.getInt("count", 0));
    assertNotNull(cards().getNotification(7001));
    // No profile card yet; 7002 is the card that later carries the account status as its text.
    assertNull(cards().getNotification(7002));
    assertEquals("App update available", cards().getNotification(7003).extras.getString("android.title"));
    assertEquals("Admin reply • T-4102", cards().getNotification(7100).extras.getString("android.title"));

    // Adds a tender published today and changes the first account's status, so the next sync finds
    // both a new tender and a profile change.
    editPortal(data -> {
      data.getJSONArray("tenders").put(new JSONObject("{\"id\":\"T-4200\",\"title\":\"Bridge painting\",\"publishedDaysAgo\":0,\"closesInDays\":5}"));
      data.getJSONArray("accounts").getJSONObject(0).put("status", "Payment received");
    });
    syncAs(ALPHA);
    assertTrue(prefs.getBoolean("tenderNotice", false));
    assertTrue(prefs.getBoolean("profileNotice", false));
    assertEquals(4, prefs.getInt("count", 0));
    assertEquals("Payment received", cards().getNotification(7002).extras.getString("android.text"));
  }

  @Test
  public void readKeySuppressesTheSameNotices() {
    syncAs(ALPHA);
    // The count is zeroed, and a second sync of unchanged data must neither raise it again nor
    // post any card.
    NotificationHub.markRead(context);
    assertEquals(0, prefs.getInt("count", -1));
    syncAs(ALPHA);
    assertEquals(0, prefs.getInt("count", -1));
    assertEquals(0, cards().size());
  }

  @Test
  public void rejectedSessionClearsAllButAnAnswerWithoutOkLeavesThem() {
    syncAs(ALPHA);
    // A snapshot of the stored data, compared after the BETA sync.
    String data = prefs.getString("data", null);
    syncAs(BETA);
    // The BETA answer leaves both the stored data and the three cards in place.
    assertEquals(data, prefs.getString("data", null));
    assertEquals(3, cards().size());
    // An unknown session removes the data key and cancels every card.
    syncAs("contractor_session=unknown");
    assertNull(prefs.getString("data", null));
    assertEquals(0, cards().size());
  }

  @Test
  public void bellListsStoredRowsMarksReadAndNavigates() throws Exception {
    MainActivity activity = launchSignedIn(ALPHA);
    // launchSignedIn starts the sync off the main thread, so the test waits for both the count and
    // the badge it drives.
    await(() -> prefs.getInt("count", 0) == 3 && activity.notificationBadge.getVisibility() == View.VISIBLE);
    assertEquals("3", activity.notificationBadge.getText().toString());
    // Signing in also leaves a pending JobScheduler job with id 7001.
    assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(7001));

    described(activity, "Notifications").performClick();
    Dialog list = dialog();
    String shown = texts(list.getWindow().getDecorView());
    // Matched as pieces of the flattened view text: the tender tally, the offered version, the
    // reply's title, tender and message, and the unread line.
    assertTrue(shown, shown.contains("Today’s Live Tenders\n1\n"));
    assertTrue(shown, shown.contains("Update App now\n1.2"));
    assertTrue(shown, shown.contains("Admin reply\nT-4102 • Storm drain cleaning\nSite visit moved to Monday."));
    assertTrue(shown, shown.contains("3 unread"));

    find(list.getWindow().getDecorView(), "Mark all as read").performClick();
    // The badge hides and the open list shows 0 unread straight after the click, with no looper
    // drain.
    assertEquals(View.GONE, activity.notificationBadge.getVisibility());
    assertTrue(texts(list.getWindow().getDecorView()).contains("0 unread"));

    ((View) find(list.getWindow().getDecorView(), "Admin reply").getParent()).performClick();
    assertEquals(MainActivity.BASE + "/contractor/?tab=all&tender=T-4102&comments=1", shadowOf(activity.web).getLastLoadedUrl());

    described(activity, "Notifications").performClick();
    find(dialog().getWindow().getDecorView(), "Back to my dashboard").performClick();
    assertEquals(MainActivity.BASE + "/contractor/?tab=all", shadowOf(activity.web).getLastLoadedUrl());
  }

  @Test
  public void jobRunsTheSyncAndFinishes() throws Exception {
    prefs.edit().putString("cookie", ALPHA).apply();
    NotificationJob job = Robolectric.buildService(NotificationJob.class).create().get();
    // true means the work goes on off the main thread and the job reports itself finished later.
    assertTrue(job.onStartJob(null));
    await(() -> shadowOf(job).getIsJobFinished());
    assertEquals(3, prefs.getInt("count", 0));
  }

  @Test
  public void tappingACardOnARunningAppOpensTheListOnce() throws Exception {
    launchSignedIn(ALPHA);
    await(() -> cards().getNotification(7001) != null);
    Intent tap = shadowOf(cards().getNotification(7001).contentIntent).getSavedIntent();
    // Android pauses the running activity, hands it the intent, then resumes it.
    controller.pause().newIntent(tap).resume();
    // One list is open after 500 ms, and 2.5 s later there is still only one, so the same tap does
    // not open a second list.
    idleFor(500);
    assertEquals(1, lists());
    idleFor(2500);
    assertEquals(1, lists());
  }

  /** How many notification lists stand open. */
  static long lists() {
    // Counts dialogs that are still showing and contain the list's "Mark all as read" action,
    // which keeps other dialogs out of the count.
    return ShadowDialog.getShownDialogs().stream()
        .filter(d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains("Mark all as read")).count();
  }
}
