/*
 * Keeps one signed-in server session and its account ID as static state, guarded by the class
 * lock, and fills it in one of three ways: a wallet-signature sign-in, a social code exchange, or
 * reuse of the web view's session cookie. Each attempt carries a generation taken from revision.
 * Any later begin, cancel, sign-out or restore bumps revision, so an older attempt throws instead
 * of publishing its session. Network calls run outside the lock; only the final swap of session
 * and accountId happens inside it, after the generation is checked again. Callers then send
 * authenticated calls through request, requestFor and registerNotifications.
 */
package fun.bigone.app;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONObject;

final class NativeAccount {
    /**
     * Supplied by the caller to sign the UTF-8 bytes of the challenge message; proveWallet accepts
     * only a 64-byte result and zeroes it afterwards.
     */
    interface Signer {byte[] sign(byte[] message) throws Exception;}
    /**
     * Null when signed out; replaced only under the class lock and read by requestFor and
     * registerNotifications.
     */
    private static NativeApi.Session session;
    private static String accountId;
    // Bumped on every sign-in attempt and sign-out so stale attempts can be rejected.
    private static long revision;

    private NativeAccount() {
    }

    /**
     * Clears the state once the session has expired, so callers get null rather than an ID whose
     * session no longer works.
     */
    static synchronized String accountId() {
        if (session != null && !session.active()) signOut();
        return accountId;
    }

    static synchronized String webSessionCookie() {
        return session == null ? null : session.activeCookie();
    }

    /**
     * The returned value is the attempt's generation; it stays valid only until some other call
     * increments revision.
     */
    static synchronized long beginSignIn() {
        return ++revision;
    }

    static synchronized void cancelSignIn(long generation) {
        // Only the newest attempt can be cancelled; a stale generation leaves revision alone, so a
        // newer attempt is not disturbed.
        if (generation == revision) revision++;
    }

    static void signIn(String wallet, Signer signer) throws Exception {
        // Starting a fresh generation also invalidates any attempt already in flight.
        signIn(beginSignIn(), wallet, signer);
    }

    /**
     * The new session is built privately and published only after the server confirms it is signed
     * in as this wallet with a well-formed account ID, so a failed attempt never touches the
     * current session.
     */
    static void signIn(long generation, String wallet, Signer signer) throws Exception {
        NativeApi.Session next = new NativeApi.Session();
        proveWallet(generation, next, wallet, signer, null);
        JSONObject authSession = next.request("/api/auth/session", null);
        if (
                !wallet.equals(authSession.optString("signedInWallet")) ||
                        authSession.isNull("bigOneAccountId")
        ) throw new IOException("BigOne could not verify the wallet session");
        String nextAccountId = authSession.getString("bigOneAccountId");
        // Requires the 8-4-4-4-12 hex UUID shape, such as 0123abcd-0000-1111-2222-333344445555.
        if (!nextAccountId.matches("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}"))
            throw new IOException("BigOne account ID is unavailable");
        synchronized (NativeAccount.class) {
            // Checked again under the lock because the calls above ran unlocked, and a cancel or
            // sign-out may have happened meanwhile.
            if (generation != revision) throw new IOException("Sign-in was cancelled");
            session = next;
            accountId = nextAccountId;
        }
    }

    private static void proveWallet(
            long generation,
            NativeApi.Session target,
            String wallet,
            Signer signer,
            DefaultWallet binding
    ) throws Exception {
        // Performs one sign-in-with-wallet exchange: it fetches a nonce, builds a readable
        // message, has the signer sign it and posts it to the verify endpoint through target, so
        // target picks up the resulting cookie. When binding is set, the message and body also
        // name the social account to attach, and the web cookie must not have changed.
        requireCurrentSignIn(generation);
        if (!wallet.matches("[1-9A-HJ-NP-Za-km-z]{32,44}"))
            throw new IOException("Invalid wallet address");
        JSONObject challenge = NativeApi.get("/api/auth/nonce");
        String nonce = challenge.getString("nonce");
        if (!nonce.matches("[a-f0-9]{32}")) throw new IOException("Invalid sign-in challenge");
        // A new formatter on each call, because SimpleDateFormat instances are not thread-safe;
        // set to UTC, it yields a millisecond timestamp ending in Z.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String message = "app.example wants you to sign in with your Solana wallet.\n\n" +
                "Wallet: " + wallet + "\n" +
                "Nonce: " + nonce + "\n" +
                "Issued: " + iso.format(new Date()) +
                "\n\nSigning does not send a transaction or give access to your funds.";
        if (binding != null) message += "\n\nAction: Create BigOne default wallet\n" +
                "BigOne Account ID: " + binding.accountId();
        // Checked again because fetching the nonce was a network round trip during which the
        // attempt may have been cancelled.
        requireCurrentSignIn(generation);
        if (binding != null) requireUnchangedWebSession(binding.cookie());
        // The signer may wait on the user, so the generation is checked once more after it
        // returns.
        byte[] signature = signer.sign(message.getBytes(StandardCharsets.UTF_8));
        try {
            requireCurrentSignIn(generation);
            if (signature.length != 64) throw new IOException("Invalid wallet signature");
            JSONObject body = new JSONObject()
                    .put("wallet", wallet)
                    .put("message", message)
                    .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
                    .put("token", challenge.getString("token"));
            if (binding != null) {
                requireUnchangedWebSession(binding.cookie());
                body.put("createMainForSocial", binding.provider())
                    .put("socialAccountId", binding.accountId());
            }
            JSONObject verified = target.request("/api/auth/verify", body);
            // For a link, the server must answer ok and name both this wallet and the bound
            // account; a plain sign-in instead relies on the caller's session check.
            if (binding != null && (
                !verified.optBoolean("ok") ||
                !wallet.equals(verified.optString("account")) ||
                !binding.accountId().equals(verified.optString("bigOneAccountId"))
            )) throw new IOException("Could not link your BigOne wallet");
        } finally {
            // Zeroes the signature whether verification succeeded or threw.
            Arrays.fill(signature, (byte) 0);
        }
    }

