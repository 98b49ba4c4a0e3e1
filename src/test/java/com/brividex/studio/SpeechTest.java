/*
 * Registers engine voices, starts the app and finishes the speech engine's init by hand, then
 * checks the voice list the page receives and a full speak, pause, resume and end cycle. Range
 * callbacks carry the utterance id with a part suffix, as in "u1:1", and resume speaks again from
 * the last range's start. Offset 6 in "Один. Два." is where "Два." begins. The screen is kept on
 * only while speech is playing.
 */
package com.brividex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** J7: read aloud through the engine's offline Russian and English voices. */
public class SpeechTest extends AppHarness {
  /**
   * Voices differ only in name, locale, quality and whether they need the network; latency is
   * normal and the feature set is empty.
   */
  private static Voice voice(String name, Locale locale, int quality, boolean network) {
    return new Voice(name, locale, quality, Voice.LATENCY_NORMAL, network, Collections.emptySet());
  }

  @Test
  public void speaksPausesResumesAndEnds() throws Exception {
    ShadowTextToSpeech.addVoice(voice("en-fair", Locale.US, Voice.QUALITY_NORMAL, false));
    ShadowTextToSpeech.addVoice(voice("ru-best", new Locale("ru", "RU"), Voice.QUALITY_VERY_HIGH, false));
    ShadowTextToSpeech.addVoice(voice("ru-online", new Locale("ru", "RU"), Voice.QUALITY_VERY_HIGH, true));
    // Only two voices reach the page. ru-online is dropped for needing the network, and de-local
    // for its language, so the list holds Russian first and then English.
    ShadowTextToSpeech.addVoice(voice("de-local", Locale.GERMANY, Voice.QUALITY_VERY_HIGH, false));
    start();
    connect();
    ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    // The wait asks for a non-empty list, because the voices message sent with hello may be empty.
    JSONArray voices = await(type("voices").and(message -> message.optJSONArray("voices").length() > 0))
      .getJSONArray("voices");
    assertEquals(2, voices.length());
    assertEquals("ru-best", voices.getJSONObject(0).getString("voiceURI"));
    assertEquals("en-fair", voices.getJSONObject(1).getString("voiceURI"));

    assertNull(error(call("speech.speak", args("text", "Один. Два.", "voice", "ru-best", "utterance", "u1"))));
    assertEquals("Один. Два.", engine.getLastSpokenText());
    assertTrue(screenKeptOn());
    // The range covers characters 6 to 9, the second sentence, under the suffixed id "u1:1".
    engine.getUtteranceProgressListener().onRangeStart("u1:1", 6, 9, 0);
    call("speech.pause", args());
    assertFalse(screenKeptOn());
    ShadowLooper.idleMainLooper();
    // Pausing sends no speech event to the page.
    assertNull(find(type("speech")));
    call("speech.resume", args());
    assertEquals("Два.", engine.getLastSpokenText());
    assertEquals("end", await(type("speech")).getString("event"));
    // The end event carries the page's utterance id "u1" without the part suffix.
    assertEquals("u1", await(type("speech")).getString("id"));
    assertFalse(screenKeptOn());

    // A voice left out of the list is refused when asked for by name.
    assertNotNull(error(call("speech.speak", args("text", "Hallo", "voice", "de-local", "utterance", "u2"))));
    // speech.settings starts the engine's install-voice-data activity.
    call("speech.settings", args());
    assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
      shadowOf(activity).getNextStartedActivity().getAction());
  }
}
