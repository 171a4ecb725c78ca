/*
 * Stand-in for the backend's update manifest and APK downloads: it answers for package
 * fun.bigone.app with the versionCode of the newest build it holds, which is the installed one until
 * a test publishes the newer build the build step makes (target/update/bigone-VERSION.apk, this
 * package with a raised versionCode, signed with the key in target/update/signer.p12). Once
 * published, the manifest gives that build's version, size and SHA-256 digest, computed from its
 * bytes, and /og/downloads/bigone-VERSION.apk serves the bytes held in `served`.
 */
package fun.bigone.standin;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;

public final class Updates {
    public volatile long versionCode = 1;
    /** The bytes the download route serves; null until a build is published. */
    public volatile byte[] served;
    private volatile JSONObject newest;

    Updates(Backend backend) {
        backend.route("GET", "/.well-known/bigone-android.json", call -> Backend.Reply.json(newest != null
                ? newest : new JSONObject().put("packageId", "fun.bigone.app").put("versionCode", versionCode)));
        backend.route("GET", "/og/downloads/" + name(), call -> served == null ? Backend.Reply.error(404, "Not found")
                : new Backend.Reply(200, served, "application/vnd.android.package-archive"));
    }

    /** Publishes the newer build: the manifest describes the archive's bytes, and they are served. */
    public void publish() throws Exception {
        byte[] apk = Files.readAllBytes(new File("target/update", name()).toPath());
        served = apk;
        newest = new JSONObject().put("packageId", "fun.bigone.app")
                .put("versionCode", Long.parseLong(System.getProperty("update.versionCode")))
                .put("version", System.getProperty("update.version"))
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)))
                .put("bytes", apk.length)
                .put("url", "/og/downloads/" + name());
    }

    /** Back to holding only the installed build. */
    public void withdraw() {
        newest = null;
        served = null;
    }

    private static String name() {
        return "bigone-" + System.getProperty("update.version") + ".apk";
    }
}
