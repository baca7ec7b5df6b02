/*
 * Gives the Robolectric tests a shared harness. Before each test it starts the portal and grants
 * the notification permission. After each test it restores the portal.data property, so edits made
 * through editPortal last one test only. launch and launchSignedIn keep the ActivityController so
 * a test can drive later lifecycle steps, the looper helpers run posted work, and the view helpers
 * read and click the UI. await joins the two: it polls a condition while draining the main looper,
 * so results posted back from other threads get run.
 */
package com.dalvovex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;
import com.dalvovex.stubs.Portal;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers shared by the tests: the stand-in portal and its data, launching, signing in, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  /**
   * Read once when the class loads; restoreData writes this value back because editPortal points
   * the property at a temporary copy.
   */
  static final String DATA = System.getProperty("portal.data");
  /**
   * Two session cookie strings; NotificationsTest shows that a sync with BETA leaves stored data
   * as it was, while an unknown session clears it.
   */
  static final String ALPHA = "contractor_session=alpha-7f3c", BETA = "contractor_session=beta-2d9e";
  /**
   * Null until launch is called, so lifecycle steps such as pause or newIntent need launch first.
   */
  ActivityController<MainActivity> controller;

  @Before
  public void startPortal() throws Exception {
    Portal.start();
    // Granted before any activity starts, so a permission check made at launch finds
    // POST_NOTIFICATIONS allowed.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @After
  public void restoreData() {
    System.setProperty("portal.data", DATA);
  }

  /** Serves a copy of stubs/portal.json changed by edit. */
  static void editPortal(JsonEdit edit) throws Exception {
    // Reads whatever file the property names now, so a second edit in one test builds on the first
    // copy rather than on the original data.
    JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("portal.data")).toPath()), StandardCharsets.UTF_8));
    edit.apply(data);
    File copy = File.createTempFile("portal", ".json");
    // The copy is removed when the JVM exits, not when the test ends; restoreData only moves the
    // property back.
    copy.deleteOnExit();
    Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    System.setProperty("portal.data", copy.getPath());
  }

  interface JsonEdit {
    void apply(JSONObject data) throws Exception;
  }

  MainActivity launch() {
    // Runs the activity all the way to visible so the window has a decor view for described and
    // the popup menus; idle then runs what the lifecycle methods posted.
    controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
    idle();
    return controller.get();
  }

  /** A signed-in session: the portal's cookie, and a finished dashboard page. */
  MainActivity launchSignedIn(String cookie) {
    MainActivity activity = launch();
    // StartTest shows that a first launch clears cookies, so the cookie is set only after launch.
    CookieManager.getInstance().setCookie(MainActivity.BASE, cookie);
    // Robolectric's WebView loads nothing, so the finished dashboard page is reported by hand;
    // WebViewJobsTest shows that a finished contractor page sets contractorSignedIn.
    shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, MainActivity.BASE + "/contractor/");
    return activity;
  }

  /** A request as the WebView engine hands it to the client. */
  static WebResourceRequest request(String url, boolean mainFrame) {
    // Only the URL and the frame flag vary; every request reads as a GET with a user gesture, not
    // a redirect, and with an empty header map.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  /** A WebView that keeps every script the app runs in it. */
  static class RecordingWebView extends WebView {
    /**
     * Kept in call order; AssetsTest clears the list between page events so it can check each
     * event alone.
     */
    final List<String> scripts = new ArrayList<>();

    RecordingWebView(Context context) {
      super(context);
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      // Still delegates, so the Robolectric shadow also records the script as the last one
      // evaluated.
      super.evaluateJavascript(script, callback);
    }
  }

  static String asset(String name) throws Exception {
    return read(RuntimeEnvironment.getApplication().getAssets().open(name));
  }

  static String read(InputStream in) throws Exception {
    // The try closes the stream the caller passed in, so callers hand its ownership over.
    try (InputStream input = in) {
      return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static void idle() {
    // Runs only the tasks already due on the main looper; delayed posts need idleFor.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void idleFor(long millis) {
    // Advances the looper clock and runs the delayed posts whose time falls inside the span, for
    // example a 250 ms retry.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Runs the main looper until the background work that condition waits for has posted back. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 200 times with a 50 ms sleep, about ten seconds in all, draining the main looper
    // after each sleep so that work posted back from background threads runs.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      idle();
    }
    // Checked once more after the loop, so a condition first met on the last pass still passes.
    if (!condition.getAsBoolean()) throw new AssertionError("timed out");
  }

  /** Answers the save picker with a new file and waits until the app has written it or given up. */
  static File saveTo(Activity activity, ShadowActivity.IntentForResult picker) throws Exception {
    File target = File.createTempFile("download", ".bin");
    target.deleteOnExit();
    // Answers the ACTION_CREATE_DOCUMENT request as the document UI would, with a file URI that
    // the app then writes to.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    // Waits only until the in-progress toast has been replaced; the caller checks whether the new
    // toast reports success or failure.
    await(() -> !"Saving file…".equals(ShadowToast.getTextOfLatestToast()));
    return target;
  }

  static Dialog dialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // A dismissed dialog also gives null, so tests can wait on dialog() != null for a new one.
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** Every visible text under view, one line each. */
  static String texts(View view) {
    StringBuilder out = new StringBuilder();
    // A view that is not VISIBLE drops its whole subtree, so hidden rows never show up in the
    // text.
    if (view.getVisibility() != View.VISIBLE) return "";
    if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
    }
    return out.toString();
  }

  /** The one view of the activity's window with this content description. */
  static View described(Activity activity, String description) {
    ArrayList<View> found = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    // Exactly one match is required; none or several fail with the count, which catches a label
    // that is used twice.
    if (found.size() != 1) throw new AssertionError(found.size() + " views described as " + description);
    return found.get(0);
  }

  /** The text view under root that shows text exactly. */
  static TextView find(View root, String text) {
    // Compares the whole text, searches depth first, returns the first match and returns null when
    // nothing matches.
    if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        TextView found = find(((ViewGroup) root).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