    /**
     * Snapshot of a social-only account waiting for a wallet: its ID, the provider ("x" or
     * "google") and the exact web cookie seen; record equality compares all three.
     */
    record DefaultWallet(String accountId, String provider, String cookie) {
    }

    static DefaultWallet inspectDefaultWalletAccount() throws Exception {
        // Reads the web view's current cookie and asks the server whether that account is virtual,
        // signed in through X or Google and has a UUID ID; anything else throws.
        String cookie = NativeApi.currentWebSessionCookie();
        NativeApi.Session web = NativeApi.webSession(cookie);
        if (web == null) throw new IOException("Sign in to BigOne first");
        JSONObject authSession = web.request("/api/auth/session", null);
        String id = authSession.optString("bigOneAccountId", "");
        String method = authSession.optString("signInMethod", "");
        if (!authSession.optBoolean("virtual") || (!"x".equals(method) && !"google".equals(method)) ||
                !id.matches("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")
        ) throw new IOException("This BigOne account is not waiting for a default wallet");
        // Checked afterwards so the snapshot matches the cookie the web view still holds.
        requireUnchangedWebSession(cookie);
        return new DefaultWallet(id, method, cookie);
    }

    static void attachDefaultWallet(
            DefaultWallet binding,
            String wallet,
            Signer signer
    ) throws Exception {
        // Re-inspects and compares the whole snapshot, so any change to cookie, provider or ID
        // since the caller's inspection aborts before signing.
        if (!binding.equals(inspectDefaultWalletAccount()))
            throw new IOException("BigOne account changed");
        // Starting a generation here also cancels any native sign-in in progress.
        long generation = beginSignIn();
        NativeApi.Session target = NativeApi.webSession(binding.cookie());
        if (target == null) throw new IOException("Sign in to BigOne first");
        proveWallet(generation, target, wallet, signer, binding);
        JSONObject authSession = target.request("/api/auth/session", null);
        // After linking, the server should report a non-virtual account with this wallet and the
        // same ID and provider, and the target session must still be unexpired.
        if (
                !target.active() ||
                authSession.optBoolean("virtual") ||
                !wallet.equals(authSession.optString("wallet")) ||
                !binding.accountId().equals(authSession.optString("bigOneAccountId")) ||
                !binding.provider().equals(authSession.optString("signInMethod"))
        ) throw new IOException("Could not confirm the BigOne wallet session");
        synchronized (NativeAccount.class) {
            requireCurrentSignIn(generation);
            // The web session is adopted as the native one only if no newer attempt began and the
            // web view still holds the same cookie.
            requireUnchangedWebSession(binding.cookie());
            session = target;
            accountId = binding.accountId();
        }
    }

    private static void requireUnchangedWebSession(String expected) throws IOException {
        if (!Objects.equals(expected, NativeApi.currentWebSessionCookie()))
            throw new IOException("BigOne account changed");
    }

    static void signInWithSocial(
            long generation, String code, String verifier, String provider
    ) throws Exception {
        // Fails early so a cancelled attempt does not spend the one-time code.
        requireCurrentSignIn(generation);
        NativeApi.Session next = new NativeApi.Session();
        JSONObject exchanged = next.request("/api/auth/android/x-session", new JSONObject()
                .put("action", "exchange")
                .put("code", code)
                .put("verifier", verifier));
        String nextAccountId = exchanged.getString("accountId");
        JSONObject authSession = next.request("/api/auth/session", null);
        // Without signInMethod, the provider counts as "x" when viaX is present and not null,
        // otherwise as empty; the exchange's method defaults to "x".
        String sessionProvider = authSession.optString(
                "signInMethod", authSession.isNull("viaX") ? "" : "x");
        if (
                !next.active() ||
                !nextAccountId.equals(authSession.optString("bigOneAccountId")) ||
                !provider.equals(exchanged.optString("method", "x")) ||
                !provider.equals(sessionProvider) ||
                !authSession.isNull("signedInWallet")
        ) throw new IOException("BigOne could not verify the social session");
        synchronized (NativeAccount.class) {
            requireCurrentSignIn(generation);
            session = next;
            accountId = nextAccountId;
        }
    }

