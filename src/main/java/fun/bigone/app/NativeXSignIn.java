/*
 * Runs a browser-based social sign-in for the "x" and "google" providers using a PKCE-style
 * verifier and challenge. begin creates a random verifier and state and stores them, with an
 * attempt number and a ten-minute deadline, in the single static pending slot. It then opens the
 * backend's sign-in page in a browser. accept later recognizes the callback link, checks it
 * against that slot and clears the slot so the callback works only once. It exchanges the code on
 * a background thread and refreshes the UI.
 */
package fun.bigone.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NativeXSignIn {
    private static final String CALLBACK = "/app/android-sign-in-complete";
    /**
     * Matches the 43 characters of 32 bytes in unpadded URL-safe Base64, which is the form that
     * both random() and the challenge produce.
     */
    private static final String PARAMETER = "[A-Za-z0-9_-]{43}";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    private static Pending pending;

    private NativeXSignIn() {
    }

    static void begin(Activity activity, String provider) {
        if (!"x".equals(provider) && !"google".equals(provider)) {
            return;
        }
        String verifier = random();
        String state = random();
        long attempt = NativeAccount.beginSignIn();
        try {
            String challenge = encode(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            // Only one sign-in can be pending, so starting another replaces it and a callback for
            // the earlier one then fails the state check. The deadline uses elapsedRealtime, so
            // wall-clock changes do not move it; 600000 ms is ten minutes.
            pending = new Pending(
                verifier, state, provider, attempt, SystemClock.elapsedRealtime() + 600_000L);
            Uri uri = Uri.parse(NativeBackend.origin() + "/app/android-sign-in")
                .buildUpon()
                .appendQueryParameter("challenge", challenge)
                .appendQueryParameter("state", state)
                .appendQueryParameter("provider", provider)
                .build();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException | NoSuchAlgorithmException failure) {
            // Clears the pending slot and cancels the account-side attempt, so a failed launch
            // leaves nothing for a callback to match.
            pending = null;
            NativeAccount.cancelSignIn(attempt);
            notice(activity, R.string.native_social_sign_in_failed);
        }
    }

    static boolean accept(Activity activity, Intent intent, Runnable refresh) {
        Uri uri = intent.getData();
        // Only a view of the exact callback path over HTTPS on the expected host, with no query,
        // counts as the callback. Anything else returns false so other handlers can take it.
        if (!Intent.ACTION_VIEW.equals(intent.getAction())
            || uri == null
            || !"https".equals(uri.getScheme())
            || !"app.example".equals(uri.getEncodedAuthority())
            || !CALLBACK.equals(uri.getEncodedPath())
            || uri.getEncodedQuery() != null) {
            return false;
        }
        // The link is consumed as soon as it is recognized, so it is not processed again, even if
        // the checks below reject it.
        intent.setData(null);
        Pending current = pending;
        if (current == null || current.expiresAt() <= SystemClock.elapsedRealtime()) {
            pending = null;
            notice(activity, R.string.native_social_sign_in_failed);
            return false;
        }
        String fragment = uri.getEncodedFragment();
        // The length cap limits the work done on the fragment; the code pattern below alone allows
        // up to 1950 + 1 + 43 characters.
        if (fragment == null || fragment.length() > 2300) {
            return false;
        }
        // Prefixing the fragment as a query lets the Uri parser split and decode its parameters.
        Uri parameters = Uri.parse("https://app.example/?" + fragment);
        String state = parameters.getQueryParameter("state");
        String code = parameters.getQueryParameter("code");
        // A wrong state or code returns without clearing pending, so a valid callback can still
        // arrive before the deadline.
        if (state == null
            || !state.matches(PARAMETER)
            || !current.state().equals(state)
            || code == null
            || !code.matches("[A-Za-z0-9_-]{1,1950}\\." + PARAMETER)) {
            return false;
        }
        // Cleared before the exchange so the same code and verifier are never sent twice.
        pending = null;
        NETWORK.execute(() -> {
            try {
                NativeAccount.signInWithSocial(
                    current.attempt(), code, current.verifier(), current.provider());
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        refresh.run();
                    }
                });
            } catch (Exception failure) {
                // On failure the attempt is cancelled using the same number that begin registered.
                NativeAccount.cancelSignIn(current.attempt());
                activity.runOnUiThread(() -> notice(activity, R.string.native_social_sign_in_failed));
            }
        });
        return true;
    }

    private static String random() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return encode(bytes);
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(
            bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static void notice(Activity activity, int message) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    private record Pending(
        String verifier, String state, String provider, long attempt, long expiresAt) {
    }
}
