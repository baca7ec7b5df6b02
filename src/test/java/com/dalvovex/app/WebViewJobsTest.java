/*
 * Exercises MainActivity's WebView clients across page state, error handling, link routing, UPI
 * links, JavaScript dialogs, file choosing, popups, full-screen views, permissions and Back. It
 * also covers downloads, the toolbar, lifecycle, printing and state restore. open launches the
 * activity and keeps the WebViewClient and WebChromeClient it installed. Tests call their
 * callbacks directly with inputs Robolectric never produces, then read the shadows. Two shadows,
 * one for file-chooser parsing and one for printing, are turned on per test with @Config.
 */
package com.dalvovex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WebViewJobsTest extends AppTestBase {
  /**
   * Set by open, which every test calls first.
   */
  MainActivity activity;
  WebViewClient client;
  WebChromeClient chrome;

  void open() {
    activity = launch();
    client = shadowOf(activity.web).getWebViewClient();
    chrome = shadowOf(activity.web).getWebChromeClient();
  }

  String loaded() {
    return shadowOf(activity.web).getLastLoadedUrl();
  }

  boolean navigate(String url) {
    // Always a main-frame request; true means the app took the URL over, false that the WebView
    // may load it.
    return client.shouldOverrideUrlLoading(activity.web, request(url, true));
  }

  void press(String button) {
    // Any word other than "positive" presses the negative button; idle then runs what the click
    // posted.
    ShadowAlertDialog.getLatestAlertDialog().getButton(
        button.equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
  }

  @Test
  public void pageEventsKeepPaymentSignInAndLoginState() {
    open();
    // A page start on the payment callback turns paymentFlow on, a page off the portal keeps it
    // on, and the next portal page outside payment turns it off.
    client.onPageStarted(activity.web, MainActivity.BASE + "/contractor/payment-callback.php", null);
    assertTrue(activity.paymentFlow);
    client.onPageStarted(activity.web, "https://checkout.example.net/pay", null);
    assertTrue(activity.paymentFlow);
    client.onPageStarted(activity.web, MainActivity.BASE + "/contractor/settings.php", null);
    assertFalse(activity.paymentFlow);
    // A finished contractor page marks the session as signed in; an information page in between
    // leaves that as it was.
    client.onPageFinished(activity.web, MainActivity.BASE + "/contractor/settings.php");
    assertTrue(activity.contractorSignedIn);
    client.onPageStarted(activity.web, MainActivity.BASE + "/contractor/app-info-about-us.html", null);
    client.onPageFinished(activity.web, MainActivity.BASE + "/contractor/app-info-about-us.html");
    assertTrue(activity.contractorSignedIn);

    // The login page stays hidden while it loads and after it finishes, until the injected
    // partner-mode script reports back through its callback.
    client.onPageStarted(activity.web, MainActivity.BASE + "/login/?contractorApp=1", null);
    assertEquals(View.INVISIBLE, activity.web.getVisibility());
    client.onPageFinished(activity.web, MainActivity.BASE + "/login/?contractorApp=1");
    assertFalse(activity.contractorSignedIn);
    assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains("[data-mode=partner]"));
    assertEquals(View.INVISIBLE, activity.web.getVisibility());
    // A null result still shows the page, so a script that returns nothing does not leave it
    // hidden.
    shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    assertEquals(View.VISIBLE, activity.web.getVisibility());

    // Seeds notification data so the next check can see it removed when ENTRY finishes.
    NotificationHub.prefs(activity).edit().putString("data", "{}").apply();
    client.onPageStarted(activity.web, MainActivity.ENTRY, null);
    client.onPageFinished(activity.web, MainActivity.ENTRY);
    assertNull(NotificationHub.prefs(activity).getString("data", null));
  }

  @Test
  public void errorPanelShowsOnMainFrameFailuresAndRetriesTheCurrentPage() {
    open();
    // A failed image request, which is not for the main frame, leaves the error panel hidden.
    client.onReceivedError(activity.web, request(MainActivity.ENTRY + "/logo.png", false), null);
    assertEquals(View.GONE, activity.error.getVisibility());
    client.onReceivedError(activity.web, request(MainActivity.ENTRY, true), null);
    assertEquals(View.VISIBLE, activity.error.getVisibility());
    // A new page start hides the panel again.
    client.onPageStarted(activity.web, MainActivity.BASE + "/contractor/interests.php", null);
    assertEquals(View.GONE, activity.error.getVisibility());
    // An HTTP error on the main frame, here a 502, shows the panel just as a network error does.
    client.onReceivedHttpError(activity.web, request(MainActivity.BASE + "/contractor/interests.php", true),
        new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", null, null));
    assertEquals(View.VISIBLE, activity.error.getVisibility());
    // Try again reloads the page that failed, not ENTRY.
    find(activity.error, "Try again").performClick();
    assertEquals(View.GONE, activity.error.getVisibility());
    assertEquals(MainActivity.BASE + "/contractor/interests.php", loaded());

    int[] cancelled = {0};
    // Only cancel is overridden, and the test counts its calls; exactly one is required, and the
    // panel must show.
    client.onReceivedSslError(activity.web, new SslErrorHandler() {
      @Override public void cancel() { cancelled[0]++; }
    }, null);
    assertEquals(1, cancelled[0]);
    assertEquals(View.VISIBLE, activity.error.getVisibility());

    client.onPageStarted(activity.web, MainActivity.ENTRY, null);
    // A 404 on ENTRY loads the login page with contractorApp=1 and keeps the panel hidden.
    client.onReceivedHttpError(activity.web, request(MainActivity.ENTRY, true), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
    assertEquals(MainActivity.BASE + "/login/?contractorApp=1", loaded());
    assertEquals(View.GONE, activity.error.getVisibility());
  }

  @Test
  public void navigationIsRoutedByPath() {
    open();
    // The privacy policy path is handed to another app.
    assertTrue(navigate(MainActivity.BASE + "/privacy-policy.php"));
    assertEquals(MainActivity.BASE + "/privacy-policy.php", shadowOf(activity).getNextStartedActivity().getDataString());
    // Plain /login/ is sent to ENTRY, while the app's own login URL loads in place (false).
    assertTrue(navigate(MainActivity.BASE + "/login/"));
    assertEquals(MainActivity.ENTRY, loaded());
    assertFalse(navigate(MainActivity.BASE + "/login/?contractorApp=1"));
    // The generic register page is replaced by the registration form at step=profile, and /home/
    // goes to ENTRY.
    assertTrue(navigate(MainActivity.BASE + "/contractor/register.php"));
    assertEquals(MainActivity.BASE + "/contractor/app-registration.php?step=profile", loaded());
    assertTrue(navigate(MainActivity.BASE + "/home/"));
    assertEquals(MainActivity.ENTRY, loaded());
    // interests.php and /bill/ load in the WebView unchanged.
    assertFalse(navigate(MainActivity.BASE + "/contractor/interests.php"));
    assertFalse(navigate(MainActivity.BASE + "/bill/"));
    // The admin area is refused with a toast, and no activity is started.
    assertTrue(navigate(MainActivity.BASE + "/admin/"));
    assertEquals("This app is for contractor accounts only.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivity());
    // tel:, mailto: and outside HTTPS links are started in other apps, with the same URL as their
    // data.
    for (String outside : new String[] {"tel:+911234567890", "mailto:bids@example.net", "https://news.example.net/"}) {
      assertTrue(navigate(outside));
      assertEquals(outside, shadowOf(activity).getNextStartedActivity().getDataString());
    }
    // Other schemes get a toast and are claimed, so the WebView does not try to load them.
    assertTrue(navigate("ftp://files.example.net/"));
    assertEquals("This link cannot be opened in the app.", ShadowToast.getTextOfLatestToast());
    // A subframe request to an outside host is left to the WebView.
    assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://ads.example.net/", false)));

    // On the registration status page, a payment host loads inside the WebView and no activity is
    // started.
    client.onPageStarted(activity.web, MainActivity.BASE + "/contractor/app-registration-status.php", null);
    assertFalse(navigate("https://checkout.example.net/pay"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void upiLinksGoToABrowsableUpiAppOrToast() {
    open();
    client.onPageStarted(activity.web, MainActivity.BASE + "/contractor/app-registration-status.php", null);
    // A upi: link becomes an ACTION_VIEW intent in CATEGORY_BROWSABLE, so only activities that
    // accept browsable links can receive it.
    assertTrue(navigate("upi://pay?pa=office@bank&am=500"));
    Intent upi = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, upi.getAction());
    assertEquals("upi://pay?pa=office@bank&am=500", upi.getDataString());
    assertTrue(upi.hasCategory(Intent.CATEGORY_BROWSABLE));
    // An intent: URL is rebuilt as a plain upi: URI from its scheme field, and the named component
    // is dropped.
    assertTrue(navigate("intent://pay?pa=office@bank#Intent;scheme=upi;component=com.other/.Pay;end"));
    upi = shadowOf(activity).getNextStartedActivity();
    assertEquals("upi://pay?pa=office@bank", upi.getDataString());
    assertNull(upi.getComponent());

    // With checkActivities on, starting an intent that nothing resolves fails, which leads to the
    // no-UPI-app toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(navigate("upi://pay?pa=office@bank"));
    assertEquals("No supported UPI app is installed. Choose another payment method.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void pageDialogsSettleTheirResults() {
    open();
    String[] confirmed = new String[1];
    // Stores "ok" for a plain result or the entered text for a prompt, so one receiver serves
    // every dialog kind.
    JsResult.ResultReceiver receiver = result -> confirmed[0] = result instanceof JsPromptResult ? ((JsPromptResult) result).getStringResult() : "ok";
    chrome.onJsAlert(activity.web, MainActivity.ENTRY, "Saved", new JsResult(receiver));
    assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    press("positive");
    assertEquals("ok", confirmed[0]);
    JsResult alert = new JsResult(receiver);
    chrome.onJsAlert(activity.web, MainActivity.ENTRY, "Saved", alert);
    // Cancelling the alert dialog must cancel its JsResult, so the page is not left waiting.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getOnCancelListener().onCancel(null);
    assertTrue(shadowOf(alert).wasCancelled());

    confirmed[0] = null;
    chrome.onJsConfirm(activity.web, MainActivity.ENTRY, "Submit bid?", new JsResult(receiver));
    press("positive");
    assertEquals("ok", confirmed[0]);
    JsResult leave = new JsResult(receiver);
    // The app's own message replaces the page's text; negative cancels the result, which keeps the
    // page open.
    chrome.onJsBeforeUnload(activity.web, MainActivity.ENTRY, "page text", leave);
    assertEquals("There may be unsaved changes. Leave this page?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    press("negative");
    assertTrue(shadowOf(leave).wasCancelled());

    chrome.onJsPrompt(activity.web, MainActivity.ENTRY, "Remarks", "none", new JsPromptResult(receiver));
    // The prompt's view is an EditText prefilled with the page's default value.
    EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    assertEquals("none", input.getText().toString());
    input.setText("Site visited");
    press("positive");
    assertEquals("Site visited", confirmed[0]);
    JsPromptResult prompt = new JsPromptResult(receiver);
    chrome.onJsPrompt(activity.web, MainActivity.ENTRY, "Remarks", "", prompt);
    // Cancelling a prompt cancels its result instead of confirming an empty string.
    press("negative");
    assertTrue(shadowOf(prompt).wasCancelled());
  }

  /** The WebView provider's parsing of a chooser result, which Robolectric leaves out. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      // Gives a one-URI array for RESULT_OK with data, otherwise null.
      return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[] {data.getData()};
    }
  }

  @Test
  @Config(shadows = ShadowFileChooserParams.class)
  public void uploadsAnswerThePageOnce() {
    open();
    Uri[][] answers = new Uri[2][];
    int[] calls = {0, 0};
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] {"application/pdf"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"); }
    };
    // When a second chooser opens while one is pending, the first callback is answered at once
    // with null, so only one request is outstanding.
    chrome.onShowFileChooser(activity.web, value -> { calls[0]++; answers[0] = value; }, params);
    chrome.onShowFileChooser(activity.web, value -> { calls[1]++; answers[1] = value; }, params);
    assertEquals(1, calls[0]);
    assertNull(answers[0]);
    ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    // Request code 101 is the file chooser, and its intent asks for openable documents only.
    assertEquals(101, chooser.requestCode);
    assertTrue(chooser.intent.hasCategory(Intent.CATEGORY_OPENABLE));
    Uri picked = Uri.parse("content://documents/bid.pdf");
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
    // The same result is delivered twice, yet the second callback is called only once.
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals(1, calls[1]);
    assertArrayEquals(new Uri[] {picked}, answers[1]);
  }

  @Test
  public void popupsOpenedByAGestureLoadInTheMainView() {
    open();
    WebView.WebViewTransport transport = activity.web.new WebViewTransport();
    Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
    // Without a user gesture, no window is created.
    assertFalse(chrome.onCreateWindow(activity.web, false, false, message));
    // With a gesture, a new WebView is handed back through the transport; its first navigation
    // loads in the main view and the popup is destroyed.
    assertTrue(chrome.onCreateWindow(activity.web, false, true, message));
    WebView popup = transport.getWebView();
    assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(MainActivity.BASE + "/contractor/?tab=my", true)));
    assertEquals(MainActivity.BASE + "/contractor/?tab=my", loaded());
    assertTrue(shadowOf(popup).wasDestroyCalled());
  }

  @Test
  public void fullScreenPermissionsAndBack() {
    open();
    int[] hidden = {0, 0};
    View video = new View(activity);
    // A second custom view arriving while one is shown is refused through its own hide callback;
    // the first stays as the last child of content.
    chrome.onShowCustomView(video, () -> hidden[0]++);
    chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
    assertEquals(video, activity.content.getChildAt(activity.content.getChildCount() - 1));
    assertEquals(1, hidden[1]);
    // Back leaves full screen first: it calls the first view's hide callback and removes the view.
    activity.onBackPressed();
    assertEquals(1, hidden[0]);
    assertEquals(-1, activity.content.indexOfChild(video));

    boolean[] denied = {false};
    // A camera request from the page is denied; a call to grant would fail the test.
    chrome.onPermissionRequest(new PermissionRequest() {
      public Uri getOrigin() { return Uri.parse(MainActivity.BASE); }
      public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
      public void grant(String[] resources) { throw new AssertionError("granted"); }
      public void deny() { denied[0] = true; }
    });
    assertTrue(denied[0]);

    activity.web.loadUrl(MainActivity.BASE + "/contractor/app-info-about-us.html");
    // informationPage marks an asset page; from one, Back asks before leaving and the positive
    // button loads ENTRY.
    activity.informationPage = true;
    activity.onBackPressed();
    assertEquals("Open another page?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    press("positive");
    assertEquals(MainActivity.ENTRY, loaded());
    activity.informationPage = false;
    // With history, Back goes back once in the WebView; with none, it asks to close the app, and
    // the positive button finishes the activity.
    shadowOf(activity.web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
    shadowOf(activity.web).setCanGoBack(false);
    activity.onBackPressed();
    assertEquals("Close Tender Watch?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    press("positive");
    assertTrue(activity.isFinishing());
  }

  File save(ShadowActivity.IntentForResult picker) throws Exception {
    // Adds to saveTo the check that the save succeeded.
    File target = saveTo(activity, picker);
    assertEquals("File saved.", ShadowToast.getTextOfLatestToast());
    return target;
  }

  @Test
  public void localDownloadsAreSavedWhereThePickerPoints() throws Exception {
    open();
    // A base64 data URL opens the save picker (code 102) with its MIME type and a name made of a
    // fixed prefix, digits and .pdf.
    activity.download("data:application/pdf;base64," + Base64.encodeToString("%PDF bid".getBytes(), Base64.NO_WRAP), "agent", null, "application/pdf");
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(102, picker.requestCode);
    assertEquals("application/pdf", picker.intent.getType());
    assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE).matches("TenderWatch-\\d+\\.pdf"));
    // While a save is pending, another download is refused with a toast; the first save still
    // completes with the decoded bytes.
    activity.download("data:text/csv,a", "agent", null, "text/csv");
    assertEquals("Save the current file first.", ShadowToast.getTextOfLatestToast());
    assertEquals("%PDF bid", new String(Files.readAllBytes(save(picker).toPath())));

    // A non-base64 data URL is percent-decoded: %2C becomes a comma, and + stays a plus.
    activity.download("data:text/csv,rate%2Cqty+1", "agent", null, "text/csv");
    picker = shadowOf(activity).getNextStartedActivityForResult();
    assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith(".csv"));
    assertEquals("rate,qty+1", new String(Files.readAllBytes(save(picker).toPath())));

    activity.download("blob:" + MainActivity.BASE + "/4f1c", "agent", null, "application/pdf");
    // A blob URL is read by a script in the page, with the URL embedded as a JSON string.
    assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains("fetch(" + JSONObject.quote("blob:" + MainActivity.BASE + "/4f1c") + ")"));
    idleFor(250);
    // A {"pending":true} answer means the page has not finished reading the blob; after another
    // 250 ms the newest script callback delivers the data URL and type.
    shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"pending\":true}"));
    idleFor(250);
    String export = new JSONObject().put("data", "data:application/vnd.ms-excel;base64," + Base64.encodeToString("sheet".getBytes(), Base64.NO_WRAP)).put("type", "application/vnd.ms-excel").toString();
    shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(export));
    picker = shadowOf(activity).getNextStartedActivityForResult();
    // The Excel type gives a file name ending in .xls.
    assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith(".xls"));
    assertEquals("sheet", new String(Files.readAllBytes(save(picker).toPath())));

    // A data URL with no comma has no content, so the download fails and pendingDownload stays
    // null.
    activity.download("data:text/plain", "agent", null, "text/plain");
    assertEquals("Document could not be downloaded.", ShadowToast.getTextOfLatestToast());
    assertNull(activity.pendingDownload);
  }

  @Test
  public void typelessBlobTakesTheDownloadType() throws Exception {
    open();
    activity.download("blob:" + MainActivity.BASE + "/9b2d", "agent", null, "application/pdf");
    idleFor(250);
    // The blob's type is empty and its data URL says octet-stream, so application/pdf, the type
    // passed to download, sets the picker type and the extension.
    String export = new JSONObject().put("data", "data:application/octet-stream;base64,JVBERg==").put("type", "").toString();
    shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(export));
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("application/pdf", picker.intent.getType());
    assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith(".pdf"));
  }

  @Test
  public void toolbarAndLogout() {
    open();
    // Live Tenders loads the all-tenders tab.
    find(activity.getWindow().getDecorView(), "Live Tenders").performClick();
    assertEquals(MainActivity.BASE + "/contractor/?tab=all", loaded());
    find(activity.getWindow().getDecorView(), "Filter").performClick();
    // Filter needs a signed-in session; once a contractor page has finished, it calls the page's
    // filter function if one exists.
    assertEquals("Please log in to filter tenders.", ShadowToast.getTextOfLatestToast());
    client.onPageFinished(activity.web, MainActivity.BASE + "/contractor/");
    find(activity.getWindow().getDecorView(), "Filter").performClick();
    assertEquals("window.openContractorFilters&&window.openContractorFilters()", shadowOf(activity.web).getLastEvaluatedJavascript());

    activity.logoutContractor();
    // After confirmation, the logout script names both the contractor login CSRF URL and the
    // logout API, each embedded as a JSON string.
    press("positive");
    String script = shadowOf(activity.web).getLastEvaluatedJavascript();
    assertTrue(script.contains(JSONObject.quote(MainActivity.BASE + "/contractor/login.php?csrf=1")));
    assertTrue(script.contains(JSONObject.quote(MainActivity.BASE + "/api/auth/logout.php")));
  }

  @Test
  public void lifecycleSettingsRefreshAndPendingChooser() {
    // A stored textZoom is applied to the WebView settings at launch.
    RuntimeEnvironment.getApplication().getSharedPreferences("contractor_app", Context.MODE_PRIVATE).edit().putInt("textZoom", 130).apply();
    open();
    assertEquals(130, activity.web.getSettings().getTextZoom());
    assertTrue(activity.web.getSettings().getUserAgentString().endsWith(" DalvoVexContractorAndroid/1.1"));
    // The notification refresh is posted while the activity is resumed and removed on pause.
    assertTrue(activity.handler.hasCallbacks(activity.notificationRefresh));
    controller.pause();
    assertFalse(activity.handler.hasCallbacks(activity.notificationRefresh));
    boolean[] answered = {false};
    // On destroy, a pending chooser callback is answered with null and the WebView is destroyed.
    activity.fileCallback = value -> answered[0] = value == null;
    controller.stop().destroy();
    assertTrue(answered[0]);
    assertTrue(shadowOf(activity.web).wasDestroyCalled());
  }

  /** The device's print service, which Robolectric lacks: keeps the job the app asks for. */
  @Implements(PrintManager.class)
  public static class ShadowRecordingPrintManager {
    /**
     * Static so the test can read them after print returns; print itself returns null as the job.
     */
    static String job;
    static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      job = name;
      ShadowRecordingPrintManager.attributes = attributes;
      return null;
    }
  }

  @Test
  @Config(shadows = ShadowRecordingPrintManager.class)
  public void receiptPromptOnTheStatusPageSettlesAndPrintsOnA4() {
    open();
    String[] confirmed = {null};
    JsPromptResult result = new JsPromptResult(r -> confirmed[0] = ((JsPromptResult) r).getStringResult());
    // This prompt message on the status page returns true and answers with an empty string; no
    // dialog opens, and a receipt print job on A4 paper is started instead.
    assertTrue(chrome.onJsPrompt(activity.web, MainActivity.BASE + "/contractor/app-registration-status.php", "__NividaPrintReceipt", "", result));
    assertEquals("", confirmed[0]);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("Contractor Payment Receipt", ShadowRecordingPrintManager.job);
    assertEquals(PrintAttributes.MediaSize.ISO_A4, ShadowRecordingPrintManager.attributes.getMediaSize());
  }

  @Test
  public void savedStateIsRestoredInsteadOfLoadingEntry() {
    open();
    // Adds a page to the shadow's history so the saved bundle holds it; an activity created from
    // that bundle loads that page instead of ENTRY.
    shadowOf(activity.web).pushEntryToHistory(MainActivity.BASE + "/contractor/interests.php");
    Bundle state = new Bundle();
    controller.saveInstanceState(state);
    MainActivity again = Robolectric.buildActivity(MainActivity.class).create(state).start().resume().get();
    assertEquals(MainActivity.BASE + "/contractor/interests.php", shadowOf(again.web).getLastLoadedUrl());
  }
}
