/*
 * Stand-in for the contractor portal, which can't be had here: an HTTPS server on 127.0.0.1:443
 * for the portal's host (the hosts file given to the JVM points it here, and the build's keystore
 * is both its certificate and the JVM's trust store). It serves only what the app's Java code
 * fetches, each answer computed from the data file named by the portal.data property, read anew
 * on every request: notifications and menu completion for a known session cookie (401 otherwise),
 * the app version, and files to download, with the redirects the data gives.
 */
package com.dalvovex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves each HTTPS request from the data file. The version path answers without a cookie. Every
 * other path needs a contractor_session cookie whose value matches an account's session, or it
 * gets 401. After that, the notification and completion queries take priority over redirects,
 * redirects over files, and any other path gets 404. Any exception, such as a missing data key,
 * becomes a 500 carrying its text. Each fingerprint is the first 16 hex digits of a SHA-256 over
 * one input: the ids of tenders with closesInDays of at least zero, each followed by a comma; the
 * status plus the completion JSON; or the account's replies. A system property stops start from
 * binding port 443 twice.
 */
public final class Portal {
  static final String COOKIE = "contractor_session";

  private Portal() {}

  /** Starts the server once per JVM; later calls, from any class loader, find it running. */
  public static synchronized void start() throws Exception {
    if (System.getProperty("portal.running") != null) return;
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", Portal::handle);
    server.start();
    System.setProperty("portal.running", "true");
  }

  static void handle(HttpExchange exchange) {
    try {
      JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("portal.data"))), StandardCharsets.UTF_8));
      String path = exchange.getRequestURI().getPath(), query = String.valueOf(exchange.getRequestURI().getQuery());
      if (path.equals("/downloads/version.php")) {
        JSONObject app = data.getJSONObject("app");
        send(exchange, 200, "application/json", new JSONObject().put("ok", true).put("versionCode", app.getInt("versionCode"))
            .put("versionName", app.getString("versionName")).toString().getBytes(StandardCharsets.UTF_8));
        return;
      }
      JSONObject account = account(data, exchange.getRequestHeaders().getFirst("Cookie"));
      if (account == null) {
        send(exchange, 401, "application/json", "{\"ok\":false,\"error\":\"Sign in again.\"}".getBytes(StandardCharsets.UTF_8));
        return;
      }
      String redirect = data.getJSONObject("redirects").optString(path, null);
      JSONObject file = data.getJSONObject("files").optJSONObject(path);
      if (path.equals("/api/contractor.php") && query.contains("notifications=1")) {
        send(exchange, 200, "application/json", notifications(data, account).toString().getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/api/mobile-registration.php") && query.contains("completion=1")) {
        send(exchange, 200, "application/json", new JSONObject().put("ok", true).put("completion", completion(account)).toString().getBytes(StandardCharsets.UTF_8));
      } else if (redirect != null) {
        exchange.getResponseHeaders().set("Location", redirect);
        send(exchange, 302, "text/plain", new byte[0]);
      } else if (file != null) {
        send(exchange, 200, file.getString("type"), file.getString("text").getBytes(StandardCharsets.UTF_8));
      } else {
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception failure) {
      try {
        send(exchange, 500, "text/plain", String.valueOf(failure).getBytes(StandardCharsets.UTF_8));
      } catch (Exception ignored) {
      }
    }
  }

  /** The account whose session value stands in the request's Cookie header, or null. */
  static JSONObject account(JSONObject data, String cookieHeader) throws Exception {
    if (cookieHeader == null) return null;
    JSONArray accounts = data.getJSONArray("accounts");
    for (String pair : cookieHeader.split(";")) {
      String[] parts = pair.trim().split("=", 2);
      if (parts.length < 2 || !parts[0].equals(COOKIE)) continue;
      for (int i = 0; i < accounts.length(); i++) {
        if (accounts.getJSONObject(i).getString("session").equals(parts[1])) return accounts.getJSONObject(i);
      }
    }
    return null;
  }

  static JSONObject completion(JSONObject account) throws Exception {
    return new JSONObject()
        .put("profile", !account.getString("name").isEmpty() && !account.getString("mobile").isEmpty())
        .put("location", account.getJSONArray("pincodes").length() > 0)
        .put("department", account.getJSONArray("departments").length() > 0)
        .put("keywords", account.getJSONArray("keywords").length() > 0)
        .put("limits", !account.getString("valueLimit").isEmpty())
        .put("payment", account.getBoolean("paid"));
  }

  /** Counts and fingerprints from the tenders' dates and the account's replies; ok false without a contractor profile. */
  static JSONObject notifications(JSONObject data, JSONObject account) throws Exception {
    String profileId = account.getString("profileId");
    if (profileId.isEmpty()) return new JSONObject().put("ok", false).put("error", "No contractor profile.");
    JSONArray tenders = data.getJSONArray("tenders");
    StringBuilder liveIds = new StringBuilder();
    int live = 0, today = 0;
    for (int i = 0; i < tenders.length(); i++) {
      JSONObject tender = tenders.getJSONObject(i);
      if (tender.getInt("closesInDays") < 0) continue;
      live++;
      if (tender.getInt("publishedDaysAgo") == 0) today++;
      liveIds.append(tender.getString("id")).append(',');
    }
    JSONArray all = data.getJSONArray("replies"), replies = new JSONArray();
    for (int i = 0; i < all.length(); i++) {
      if (all.getJSONObject(i).getString("profileId").equals(profileId)) replies.put(all.getJSONObject(i));
    }
    JSONObject completion = completion(account);
    JSONObject notifications = new JSONObject().put("profileId", profileId)
        .put("notificationDate", LocalDate.now().format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)))
        .put("todayLiveCount", today).put("liveCount", live).put("tenderFingerprint", fingerprint(liveIds.toString()))
        .put("profileStatus", account.getString("status")).put("profileFingerprint", fingerprint(account.getString("status") + completion))
        .put("replyCount", replies.length()).put("replyFingerprint", fingerprint(replies.toString())).put("replies", replies);
    return new JSONObject().put("ok", true).put("notifications", notifications);
  }

  static String fingerprint(String text) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
    return hex.substring(0, 16);
  }

  static void send(HttpExchange exchange, int code, String type, byte[] body) throws Exception {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
