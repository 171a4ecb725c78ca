/*
 * Read-only provider behind NativeAppUpdater's installer hand-off: content://<package>.updates/NAME
 * opens cacheDir/verified-updates/NAME, a verified update APK, for reading, typed as an Android
 * package archive. It is not exported; the installer reads only the URI it was granted.
 */
package fun.bigone.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public final class NativeUpdateProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // One path segment, a plain APK file name, and read access only.
    List<String> path = uri.getPathSegments();
    if (!"r".equals(mode) || path.size() != 1 || !path.get(0).matches("[A-Za-z0-9._-]+\\.apk")) {
      throw new FileNotFoundException(uri.toString());
    }
    File apk = new File(new File(getContext().getCacheDir(), NativeAppUpdater.DIRECTORY), path.get(0));
    return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    return null;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
