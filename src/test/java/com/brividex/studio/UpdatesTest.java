/*
 * Exercises website-update checks against a manifest file that the tests write where the update
 * server serves it; each test copies the bundled manifest, may override one field, and writes it
 * out with serve() before a check. Checks are started through call("updates.check") once the
 * activity is started, focused and connected, and each outcome is read from the newest
 * AlertDialog, with toasts and started intents checked too. The "website-app-updates-v1"
 * preferences hold laterUntil and checkedAt, which decide whether a later resume may show a
 * dialog. The last test calls WebsiteUpdates.validate directly with fields outside its accepted
 * ranges.
 */
package com.brividex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J10: website updates from the update server stand-in (stubs/update-server). */
public class UpdatesTest extends AppHarness {
  /**
   * Overwriting this file changes the manifest that the next check receives.
   */
  private static final Path SERVED = Path.of("target/update-server/www/updates/pdf369-android-website.json");
  /**
   * One hour in milliseconds, the unit of System.currentTimeMillis() and of the times stored in
   * the update preferences.
   */
  private static final long HOUR = 60L * 60L * 1000L;

  /** The newer version that the stand-in starts with. */
  static JSONObject newer() throws Exception {
    // Each call parses the file again, so put() overrides in one test change only that copy and
    // never the bundled file.
    return new JSONObject(Files.readString(Path.of("stubs/update-server/pdf369-android-website.json")));
  }

  static void serve(JSONObject manifest) throws Exception {
    // Files.write with no options creates or truncates the file, so the previous manifest is
    // replaced whole.
    Files.write(SERVED, manifest.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static SharedPreferences updates() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("website-app-updates-v1", 0);
  }

  /**
   * Every test here uses this start, focus and connect sequence before it checks.
   */
  private void startFocused() throws Exception {
    start();
    controller.windowFocusChanged(true);
    connect();
  }

  private AlertDialog check() throws Exception {
    // The latest dialog is saved first so that the wait below ends only when a new dialog appears,
    // even when an earlier check's dialog is still showing.
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    // A null error means the call was accepted; its answer arrives later as a dialog, which is why
    // the next line waits.
    assertNull(error(call("updates.check", args())));
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  @Test
  public void newerVersionIsOfferedAndLaterSnoozesADay() throws Exception {
    serve(newer());
    startFocused();
    AlertDialog offer = check();
    assertEquals("Проверяем обновления…", ShadowToast.getTextOfLatestToast());
    assertEquals("Доступна новая версия", shadowOf(offer).getTitle().toString());
    assertTrue(message(offer).contains("0.3.8"));
    assertTrue(message(offer).contains("Быстрее открываются большие PDF."));
    // The positive button must open the manifest's downloadUrl in a viewer through ACTION_VIEW.
    offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    Intent download = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, download.getAction());
    assertEquals(newer().getString("downloadUrl"), download.getDataString());

    // A second check answered with the negative button stores laterUntil.
    check().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    long now = System.currentTimeMillis();
    long snooze = updates().getLong("laterUntil", 0);
    // The window tolerates time spent since the click: if the click was at t, then laterUntil = t
    // + 24h and now = t + δ, so laterUntil = now + 24h − δ, which lies in (now + 23h, now + 24h].
    assertTrue(snooze > now + 23 * HOUR && snooze <= now + 24 * HOUR);

    // checkedAt is set seven hours back, past the six-hour rest, so only the laterUntil snooze can
    // keep the resume below from showing a dialog.
    updates().edit().putLong("checkedAt", now - 7 * HOUR).commit();
    assertResumeShowsNothing();
  }

  private void assertResumeShowsNothing() throws Exception {
    AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
    // Pausing and resuming gives the app a chance to start an automatic check. Two seconds of
    // looper time, a real 300 ms sleep for work off the main thread and a final idle let any
    // resulting dialog appear before the assertion.
    controller.pause().resume();
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    Thread.sleep(300);
    ShadowLooper.idleMainLooper();
    assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void currentTooOldAndRefusedManifestsGiveMessages() throws Exception {
    startFocused();
    // Each manifest below changes one field of the bundled one, and each needs its own check and
    // dialog.
    serve(newer().put("versionCode", 37));
    assertEquals("У вас последняя версия.", message(check()));
    serve(newer().put("minSdk", 99));
    assertEquals("Для новой версии нужна более новая версия Android.", message(check()));
    // A manifest for another package and a plain-http download URL both end in the same generic
    // failure message.
    serve(newer().put("packageName", "com.example.other"));
    assertEquals("Не удалось проверить обновления. Попробуйте позже.", message(check()));
    serve(newer().put("downloadUrl", "http://apps-vendor.example/downloads/pdf369.apk"));
    assertEquals("Не удалось проверить обновления. Попробуйте позже.", message(check()));
  }

  @Test
  public void automaticCheckWaitsThenRestsSixHours() throws Exception {
    serve(newer());
    // Moves the Robolectric clock seven hours forward before the app starts.
    ShadowLooper.idleMainLooper(7, TimeUnit.HOURS);
    startFocused();
    // After 1.7 s of looper time plus the background pause, no dialog may exist yet, because the
    // automatic check is still waiting.
    ShadowLooper.idleMainLooper(1700, TimeUnit.MILLISECONDS);
    Thread.sleep(300);
    ShadowLooper.idleMainLooper();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // 100 ms more, for 1.8 s in all, must let the delayed check run, so its delay falls between
    // 1.7 s and 1.8 s.
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("0.3.8"));
    // After the automatic check, a resume within six hours must not show another dialog.
    assertResumeShowsNothing();
  }

  @Test
  public void validateRefusesWhatIsOutsideTheRules() throws Exception {
    String app = "com.brividex.studio";
    WebsiteUpdates.validate(newer(), app);
    // The default HTTPS port written out as :443 is accepted, while :8443 below is refused.
    WebsiteUpdates.validate(newer().put("downloadUrl", "https://apps-vendor.example:443/a.apk"), app);
    // Each row changes one field of an otherwise valid manifest, so a refusal proves that this
    // field alone breaks the rules. 2_100_000_001 still fits in an int, so its refusal comes from
    // validate's own bound and not from overflow.
    Object[][] refused = {
      {"versionCode", "007"}, {"versionCode", 1.5}, {"versionCode", 2_100_000_001L},
      {"versionName", "v1"}, {"minSdk", 20}, {"sha256", "ABC"},
      {"downloadUrl", "https://example.org/a.apk"},
      {"downloadUrl", "https://apps-vendor.example:8443/a.apk"},
      {"downloadUrl", "https://apps-vendor.example/a.apk?x=1"},
      {"downloadUrl", "https://apps-vendor.example/../a.apk"},
      {"downloadUrl", "https://apps-vendor.example/a.zip"},
      {"notes", "н".repeat(2001)},
    };
    for (Object[] field : refused) {
      try {
        WebsiteUpdates.validate(newer().put((String) field[0], field[1]), app);
        // fail throws AssertionError, which the catch below does not catch, so a manifest that
        // passes validation fails the test with its field and value.
        fail(field[0] + " " + field[1]);
      } catch (IllegalArgumentException expected) {
      }
    }
  }
}
