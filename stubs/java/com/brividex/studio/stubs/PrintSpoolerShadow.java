/*
 * Stand-in for Android's print spooler, a device service that Robolectric does not have (its
 * PrintManager.print returns null). Registered in robolectric.properties. Later on the main looper,
 * as the system's spooler runs, it drives the adapter it is given through onStart, onLayout,
 * onWrite into a file and onFinish, and it returns a job at once.
 */
package com.brividex.studio.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class PrintSpoolerShadow {
  @RealObject private PrintManager manager;

  @Implementation
  protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    PrintJobInfo info = new PrintJobInfo();
    info.setLabel(name);
    info.setAttributes(attributes);
    // The adapter is driven on the main looper after print returns, without the print dialog or
    // print service the system's spooler uses.
    new Handler(Looper.getMainLooper()).post(() -> spool(name, adapter, attributes));
    return ReflectionHelpers.callConstructor(PrintJob.class,
      ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, manager));
  }

  private static void spool(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    CancellationSignal cancellation = new CancellationSignal();
    adapter.onStart();
    adapter.onLayout(null, attributes, cancellation, new PrintDocumentAdapter.LayoutResultCallback() {
      @Override
      public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        try {
          File file = File.createTempFile("print-", ".pdf");
          ParcelFileDescriptor output = ParcelFileDescriptor.open(file,
            ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
          adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, cancellation,
            new PrintDocumentAdapter.WriteResultCallback() {
              @Override
              public void onWriteFinished(PageRange[] pages) {
                finish(adapter, output, file);
              }

              @Override
              public void onWriteFailed(CharSequence error) {
                finish(adapter, output, file);
              }

              @Override
              public void onWriteCancelled() {
                finish(adapter, output, file);
              }
            });
        } catch (Exception error) {
          adapter.onFinish();
        }
      }

      @Override
      public void onLayoutFailed(CharSequence error) {
        adapter.onFinish();
      }

      @Override
      public void onLayoutCancelled() {
        adapter.onFinish();
      }
    }, new Bundle());
  }

  private static void finish(PrintDocumentAdapter adapter, ParcelFileDescriptor output, File file) {
    try {
      output.close();
    } catch (Exception ignored) {
    }
    // The written file is deleted as soon as the write ends, so nothing printed can be inspected
    // afterwards, unlike the system spooler, which passes the output on for printing.
    file.delete();
    adapter.onFinish();
  }
}
