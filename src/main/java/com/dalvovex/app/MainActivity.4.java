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
package com.dalvovex.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;

public class MainActivity extends Activity {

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
   * Clearing the cache and appending the current time as appRefresh makes the profile page load
   * fresh instead of from a stored copy.
   */
  void showProfile() {
    web.clearCache(true);
    web.loadUrl("https://tenderportal.example/contractor/app-profile.php?appRefresh=" + System.currentTimeMillis());
  }

  void profileSettings() {
    web.loadUrl("https://tenderportal.example/contractor/app-registration.php?mode=edit&step=profile");
  }

  /**
   * Reads the bundled play-layout.js asset in 4 KB chunks and runs it in the current page,
   * ignoring the script's result. A read failure shows a toast instead.
   */
  void applyPlayLayout() {
    try (java.io.InputStream in = getAssets().open("play-layout.js")) {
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
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tenderportal.example/data-deletion.php")));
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
    try (java.io.InputStream in = getAssets().open(page)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
      // Set only after the asset has been read in full, so a failed read leaves the flag
      // unchanged.
      informationPage = true;
      web.loadDataWithBaseURL("https://tenderportal.example/contractor/app-info-" + page, out.toString("UTF-8"), "text/html", "UTF-8", "https://tenderportal.example/contractor/app-info-" + page);
    } catch (IOException ignored) { toast("This section could not be opened. Please try again."); }
  }

  /**
   * Only exact string matches against the list are acted on, so a link with extra query text or a
   * trailing slash difference is not opened. It returns true on every path, so the caller treats
   * every link as handled by the app.
   */
  boolean openContactLink(String url) {
    java.util.List<String> allowed = java.util.Arrays.asList(
        "tel:+910000000000",
        "https://wa.me/910000000000",
        "mailto:support@tenderportal.example",
        "https://tenderportal.example/",
        "https://maps.google.com/?cid=1234567890123456789"
    );
    // Links outside the allowed set are consumed without being opened.
    if (!allowed.contains(url)) return true;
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
        connection = (HttpURLConnection) new URL("https://tenderportal.example/api/mobile-registration.php?completion=1").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        // Sends the WebView's cookies for this URL so the server sees the same signed-in session,
        // or an empty header when none are stored.
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("https://tenderportal.example/api/mobile-registration.php?completion=1") == null ? "" : CookieManager.getInstance().getCookie("https://tenderportal.example/api/mobile-registration.php?completion=1"));
        connection.setRequestProperty("Cache-Control", "no-cache");
        try (java.io.InputStream input = connection.getInputStream()) {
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
            "Tender Value Selection", "Payment & History", "About Us", "App Activity", "Contact Us", "Logout" }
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
        if (item.equals("Tender Value Selection")) { web.loadUrl("https://tenderportal.example/contractor/tender-value-limits.php"); return; }
        if (item.equals("App Activity")) { web.loadUrl("https://tenderportal.example/contractor/app-activity.php"); return; }
        if (item.equals("Select Location")) { web.loadUrl("https://tenderportal.example/contractor/interests.php?type=pincodes"); return; }
        if (item.equals("Select Department")) { web.loadUrl("https://tenderportal.example/contractor/interests.php?type=departments"); return; }
        if (item.equals("Select Keywords")) { web.loadUrl("https://tenderportal.example/contractor/interests.php?type=keywords"); return; }
        if (item.equals("Payment & History")) { web.loadUrl("https://tenderportal.example/contractor/app-registration-status.php"); return; }
        if (item.equals("Logout")) { logoutContractor(); return; }
        if (item.equals("Login")) { navigate("https://tenderportal.example/contractor/mobile.php"); return; }
        if (item.equals("Sign Up")) { navigate("https://tenderportal.example/contractor/app-registration.php?step=profile"); return; }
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
    popupBackground.setCornerRadii(new float[] { 0, 0, dp(18), dp(18), dp(18), dp(18), 0, 0 });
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
        startActivityForResult(intent, 102);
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
        JSONObject value = new JSONObject(String.valueOf(new org.json.JSONTokener(result).nextValue()));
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
        saveData(value.getString("data"), value.optString("type", fallback));
      } catch (Exception ignored) {
        // Both guards are reset so that a failed parse or save does not block the next download.
        blobBusy = false;
        pendingDownload = null;
        toast("Export could not be saved. Try the browser download.");
      }
    });
  }

}
