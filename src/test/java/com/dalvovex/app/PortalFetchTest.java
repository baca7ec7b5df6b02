/*
 * Checks the activity's own fetches from the portal: the update check with its one-day "later"
 * hold, the menu badges built from portal status, and remote downloads saved through the document
 * picker. The fetches finish off the main thread and post back, so each step waits with await.
 */
package com.dalvovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PortalFetchTest extends AppTestBase {
  @Test
  public void newerVersionPromptsAndLaterHoldsItBackForADay() throws Exception {
    MainActivity activity = launch();
    // Runs the posts due in the first 2.5 s of looper time, then waits for the fetch to show the
    // prompt.
    idleFor(2500);
    await(() -> dialog() != null);
    AlertDialog prompt = (AlertDialog) dialog();
    assertEquals("Tender Watch 1.2 is available. Download the latest version to get new features and fixes.", shadowOf(prompt).getMessage());
    prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    SharedPreferences app = RuntimeEnvironment.getApplication().getSharedPreferences("contractor_app", Context.MODE_PRIVATE);
    // The negative button stores the offered version, 12, so that version is held back.
    assertEquals(12, app.getInt("updateLaterVersion", 0));

    // lastUpdateCheck is zeroed so checkAppUpdate runs again at once; with the hold still active,
    // no prompt appears.
    activity.lastUpdateCheck = 0;
    activity.checkAppUpdate();
    await(() -> !activity.updateChecking);
    assertNull(dialog());

    // Puts updateLaterAt one day plus 1 ms in the past (86400000 ms is 24 hours), so the hold has
    // run out and the prompt returns.
    app.edit().putLong("updateLaterAt", System.currentTimeMillis() - 86400001L).apply();
    activity.lastUpdateCheck = 0;
    activity.checkAppUpdate();
    await(() -> dialog() != null);
    ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    Intent browser = shadowOf(activity).getNextStartedActivity();
    // The positive button opens the portal's download page in another app.
    assertEquals(Uri.parse(MainActivity.BASE + "/downloads/download.php"), browser.getData());
  }

  @Test
  public void signedInMenuRowsGetBadgesFromThePortal() throws Exception {
    MainActivity activity = launchSignedIn(ALPHA);
    described(activity, "Open profile menu").performClick();
    View list = ((ScrollView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
    // Badges are set as content descriptions in the form "label, Complete" or "label, Pending";
    // waiting on the first badge covers the fetch for the rest.
    await(() -> "Select Location, Complete".contentEquals(find(list, "Select Location").getContentDescription()));
    assertEquals("Select Department, Pending", find(list, "Select Department").getContentDescription().toString());
    assertEquals("Tender Value Selection, Pending", find(list, "Tender Value Selection").getContentDescription().toString());
    assertEquals("Payment & History, Complete", find(list, "Payment & History").getContentDescription().toString());
  }

  File save(MainActivity activity, String url) throws Exception {
    activity.download(url, "agent", "attachment", "application/pdf");
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    // Request code 102 is the save picker, the same code WebViewJobsTest checks for data and blob
    // downloads.
    assertEquals(102, picker.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    return saveTo(activity, picker);
  }

  @Test
  public void remoteDownloadSendsTheSessionAndRefusesAnUntrustedRedirect() throws Exception {
    MainActivity activity = launchSignedIn(ALPHA);
    File saved = save(activity, MainActivity.BASE + "/downloads/latest-tender.pdf");
    assertEquals("File saved.", ShadowToast.getTextOfLatestToast());
    assertEquals("%PDF-1.4 Road resurfacing, ward 12", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

    // mirror-tender.pdf answers with a redirect that the download refuses, so the failure toast
    // shows and the picked file stays empty.
    File refused = save(activity, MainActivity.BASE + "/downloads/mirror-tender.pdf");
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File could not be saved."));
    assertEquals(0, refused.length());
  }
}
