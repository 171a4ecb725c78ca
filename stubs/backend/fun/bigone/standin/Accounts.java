/*
 * Stand-in for the backend's accounts and sign-in. Accounts have a UUID id, a main wallet (none
 * while a social account waits for its default wallet), linked wallets, and the X or Google user
 * that made them. Sessions are bo_session cookies with Max-Age. A wallet signs in with a single-use
 * nonce and an Ed25519 signature (BouncyCastle) over the exact sign-in message; the browser page
 * /app/android-sign-in stands in for the X and Google sign-in services and hands the app a code,
 * which /api/auth/android/x-session exchanges against the PKCE verifier for a session.
 */
package fun.bigone.standin;

import fun.bigone.standin.Backend.Call;
import fun.bigone.standin.Backend.Reply;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONObject;

public final class Accounts {
    public static final long MAX_AGE = 604_800;
    private static final Pattern MESSAGE = Pattern.compile(
            Pattern.quote("app.example wants you to sign in with your Solana wallet.\n\nWallet: ")
                    + "([1-9A-HJ-NP-Za-km-z]{32,44})\nNonce: ([a-f0-9]{32})\nIssued: (\\S+)"
                    + Pattern.quote("\n\nSigning does not send a transaction or give access to your funds.")
                    + "(.*)", Pattern.DOTALL);
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    public static final class Account {
        public final String id = UUID.randomUUID().toString();
        public volatile String mainWallet;
        public final List<String> linkedWallets = new CopyOnWriteArrayList<>();
        /** "x" or "google" and the user there, for an account a social sign-in made; else null. */
        public final String socialProvider;
        public final String socialUser;

        Account(String mainWallet, String socialProvider, String socialUser) {
            this.mainWallet = mainWallet;
            this.socialProvider = socialProvider;
            this.socialUser = socialUser;
        }
    }

    public static final class Session {
        public final String value;
        public final Account account;
        /** "wallet", "x" or "google". */
        public final String method;
        public final String signedInWallet;
        public final Instant started = Instant.now();

        Session(String value, Account account, String method, String signedInWallet) {
            this.value = value;
            this.account = account;
            this.method = method;
            this.signedInWallet = signedInWallet;
        }

        /** The Set-Cookie value, also what a test gives CookieManager as the web page's sign-in. */
        public String setCookie() {
            return "bo_session=" + value + "; Path=/; Max-Age=" + MAX_AGE + "; Secure; HttpOnly; SameSite=Lax";
        }
    }

    private record Grant(String challenge, Account account, String provider) {}

    public final List<Account> accounts = new CopyOnWriteArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Backend backend;

    Accounts(Backend backend) {
        this.backend = backend;
        backend.route("GET", "/api/auth/nonce", this::nonce);
        backend.route("POST", "/api/auth/verify", this::verify);
        backend.route("GET", "/api/auth/session", this::session);
        backend.route("GET", "/app/android-sign-in", this::signInPage);
        backend.route("POST", "/api/auth/android/x-session", this::exchange);
    }

    /** Issues a nonce and the single-use token that redeems it. */
    public Reply nonce(Call call) throws Exception {
        byte[] nonce = new byte[16];
        backend.random.nextBytes(nonce);
        String token = backend.token(24);
        nonces.put(token, HexFormat.of().formatHex(nonce));
        return Reply.json(new JSONObject().put("nonce", HexFormat.of().formatHex(nonce)).put("token", token));
    }

    private Reply verify(Call call) throws Exception {
        String wallet = verifiedWallet(call, "");
        if (wallet == null) return Reply.error(401, "Invalid wallet signature");
        Account account = accountOfWallet(wallet);
        if (account == null) accounts.add(account = new Account(wallet, null, null));
        Session session = signIn(account, "wallet", wallet);
        return Reply.json(new JSONObject().put("ok", true).put("account", wallet).put("bigOneAccountId", account.id))
                .header("Set-Cookie", session.setCookie());
    }

