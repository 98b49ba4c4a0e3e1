/*
 * Runs a document tool as a single page inside a WebView and gives that page native services
 * through a message port. onCreate builds the views and loads the home page.
 * shouldInterceptRequest serves the page and its scripts from the app's assets. When the page
 * finishes loading, connect hands it a port, and the page then sends JSON requests of the form id,
 * command and args to receive, which answers each one with a replyTo message. Saving a file runs
 * as begin, chunk and finish steps on the single io thread and ends in a system save picker. Files
 * opened from other apps are queued, copied to cache and fetched by the page through an internal
 * URL. The generation counter, bumped on every page start, makes stale replies, exports and speech
 * events from an earlier page drop out.
 */
package com.brividex.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Target origin for the native-ready message, and the base of every import URL sent to the page.
   */
  private static final String ORIGIN = FilePolicy.ORIGIN;
  private static final String VERSION = "0.3.7";
  private static final long MAX_BYTES = FilePolicy.MAX_BYTES;
  /**
   * Import URLs are ORIGIN plus this prefix plus a random key. shouldInterceptRequest strips the
   * prefix and looks the rest up in imports.
   */
  private static final String IMPORT_PATH = "/__pdf369_android_files/";
  /**
   * Request codes that tell the open picker (PICK) and the save picker (SAVE) apart in
   * onActivityResult.
   */
  private static final int PICK = 41;
  private static final int SAVE = 42;
  /**
   * Content Security Policy sent only with the app HTML document response, not with scripts,
   * styles or imported files.
   */
  private static final String CSP = "default-src 'self'; script-src 'self' 'wasm-unsafe-eval'; worker-src 'self' blob:; connect-src 'self' blob:; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob: https:; font-src 'self' data:; frame-src 'none'; object-src 'none'; base-uri 'self'; form-action 'self'";
  /**
   * One save in progress. expected is the byte count announced by begin, received is the running
   * sum of decoded chunk bytes, and sequence is the number of the next chunk to accept. generation
   * ties the export to the page that began it, stream becomes null once finish closes it, and
   * finishRequest is the reply id that is answered only after the save picker returns.
   */
  private static final class Export {
    String id;
    String name;
    long expected;
    long received;
    int sequence;
    int generation;
    File file;
    FileOutputStream stream;
    String finishRequest;
  }

  /**
   * A single thread, so export steps, import copies and temp-file cleanup run one at a time in the
   * order they are submitted. For example, the discard queued by onPageStarted always runs before
   * any chunk the new page sends.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Maps import keys to temp files. It is concurrent because io adds entries, the UI thread
   * removes them on import.done, and WebView reads them from its request thread in
   * shouldInterceptRequest.
   */
  private final Map<String, File> imports = new ConcurrentHashMap<>();
  /**
   * URIs from VIEW and SEND intents wait here until the page has said hello and the previous
   * import is done. acceptIntent caps the queue at 16.
   */
  private final ArrayDeque<Uri> importQueue = new ArrayDeque<>();
  /**
   * Voices last offered to the page, keyed by name. speak accepts only a name that is in this map.
   */
  private final Map<String, Voice> voices = new HashMap<>();
  private boolean lightTheme = true;
  /**
   * Incremented on each page start. It is volatile because the io thread compares it in export
   * while the UI thread changes it.
   */
  private volatile int generation;
  private WebView web;
  private FrameLayout root;
  private ProgressBar progress;
  private LinearLayout errorPanel;
  private WebMessagePort channel;
  /**
   * Set by the hello command and cleared by closeChannel. Until it is set, every other command is
   * refused, and no voices or imports are sent.
   */
  private boolean ready;
  private boolean destroyed;
  private boolean importing;
  private boolean printing;
  private ValueCallback<Uri[]> filePicker;
  private Export transfer;
  private Export pendingSave;
  private TextToSpeech tts;
  private boolean ttsReady;
  private boolean speaking;
  private boolean paused;
  private boolean scrolling;
  private String speechId = "";
  private String engineId = "";
  /**
   * speechText is the whole text being read. speechOffset is the last position the engine reported
   * within it, and speechBase is where the current engine utterance starts in it.
   */
  private String speechText = "";
  private int speechOffset;
  private int speechBase;
  private int utteranceNumber;
  private View fullView;
  private WebChromeClient.CustomViewCallback fullCallback;

  @Override
  public void onCreate(Bundle state) {
    // The saved theme is read and applied before super.onCreate, so the activity starts with the
    // right style instead of switching after its window exists.
    boolean dark =
      "dark".equals(getSharedPreferences("appearance", MODE_PRIVATE).getString("theme", "light"));
    lightTheme = !dark;
    setTheme(dark ? R.style.AppThemeDark : R.style.AppTheme);
    super.onCreate(state);
    // Temp files left in the transfers directory by an earlier process are deleted at start,
    // because the import and export state that owned them is gone.
    File cache = new File(getCacheDir(), "transfers");
    cache.mkdirs();
    File[] old = cache.listFiles();
    if (old != null) {
      for (File file : old) file.delete();
    }
    // The window draws behind the system bars. The insets listener below pads the root by the
    // bars, the display cutout and the keyboard, so content stays visible.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
    }
    root = new FrameLayout(this);
    root.setBackgroundColor(appearanceBackground());
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout()
          | WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // Insets are consumed here so child views do not add the same padding a second time.
        return WindowInsets.CONSUMED;
      }
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    setContentView(root);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(229, 199, 124)));
    // The error panel must exist before createWeb and applyAppearance, which both use it. The
    // WebView is inserted at index 0, so the progress bar and error panel added next sit above it.
    createErrorPanel();
    createWeb();
    root.addView(progress, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));
    root.addView(errorPanel, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    applyAppearance(lightTheme);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }
    // Engine start is asynchronous. If the page has not sent hello yet, sendVoices does nothing,
    // and hello sends the voice list again later.
    tts = new TextToSpeech(this, status -> {
      ttsReady = status == TextToSpeech.SUCCESS;
      if (ttsReady) {
        setupSpeech();
      }
      sendVoices();
    });
    // An intent that launched the activity is only queued here. The copy starts after the page's
    // hello makes ready true.
    acceptIntent(getIntent());
    web.loadUrl(FilePolicy.HOME);
  }

  private void createWeb() {
    web = new WebView(this);
    web.setBackgroundColor(appearanceBackground());
    root.addView(web, 0, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    WebSettings settings = web.getSettings();
    // File URLs are disabled and content access is left on. The page reaches app files only
    // through the intercepted origin, and imports only through IMPORT_PATH.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSafeBrowsingEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setBuiltInZoomControls(false);
    settings.setTextZoom(100);
    settings.setUserAgentString(settings.getUserAgentString() + " PDF369Android/" + VERSION);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Navigations inside sub-frames are cancelled. App pages load in place, and any other
        // main-frame link goes to openExternal, which opens only URLs that FilePolicy.external
        // accepts.
        if (!request.isForMainFrame()) return true;
        if (FilePolicy.appPage(url)) return false;
        openExternal(url);
        return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // The checks run in order. A main-frame load of a non-app page gets 403. Requests that are
        // not GET, or not for a trusted URL, get null, which lets WebView handle them itself.
        // Paths with ".." or a backslash get 403.
        if (request.isForMainFrame() && !FilePolicy.appPage(url)) return blocked();
        if (!FilePolicy.trusted(url) || !"GET".equals(request.getMethod())) return null;
        String path = request.getUrl().getPath();
        if (path == null || path.contains("..") || path.contains("\\")) return blocked();
        if (path.startsWith(IMPORT_PATH)) {
          // The key is the rest of the path after the prefix. An unknown key, or one already
          // removed by import.done or a page change, gets 403.
          File file = imports.get(path.substring(IMPORT_PATH.length()));
          try {
            return file == null ? blocked() : response("application/octet-stream",
              new FileInputStream(file), false);
          } catch (Exception ignored) {
            return blocked();
          }
        }
        // Every app page URL is served the same asset, app.html, and only this response carries
        // the CSP header.
        if (FilePolicy.appPage(url)) {
          try {
            return response("text/html", getAssets().open("app.html"), true);
          } catch (Exception ignored) {
            return blocked();
          }
        }
        // Listed prefixes map straight into the assets folder. For example, /pdf369/web/app.js is
        // read from site/pdf369/web/app.js as text/javascript. A missing asset returns null, so
        // the request falls through to WebView.
        if (path.startsWith("/pdf369/web/") || path.startsWith("/pdf369/android/")
          || path.startsWith("/pdf369/vendor/tesseract/") || path.equals("/pdf369/icon.svg")) {
          try {
            return response(assetMime(path), getAssets().open("site" + path), false);
          } catch (Exception ignored) {
            return null;
          }
        }
        return null;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
        // Order matters here. The old port closes and the generation moves on before anything
        // else, so late messages and io replies from the old page are discarded. An export waiting
        // on the save picker (pendingSave) is kept so the picker result can still complete it. Any
        // other partial export is discarded on io. Imports sent to the old page will get no
        // import.done, so their temp files are deleted and the queue goes on after the next hello.
        closeChannel();
        generation++;
        stopSpeech();
        errorPanel.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        if (pendingSave == null) io.execute(() -> discardExport());
        importing = false;
        io.execute(() -> {
          for (File file : imports.values()) file.delete();
          imports.clear();
        });
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
        // The port is offered only once an app page has finished loading. A non-app page gets no
        // channel, so ready stays false for it.
        if (FilePolicy.appPage(url)) connect();
        CookieManager.getInstance().flush();
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) errorPanel.setVisibility(View.VISIBLE);
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The dead WebView cannot be reused, so it is destroyed and replaced. The new one is not
        // loaded here; the error panel's retry button loads the home page into it.
        closeChannel();
        stopSpeech();
        root.removeView(view);
        view.destroy();
        createWeb();
        errorPanel.setVisibility(View.VISIBLE);
        // Returning true tells the system the app has handled the lost renderer, so the process is
        // not killed.
        return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int value) {
        progress.setProgress(value);
      }

      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                       FileChooserParams params) {
        // The picker is refused for non-app pages, and while a save picker is open, since both
        // results arrive through onActivityResult.
        if (!FilePolicy.appPage(view.getUrl()) || pendingSave != null) {
          callback.onReceiveValue(null);
          return true;
        }
        // WebView expects each chooser callback to be answered. An unanswered earlier one gets
        // null, which counts as cancelled.
        if (filePicker != null) filePicker.onReceiveValue(null);
        filePicker = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
          params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        String[] types = params.getAcceptTypes();
        if (types.length > 0 && String.join(",", types).contains("image/")
          && !String.join(",", types).contains("pdf")) {
          intent.setType("image/*");
        }
        try {
          startActivityForResult(intent, PICK);
        } catch (Exception ignored) {
          filePicker.onReceiveValue(null);
          filePicker = null;
          toast("Не удалось открыть выбор файлов.");
        }
        return true;
      }

      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return prompt(url, message, result, false);
      }

      @Override
      public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return prompt(url, message, result, true);
      }

      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one fullscreen view is shown at a time, so a second request is dismissed at once.
        if (fullView != null) {
          callback.onCustomViewHidden();
          return;
        }
        fullView = view;
        fullCallback = callback;
        root.addView(view, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          && getWindow().getInsetsController() != null) {
          getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
        }
      }

      @Override
      public void onHideCustomView() {
        leaveFullscreen();
      }
    });
    web.setDownloadListener((url, agent, disposition, mime, length) -> {
      // Native code cannot read a blob URL, so it is passed back to the page's own download
      // handler. JSONObject.quote turns the URL into a JavaScript string literal.
      if (url.startsWith("blob:")) {
        web.evaluateJavascript("window.PDF369Android.downloadURL("
          + JSONObject.quote(url) + ")", null);
      } else openExternal(url);
    });
  }

  /**
   * Wraps an asset or temp-file stream in a 200 response. A charset is given only for text,
   * JavaScript and SVG types, and the CSP only when document is true.
   */
  private WebResourceResponse response(String mime, InputStream stream, boolean document) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    headers.put("X-Content-Type-Options", "nosniff");
    headers.put("Referrer-Policy", "no-referrer");
    if (document) headers.put("Content-Security-Policy", CSP);
    return new WebResourceResponse(mime,
      mime.startsWith("text/") || mime.contains("javascript") || mime.contains("svg")
        ? "UTF-8" : null, 200, "OK", headers, stream);
  }

  /**
   * An empty 403 response, used wherever a request is refused instead of left to the network.
   */
  private WebResourceResponse blocked() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
      Collections.singletonMap("Cache-Control", "no-store"),
      new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Types that the web page needs for modules, WebAssembly and fonts are matched here first. Any
   * other extension falls back to FilePolicy.mime.
   */
  private static String assetMime(String path) {
    if (path.endsWith(".js") || path.endsWith(".mjs")) return "text/javascript";
    if (path.endsWith(".css")) return "text/css";
    if (path.endsWith(".svg")) return "image/svg+xml";
    if (path.endsWith(".wasm")) return "application/wasm";
    if (path.endsWith(".ttf")) return "font/ttf";
    if (path.endsWith(".woff2")) return "font/woff2";
    return FilePolicy.mime(path);
  }

  private void connect() {
    // closeChannel also clears ready, so the new page must send hello again before anything else
    // is accepted.
    closeChannel();
    // The generation is captured when the port is created, so a port from an earlier page stops
    // delivering messages as soon as a new page starts.
    int connectedGeneration = generation;
    WebMessagePort[] ports = web.createWebMessageChannel();
    channel = ports[0];
    channel.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override
      public void onMessage(WebMessagePort port, WebMessage message) {
        // Ignore messages from a page that has since been replaced or navigated away.
        if (destroyed || connectedGeneration != generation
          || !FilePolicy.appPage(web.getUrl())) return;
        receive(message.getData());
      }
    });
    // The second port is handed to the page. The message is sent only to ORIGIN, so a page from
    // another origin does not receive it.
    web.postWebMessage(new WebMessage("pdf369-native-ready", new WebMessagePort[]{ports[1]}),
      Uri.parse(ORIGIN));
  }

  private void closeChannel() {
    ready = false;
    if (channel == null) return;
    // Closing a port can throw. Even then the reference is cleared, so send stops posting to it.
    try {
      channel.close();
    } catch (Exception ignored) {
    }
    channel = null;
  }

  private void receive(String raw) {
    // Messages that are null or longer than 100,000 characters are dropped without a reply. id
    // starts empty, so a message that fails to parse is answered with replyTo set to the empty
    // string.
    if (raw == null || raw.length() > 100_000) return;
    String id = "";
    try {
      JSONObject request = new JSONObject(raw);
      id = request.optString("id");
      String command = request.getString("command");
      JSONObject args = request.optJSONObject("args");
      if (args == null) args = new JSONObject();
      // hello is the only command accepted before ready. It answers with the version and the
      // update settings, then sends the voice list and starts any queued import.
      if (command.equals("hello")) {
        ready = true;
        reply(id, object("version", VERSION, "websiteUpdates", WebsiteUpdates.enabled(this),
          "updateLabel", getString(R.string.website_update_check)), null);
        sendVoices();
        nextImport();
        return;
      }
      if (!ready) throw new Exception("Приложение ещё загружается.");
      // Export steps run on io and reply themselves. The early return skips the generic ok reply.
      // They are refused while a file chooser is open.
      if (command.startsWith("export.")) {
        if (filePicker != null) throw new Exception("Сначала закройте выбор файлов.");
        int requestGeneration = generation;
        String finalId = id;
        JSONObject finalArgs = args;
        io.execute(() -> {
          try {
            export(command, finalId, finalArgs, requestGeneration);
          } catch (Exception error) {
            // Discards only the transfer that this step names, from this request's generation, so
            // a stale request, a refused begin or a wrong id cannot remove the active transfer.
            if (transfer != null && transfer.generation == requestGeneration
                && !command.equals("export.begin")
                && transfer.id.equals(finalArgs.optString("transfer"))) discardExport();
            reply(finalId, null, error.getMessage());
          }
        });
        return;
      }
      switch (command) {
        case "appearance" -> {
          String theme = args.getString("theme");
          if (!theme.equals("light") && !theme.equals("dark")) {
            throw new Exception("Неизвестная тема.");
          }
          applyAppearance(theme.equals("light"));
          getSharedPreferences("appearance", MODE_PRIVATE).edit()
            .putString("theme", theme).apply();
        }
        // Each command in this switch runs on the calling thread and then gets the shared ok reply
        // below. Any exception, including an unknown command, becomes an error reply.
        case "document.print" -> printDocument(args.optString("name", "PDF369-document"));
        case "updates.check" -> WebsiteUpdates.check(this, true);
        // The page has finished reading an import. Its temp file is deleted on io, and the next
        // queued URI may start.
        case "import.done" -> {
          String key = args.getString("key");
          File file = imports.remove(key);
          if (file != null) io.execute(file::delete);
          importing = false;
          nextImport();
        }
        case "speech.speak" -> speak(args);
        case "speech.pause" -> {
          // Pausing stops the engine but keeps the text and the last offset, so resume can
          // continue from there.
          if (speaking) {
            paused = true;
            speaking = false;
            tts.stop();
            keepAwake();
          }
        }
        case "speech.resume" -> {
          if (paused) {
            paused = false;
            speakRemainder();
          }
        }
        case "speech.cancel" -> stopSpeech();
        case "speech.voices" -> sendVoices();
        case "speech.settings" -> installVoices();
        case "awake" -> {
          // The page reports scrolling as active or not. keepAwake combines this with speaking to
          // decide the screen-on flag.
          scrolling = args.optBoolean("active");
          keepAwake();
        }
        default -> throw new Exception("Неизвестная команда.");
      }
      reply(id, object("ok", true), null);
    } catch (Exception error) {
      reply(id, null, error.getMessage());
    }
  }

  private void send(JSONObject message) {
    // Posting happens on the UI thread, so io code can call send directly. Messages are dropped
    // once the channel is closed or the activity is destroyed.
    runOnUiThread(() -> {
      if (channel == null || destroyed) return;
      try {
        channel.postMessage(new WebMessage(message.toString()));
      } catch (Exception ignored) {
      }
    });
  }

  private void reply(String id, JSONObject data, String error) {
    // A reply carries either data (an empty object when none is given) or an error string, never
    // both.
    send(error == null
      ? object("replyTo", id, "data", data == null ? new JSONObject() : data)
      : object("replyTo", id, "error", error));
  }

  /**
   * Builds a JSON object from alternating keys and values. A non-String key or an odd item count
   * throws, and that exception is rethrown as IllegalArgumentException.
   */
  private static JSONObject object(Object... items) {
    JSONObject object = new JSONObject();
    try {
      for (int i = 0; i < items.length; i += 2) object.put((String) items[i], items[i + 1]);
      return object;
    } catch (Exception error) {
      throw new IllegalArgumentException(error);
    }
  }

  private void printDocument(String rawName) throws Exception {
    // The printing flag allows one print dialog at a time. It is cleared in onFinish, or below
    // when the dialog cannot open.
    if (printing) throw new Exception("Сначала закройте текущее окно печати.");
    PrintManager manager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
    if (manager == null) throw new Exception("Служба печати Android недоступна.");
    String name = FilePolicy.filename(rawName);
    PrintDocumentAdapter delegate = web.createPrintDocumentAdapter(name);
    int printGeneration = generation;
    // Wraps WebView's own adapter only to learn when printing ends. print.finished is sent only if
    // the page that asked is still loaded.
    PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
      @Override
      public void onStart() {
        delegate.onStart();
      }

      @Override
      public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                           CancellationSignal cancellation, LayoutResultCallback callback,
                           Bundle metadata) {
        delegate.onLayout(oldAttributes, newAttributes, cancellation, callback, metadata);
      }

      @Override
      public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                          CancellationSignal cancellation, WriteResultCallback callback) {
        delegate.onWrite(pages, destination, cancellation, callback);
      }

      @Override
      public void onFinish() {
        try {
          delegate.onFinish();
        } finally {
          runOnUiThread(() -> {
            printing = false;
            if (generation == printGeneration) {
              send(object("type", "print.finished"));
            }
          });
        }
      }
    };
    printing = true;
    try {
      // Printing defaults to colour on ISO A4 paper; the user can change both in the system
      // dialog.
      PrintAttributes attributes = new PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
        .build();
      if (manager.print(name, adapter, attributes) == null) {
        throw new Exception("Не удалось открыть окно печати Android.");
      }
    } catch (Exception error) {
      printing = false;
      throw error;
    }
  }

  private void export(String command, String id, JSONObject args, int requestGeneration)
      throws Exception {
    // transfer is read and written only on the io thread: here, in receive's error handler, and in
    // discardExport, whose every call runs on io.
    if (requestGeneration != generation) throw new Exception("Окно документа изменилось.");
    if (command.equals("export.begin")) {
      // Only one export can exist at a time. While one waits on the save picker, it still occupies
      // transfer, so a new begin is refused.
      if (transfer != null) throw new Exception("Сначала завершите текущее сохранение.");
      long bytes = args.getLong("bytes");
      String name = FilePolicy.filename(args.optString("name"));
      if (bytes < 0 || bytes > MAX_BYTES) throw new Exception("Максимальный размер файла — 64 МБ.");
      if (FilePolicy.mime(name).equals("application/octet-stream")) {
        throw new Exception("Этот формат нельзя сохранить из PDF369.");
      }
      String transferId = args.getString("transfer");
      // Transfer ids are 1 to 64 letters, digits or hyphens, and every later step must quote the
      // same id.
      if (!transferId.matches("[a-zA-Z0-9-]{1,64}")) {
        throw new Exception("Неверный идентификатор файла.");
      }
      Export created = new Export();
      created.id = transferId;
      created.name = name;
      created.expected = bytes;
      created.generation = requestGeneration;
      created.file = File.createTempFile("export-", ".tmp", new File(getCacheDir(), "transfers"));
      created.stream = new FileOutputStream(created.file);
      transfer = created;
      reply(id, object("ok", true), null);
      return;
    }
    Export current = transfer;
    if (current == null || !current.id.equals(args.optString("transfer"))
        || current.generation != requestGeneration) {
      throw new Exception("Сохранение уже закрыто.");
    }
    if (command.equals("export.chunk")) {
      // Chunks must arrive numbered 0, 1, 2 and so on. Each one is at most 65,536 Base64
      // characters, which decodes to at most 49,152 bytes.
      if (current.stream == null || args.getInt("sequence") != current.sequence) {
        throw new Exception("Нарушен порядок частей файла.");
      }
      String encoded = args.getString("data");
      if (encoded.length() > 65_536 || !encoded.matches("[A-Za-z0-9+/]*={0,2}")) {
        throw new Exception("Повреждена часть файла.");
      }
      byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
      // Empty chunks and overshoot are refused. With bytes 100,000, two full chunks bring received
      // to 98,304, a third chunk of 1,696 bytes reaches 100,000, and any larger third chunk
      // throws, which discards the transfer.
      if (data.length == 0 || current.received + data.length > current.expected) {
        throw new Exception("Размер файла не совпадает.");
      }
      current.stream.write(data);
      current.received += data.length;
      current.sequence++;
      reply(id, object("received", current.received), null);
    } else if (command.equals("export.finish")) {
      // Finish needs the exact announced size. The stream is closed here, and the reply to this
      // step is sent later from onActivityResult.
      if (current.received != current.expected || current.stream == null) {
        throw new Exception("Файл передан не полностью.");
      }
      current.stream.close();
      current.stream = null;
      current.finishRequest = id;
      runOnUiThread(() -> {
        // The page may have changed between the io thread and this UI callback. In that case no
        // picker opens and the temp file is discarded. After destroy, onDestroy has already queued
        // the discard and io takes no more work.
        if (destroyed || current.generation != generation) {
          if (!destroyed) io.execute(this::discardExport);
          return;
        }
        // pendingSave holds the same object as transfer, which keeps onPageStarted from discarding
        // it while the picker is open.
        pendingSave = current;
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType(FilePolicy.mime(current.name))
          .putExtra(Intent.EXTRA_TITLE, current.name);
        try {
          startActivityForResult(save, SAVE);
        } catch (Exception ignored) {
          pendingSave = null;
          reply(id, null, "Не удалось открыть выбор папки.");
          io.execute(this::discardExport);
        }
      });
    } else if (command.equals("export.cancel")) {
      // Cancel removes the export this request named, since the checks above have already matched
      // its id and generation.
      discardExport();
      reply(id, object("ok", true), null);
    } else {
      throw new Exception("Неизвестный этап сохранения.");
    }
  }

  /**
   * Closes the stream and deletes the temp file of the current transfer. It does nothing when
   * there is no transfer, so repeated calls are harmless.
   */
  private void discardExport() {
    if (transfer == null) return;
    try {
      if (transfer.stream != null) transfer.stream.close();
    } catch (Exception ignored) {
    }
    transfer.file.delete();
    transfer = null;
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == PICK && filePicker != null) {
      ValueCallback<Uri[]> callback = filePicker;
      filePicker = null;
      List<Uri> files = new ArrayList<>();
      if (result == RESULT_OK && data != null) {
        ClipData clip = data.getClipData();
        if (clip != null) {
          // At most 16 picked files are passed on. Only content URIs count, and duplicates are
          // dropped.
          for (int i = 0; i < Math.min(16, clip.getItemCount()); i++) {
            addContentUri(files, clip.getItemAt(i).getUri());
          }
        } else {
          addContentUri(files, data.getData());
        }
      }
      // An empty list is reported as null, which WebView treats as a cancelled chooser.
      callback.onReceiveValue(files.isEmpty() ? null : files.toArray(new Uri[0]));
      return;
    }
    if (request == SAVE && pendingSave != null) {
      Export pending = pendingSave;
      pendingSave = null;
      Uri target = data == null ? null : data.getData();
      // A cancelled picker, a missing target or a non-content target gets a cancelled reply rather
      // than an error, and the temp file is discarded.
      if (result != RESULT_OK || target == null || !"content".equals(target.getScheme())) {
        reply(pending.finishRequest, object("cancelled", true), null);
        io.execute(this::discardExport);
        return;
      }
      io.execute(() -> {
        // The copy runs on io in 64 KB blocks. The finally block removes the temp file and clears
        // transfer whether or not the copy worked.
        try (InputStream source = new FileInputStream(pending.file);
             OutputStream output = getContentResolver().openOutputStream(target, "w")) {
          if (output == null) throw new Exception();
          byte[] buffer = new byte[65_536];
          int count;
          while ((count = source.read(buffer)) != -1) output.write(buffer, 0, count);
          output.flush();
          reply(pending.finishRequest, object("saved", true, "name", pending.name), null);
        } catch (Exception ignored) {
          reply(pending.finishRequest, null, "Не удалось сохранить файл в выбранную папку.");
        } finally {
          discardExport();
        }
      });
    }
  }

  /**
   * Only content URIs are accepted, and each URI is added at most once.
   */
  private static void addContentUri(List<Uri> files, Uri uri) {
    if (uri != null && "content".equals(uri.getScheme()) && !files.contains(uri)) files.add(uri);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    acceptIntent(intent);
    // The new file waits in the queue if the page is not ready yet or another import is running.
    nextImport();
  }

  private void acceptIntent(Intent intent) {
    if (intent == null) return;
    Uri uri = null;
    // A VIEW intent carries the file in its data. A SEND intent carries it in EXTRA_STREAM, and a
    // failure reading that extra leaves the URI null.
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      uri = intent.getData();
    }
    if (Intent.ACTION_SEND.equals(intent.getAction())) {
      try {
        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      } catch (Exception ignored) {
      }
    }
    // Non-content URIs are ignored, and once 16 URIs are queued, later ones are dropped.
    if (uri != null && "content".equals(uri.getScheme()) && importQueue.size() < 16) {
      importQueue.add(uri);
    }
  }

  /**
   * Imports run one at a time. A successful copy leaves importing set until the page sends
   * import.done or a new page starts. A failure clears it below. The name defaults to
   * "document.pdf" when the provider gives none. A size of -1 means unknown, and the limit is then
   * enforced during the copy.
   */
  private void nextImport() {
    // The queue is touched only on the UI thread. The copy itself runs on io.
    if (!ready || importing || importQueue.isEmpty()) return;
    Uri uri = importQueue.remove();
    importing = true;
    io.execute(() -> {
      File temp = null;
      try {
        String name = "document.pdf";
        long size = -1;
        try (Cursor cursor = getContentResolver().query(uri,
            new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
          // Column 0 is the display name and column 1 the size. A null size stays -1.
          if (cursor != null && cursor.moveToFirst()) {
            name = FilePolicy.filename(cursor.getString(0));
            if (!cursor.isNull(1)) size = cursor.getLong(1);
          }
        }
        // A reported oversize file is refused before any bytes are copied. The readable check
        // limits imports to the formats FilePolicy accepts.
        if (size > MAX_BYTES) throw new Exception("Файл больше 64 МБ.");
        if (!FilePolicy.readable(name)) {
          throw new Exception("Откройте PDF, EPUB, FB2, TXT, HTML, DOCX или изображение.");
        }
        temp = File.createTempFile("import-", ".tmp", new File(getCacheDir(), "transfers"));
        try (InputStream source = getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(temp)) {
          if (source == null) throw new Exception("Нет доступа к файлу.");
          byte[] buffer = new byte[65_536];
          int count;
          long total = 0;
          while ((count = source.read(buffer)) != -1) {
            total += count;
            if (total > MAX_BYTES) throw new Exception("Файл больше 64 МБ.");
            output.write(buffer, 0, count);
          }
        }
        // A random key makes the import URL hard to guess. The page fetches it through
        // shouldInterceptRequest, which serves it from imports.
        String key = UUID.randomUUID().toString();
        imports.put(key, temp);
        String url = ORIGIN + IMPORT_PATH + key;
        send(object("type", "import", "key", key, "url", url, "name", name,
          "mime", FilePolicy.mime(name)));
      } catch (Exception error) {
        if (temp != null) temp.delete();
        String message = error.getMessage();
        // A failure shows a toast and moves on to the next queued file, so one bad file does not
        // stall the queue.
        runOnUiThread(() -> {
          toast(message == null ? "Не удалось открыть файл." : message);
          importing = false;
          nextImport();
        });
      }
    });
  }

  private void setupSpeech() {
    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override
      public void onStart(String id) {
      }

      @Override
      public void onRangeStart(String id, int start, int end, int frame) {
        // Positions are relative to the text handed to the engine. Adding speechBase maps them
        // back to the whole text; for example, base 120 and start 15 give offset 135.
        runOnUiThread(() -> {
          if (id.equals(engineId)) {
            speechOffset = Math.min(speechText.length(), speechBase + start);
          }
        });
      }

      @Override
      public void onDone(String id) {
        runOnUiThread(() -> {
          // Callbacks for an older engine id, or for the utterance that pause stopped, do not
          // reach the page.
          if (id.equals(engineId) && !paused) {
            speaking = false;
            send(object("type", "speech", "id", speechId, "event", "end"));
            keepAwake();
          }
        });
      }

      @Override
      public void onError(String id) {
        runOnUiThread(() -> {
          if (id.equals(engineId) && !paused) {
            speaking = false;
            send(object("type", "speech", "id", speechId, "event", "error"));
            keepAwake();
          }
        });
      }
    });
  }

  private void sendVoices() {
    if (!ready) return;
    JSONArray list = new JSONArray();
    // The map is rebuilt on every call. The list is always sent, even when it is empty, so the
    // page knows when no voice is available.
    voices.clear();
    if (ttsReady && tts != null && tts.getVoices() != null) {
      List<Voice> sorted = new ArrayList<>(tts.getVoices());
      // Voices are sorted by quality, best first. Only offline Russian and English voices are
      // kept, and the list stops at 100.
      sorted.sort((first, second) -> Integer.compare(second.getQuality(), first.getQuality()));
      for (Voice voice : sorted) {
        String language = voice.getLocale().getLanguage();
        if (voice.isNetworkConnectionRequired()
            || (!language.equals("ru") && !language.equals("en"))) continue;
        voices.put(voice.getName(), voice);
        list.put(object("voiceURI", voice.getName(),
          "name", voice.getLocale().getDisplayName(
            new Locale.Builder().setLanguage("ru").build()) + " · " + voice.getName(),
          "lang", voice.getLocale().toLanguageTag(), "localService", true,
          "quality", voice.getQuality()));
        if (list.length() >= 100) break;
      }
    }
    send(object("type", "voices", "voices", list));
  }

  private void speak(JSONObject args) throws Exception {
    if (!ttsReady) throw new Exception("Голосовой движок ещё не готов.");
    String text = args.getString("text");
    String voice = args.getString("voice");
    // The text must be 1 to 4000 characters long, and the voice must come from the last list sent
    // to the page.
    if (text.length() == 0 || text.length() > 4000 || !voices.containsKey(voice)) {
      throw new Exception("Выберите установленный русский или английский голос.");
    }
    // stopSpeech clears speechId, so the new utterance id is stored only after it.
    stopSpeech();
    speechId = args.getString("utterance");
    speechText = text;
    speechOffset = 0;
    if (tts.setVoice(voices.get(voice)) == TextToSpeech.ERROR) {
      throw new Exception("Не удалось включить голос.");
    }
    // The rate is clamped to 0.6 to 1.6 and defaults to 1. For example, 2.5 becomes 1.6 and 0.3
    // becomes 0.6.
    tts.setSpeechRate((float) Math.max(0.6, Math.min(1.6, args.optDouble("rate", 1))));
    tts.setPitch(1);
    speakRemainder();
  }

  private void speakRemainder() {
    // Resume from the last reported position, since the engine restarts from the given text.
    speechBase = Math.min(speechOffset, Math.max(0, speechText.length() - 1));
    // Each engine call gets a fresh id, so callbacks from an earlier call are ignored. The base is
    // clamped so the substring is never empty: with 10 characters and offset 10, the base is 9.
    engineId = speechId + ":" + ++utteranceNumber;
    speaking = true;
    paused = false;
    keepAwake();
    Bundle params = new Bundle();
    // QUEUE_FLUSH drops anything the engine still has queued. A failed call is reported to the
    // page as an error event at once.
    if (tts.speak(speechText.substring(speechBase), TextToSpeech.QUEUE_FLUSH, params, engineId)
        == TextToSpeech.ERROR) {
      speaking = false;
      send(object("type", "speech", "id", speechId, "event", "error"));
      keepAwake();
    }
  }

  private void stopSpeech() {
    // Clearing the engine id makes every late callback from the stopped utterance fail the id
    // check.
    engineId = "";
    speechId = "";
    paused = false;
    speaking = false;
    if (tts != null) tts.stop();
    keepAwake();
  }

  private void keepAwake() {
    // The screen stays on while the page reports active scrolling or speech is playing, and the
    // flag is cleared otherwise.
    if (scrolling || speaking) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  private void installVoices() {
    try {
      // The default engine's install screen is tried first, then the system speech settings, and
      // if both fail a toast with directions is shown.
      Intent data = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
      if (tts != null && tts.getDefaultEngine() != null) {
        data.setPackage(tts.getDefaultEngine());
      }
      startActivity(data);
    } catch (Exception ignored) {
      try {
        startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
      } catch (Exception ignoredAgain) {
        toast("Настройки телефона → Язык и ввод → Синтез речи. Установите русский или English.");
      }
    }
  }

  private void openExternal(String url) {
    if (!FilePolicy.external(url)) return;
    try {
      // BROWSABLE limits the target to apps that accept links from a browser.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (Exception ignored) {
      toast("Не удалось открыть ссылку в браузере.");
    }
  }

  private boolean prompt(String url, String message, JsResult result, boolean cancellable) {
    // Dialogs from non-app pages are cancelled without being shown. Every JsResult is completed,
    // by OK, Cancel or dismissing the dialog.
    if (!FilePolicy.appPage(url)) {
      result.cancel();
      return true;
    }
    AlertDialog.Builder dialog = new AlertDialog.Builder(this)
      .setTitle("PDF369")
      .setMessage(message)
      .setPositiveButton("OK", (ignored, choice) -> result.confirm())
      .setOnCancelListener(ignored -> result.cancel());
    if (cancellable) {
      dialog.setNegativeButton("Отмена", (ignored, choice) -> result.cancel());
    }
    dialog.show();
    return true;
  }

  private int appearanceBackground() {
    return lightTheme ? Color.rgb(237, 245, 239) : Color.rgb(9, 45, 35);
  }

  private void applyAppearance(boolean light) {
    lightTheme = light;
    // The theme change is also applied by hand to each view, since views that already exist do not
    // pick up a new style.
    setTheme(light ? R.style.AppTheme : R.style.AppThemeDark);
    int background = appearanceBackground();
    int text = light ? Color.rgb(23, 62, 45) : Color.rgb(239, 245, 238);
    int accent = light ? Color.rgb(120, 89, 29) : Color.rgb(229, 199, 124);
    root.setBackgroundColor(background);
    web.setBackgroundColor(background);
    progress.setProgressTintList(ColorStateList.valueOf(accent));
    errorPanel.setBackgroundColor(background);
    // The first child of the error panel, the title, gets the accent colour, other text views get
    // the text colour, and the button gets a tinted background.
    for (int i = 0; i < errorPanel.getChildCount(); i++) {
      View child = errorPanel.getChildAt(i);
      if (child instanceof TextView) {
        ((TextView) child).setTextColor(i == 0 ? accent : text);
      }
      if (child instanceof Button) {
        child.setBackgroundTintList(ColorStateList.valueOf(
          light ? Color.rgb(219, 233, 221) : Color.rgb(36, 76, 58)));
      }
    }
    getWindow().setStatusBarColor(background);
    getWindow().setNavigationBarColor(background);
    // A light theme asks for dark status and navigation icons. Both branches change only those two
    // appearance bits and keep the others.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
      && getWindow().getInsetsController() != null) {
      getWindow().getInsetsController().setSystemBarsAppearance(light
        ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
          | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
          | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    } else {
      View decor = getWindow().getDecorView();
      decor.setSystemUiVisibility(light
        ? decor.getSystemUiVisibility()
          | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        : decor.getSystemUiVisibility()
          & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
    }
  }

  private void createErrorPanel() {
    errorPanel = new LinearLayout(this);
    errorPanel.setOrientation(LinearLayout.VERTICAL);
    errorPanel.setGravity(Gravity.CENTER);
    errorPanel.setPadding(dp(30), dp(30), dp(30), dp(30));
    // These starting colours are replaced by applyAppearance in onCreate.
    errorPanel.setBackgroundColor(Color.rgb(9, 45, 35));
    TextView title = new TextView(this);
    title.setText("PDF369");
    title.setTextColor(Color.rgb(229, 199, 124));
    title.setTextSize(30);
    title.setGravity(Gravity.CENTER);
    TextView text = new TextView(this);
    text.setText("Не удалось открыть рабочее окно. Нажмите «Открыть снова». Если ошибка повторяется, обновите Android System WebView через Google Play.");
    text.setTextColor(Color.WHITE);
    text.setTextSize(16);
    text.setPadding(0, dp(20), 0, dp(20));
    text.setGravity(Gravity.CENTER);
    Button retry = new Button(this);
    retry.setText("Открыть снова");
    // Retry loads the home page into whichever WebView is current, including the one created after
    // a renderer crash.
    retry.setOnClickListener(view -> web.loadUrl(FilePolicy.HOME));
    errorPanel.addView(title);
    errorPanel.addView(text);
    errorPanel.addView(retry);
    errorPanel.setVisibility(View.GONE);
  }

  private void leaveFullscreen() {
    if (fullView != null) {
      root.removeView(fullView);
      fullView = null;
      // The callback is cleared before it is called, so it runs at most once even if leaving
      // fullscreen is asked for again.
      WebChromeClient.CustomViewCallback callback = fullCallback;
      fullCallback = null;
      if (callback != null) callback.onCustomViewHidden();
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
      && getWindow().getInsetsController() != null) {
      getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    }
  }

  /**
   * Back first leaves fullscreen, then returns a non-app page to home. Otherwise it asks the page,
   * and if the page does not answer true, the task is moved to the background instead of finishing
   * the activity.
   */
  private void back() {
    if (fullView != null) {
      leaveFullscreen();
      return;
    }
    if (!FilePolicy.appPage(web.getUrl())) {
      web.loadUrl(FilePolicy.HOME);
      return;
    }
    web.evaluateJavascript("Boolean(window.PDF369Android && window.PDF369Android.back())",
      value -> {
        if (!"true".equals(value)) moveTaskToBack(true);
      });
  }

  @Override
  public void onBackPressed() {
    back();
  }

  @Override
  protected void onPause() {
    if (web != null) {
      // The page is told it is pausing before WebView pauses it. Speech and the scrolling flag are
      // reset, so the screen-on flag is cleared too.
      send(object("type", "pause"));
      web.onPause();
    }
    scrolling = false;
    stopSpeech();
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    WebsiteUpdates.automatic(this);
    if (web != null) web.onResume();
    // The voice list is sent again when the app returns, so voices installed in the meantime, for
    // example from the speech settings screen, can show up.
    if (ttsReady) sendVoices();
  }

  @Override
  protected void onDestroy() {
    // destroyed is set first, so send and the port callback stop at once. An open file chooser is
    // answered with null.
    destroyed = true;
    closeChannel();
    if (filePicker != null) filePicker.onReceiveValue(null);
    stopSpeech();
    if (tts != null) tts.shutdown();
    if (web != null) {
      root.removeView(web);
      web.destroy();
    }
    // Cleanup is queued before shutdown. The executor still runs tasks already queued but takes no
    // new ones after shutdown.
    io.execute(() -> {
      discardExport();
      for (File file : imports.values()) file.delete();
      imports.clear();
    });
    io.shutdown();
    super.onDestroy();
  }

  private void toast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  private int dp(int value) {
    // Converts density-independent pixels to pixels, rounded. For example, 3 at density 2.75 gives
    // 8.25, which rounds to 8.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
