/*
 * Checks first-launch handling without the portal harness. The first launch clears existing
 * cookies and sets the contractorOnlyV2 flag, while a second launch in the same test keeps
 * cookies. Both launches load ENTRY.
 */
package com.dalvovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  MainActivity launch() {
    // This class has its own launch because it does not extend AppTestBase and keeps no
    // controller.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @Test
  public void firstLaunchClearsCookiesOnceThenLaterLaunchesKeepThem() {
    CookieManager.getInstance().setCookie(MainActivity.BASE, "contractor_session=old");
    MainActivity first = launch();
    // Each of the four toolbar controls must be found by exactly one content description.
    for (String label : new String[] {"Open profile menu", "Notifications", "Live Tenders - Open app home", "Open tender filters"}) {
      ArrayList<View> found = new ArrayList<>();
      first.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
      assertEquals(label, 1, found.size());
    }
    assertNull(CookieManager.getInstance().getCookie(MainActivity.BASE));
    assertEquals(MainActivity.ENTRY, shadowOf(first.web).getLastLoadedUrl());
    assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("contractor_app", Context.MODE_PRIVATE).getBoolean("contractorOnlyV2", false));

    // Set between the two launches; with the flag already stored, the second launch must keep it.
    CookieManager.getInstance().setCookie(MainActivity.BASE, "contractor_session=kept");
    MainActivity later = launch();
    assertEquals("contractor_session=kept", CookieManager.getInstance().getCookie(MainActivity.BASE));
    assertEquals(MainActivity.ENTRY, shadowOf(later.web).getLastLoadedUrl());
  }
}