    /**
     * The wallet that signed the call's sign-in message (the plain message followed by suffix) for
     * a nonce this stand-in issued in the last ten minutes, or null. The nonce token is spent either
     * way.
     */
    public String verifiedWallet(Call call, String suffix) {
        if (call.body == null) return null;
        String nonce = nonces.remove(call.body.optString("token"));
        String wallet = call.body.optString("wallet");
        Matcher message = MESSAGE.matcher(call.body.optString("message"));
        if (nonce == null || !message.matches() || !message.group(1).equals(wallet)
                || !message.group(2).equals(nonce) || !message.group(4).equals(suffix)) return null;
        try {
            Instant issued = Instant.parse(message.group(3));
            if (Duration.between(issued, Instant.now()).abs().toMinutes() >= 10) return null;
            byte[] signature = Base64.getDecoder().decode(call.body.optString("signature"));
            byte[] key = decodeAddress(wallet);
            byte[] signed = message.group().getBytes(StandardCharsets.UTF_8);
            return signature.length == 64 && key.length == 32
                    && Ed25519.verify(signature, 0, key, 0, signed, 0, signed.length) ? wallet : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private Reply session(Call call) throws Exception {
        Session session = session(call.sessionCookie());
        if (session == null) return Reply.json(new JSONObject().put("authenticated", false));
        Account account = session.account;
        return Reply.json(new JSONObject()
                .put("authenticated", true)
                .put("bigOneAccountId", account.id)
                .put("signedInWallet", session.signedInWallet == null ? JSONObject.NULL : session.signedInWallet)
                .put("wallet", account.mainWallet == null ? JSONObject.NULL : account.mainWallet)
                .put("signInMethod", session.method)
                .put("virtual", account.mainWallet == null)
                .put("started", session.started.toString()));
    }

    /** The X or Google sign-in: a new user there signs in and the browser is sent to the app's callback. */
    private Reply signInPage(Call call) throws Exception {
        String challenge = call.query.get("challenge");
        String state = call.query.get("state");
        String provider = call.query.get("provider");
        if (!"x".equals(provider) && !"google".equals(provider) || challenge == null
                || !challenge.matches("[A-Za-z0-9_-]{43}") || state == null || !state.matches("[A-Za-z0-9_-]{1,128}")) {
            return Reply.error(400, "Invalid sign-in request");
        }
        String code = backend.token(24) + "." + backend.token(32);
        codes.put(code, new Grant(challenge, newSocialAccount(provider), provider));
        return new Reply(302, new byte[0], "text/html").header("Location",
                "https://app.example/app/android-sign-in-complete#state=" + state + "&code=" + code);
    }

    private Reply exchange(Call call) throws Exception {
        if (call.body == null || !"exchange".equals(call.body.optString("action"))) {
            return Reply.error(400, "Unknown action");
        }
        Grant grant = codes.remove(call.body.optString("code"));
        if (grant == null || !grant.challenge.equals(challengeOf(call.body.optString("verifier")))) {
            return Reply.error(401, "Invalid sign-in code");
        }
        Session session = signIn(grant.account, grant.provider, null);
        return Reply.json(new JSONObject().put("ok", true).put("accountId", grant.account.id).put("method", grant.provider))
                .header("Set-Cookie", session.setCookie());
    }

    /** The session a cookie ("bo_session=…" or its value) names, or null when unknown or expired. */
    public Session session(String cookie) {
        if (cookie == null) return null;
        Session session = sessions.get(cookie.startsWith("bo_session=") ? cookie.substring(11) : cookie);
        return session == null || session.started.plusSeconds(MAX_AGE).isBefore(Instant.now()) ? null : session;
    }

    /** Opens a session for the account, as a sign-in by method ("wallet", "x" or "google") does. */
    public Session signIn(Account account, String method, String signedInWallet) {
        Session session = new Session(backend.token(24) + "." + backend.token(32), account, method, signedInWallet);
        sessions.put(session.value, session);
        return session;
    }

    /** The account whose main or linked wallet this is, or null. */
    public Account accountOfWallet(String wallet) {
        for (Account account : accounts) {
            if (wallet.equals(account.mainWallet) || account.linkedWallets.contains(wallet)) return account;
        }
        return null;
    }

    /** A new account made by a sign-in at X or Google, with no wallet yet. */
    public Account newSocialAccount(String provider) {
        Account account = new Account(null, provider, backend.token(9));
        accounts.add(account);
        return account;
    }

    /** The unpadded base64url SHA-256 of a PKCE verifier. */
    public static String challengeOf(String verifier) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    /** The bytes of a base58 Solana address. */
    public static byte[] decodeAddress(String address) {
        BigInteger value = BigInteger.ZERO;
        int zeros = 0;
        while (zeros < address.length() && address.charAt(zeros) == '1') zeros++;
        for (char c : address.toCharArray()) {
            int digit = ALPHABET.indexOf(c);
            if (digit < 0) throw new IllegalArgumentException("Not base58");
            value = value.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit));
        }
        byte[] digits = value.toByteArray();
        int start = digits.length > 1 && digits[0] == 0 ? 1 : 0;
        if (value.signum() == 0) start = digits.length;
        byte[] bytes = new byte[zeros + digits.length - start];
        System.arraycopy(digits, start, bytes, zeros, digits.length - start);
        return bytes;
    }
}
