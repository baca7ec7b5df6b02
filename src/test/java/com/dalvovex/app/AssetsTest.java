/*
 * Checks several paths through MainActivity: which bundled assets its WebView client serves for
 * portal URLs and which scripts it injects when a page finishes. It also checks what the profile
 * menu offers when signed out and when signed in, and how the information pages, contact links and
 * deletion request reach other apps. Robolectric's WebView never loads a page or fires events, so
 * each test calls the client or activity methods directly. It then reads what the WebView and
 * activity shadows recorded.
 */
package com.dalvovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class AssetsTest extends AppTestBase {
  @Test
  public void trustedRequestsGetBundledPagesAndScripts() throws Exception {
    MainActivity activity = launch();
    WebViewClient client = shadowOf(activity.web).getWebViewClient();
    // Each row holds a path under BASE, whether the request is for the main frame, the expected
    // asset and the expected MIME type; pages are main-frame requests, while styles and scripts
    // are subresources.
    String[][] served = {
        {"/contractor/app-profile.php?appRefresh=1", "true", "my-profile.html", "text/html"},
        {"/contractor/app-activity.php", "true", "app-activity.html", "text/html"},
        {"/contractor/screen-actions.css", "false", "screen-actions.css", "text/css"},
        {"/contractor/interests.js", "false", "interests.js", "application/javascript"},
        {"/contractor/app-registration.js", "false", "app-registration.js", "application/javascript"},
        {"/contractor/mobile-step-flow.js", "false", "mobile-step-flow.js", "application/javascript"},
        {"/contractor/tender-value-limits.js", "false", "tender-value-limits.js", "application/javascript"}};
    for (String[] row : served) {
      // For example, the interests.js row becomes a subresource request for BASE plus
      // /contractor/interests.js, which must return the interests.js asset as
      // application/javascript.
      WebResourceResponse response = client.shouldInterceptRequest(activity.web, request(MainActivity.BASE + row[0], Boolean.parseBoolean(row[1])));
      assertEquals(row[0], row[3], response.getMimeType());
      assertEquals(row[0], asset(row[2]), read(response.getData()));
    }
    // The same path on another host returns null, which leaves the request to the WebView's
    // network stack.
    assertNull(client.shouldInterceptRequest(activity.web, request("https://cdn.example.net/contractor/interests.js", false)));
    // A main-frame request for a script also returns null, so serving depends on the frame kind as
    // well as on the path.
    assertNull(client.shouldInterceptRequest(activity.web, request(MainActivity.BASE + "/contractor/interests.js", true)));
  }

  @Test
  public void trustedPagesGetPaletteLayoutAndThemeUntrustedNone() throws Exception {
    MainActivity activity = launch();
    WebViewClient client = shadowOf(activity.web).getWebViewClient();
    // A RecordingWebView keeps every evaluateJavascript call, while Robolectric's shadow keeps
    // only the last one.
    RecordingWebView page = new RecordingWebView(activity);
    // Also replaced in the field, so scripts the activity sends through activity.web are recorded
    // too.
    activity.web = page;
    client.onPageFinished(page, MainActivity.BASE + "/contractor/");
    // Joined so the palette script can be found by name inside it; the layout and theme scripts
    // are compared whole against their assets.
    String scripts = String.join("\n", page.scripts);
    assertTrue(scripts.contains("nividaNativeBrandPalette"));
    assertTrue(page.scripts.contains(asset("play-layout.js")));
    assertTrue(page.scripts.contains(asset("account-theme.js")));

    page.scripts.clear();
    // A page finishing on a host outside the portal must get none of the three scripts.
    client.onPageFinished(page, "https://checkout.example.net/pay");
    scripts = String.join("\n", page.scripts);
    assertFalse(scripts.contains("nividaNativeBrandPalette"));
    assertFalse(page.scripts.contains(asset("play-layout.js")));
    assertFalse(page.scripts.contains(asset("account-theme.js")));
  }

  View openMenu(MainActivity activity) {
    // The click shows a PopupWindow whose content is a ScrollView; its only child holds the header
    // and the rows.
    described(activity, "Open profile menu").performClick();
    return ((ScrollView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
  }

  void tap(MainActivity activity, String row) {
    // Opens a fresh menu for each tap, then drains the looper so that the row's load or dialog has
    // happened before the caller checks it.
    find(openMenu(activity), row).performClick();
    idle();
  }

  @Test
  public void signedOutMenuRowsDoWhatTheySay() {
    MainActivity activity = launch();
    // The header line comes first, then one line per row, giving six lines when signed out.
    assertEquals("Profile\nLogin\nSign Up\nEdit Profile\nAbout Us\nContact Us\n", texts(openMenu(activity)));
    // Starts from an information page; from there Login asks "Open another page?" and the positive
    // button loads ENTRY.
    activity.web.loadUrl(MainActivity.BASE + "/contractor/app-info-about-us.html");
    tap(activity, "Login");
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Open another page?", shadowOf(confirm).getTitle());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(MainActivity.ENTRY, shadowOf(activity.web).getLastLoadedUrl());
    tap(activity, "Sign Up");
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(MainActivity.BASE + "/contractor/app-registration.php?step=profile", shadowOf(activity.web).getLastLoadedUrl());
    tap(activity, "Edit Profile");
    // No dialog is answered for Edit Profile, so its registration URL must be the last load
    // straight after the tap.
    assertEquals(MainActivity.BASE + "/contractor/app-registration.php?mode=edit&step=profile", shadowOf(activity.web).getLastLoadedUrl());
  }

  @Test
  public void signedInMenuRowsDoWhatTheySay() {
    MainActivity activity = launchSignedIn(ALPHA);
    // Signed in, the menu shows seventeen lines, header included, in this exact order.
    assertEquals("Profile\nMy Profile\nEdit Profile\nPreferences\nSelect Location\nSelect Department\nSelect Keywords\n"
        + "Tender Value Selection\nAccount & Info\nPayment & History\nAbout Us\nApp Activity\nContact Us\nPrivacy Policy\n"
        + "Delete Account\nSession\nLogout\n", texts(openMenu(activity)));
    // Rows that load a fixed portal path in the main WebView; each is checked against the last
    // loaded URL right after its tap.
    String[][] loads = {
        {"Select Location", "/contractor/interests.php?type=pincodes"},
        {"Select Department", "/contractor/interests.php?type=departments"},
        {"Select Keywords", "/contractor/interests.php?type=keywords"},
        {"Tender Value Selection", "/contractor/tender-value-limits.php"},
        {"Payment & History", "/contractor/app-registration-status.php"},
        {"App Activity", "/contractor/app-activity.php"}};
    for (String[] row : loads) {
      tap(activity, row[0]);
      assertEquals(row[0], MainActivity.BASE + row[1], shadowOf(activity.web).getLastLoadedUrl());
    }
    tap(activity, "My Profile");
    // The appRefresh value is not checked, only the prefix, and the WebView cache must have been
    // cleared.
    assertTrue(shadowOf(activity.web).getLastLoadedUrl().startsWith(MainActivity.BASE + "/contractor/app-profile.php?appRefresh="));
    assertTrue(shadowOf(activity.web).wasClearCacheCalled());
    String[][] pages = {{"About Us", "about-us.html"}, {"Contact Us", "contact-us.html"}, {"Privacy Policy", "privacy-policy.html"}};
    for (String[] row : pages) {
      tap(activity, row[0]);
      // These pages are not fetched: they come from loadDataWithBaseURL with a portal base URL
      // built from app-info- plus the asset name.
      assertEquals(MainActivity.BASE + "/contractor/app-info-" + row[1], shadowOf(activity.web).getLastLoadDataWithBaseURL().baseUrl);
    }
    tap(activity, "Delete Account");
    // Delete Account and Logout only open their confirmations here; neither dialog is answered.
    assertEquals("Delete Nivida Alert account?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    tap(activity, "Logout");
    assertEquals("Log out of this contractor account?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  @Test
  public void informationPagesLoadTheirAssetAndContactLinksOpenTheirApps() throws Exception {
    MainActivity activity = launch();
    activity.showAbout();
    ShadowWebView.LoadDataWithBaseURL about = shadowOf(activity.web).getLastLoadDataWithBaseURL();
    // The asset text is loaded as data, with a portal URL as its history entry.
    assertEquals(MainActivity.BASE + "/contractor/app-info-about-us.html", about.historyUrl);
    assertEquals(asset("about-us.html"), about.data);

    activity.showContact();
    ShadowWebView.LoadDataWithBaseURL contact = shadowOf(activity.web).getLastLoadDataWithBaseURL();
    WebViewClient client = shadowOf(activity.web).getWebViewClient();
    // The page start is reported first, as a real load would do, before the links are routed.
    client.onPageStarted(activity.web, contact.baseUrl, null);
    List<String> links = new ArrayList<>();
    // Collects every href in the asset in document order; the list must equal CONTACT_LINKS
    // exactly.
    Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(contact.data);
    while (href.find()) links.add(href.group(1));
    assertEquals(MainActivity.CONTACT_LINKS, links);
    for (String link : links) {
      assertTrue(client.shouldOverrideUrlLoading(activity.web, request(link, true)));
      Intent opened = shadowOf(activity).getNextStartedActivity();
      assertEquals(link, opened.getDataString());
      // Each link is taken over and started outside the app: tel: links with ACTION_DIAL, every
      // other link with ACTION_VIEW.
      assertEquals(link.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, opened.getAction());
    }
    // A tel: number passed straight to openContactLink is reported as handled but starts no
    // activity.
    assertTrue(activity.openContactLink("tel:+911234567890"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void deletionRequestOpensThePolicyOrAFilledInMail() {
    MainActivity activity = launch();
    activity.requestAccountDeletion();
    // The neutral button opens the portal's data-deletion page in another app.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    idle();
    assertEquals(MainActivity.BASE + "/data-deletion.php", shadowOf(activity).getNextStartedActivity().getDataString());
    activity.requestAccountDeletion();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    Uri address = mail.getData();
    // The address is the scheme-specific part before '?'; the subject and body follow as
    // percent-encoded query fields.
    assertEquals("support@tenderportal.example", address.getSchemeSpecificPart().split("\\?")[0]);
    assertTrue(address.toString().contains("subject=Nivida%20Alert%20account%20deletion%20request&body=Please%20delete"));
  }
}
