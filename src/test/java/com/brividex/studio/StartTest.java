/*
 * Checks that starting the activity applies the dark theme stored in the "appearance" preferences
 * and loads HOME. It also checks that the app serves that page itself with no-store caching and a
 * policy containing script-src 'self', serves the page's script as JavaScript, and answers 403 for
 * another path on the same host.
 */
package com.brividex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J1: the launcher starts the app with its saved theme, and the app serves its own page. */
public class StartTest extends AppHarness {
  @Test
  public void startsWithSavedThemeAndServesAppPage() throws Exception {
    // commit() writes synchronously, so the stored theme is already in place when start() launches
    // the activity.
    RuntimeEnvironment.getApplication().getSharedPreferences("appearance", 0).edit()
      .putString("theme", "dark").commit();
    start();
    String loaded = shadowWeb().getLastLoadedUrl();
    WebResourceResponse page = request(loaded, true);

    assertEquals(HOME, loaded);
    assertEquals(R.style.AppThemeDark, (int) ReflectionHelpers.callInstanceMethod(activity, "getThemeResId"));
    assertEquals(0xFF092D23, shadowWeb().getBackgroundColor());
    assertEquals(200, page.getStatusCode());
    assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
    String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(html.contains("/pdf369/android/app.js"));

    // The script path that the page's HTML names is requested separately, to show that the app
    // serves it as well as the page.
    WebResourceResponse script = request("https://apps-vendor.example/pdf369/android/app.js", false);
    assertEquals(200, script.getStatusCode());
    assertEquals("text/javascript", script.getMimeType());
    // A path outside /pdf369/ on the same host is refused with 403 rather than served.
    assertEquals(403, request("https://apps-vendor.example/elsewhere", true).getStatusCode());
  }
}
