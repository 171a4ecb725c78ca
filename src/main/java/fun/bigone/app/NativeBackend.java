/*
 * Supplies the fixed backend origin the updater compares and connects to, and builds Bearer
 * authorization values.
 */
package fun.bigone.app;

import android.content.Context;

import org.json.JSONObject;

/** Provides the fixed backend origin and the authorization header value. */
final class NativeBackend {
  private NativeBackend() {}

  static void initialize(Context context) { }

  static String origin() { return "https://downloads.example"; }

  static String authorization(String path, JSONObject body, String token) {
    // Without a token no value is built, so connect sends no Authorization header.
    if (token == null) return null;
    return "Bearer " + token;
  }
}
