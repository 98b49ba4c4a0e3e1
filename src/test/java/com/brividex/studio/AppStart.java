package com.brividex.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebResourceResponse;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * README's start: the launcher's MAIN intent starts MainActivity in Robolectric. It prints the
 * page address that the app loaded and the status that its own WebViewClient answers, then, with
 * window focus, what the automatic update check shows for the version that the update server
 * stand-in serves. Not a test: surefire runs it only when it is named.
 */
public class AppStart extends AppHarness {
  @Test
  public void launch() throws Exception {
    start();
    String loaded = shadowWeb().getLastLoadedUrl();
    WebResourceResponse page = request(loaded, true);
    System.out.println("Loaded " + loaded + " -> " + page.getStatusCode() + " " + page.getReasonPhrase());
    controller.windowFocusChanged(true);
    ShadowLooper.idleMainLooper(7, TimeUnit.HOURS);
    for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println(dialog == null ? "No update dialog."
      : "Update dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
  }
}
