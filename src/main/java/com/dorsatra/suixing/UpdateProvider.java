/*
 * Gives the system installer read-only access to update archives in the cache "updates" directory.
 * `create` makes a new file there and deletes old ones; `uri` maps a file to a content URI by its
 * name, and `resolve` maps the URI back. `resolve` accepts only the suixing-digits.apk name form
 * under the fixed base, so other paths are rejected. Writes through insert, delete and update
 * throw.
 */
package com.dorsatra.suixing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class UpdateProvider extends ContentProvider {
  static final String TYPE = "application/vnd.android.package-archive";
  private static final String BASE = "content://com.dorsatra.suixing.updates/";

  static Uri uri(File file) {
    return Uri.parse(BASE + file.getName());
  }

  static File create(Context context) throws IOException {
    var directory = new File(context.getCacheDir(), "updates");
    // A single `mkdir` is enough because the cache directory is the parent.
    if (!directory.isDirectory() && !directory.mkdir()) throw new IOException("无法创建更新目录");
    var old = directory.listFiles();
    if (old != null)
      for (var stale : old)
        if (System.currentTimeMillis() - stale.lastModified() > 86_400_000) stale.delete();
    return File.createTempFile("suixing-", ".apk", directory);
  }

  private File resolve(Uri uri) {
    var leaf = uri.getLastPathSegment();
    if (leaf == null
        || !leaf.matches("suixing-[0-9]+[.]apk")
        || !uri.toString().equals(BASE + leaf))
      throw new IllegalArgumentException("无效的安装包路径");
    return new File(new File(getContext().getCacheDir(), "updates"), leaf);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return TYPE;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode other than "r", such as "w" or "rw", is reported as not found.
    if (!"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(
      Uri uri, String[] projection, String selection, String[] arguments, String order) {
    var file = resolve(uri);
    if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    var cursor = new MatrixCursor(projection, 1);
    var row = cursor.newRow();
    for (var column : projection) {
      // The display name is fixed rather than the temporary file name; columns that are not
      // recognized get null.
      if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add("Suixing.apk");
      else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
      else row.add(null);
    }
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }
}
