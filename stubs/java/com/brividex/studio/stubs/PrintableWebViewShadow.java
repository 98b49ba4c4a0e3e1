/*
 * Stand-in for the WebView's print adapter, which comes from the WebView's renderer and which
 * Robolectric's WebView lacks (createPrintDocumentAdapter returns null). Registered in
 * robolectric.properties. The adapter lays out one document under the given name and writes a
 * plain file that names it.
 */
package com.brividex.studio.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PrintableWebViewShadow extends ShadowWebView {
  @Implementation
  protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
    return new PrintDocumentAdapter() {
      @Override
      public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                           CancellationSignal cancellation, LayoutResultCallback callback,
                           Bundle metadata) {
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
          .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
          .setPageCount(1)
          .build(), true);
      }

      @Override
      public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                          CancellationSignal cancellation, WriteResultCallback callback) {
        try {
          // The descriptor stays open: the spooler that handed it in closes it.
          new FileOutputStream(destination.getFileDescriptor())
            .write(name.getBytes(StandardCharsets.UTF_8));
          callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception error) {
          callback.onWriteFailed(error.getMessage());
        }
      }
    };
  }
}
