/*
 * Sends the app's HTTPS calls to the backend and parses each reply as one JSON object. Every
 * helper funnels into requestWithMethod, which takes origin and Authorization from NativeBackend
 * and attaches the session cookie when a Session is passed. It also caps the body size for each
 * endpoint and rejects non-200 or ok:false replies; only then may the Session read a new cookie. A
 * Session pairs a bo_session cookie with an elapsed-realtime expiry; webSession wraps a cookie
 * from the web view, and readCookie replaces or clears it from replies.
 */
package fun.bigone.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeApi {
    private NativeApi() {
    }

    static final String ORIGIN = "https://app.example";

    static final class Session {
        /**
         * Volatile because replies update these while other threads call active(); expiry uses
         * elapsedRealtime, so changing the wall clock has no effect.
         */
        private volatile String cookie; private volatile long expiresAt;
        boolean active() {
            return expiresAt > android.os.SystemClock.elapsedRealtime();
        }

        String activeCookie() {
            return active() ? cookie : null;
        }

        void keepVerifiedWebSession() {
            // One hour from now; restoreWebSession calls this after the server has confirmed the
            // cookie's account.
            expiresAt = android.os.SystemClock.elapsedRealtime() + 3_600_000L;
        }

        JSONObject request(
                String path, JSONObject body
        ) throws Exception {
            // Replies up to 2 MiB; GET when body is null, POST otherwise.
            return NativeApi.request(path, null, body, 2 * 1024 * 1024, this, null);
        }

        JSONObject unlinkWallet(JSONObject body) throws Exception {
            // DELETE is applied only together with a body, and the reply is capped at 64 KiB.
            return requestWithMethod(
                "/api/account/wallets", null, body,
                64 * 1024, this, null, "DELETE"
            );
        }

        // Takes the session cookie from Set-Cookie, capping its lifetime at seven days.
        private void readCookie(Map<String, List<String>> headers) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // Header names are compared case-insensitively; the status line's null key simply
                // fails the comparison.
                if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) continue;
                for (String header : entry.getValue()) {
                    // Only the name=value part before the first semicolon identifies the cookie;
                    // attributes follow it.
                    String pair = header.split(";", 2)[0];
                    if (!pair.startsWith("bo_session=")) continue;
                    String value = pair.substring("bo_session=".length());
                    // An empty value means the server is clearing the cookie, so the session ends
                    // immediately.
                    if (value.isEmpty()) {
                        cookie = null;
                        expiresAt = 0L;
                    } else if (value.matches("[A-Za-z0-9_-]{1,2048}\\.[A-Za-z0-9_-]{43}")) {
                        for (String part : header.split(";")) {
                            String cookiePart = part.trim();
                            // At most seven digits, so parsing cannot overflow; substring(8) skips
                            // "max-age=". Max-Age=86400 gives one day, while Max-Age=9999999 is
                            // capped to 604,800 seconds.
                            if (cookiePart.matches("(?i)max-age=[0-9]{1,7}")) {
                                long seconds = Math.min(
                                    Long.parseLong(cookiePart.substring(8)), 604_800L
                                );
                                cookie = pair;
                                expiresAt =
                                    android.os.SystemClock.elapsedRealtime() + seconds * 1_000L;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    static JSONObject get(String path) throws Exception {
        return request(path, null, null, 2 * 1024 * 1024, null, null);
    }

    static String currentWebSessionCookie() {
        // Returns the first bo_session pair in the accepted shape, as "bo_session=value", or null.
        String cookies = android.webkit.CookieManager.getInstance()
            .getCookie(NativeBackend.origin());
        if (cookies == null) return null;
        for (String part : cookies.split(";")) {
            String cookie = part.trim();
            if (cookie.matches("bo_session=[A-Za-z0-9_-]{1,2048}\\.[A-Za-z0-9_-]{43}"))
                return cookie;
        }
        return null;
    }

    static Session webSession(String cookie) {
        // Anything not in the accepted cookie shape yields null.
        if (cookie == null ||
            !cookie.matches("bo_session=[A-Za-z0-9_-]{1,2048}\\.[A-Za-z0-9_-]{43}"))
            return null;
        Session session = new Session();
        session.cookie = cookie;
        // Short-lived until the server confirms the cookie.
        session.expiresAt = android.os.SystemClock.elapsedRealtime() + 20_000L;
        return session;
    }

    /**
     * True when the cookie's account lists this wallet as main or account-linked; false for an
     * unusable cookie or a missing list.
     */
    static boolean hasLinkedWebWallet(
        String cookie, String wallet
    ) throws Exception {
        Session session = webSession(cookie);
        if (session == null) return false;
        JSONArray wallets = session.request("/api/account/wallets", null)
            .optJSONArray("wallets");
        if (wallets == null) return false;
        for (int index = 0; index < wallets.length(); index++) {
            JSONObject candidate = wallets.optJSONObject(index);
            if (
                candidate != null &&
                wallet.equals(candidate.optString("wallet")) &&
                (candidate.optBoolean("main") || candidate.optBoolean("accountLinked"))
            ) return true;
        }
        return false;
    }

    static long solBalance(String wallet) throws Exception {
        // Balance in lamports at confirmed commitment, through the backend's RPC proxy; negative
        // values are rejected.
        if (!wallet.matches("[1-9A-HJ-NP-Za-km-z]{32,44}"))
            throw new IOException("Invalid wallet address");
        long lamports = ((JSONObject) rpc("getBalance", new JSONArray()
            .put(wallet)
            .put(new JSONObject().put("commitment", "confirmed")))).getLong("value");
        if (lamports < 0L) throw new IOException("Invalid wallet balance");
        return lamports;
    }

    static Object rpc(String method, JSONArray params) throws Exception {
        // JSON-RPC 2.0 envelope with a fixed id of 1; the raw result may be an object, array or
        // primitive, depending on the method.
        JSONObject body = new JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", 1)
            .put("method", method)
            .put("params", params);
        // Multi-account reads and simulations get 768 KiB, token-account lists 256 KiB, everything
        // else 32 KiB.
        int limit = switch (method) {
            case "getMultipleAccounts", "simulateTransaction" -> 768 * 1024;
            case "getTokenAccountsByOwner" -> 256 * 1024;
            default -> 32 * 1024;
        };
        JSONObject response = request(
            "/api/rpc", null, body, limit, null, null
        );
        // An error member, or no result at all, counts as failure even with HTTP 200.
        if (response.has("error") || !response.has("result"))
            throw new IOException("Solana RPC request failed");
        return response.get("result");
    }

    static JSONObject executeWalletSwap(JSONObject body) throws Exception {
        return request(
            "/api/fans/swap/execute", null, body, 32 * 1024, null, null
        );
    }


    static void rotateRegistration(String rotationKey, JSONObject body) throws Exception {
        // The rotation key goes in the X-BigOne-Push-Rotation header.
        request("/api/notifications/device", rotationKey, body, 8 * 1024, null, null);
    }

    static boolean receiveBonus(String rotationKey, JSONObject body) throws Exception {
        // False when received is missing or not true.
        return request(
            "/api/notifications/device", rotationKey, body, 8 * 1024, null, null
        ).optBoolean("received");
    }

    static JSONObject exchangeNotificationProof(JSONObject body) throws Exception {
        return request("/api/auth/android/session", null, body, 8 * 1024, null, null);
    }

    static JSONObject registerNotifications(String authorization, JSONObject body) throws Exception {
        // Passed to NativeBackend.authorization as the override;
        // NativeAccount.registerNotifications supplies the token from the proof exchange.
        return request("/api/notifications/device", null, body, 8 * 1024, null, authorization);
    }

    private static JSONObject request(
            String path,
            String rotationKey,
            JSONObject body,
            int limit,
            Session session,
            String authorizationOverride
    ) throws Exception {
        return requestWithMethod(
            path, rotationKey, body, limit, session, authorizationOverride,
            body == null ? "GET" : "POST"
        );
    }

    private static JSONObject requestWithMethod(
            String path,
            String rotationKey,
            JSONObject body,
            int limit,
            Session session,
            String authorizationOverride,
            String method
    ) throws Exception {
        String origin = NativeBackend.origin();
        String authorization = NativeBackend.authorization(
            path, body, authorizationOverride
        );
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
            origin + path
        ).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            // Swap execution gets 55 s to read and order quotes 18 s; everything else gets 8 s,
            // the same as the connect timeout.
            connection.setReadTimeout(
                path.equals("/api/fans/swap/execute") ? 55_000 :
                path.startsWith("/api/fans/swap/order?") ? 18_000 : 8_000
            );
            connection.setRequestProperty("Accept", "application/json");
            if (authorization != null)
                connection.setRequestProperty("Authorization", authorization);
            // An expired session sends no cookie, so the server sees the call as signed out.
            if (session != null && session.active() && session.cookie != null)
                connection.setRequestProperty("Cookie", session.cookie);
            // Method, Content-Type, Origin and the push header are set only with a body; a call
            // without one goes out as a plain GET.
            if (body != null) {
                connection.setRequestMethod(method);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Origin", origin);
                if (rotationKey != null)
                    connection.setRequestProperty(
                        "X-BigOne-Push-Rotation", rotationKey
                    );
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 throws before the body is read, so error bodies are never
            // parsed.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("BigOne request failed");
            try (
                InputStream stream = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream()
            ) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // Checked before each write: with the 8 KiB limit, a 4,096-byte read arriving
                    // at 4,500 buffered bytes throws instead of growing past the cap.
                    if (output.size() + read > limit)
                        throw new IOException("BigOne response is too large");
                    output.write(buffer, 0, read);
                }
                // A reply that is not a JSON object throws here.
                JSONObject response = new JSONObject(output.toString("UTF-8"));
                // An ok member that does not read as true fails the call; replies without ok pass.
                if (response.has("ok") && !response.optBoolean("ok", false))
                    throw new IOException("BigOne response failed");
                // The cookie is read only from successful, well-formed replies, so a failed call
                // never changes the session.
                if (session != null)
                    session.readCookie(connection.getHeaderFields());
                return response;
            }
        } finally {
            // Releases the connection on every path, including throws.
            connection.disconnect();
        }
    }

}
