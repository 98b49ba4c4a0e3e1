/*
 * Checks the port protocol from the page's side: only hello is answered until hello has been sent,
 * unknown commands are refused, and the port from a replaced load is ignored. It also checks the
 * commands and lifecycle events that act on the window: the theme colour and its saved choice, the
 * keep-screen-on flag, and what pausing and resuming do.
 */
package com.brividex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.webkit.WebMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** J2, J9, J11, J17: the port's handshake and the commands that act on the window. */
public class BridgeTest extends AppHarness {
  @Test
  public void helloOpensThePortAndOthersAreRefused() throws Exception {
    start();
    load(HOME);
    // Before hello, awake is answered with an error rather than carried out.
    assertEquals("Приложение ещё загружается.", error(call("awake", args("active", true))));

    JSONObject hello = call("hello", new JSONObject()).getJSONObject("data");
    assertEquals("0.3.7", hello.getString("version"));
    assertTrue(hello.getBoolean("websiteUpdates"));
    assertEquals("Проверить обновления", hello.getString("updateLabel"));
    // A voices message has already arrived by the time hello's reply does.
    assertNotNull(find(type("voices")));
    assertEquals("Неизвестная команда.", error(call("open.sesame", new JSONObject())));

    // A fresh load replaces the port. A hello posted on the old end must get neither a new message
    // on that end nor a reply with id "old" on the new one.
    RoboWebMessagePort replaced = page();
    load(HOME);
    int before = replaced.getReceivedMessages().size();
    replaced.postMessage(new WebMessage(
      new JSONObject().put("id", "old").put("command", "hello").toString()));
    // Idling first gives any handler for the old port the chance to run before the counts are
    // compared.
    ShadowLooper.idleMainLooper();
    assertEquals(before, replaced.getReceivedMessages().size());
    assertNull(find(message -> "old".equals(message.optString("replyTo"))));
  }

  @Test
  public void appearanceRecoloursAndIsKept() throws Exception {
    start();
    connect();
    assertNull(error(call("appearance", args("theme", "dark"))));
    // The dark theme sets the same colour on the WebView background and the status bar.
    assertEquals(0xFF092D23, shadowWeb().getBackgroundColor());
    assertEquals(0xFF092D23, activity.getWindow().getStatusBarColor());
    assertEquals("dark", saved());

    assertNull(error(call("appearance", args("theme", "light"))));
    assertEquals(0xFFEDF5EF, shadowWeb().getBackgroundColor());
    assertEquals("light", saved());

    // An unknown theme is refused, and the value saved by the last valid call stays.
    assertEquals("Неизвестная тема.", error(call("appearance", args("theme", "sepia"))));
    assertEquals("light", saved());
  }

  private static String saved() {
    // Mode 0 is Context.MODE_PRIVATE. The test reads the preferences file named "appearance"
    // directly, to see what a later start would find.
    return RuntimeEnvironment.getApplication().getSharedPreferences("appearance", 0)
      .getString("theme", null);
  }

  @Test
  public void awakeKeepsTheScreenOnWhileScrolling() throws Exception {
    start();
    connect();
    call("awake", args("active", true));
    assertTrue(screenKeptOn());
    call("awake", args("active", false));
    assertFalse(screenKeptOn());
  }

  @Test
  public void pauseTellsThePageAndStopsSpeech() throws Exception {
    start();
    connect();
    ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    // Finishing the engine's init by hand gives the app a ready engine, whose stop the pause must
    // then reach.
    engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    // The count marks where resume's messages begin, so the check below sees only a voices message
    // sent after resume.
    int voiceLists = page().getReceivedMessages().size();
    controller.pause();
    assertNotNull(await(type("pause")));
    assertTrue(engine.isStopped());
    assertTrue(shadowWeb().wasOnPauseCalled());

    controller.resume();
    assertTrue(shadowWeb().wasOnResumeCalled());
    ShadowLooper.idleMainLooper();
    assertTrue(page().getReceivedMessages().stream().skip(voiceLists)
      .anyMatch(raw -> raw.contains("\"voices\"")));
  }
}
