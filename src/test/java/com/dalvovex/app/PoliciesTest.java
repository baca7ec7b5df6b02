/*
 * Plain JUnit checks of two static URL rules, run without Robolectric. UrlPolicy.isTrusted accepts
 * only HTTPS on the portal host or its www name at the default port. PlayPolicy.blocked decides
 * which links may be followed from a given referring page.
 */
package com.dalvovex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PoliciesTest {
  @Test
  public void urlPolicyTrustsOnlyThePortalOverHttps() {
    assertTrue(UrlPolicy.isTrusted("https://contractorapp.example/contractor/"));
    // Scheme and host are compared without regard to case, and an explicit :443 counts as the
    // default port.
    assertTrue(UrlPolicy.isTrusted("HTTPS://WWW.contractorapp.example:443/login/"));
    // Refused: null, plain HTTP, another port, user info, a host that only ends in the portal's
    // name, a subdomain other than www, and a host containing a space.
    for (String refused : new String[] {null, "http://contractorapp.example/", "https://contractorapp.example:8443/",
        "https://user@contractorapp.example/", "https://contractorapp.example.evil.net/", "https://shop.contractorapp.example/", "https://bad host/"}) {
      assertFalse(refused, UrlPolicy.isTrusted(refused));
    }
  }

  @Test
  public void playPolicyBlocksOtherSchemesPaymentHostsAndUnlistedPortalPaths() {
    String referrer = "https://contractorapp.example/contractor/";
    for (String allowed : new String[] {"mailto:support@tenderportal.example", "tel:+910000000000", "https://news.example.net/any",
        "https://contractorapp.example/contractor/interests.php", "https://www.contractorapp.example/contractor/app-info-about-us.html",
        "https://contractorapp.example/contractor/x/../app-profile.php"}) {
      assertFalse(allowed, PlayPolicy.blocked(allowed, referrer));
    }
    // Blocked: a relative URL, non-HTTPS schemes, an empty host, user info, payment hosts, and
    // portal paths outside the allowed ones.
    for (String blocked : new String[] {"/contractor/", "http://news.example.net/", "ftp://files.example.net/", "https:///path",
        "https://user@news.example.net/", "https://checkout.razorpay.com/", "https://mypayments.example/", "https://secure.payu.in/", "https://payu.in/",
        "https://contractorapp.example/admin/", "https://contractorapp.example/contractor/settings.php"}) {
      assertTrue(blocked, PlayPolicy.blocked(blocked, referrer));
    }
    // When the referrer is missing or does not parse as a URL, even the dashboard is blocked.
    assertTrue(PlayPolicy.blocked("https://contractorapp.example/contractor/", null));
    assertTrue(PlayPolicy.blocked("https://contractorapp.example/contractor/", "not a url"));
  }
}
