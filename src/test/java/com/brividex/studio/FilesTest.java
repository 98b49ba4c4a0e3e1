/*
 * Covers documents that come into the app from other apps' intents and from the file picker, and
 * documents that leave through the system save dialog, with OtherAppFiles as the other app's
 * provider. Imports reach the page one at a time as "import" messages whose url the app's
 * WebViewClient serves until the page sends import.done. Files that are refused raise toasts
 * instead. An export is sent as a begin, ordered base64 chunks and a finish; the app then opens a
 * create-document dialog and writes the bytes to the chosen uri. The download listener's two
 * routes are checked as well.
 */
package com.brividex.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J3 to J6: documents in from other apps and the picker, out through the save dialog. */
public class FilesTest extends AppHarness {
  @Before
  public void otherApp() {
    Robolectric.setupContentProvider(OtherAppFiles.class, OtherAppFiles.AUTHORITY);
    OtherAppFiles.FILES.put("book.txt", "hello".getBytes(StandardCharsets.UTF_8));
    OtherAppFiles.FILES.put("photo.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
    OtherAppFiles.FILES.put("sheet.xlsx", new byte[]{1});
    OtherAppFiles.FILES.put("huge.pdf", new byte[]{1});
    // huge.pdf holds one real byte but reports MAX_BYTES + 1, so its rejection rests on the size
    // the provider reports.
    OtherAppFiles.REPORTED.put("huge.pdf", FilePolicy.MAX_BYTES + 1);
  }

  @After
  public void forget() {
    // The maps are static and would otherwise carry files into the next test.
    OtherAppFiles.FILES.clear();
    OtherAppFiles.REPORTED.clear();
  }

  @Test
  public void documentsFromOtherAppsAreImportedOneAtATime() throws Exception {
    // Four documents are queued before the page connects: book.txt and photo.png are imported,
    // while sheet.xlsx (type) and huge.pdf (size) are refused.
    start(new Intent(Intent.ACTION_VIEW, OtherAppFiles.uri("book.txt")));
    controller.newIntent(new Intent(Intent.ACTION_SEND)
      .putExtra(Intent.EXTRA_STREAM, OtherAppFiles.uri("sheet.xlsx")));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, OtherAppFiles.uri("huge.pdf")));
    controller.newIntent(new Intent(Intent.ACTION_SEND)
      .putExtra(Intent.EXTRA_STREAM, OtherAppFiles.uri("photo.png")));
    connect();

    JSONObject book = await(type("import"));
    assertEquals("book.txt", book.getString("name"));
    assertEquals("text/plain", book.getString("mime"));
    // mainFrame false means the url is fetched as a subresource. The app's interceptor answers 200
    // with the provider's bytes.
    WebResourceResponse served = request(book.getString("url"), false);
    assertEquals(200, served.getStatusCode());
    assertEquals("hello", new String(served.getData().readAllBytes(), StandardCharsets.UTF_8));
    // After the pause there is still exactly one import message, because the next import waits for
    // import.done.
    Thread.sleep(100);
    assertEquals(1, page().getReceivedMessages().stream().filter(raw -> raw.contains("\"import\"")).count());

    call("import.done", args("key", book.getString("key")));
    // Once the page has sent import.done, the served url answers 403.
    assertEquals(403, request(book.getString("url"), false).getStatusCode());
    JSONObject photo = await(message -> "photo.png".equals(message.optString("name")));
    assertEquals("image/png", photo.getString("mime"));
    // The two toasts come from the two refused files.
    assertEquals(2, ShadowToast.shownToastCount());
    assertTrue(ShadowToast.showedToast("Откройте PDF, EPUB, FB2, TXT, HTML, DOCX или изображение."));
    assertTrue(ShadowToast.showedToast("Файл больше 64 МБ."));

