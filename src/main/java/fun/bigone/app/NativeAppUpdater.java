/*
 * Checks a JSON manifest on the backend origin for a newer build of the running package and offers
 * it in a dialog, then downloads, verifies and hands the APK to Android's installer. All network
 * work runs on one single-thread executor, and the static BUSY flag lets only one check or
 * download run at a time; each task clears it in its finally block. Control flows from check to
 * offer, then download, possibly by way of the install-sources settings screen and back through
 * onResume, then to fetch and verifyPackage, and finally to install on the UI thread. UI callbacks
 * check that the activity is still live before showing anything.
 */
package fun.bigone.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Downloads production APKs only from the first-party BigOne endpoint. */
final class NativeAppUpdater {
  static final String DIRECTORY = "verified-updates";
  private static final URI ORIGIN = URI.create("https://downloads.example");
  private static final String MANIFEST_PATH = "/.well-known/bigone-android.json";
  private static final long MAX_APK_BYTES = 100L * 1024 * 1024;
  private static final int MAX_MANIFEST_BYTES = 16 * 1024;
  private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
  private static final AtomicBoolean BUSY = new AtomicBoolean();
  /**
   * Holds the offer to resume for each activity while the user visits the install-permission
   * settings screen; weak keys let a destroyed activity drop out without an explicit remove.
   */
  private static final Map<Activity, Offer> PERMISSION_OFFERS = new WeakHashMap<>();

  private NativeAppUpdater() {}

  static void check(Activity activity) { check(activity, true); }

  static void checkAutomatically(Activity activity) { check(activity, false); }

  private static void check(Activity activity, boolean manual) {
    // compareAndSet claims the flag atomically, so two quick taps start only one task; a refused
    // automatic check stays silent.
    if (!BUSY.compareAndSet(false, true)) {
      if (manual) notice(activity, "A BigOne update is already being checked or downloaded.");
      return;
    }
    if (manual) notice(activity, "Checking for a BigOne update…");
    NETWORK.execute(() -> {
      try {
        Offer result = offer(installed(activity));
        activity.runOnUiThread(() -> {
          // The activity may have finished while the request ran, so no dialog is shown then.
          if (!active(activity)) return;
          if (result == null) {
            if (manual) notice(activity, "BigOne is up to date.");
            return;
          }
          // When the backend origin differs from the production origin, the version is reported
          // but no download is offered.
          if (!ORIGIN.toString().equals(NativeBackend.origin())) {
            new AlertDialog.Builder(activity)
                .setTitle("Update available on preview")
                .setMessage("BigOne " + result.version + " was detected. This QA build cannot install production APKs.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
            return;
          }
          new AlertDialog.Builder(activity)
              .setTitle("Update BigOne")
              .setMessage("Version " + result.version + " is available. BigOne will download it here, then Android will ask you to install it.")
              .setNegativeButton("Later", null)
              .setPositiveButton("Download update", (dialog, which) -> download(activity, result))
              .show();
        });
      } catch (Exception ignored) {
        if (manual) {
          activity.runOnUiThread(() -> notice(activity, "Could not check for updates. Try again later."));
        }
      } finally {
        // This runs right after the UI callback is posted, so by the time the user presses the
        // download button the flag is normally free for download to claim.
        BUSY.set(false);
      }
    });
  }

  private static void download(Activity activity, Offer offer) {
    // On Android 8.0 and later the app needs the per-app unknown-sources permission; without it
    // the offer is parked in PERMISSION_OFFERS and the download is retried from onResume.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !activity.getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(activity)
          .setTitle("Allow BigOne to install its update")
          .setMessage("Android requires one-time permission. Enable it for BigOne in Settings. The download will continue when you return.")
          .setNegativeButton("Cancel", null)
          .setPositiveButton("Open Settings", (dialog, which) -> {
            try {
              PERMISSION_OFFERS.put(activity, offer);
              activity.startActivity(new Intent(
                  Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.fromParts("package", activity.getPackageName(), null)));
            } catch (RuntimeException ignored) {
              // If the settings screen cannot open, the parked offer is dropped so onResume does
              // not act on it.
              PERMISSION_OFFERS.remove(activity);
              notice(activity, "Could not open Android’s installation settings.");
            }
          })
          .show();
      return;
    }
    // A check or download that is already running wins; this request is dropped without a notice.
    if (!BUSY.compareAndSet(false, true)) return;
    notice(activity, "Downloading the BigOne update…");
    NETWORK.execute(() -> {
      File target = null;
      try {
        File directory = new File(activity.getCacheDir(), DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Update cache unavailable");
        File[] old = directory.listFiles();
        // Cached APKs last modified more than 24 hours (86,400,000 ms) ago are deleted before each
        // download; failed deletes are ignored.
        long limit = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        if (old != null) for (File stale : old) if (stale.lastModified() < limit) stale.delete();
        // A random name keeps this file apart from an earlier one the installer may still be
        // reading.
        target = new File(directory, UUID.randomUUID() + ".apk");
        fetch(offer, target);
        verifyPackage(activity, offer, target);
        File result = target;
        activity.runOnUiThread(() -> install(activity, result));
        // Nulling target hands the file to install, so the finally block does not delete it; on
        // any failure target is still set and the partial file is removed.
        target = null;
      } catch (Exception ignored) {
        activity.runOnUiThread(() -> notice(activity, "Could not download or verify the update. Your installed version is still available."));
      } finally {
        if (target != null) target.delete();
        BUSY.set(false);
      }
    });
  }

  static void onResume(Activity activity) {
    // remove makes the resume one-shot, so a later onResume without a new settings visit does
    // nothing.
    Offer offer = PERMISSION_OFFERS.remove(activity);
    if (offer != null && active(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (activity.getPackageManager().canRequestPackageInstalls()) download(activity, offer);
      else notice(activity, "The update was not downloaded. You can try again from Check for updates.");
    }
  }

  private static void install(Activity activity, File apk) {
    if (!active(activity)) {
      apk.delete();
      return;
    }
    // The installer reads the APK through a content URI under the authority packageName +
    // ".updates", with the file name as its only path segment.
    Uri content = new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(activity.getPackageName() + ".updates")
        .appendPath(apk.getName())
        .build();
    // FLAG_GRANT_READ_URI_PERMISSION lets the installer open this URI without any access of its
    // own to the app's cache.
    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE, content)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      activity.startActivity(install);
    } catch (RuntimeException ignored) {
      apk.delete();
      notice(activity, "Android could not open the installer.");
    }
  }

