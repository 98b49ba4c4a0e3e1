/*
 * Boots MainActivity under Robolectric and plays the web page's side of everything the app
 * exchanges with it, so subclasses can test the app without a real browser. start builds the
 * activity, and load feeds a page load through the app's own WebViewClient and takes the page's
 * end of the newest message port. post, reply, call, await and find then talk and listen on that
 * end. Requests carry ids "r1", "r2" and so on from a counter in each test instance, and replies
 * are matched on their replyTo field. After every test the activity is paused, stopped and
 * destroyed.
 */
package com.brividex.studio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the launcher does and plays the page's part: its loads, its requests and
 * its end of the message port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
  static final String HOME = FilePolicy.HOME;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  /**
   * The page's end of the port pair from the latest load; it stays null until a load finds a
   * created port, and each load replaces it, so messages sent to an earlier end are no longer
   * read.
   */
  private RoboWebMessagePort page;
  private int nextId;

  MainActivity start() {
    return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  MainActivity start(Intent intent) {
    // setup() takes the activity through create, start and resume and makes it visible, so every
    // test begins with a running, shown activity.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    return activity;
  }

  @After
  public void stop() {
    // The null check covers tests that never call start and tests that close the activity
    // themselves and clear controller, as the export test in FilesTest does.
    if (controller != null) controller.pause().stop().destroy();
  }

  WebView web() {
    // The WebView is found by position: it is the first child of the first child of the content
    // view, so a change to MainActivity's layout breaks every test that calls web().
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return (WebView) root.getChildAt(0);
  }

  ShadowWebView shadowWeb() {
    return shadowOf(web());
  }

  WebViewClient client() {
    return shadowWeb().getWebViewClient();
  }

  /** The page loads: the app connects its port, and the page holds the other end. */
  void load(String url) {
    // The client sees a page start, then the history entry, then the finish, in that order, so the
    // WebView's history already holds url when the app's finish handler runs.
    client().onPageStarted(web(), url, null);
    shadowWeb().pushEntryToHistory(url);
    client().onPageFinished(web(), url);
    List<RoboWebMessagePort[]> ports = shadowWeb().getCreatedPorts();
    // Each created pair holds the app's end at index 0 and the page's end at index 1. The newest
    // pair belongs to this load. With no ports, page becomes null and the next post throws a
    // NullPointerException.
    page = ports.isEmpty() ? null : ports.get(ports.size() - 1)[1];
  }

  /** Loads the app page and says hello; returns hello's data. */
  JSONObject connect() throws Exception {
    load(HOME);
    return call("hello", new JSONObject()).getJSONObject("data");
  }

  RoboWebMessagePort page() {
    return page;
  }

  /** Posts a request on the page's end of the port; returns its id. */
  String post(String command, JSONObject args) throws Exception {
    // The pre-increment makes the first id "r1", the second "r2", and so on.
    String id = "r" + ++nextId;
    page.postMessage(new WebMessage(
      new JSONObject().put("id", id).put("command", command).put("args", args).toString()));
    return id;
  }

  JSONObject reply(String id) throws Exception {
    return await(message -> id.equals(message.optString("replyTo")));
  }

  /** Sends a request and waits for its reply. */
  JSONObject call(String command, JSONObject args) throws Exception {
    return reply(post(command, args));
  }

  static String error(JSONObject reply) {
    // Passing null as the fallback makes a successful reply yield null, so tests check success
    // with assertNull(error(...)).
    return reply.optString("error", null);
  }

  static JSONObject args(Object... items) throws Exception {
    JSONObject object = new JSONObject();
    // Items alternate key and value, so args("theme", "dark") gives {"theme":"dark"}. Keys must be
    // Strings, and an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < items.length; i += 2) object.put((String) items[i], items[i + 1]);
    return object;
  }

  /** Waits a short bounded time for a message the app sent to the page. */
  JSONObject await(Predicate<JSONObject> wanted) throws Exception {
    // 500 rounds of 10 ms give roughly five seconds. Each round idles the main looper so that
    // posts from other threads get to run. Old messages are searched as well, so a predicate that
    // matched earlier matches again at once.
    for (int i = 0; i < 500; i++) {
      JSONObject found = find(wanted);
      if (found != null) return found;
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    throw new AssertionError("no such message in " + page.getReceivedMessages());
  }

  JSONObject find(Predicate<JSONObject> wanted) throws Exception {
    // Messages are checked oldest first and the first match wins; a message that is not JSON
    // throws JSONException.
    for (String raw : page.getReceivedMessages()) {
      JSONObject message = new JSONObject(raw);
      if (wanted.test(message)) return message;
    }
    return null;
  }

  Predicate<JSONObject> type(String type) {
    return message -> type.equals(message.optString("type"));
  }

  /** Waits a short bounded time for a condition that the io thread brings about. */
  static void until(BooleanSupplier condition) throws Exception {
    // This uses the same five-second bound as await, and the final assertTrue checks the condition
    // one more time after the loop.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(condition.getAsBoolean());
  }

  WebResourceResponse request(String url, boolean mainFrame) {
    return client().shouldInterceptRequest(web(), navigation(url, mainFrame));
  }

  /**
   * A minimal GET with no headers, no redirect and no user gesture; only the URL and the
   * main-frame flag vary between callers.
   */
  static WebResourceRequest navigation(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  boolean screenKeptOn() {
    return (activity.getWindow().getAttributes().flags
      & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }
}
