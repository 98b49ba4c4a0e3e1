/*
 * Checks how the activity handles back presses, link loads, JavaScript dialogs, fullscreen custom
 * views, load errors and renderer crashes by calling the app's WebViewClient and WebChromeClient
 * directly. Back presses are handled in a fixed order. A fullscreen view is left first. A foreign
 * page returns to HOME. On HOME the page is asked through a script, and the task moves to the back
 * only if the script reports "false".
 */
package com.brividex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.widget.Button;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J12 to J16: back, links, page dialogs, fullscreen and failures. */
public class NavigationTest extends AppHarness {
  @Test
  public void backLeavesFullscreenThenReturnsHomeThenAsksThePage() throws Exception {
    start();
    connect();
    AtomicInteger hidden = new AtomicInteger();
    View video = new View(activity);
    shadowWeb().getWebChromeClient().onShowCustomView(video, hidden::incrementAndGet);
    // The first back press hides the fullscreen view and calls its callback once.
    activity.onBackPressed();
    assertNull(video.getParent());
    assertEquals(1, hidden.get());

    // With a foreign page current, back loads HOME instead of stepping back through history.
    web().loadUrl("https://example.org/");
    shadowWeb().pushEntryToHistory("https://example.org/");
    activity.onBackPressed();
    assertEquals(HOME, shadowWeb().getLastLoadedUrl());

    shadowWeb().pushEntryToHistory(HOME);
    activity.onBackPressed();
    // The page's answer decides: "true" means the page handled back, so the task stays; "false"
    // sends the task to the back.
    assertTrue(shadowWeb().getLastEvaluatedJavascript().contains("PDF369Android.back()"));
    shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    activity.onBackPressed();
    shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void linksLeaveForTheBrowserAndSubframesAreCancelled() throws Exception {
    start();
    // false means the WebView itself loads the URL. The app page with a query stays inside the
    // app.
    assertFalse(client().shouldOverrideUrlLoading(web(), navigation(HOME + "?page=2", true)));
    assertTrue(client().shouldOverrideUrlLoading(web(), navigation("https://example.org/help", true)));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals("https://example.org/help", browser.getDataString());
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    // Plain http and subframe loads are cancelled without starting anything. The null below shows
    // that the help link's browser intent was the only one started.
    assertTrue(client().shouldOverrideUrlLoading(web(), navigation("http://example.org/", true)));
    assertTrue(client().shouldOverrideUrlLoading(web(), navigation(HOME, false)));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void pageDialogsAreAnsweredOnceAndOnlyForTheAppPage() throws Exception {
    start();
    AtomicInteger answers = new AtomicInteger();
    JsResult elsewhere = new JsResult(result -> answers.incrementAndGet());
    // A dialog from a foreign page is cancelled without showing anything.
    shadowWeb().getWebChromeClient().onJsAlert(web(), "https://example.org/", "hi", elsewhere);
    assertTrue(shadowOf(elsewhere).wasCancelled());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    JsResult alert = new JsResult(result -> answers.incrementAndGet());
    shadowWeb().getWebChromeClient().onJsConfirm(web(), HOME, "Удалить?", alert);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Удалить?", shadowOf(dialog).getMessage().toString());
    // After the click and an idle, the result has been answered exactly once, as confirmed rather
    // than cancelled.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(1, answers.get());
    assertTrue(alert.getResult());
    assertFalse(shadowOf(alert).wasCancelled());
  }

  @Test
  public void customViewCoversTheAppUntilHidden() throws Exception {
    start();
    AtomicInteger hidden = new AtomicInteger();
    View video = new View(activity);
    shadowWeb().getWebChromeClient().onShowCustomView(video, hidden::incrementAndGet);
    ViewGroup root = (ViewGroup) web().getParent();
    // The custom view is added as the root's last child, above the WebView.
    assertSame(video, root.getChildAt(root.getChildCount() - 1));
    shadowWeb().getWebChromeClient().onHideCustomView();
    assertNull(video.getParent());
    // A second hide does nothing, so the callback count stays at 1.
    shadowWeb().getWebChromeClient().onHideCustomView();
    assertEquals(1, hidden.get());
  }

  @Test
  public void failuresShowThePanelThatReopensTheApp() throws Exception {
    start();
    ViewGroup root = (ViewGroup) web().getParent();
    // The failure panel is the root's last child and starts hidden.
    View panel = root.getChildAt(root.getChildCount() - 1);
    // Errors for subresources leave the panel hidden; only a main-frame error shows it.
    client().onReceivedError(web(), navigation(HOME, false), failure());
    assertEquals(View.GONE, panel.getVisibility());
    client().onReceivedError(web(), navigation(HOME, true), failure());
    assertEquals(View.VISIBLE, panel.getVisibility());

    WebView crashed = web();
    // Returning true tells the WebView the crash is handled. The app puts a new WebView in place,
    // destroys the old one and loads nothing until retry is pressed.
    assertTrue(client().onRenderProcessGone(crashed, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    assertNotSame(crashed, web());
    assertTrue(shadowOf(crashed).wasDestroyCalled());
    assertNull(shadowWeb().getLastLoadedUrl());
    // The retry button is found by position, as the panel's third child.
    Button retry = (Button) ((ViewGroup) panel).getChildAt(2);
    retry.performClick();
    assertEquals(HOME, shadowWeb().getLastLoadedUrl());
  }

  private static WebResourceError failure() {
    return new WebResourceError() {
      @Override public int getErrorCode() { return -2; }
      @Override public CharSequence getDescription() { return "offline"; }
    };
  }
}