  private static Offer offer(PackageInfo installed) throws Exception {
    // The manifest is read from the current backend origin; an authorization value is requested
    // only when that origin differs from the production one.
    HttpsURLConnection connection = connect(URI.create(NativeBackend.origin()).resolve(MANIFEST_PATH),
        ORIGIN.toString().equals(NativeBackend.origin()) ? null
            : NativeBackend.authorization("/api/markets/tokens", null, null));
    try {
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // The size is checked before writing, so the buffer never grows past 16 KiB; a larger
          // manifest fails the whole check.
          if (bytes.size() + read > MAX_MANIFEST_BYTES) throw new IOException("Update manifest too large");
          bytes.write(buffer, 0, read);
        }
        JSONObject manifest = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        long code = manifest.getLong("versionCode");
        String packageId = manifest.getString("packageId");
        // A manifest naming another package is treated as an error, not as "no update".
        if (!installed.packageName.equals(packageId)) throw new IOException("Update package differs");
        // An equal or older versionCode means up to date; for example, manifest 41 against
        // installed 41 returns null.
        if (code <= version(installed)) return null;
        String version = manifest.getString("version");
        String sha = manifest.getString("sha256");
        // Resolving against the fixed ORIGIN turns a relative path into an absolute URI; an
        // absolute url is kept as given and then checked by trustedApk.
        URI url = ORIGIN.resolve(manifest.getString("url"));
        long size = manifest.getLong("bytes");
        // version appears in dialog text and is limited to 1–40 letters, digits, dots, underscores
        // or hyphens; sha must be 64 lowercase hex digits, which decodeSha relies on; size must be
        // between 1 byte and 100 MiB.
        if (!version.matches("[A-Za-z0-9._-]{1,40}") || !sha.matches("[0-9a-f]{64}") ||
            size <= 0 || size > MAX_APK_BYTES || !trustedApk(url)) {
          throw new IOException("Invalid update metadata");
        }
        return new Offer(url, version, code, size, sha);
      }
    } finally {
      connection.disconnect();
    }
  }

  private static boolean trustedApk(URI url) {
    // Accepts only https on the fixed host with the default port, no user info, query or fragment,
    // and one path segment under /og/downloads/ ending in .apk; /og/downloads/a/b.apk is rejected
    // because the pattern excludes slashes.
    return "https".equals(url.getScheme()) && "downloads.example".equals(url.getHost()) &&
        (url.getPort() == -1 || url.getPort() == 443) && url.getRawUserInfo() == null &&
        url.getRawQuery() == null && url.getRawFragment() == null &&
        url.getRawPath() != null && url.getRawPath().matches("/og/downloads/[A-Za-z0-9._-]+\\.apk");
  }

  private static HttpsURLConnection connect(URI url) throws IOException { return connect(url, null); }

  private static HttpsURLConnection connect(URI url, String authorization) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) url.toURL().openConnection();
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(8000);
    // Redirects are not followed, so a 3xx response fails the non-200 check below instead of
    // leading to another location.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    if (authorization != null) connection.setRequestProperty("Authorization", authorization);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Update endpoint unavailable");
      return connection;
    } catch (IOException failure) {
      connection.disconnect();
      throw failure;
    }
  }

  private static void fetch(Offer offer, File target) throws Exception {
    HttpsURLConnection connection = connect(offer.url);
    try (InputStream input = connection.getInputStream();
         FileOutputStream output = new FileOutputStream(target)) {
      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[16 * 1024];
      // The 120-second deadline uses elapsedRealtime, which wall-clock changes do not affect; it
      // is checked only between reads, and each single read is bounded by the 8-second read
      // timeout.
      long total = 0, deadline = SystemClock.elapsedRealtime() + 120_000;
      int read;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        // Stops as soon as the stream passes the advertised size, so an oversized response is
        // never written in full.
        if (total > offer.bytes || SystemClock.elapsedRealtime() > deadline) {
          throw new IOException("Download limit exceeded");
        }
        sha256.update(buffer, 0, read);
        output.write(buffer, 0, read);
      }
      // Both the exact length and the digest must match; MessageDigest.isEqual takes the same time
      // wherever the bytes differ.
      if (total != offer.bytes || !MessageDigest.isEqual(sha256.digest(), decodeSha(offer.sha))) {
        throw new IOException("APK checksum differs");
      }
    } finally { connection.disconnect(); }
  }

  private static byte[] decodeSha(String value) {
    // Turns 64 hex characters into 32 bytes, two characters per byte; for example, a leading "ff"
    // gives (byte) 255, which is -1.
    byte[] result = new byte[32];
    for (int i = 0; i < result.length; i++) {
      result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
    }
    return result;
  }

  private static PackageInfo installed(Activity activity) throws PackageManager.NameNotFoundException {
    return activity.getPackageManager().getPackageInfo(
        activity.getPackageName(), signatureFlag());
  }

  private static int signatureFlag() {
    // GET_SIGNING_CERTIFICATES exists from API 28; older releases only offer GET_SIGNATURES.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
  }

  private static long version(PackageInfo info) {
    // From API 28 the long version code is read; older releases use the int versionCode.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  private static Signature[] signers(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners() : info.signatures;
  }

  private static void verifyPackage(Activity activity, Offer offer, File apk) throws Exception {
    PackageInfo installed = installed(activity);
    PackageManager manager = activity.getPackageManager();
    PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlag());
    // The installed package is read again here instead of reusing the check's result; the archive
    // must have the same package, exactly the offered versionCode, and still be newer than what is
    // installed now.
    if (archive == null || !installed.packageName.equals(archive.packageName) ||
        version(archive) != offer.code || version(archive) <= version(installed)) {
      throw new IOException("Unexpected APK package or version");
    }
    Signature[] current = signers(installed);
    Signature[] update = signers(archive);
    // Exactly one installed signer is required, and the update's signer array must equal it
    // element by element; an installed package with more than one signer always fails here.
    if (current == null || update == null || current.length != 1 ||
        !Arrays.equals(current, update)) {
      throw new IOException("APK signing certificate differs");
    }
  }

  private static boolean active(Activity activity) {
    // Guards every toast, dialog and install so nothing is started on an activity that is closing.
    return !activity.isFinishing() && !activity.isDestroyed();
  }

  private static void notice(Activity activity, String text) {
    if (active(activity)) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
  }

  private static final class Offer {
    /**
     * Immutable result of a parsed manifest: code is the versionCode, bytes the exact APK length
     * and sha its lowercase hex digest.
     */
    final URI url; final String version, sha; final long code, bytes;
    Offer(URI url, String version, long code, long bytes, String sha) {
      this.url = url; this.version = version; this.code = code; this.bytes = bytes; this.sha = sha;
    }
  }
}