    private static synchronized void requireCurrentSignIn(long generation) throws IOException {
        if (generation != revision) throw new IOException("Sign-in was cancelled");
    }

    static JSONObject request(String path, JSONObject body) throws Exception {
        // Sends through whichever session is current, with no account check.
        return requestFor(null, path, body);
    }

    /**
     * A non-null expectedAccountId makes the call fail once the signed-in account has changed. The
     * session reference is taken under the class lock, but the call runs under the session's own
     * lock, so calls on one session are serialized without blocking sign-in.
     */
    static JSONObject requestFor(String expectedAccountId, String path, JSONObject body) throws Exception {
        NativeApi.Session active;
        synchronized (NativeAccount.class) {
            if (expectedAccountId != null && !expectedAccountId.equals(accountId))
                throw new IOException("BigOne account changed");
            active = session;
        }
        if (active == null || !active.active()) throw new IOException("Sign in first");
        synchronized (active) {
            return active.request(path, body);
        }
    }

    /**
     * Proves which account owns this device without handing over the session cookie: the session
     * approves a random challenge, an unauthenticated exchange trades the code and verifier for a
     * token plus account ID, and registration uses that token.
     */
    static JSONObject registerNotifications(String expectedAccountId, JSONObject body) throws Exception {
        NativeApi.Session active;
        synchronized (NativeAccount.class) {
            // accountId() signs out an expired session first, in which case this throws; the class
            // lock is reentrant.
            if (!expectedAccountId.equals(accountId())) throw new IOException("Sign in first");
            active = session;
        }
        // PKCE-style verifier and S256 challenge for the notification proof exchange.
        byte[] verifierBytes = new byte[32];
        // 32 random bytes encode to a 43-character unpadded URL-safe verifier.
        new SecureRandom().nextBytes(verifierBytes);
        String verifier = Base64.encodeToString(verifierBytes,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        Arrays.fill(verifierBytes, (byte) 0);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The challenge is the unpadded URL-safe Base64 of SHA-256 over the verifier's ASCII text,
        // so only the verifier's holder can complete the exchange.
        String challenge = Base64.encodeToString(
                digest.digest(verifier.getBytes(StandardCharsets.US_ASCII)),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        JSONObject approval;
        synchronized (active) {
            approval = active.request("/api/auth/android/session", new JSONObject()
                    .put("action", "approve").put("challenge", challenge));
        }
        JSONObject exchanged = NativeApi.exchangeNotificationProof(new JSONObject()
                .put("action", "exchange")
                .put("code", approval.getString("code"))
                .put("verifier", verifier));
        String provenAccountId = exchanged.getString("accountId");
        if (!expectedAccountId.equals(provenAccountId)) throw new IOException("BigOne account changed");
        synchronized (NativeAccount.class) {
            // Compared by identity: a sign-out or new sign-in replaces the object even when the
            // account is the same.
            if (active != session) throw new IOException("BigOne account changed");
        }
        return NativeApi.registerNotifications(exchanged.getString("token"), body);
    }

    /**
     * Mirrors the web view's session into the native state: a null cookie clears it, and a cookie
     * is kept for an hour if the server reports a UUID account ID. Returns early when nothing
     * would change, and drops the result if sign-in activity or a cookie change happened during
     * the call.
     */
    static void restoreWebSession(String webSessionCookie) throws Exception {
        long generation;
        synchronized (NativeAccount.class) {
            if (webSessionCookie != null && webSessionCookie.equals(webSessionCookie())) return;
            if (webSessionCookie == null && session == null) return;
            // Reads revision without bumping it, so a restore never cancels a sign-in; it only
            // gives way to one.
            generation = revision;
        }
        NativeApi.Session restored = NativeApi.webSession(webSessionCookie);
        String restoredAccountId = null;
        if (restored != null) {
            JSONObject authSession = restored.request("/api/auth/session", null);
            String id = authSession.optString("bigOneAccountId", "");
            // A missing or malformed ID counts as signed out, which clears the native state below.
            if (!id.matches("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")) restored = null;
            else {
                restored.keepVerifiedWebSession();
                restoredAccountId = id;
            }
        }
        synchronized (NativeAccount.class) {
            if (
                generation != revision ||
                !Objects.equals(webSessionCookie, NativeApi.currentWebSessionCookie())
            ) return;
            // Nothing to clear, so revision is left untouched.
            if (restored == null && session == null) return;
            // Bumped so any sign-in begun before this restore can no longer publish over it.
            revision++;
            session = restored;
            accountId = restoredAccountId;
        }
    }

    static synchronized void signOut() {
        // Also cancels every sign-in still in flight.
        revision++;
        session = null;
        accountId = null;
    }
}
