/*
 * Acts as another app's content provider for these tests. query reports a name and a size for each
 * uri, openFile serves the stored bytes for reading and a writable file for other modes, and kept
 * reads back what the app wrote. The bytes live in static maps that tests fill and clear. Each
 * open goes through a file in the cache directory named "other-app-" plus the uri's last segment.
 */
package com.brividex.studio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** Another app's documents: what it reports of each, its bytes, and what it is given to keep. */
public class OtherAppFiles extends ContentProvider {
  static final String AUTHORITY = "other.app.files";
  /**
   * The map is static so that tests can fill it while Robolectric creates the provider instance;
   * FilesTest clears it after each test.
   */
  static final Map<String, byte[]> FILES = new HashMap<>();
  /** A size that the provider reports instead of the real one. */
  static final Map<String, Long> REPORTED = new HashMap<>();

  static Uri uri(String name) {
    return Uri.parse("content://" + AUTHORITY + "/" + name);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                      String sortOrder) {
    String name = uri.getLastPathSegment();
    MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    byte[] bytes = FILES.get(name);
    // The size column takes the REPORTED value first, then the real length, and 0 for a name with
    // no bytes; the name itself is always listed.
    cursor.addRow(new Object[]{name, REPORTED.getOrDefault(name, bytes == null ? 0L : (long) bytes.length)});
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    try {
      String name = uri.getLastPathSegment();
      File file = new File(getContext().getCacheDir(), "other-app-" + name);
      // Each read rewrites the cache file from FILES, so it sees the current bytes. An unknown
      // name makes Files.write fail, and that ends as FileNotFoundException.
      if (mode.startsWith("r")) {
        Files.write(file.toPath(), FILES.get(name));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      }
      // Write modes open the same cache file that kept later reads; parseMode turns the mode
      // string, such as "w", into flags.
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    } catch (Exception error) {
      // Every failure is turned into FileNotFoundException, the only checked exception openFile
      // may throw.
      throw new FileNotFoundException(error.toString());
    }
  }

  /**
   * This reads only what a write through openFile left behind, and throws if the name was never
   * written.
   */
  static byte[] kept(String name) throws Exception {
    File cache = RuntimeEnvironment.getApplication().getCacheDir();
    return Files.readAllBytes(new File(cache, "other-app-" + name).toPath());
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