    // A reload before import.done drops the sent import, and the next one reaches the new page.
    String sent = photo.getString("url");
    // Reconnecting before import.done for the photo makes the app drop it. until polls because the
    // drop may land after connect returns.
    connect();
    until(() -> request(sent, false).getStatusCode() == 403);
    controller.newIntent(new Intent(Intent.ACTION_VIEW, OtherAppFiles.uri("book.txt")));
    assertEquals("book.txt", await(type("import")).getString("name"));
  }

  @Test
  public void fileInputOpensThePicker() throws Exception {
    start();
    connect();
    // It starts as a non-null empty array, so the final assertNull proves that the cancel passed
    // null to the callback.
    AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
    ValueCallback<Uri[]> callback = chosen::set;
    shadowWeb().getWebChromeClient().onShowFileChooser(web(), callback, chooser("image/*"));
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    assertEquals("image/*", picker.intent.getType());
    ClipData clip = ClipData.newRawUri("", OtherAppFiles.uri("a.png"));
    clip.addItem(new ClipData.Item(OtherAppFiles.uri("b.png")));
    // The chosen uris arrive with the duplicate a.png removed and the first-seen order kept.
    clip.addItem(new ClipData.Item(OtherAppFiles.uri("a.png")));
    Intent picked = new Intent();
    picked.setClipData(clip);
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
    assertArrayEquals(new Uri[]{OtherAppFiles.uri("a.png"), OtherAppFiles.uri("b.png")}, chosen.get());

    shadowWeb().getWebChromeClient().onShowFileChooser(web(), callback, chooser(".pdf", "image/png"));
    picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("*/*", picker.intent.getType());
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    assertNull(chosen.get());
  }

  /**
   * Only the mode and the accept types carry values; the other members return null or false.
   */
  private static WebChromeClient.FileChooserParams chooser(String... accept) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
      @Override public String[] getAcceptTypes() { return accept; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  @Test
  public void exportIsSavedWhereThePersonChooses() throws Exception {
    start();
    connect();
    // The declared 6 bytes equal the two 3-byte chunks "abc" and "def", sent with sequence 0 and
    // then 1.
    assertNull(error(call("export.begin", args("transfer", "t-1", "name", "notes.txt", "bytes", 6))));
    assertNull(error(call("export.chunk", args("transfer", "t-1", "sequence", 0, "data", base64("abc")))));
    assertNull(error(call("export.chunk", args("transfer", "t-1", "sequence", 1, "data", base64("def")))));
    // finish is posted without waiting, because its reply comes only after the save dialog returns
    // a result.
    String finish = post("export.finish", args("transfer", "t-1"));
    Intent dialog = saveDialog();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
    assertEquals("text/plain", dialog.getType());
    assertEquals("notes.txt", dialog.getStringExtra(Intent.EXTRA_TITLE));
    // The chosen uri leads to OtherAppFiles.openFile in write mode, whose cache file kept reads
    // back.
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK,
      new Intent().setData(OtherAppFiles.uri("kept.txt")));
    JSONObject saved = reply(finish).getJSONObject("data");
    assertTrue(saved.getBoolean("saved"));
    assertEquals("notes.txt", saved.getString("name"));
    assertEquals("abcdef", new String(OtherAppFiles.kept("kept.txt"), StandardCharsets.UTF_8));

    // A zero-byte export with no chunks can still be finished.
    call("export.begin", args("transfer", "t-2", "name", "empty.pdf", "bytes", 0));
    finish = post("export.finish", args("transfer", "t-2"));
    shadowOf(activity).receiveResult(saveDialog(), Activity.RESULT_CANCELED, null);
    assertTrue(reply(finish).getJSONObject("data").getBoolean("cancelled"));

    // The app closes while the finished transfer waits for the save dialog to open.
    call("export.begin", args("transfer", "t-3", "name", "empty.pdf", "bytes", 0));
    post("export.finish", args("transfer", "t-3"));
    // The loop waits until the main looper has queued work, which is the app posting the dialog's
    // launch, and then closes the activity before that work runs. The test passes if nothing
    // throws.
    for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
    controller.pause().stop().destroy();
    // Clearing controller keeps the @After stop from closing the activity a second time.
    controller = null;
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void exportErrorsDiscardTheTransfer() throws Exception {
    start();
    connect();
    call("export.begin", args("transfer", "t-3", "name", "a.pdf", "bytes", 3));
    // A chunk with sequence 1 arriving first is an order error, and the error discards the
    // transfer, so the retry with sequence 0 finds it closed.
    assertEquals("Нарушен порядок частей файла.",
      error(call("export.chunk", args("transfer", "t-3", "sequence", 1, "data", base64("abc")))));
    assertEquals("Сохранение уже закрыто.",
      error(call("export.chunk", args("transfer", "t-3", "sequence", 0, "data", base64("abc")))));

    call("export.begin", args("transfer", "t-4", "name", "a.pdf", "bytes", 2));
    // Three decoded bytes exceed the 2 declared.
    assertEquals("Размер файла не совпадает.",
      error(call("export.chunk", args("transfer", "t-4", "sequence", 0, "data", base64("abc")))));
    call("export.begin", args("transfer", "t-5", "name", "a.pdf", "bytes", 3));
    // A chunk for an unknown transfer id is refused, while t-5 stays open and blocks a new begin.
    assertEquals("Сохранение уже закрыто.",
      error(call("export.chunk", args("transfer", "other", "sequence", 0, "data", base64("abc")))));
    assertEquals("Сначала завершите текущее сохранение.",
      error(call("export.begin", args("transfer", "t-9", "name", "a.pdf", "bytes", 3))));
    // The errors for other ids did not discard t-5, which still takes its chunk.
    assertNull(error(call("export.chunk", args("transfer", "t-5", "sequence", 0, "data", base64("abc")))));
    call("export.cancel", args("transfer", "t-5"));

    // A name whose type cannot be exported is refused, and so is an id containing a space.
    assertEquals("Этот формат нельзя сохранить из PDF369.",
      error(call("export.begin", args("transfer", "t-6", "name", "a.exe", "bytes", 3))));
    assertEquals("Неверный идентификатор файла.",
      error(call("export.begin", args("transfer", "t 7", "name", "a.pdf", "bytes", 3))));
    // After t-5 is cancelled, a new begin is accepted again.
    assertNull(error(call("export.begin", args("transfer", "t-8", "name", "a.pdf", "bytes", 3))));
  }

  private Intent saveDialog() throws Exception {
    // The app starts the save dialog asynchronously, so the test polls until it is queued before
    // taking it.
    until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    return shadowOf(activity).getNextStartedActivityForResult().intent;
  }

  private static String base64(String text) {
    // NO_WRAP keeps line breaks out of the base64 text.
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  @Test
  public void downloadsGoBackToThePageOrToTheBrowser() throws Exception {
    start();
    connect();
    // A blob: download goes back to the page as a script call carrying the address as a JSON
    // argument.
    shadowWeb().getDownloadListener().onDownloadStart("blob:https://apps-vendor.example/1", "", "", "application/pdf", 3);
    String script = shadowWeb().getLastEvaluatedJavascript();
    assertTrue(script.startsWith("window.PDF369Android.downloadURL(") && script.endsWith(")"));
    // The call prefix "window.PDF369Android.downloadURL(" is 33 characters long, so substring(33)
    // keeps only the arguments. Wrapping them in brackets parses them as a JSON array.
    assertEquals("blob:https://apps-vendor.example/1",
      new JSONArray("[" + script.substring(33, script.length() - 1) + "]").getString(0));
    // An https download leaves for another app through a VIEW intent.
    shadowWeb().getDownloadListener().onDownloadStart("https://example.org/a.pdf", "", "", "application/pdf", 3);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.org/a.pdf", browser.getDataString());
  }
}
