/*
 * Stand-in for the backend's accounts and sign-in. Accounts have a UUID id, a main wallet (none
 * while a social account waits for its default wallet), linked wallets, and the X or Google user
 * that made them. Sessions are bo_session cookies with Max-Age. A wallet signs in with a single-use
 * nonce and an Ed25519 signature (BouncyCastle) over the exact sign-in message; the browser page
 * /app/android-sign-in stands in for the X and Google sign-in services and hands the app a code,
 * which /api/auth/android/x-session exchanges against the PKCE verifier for a session.
 * Verify also links a wallet (intent "add", the link message signed by that wallet) and gives a
 * social account its default wallet (createMainForSocial); /api/account/wallets lists, and with
 * the main wallet's signature over a one-time challenge removes, linked wallets.
 */
package fun.bigone.standin;

import fun.bigone.standin.Backend.Call;
import fun.bigone.standin.Backend.Reply;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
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
import org.json.JSONArray;
import org.json.JSONObject;

public final class Accounts {
    public static final long MAX_AGE = 604_800;
    private static final int MAX_LINKED = 5;
    /** Milliseconds and Z, the timestamps the app's messages carry. */
    public static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String HOST = URI.create(Backend.ORIGIN).getHost();
    private static final String WALLET = "(?<wallet>[1-9A-HJ-NP-Za-km-z]{32,44})";
    private static final String SIGNED = "\nNonce: (?<nonce>[a-f0-9]{32})\nIssued: (?<issued>\\S+)"
            + Pattern.quote("\n\nSigning does not send a transaction or give access to your funds.") + "(?<rest>.*)";
    private static final Pattern MESSAGE = Pattern.compile(
            Pattern.quote("app.example wants you to sign in with your Solana wallet.\n\nWallet: ") + WALLET + SIGNED,
            Pattern.DOTALL);
    private static final Pattern LINK = Pattern.compile(
            Pattern.quote(HOST + " wants you to sign in with your Solana wallet.\n\nWallet: ") + WALLET
                    + "\nAction: link\nAccount: (?<account>[1-9A-HJ-NP-Za-km-z]{32,44})" + SIGNED, Pattern.DOTALL);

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

    private record Unlink(Account account, String wallet, String message, Instant issued) {}

    public final List<Account> accounts = new CopyOnWriteArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Unlink> unlinks = new ConcurrentHashMap<>();
    private final Backend backend;

    Accounts(Backend backend) {
        this.backend = backend;
        backend.route("GET", "/api/auth/nonce", this::nonce);
        backend.route("POST", "/api/auth/verify", this::verify);
        backend.route("GET", "/api/auth/session", this::session);
        backend.route("GET", "/app/android-sign-in", this::signInPage);
        backend.route("POST", "/api/auth/android/x-session", this::exchange);
        backend.route("GET", "/api/account/wallets", this::wallets);
        backend.route("POST", "/api/account/wallets", this::unlinkChallenge);
        backend.route("DELETE", "/api/account/wallets", this::unlink);
        backend.route("GET", "/api/account/linked", this::linked);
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
        if (call.body != null && "add".equals(call.body.optString("intent"))) return link(call);
        String social = call.body == null ? "" : call.body.optString("socialAccountId");
        String wallet = verifiedWallet(call, social.isEmpty() ? ""
                : "\n\nAction: Create BigOne default wallet\nBigOne Account ID: " + social);
        if (wallet == null) return Reply.error(401, "Invalid wallet signature");
        Account account = accountOfWallet(wallet);
        if (!social.isEmpty()) {
            // The session's social account, still without a wallet, takes one no account holds.
            Session session = session(call.sessionCookie());
            if (session == null || account != null || !session.account.id.equals(social)
                    || session.account.mainWallet != null
                    || !session.method.equals(call.body.optString("createMainForSocial"))) {
                return Reply.error(409, "This account cannot take this default wallet");
            }
            session.account.mainWallet = wallet;
            return Reply.json(new JSONObject().put("ok", true).put("account", wallet).put("bigOneAccountId", social))
                    .header("Set-Cookie", session.setCookie());
        }
        if (account == null) accounts.add(account = new Account(wallet, null, null));
        Session session = signIn(account, "wallet", wallet);
        return Reply.json(new JSONObject().put("ok", true).put("account", wallet).put("bigOneAccountId", account.id))
                .header("Set-Cookie", session.setCookie());
    }

    /** Links the wallet that signed the link message for the session's account and main wallet. */
    private Reply link(Call call) throws Exception {
        Session session = session(call.sessionCookie());
        Matcher message = signed(call, LINK);
        if (session == null || message == null || !message.group("rest").isEmpty()
                || !message.group("account").equals(session.account.mainWallet)) {
            return Reply.error(401, "Invalid wallet signature");
        }
        Account account = session.account;
        Account owner = accountOfWallet(message.group("wallet"));
        JSONObject linked = new JSONObject();
        if (owner != null && owner != account) linked.put("error", "wallet_has_account");
        else if (owner == null && account.linkedWallets.size() >= MAX_LINKED) linked.put("error", "wallet_cap");
        else if (!canLink(session)) linked.put("error", "main_wallet_unconfirmed");
        else {
            if (owner == null) account.linkedWallets.add(message.group("wallet"));
            linked.put("status", "added");
        }
        return Reply.json(new JSONObject().put("ok", true).put("account", account.mainWallet)
                .put("bigOneAccountId", account.id).put("linked", linked));
    }

    /** A session may link wallets once it was signed in with the account's main wallet. */
    private static boolean canLink(Session session) {
        return session.account.mainWallet != null && session.account.mainWallet.equals(session.signedInWallet);
    }

    /**
     * The wallet that signed the call's sign-in message (the plain message followed by suffix) for
     * a nonce this stand-in issued in the last ten minutes, or null. The nonce token is spent either
     * way.
     */
    public String verifiedWallet(Call call, String suffix) {
        Matcher message = signed(call, MESSAGE);
        return message != null && message.group("rest").equals(suffix) ? message.group("wallet") : null;
    }

    /** The call's message in the pattern when its wallet signed it for a fresh nonce; spends the nonce. */
    private Matcher signed(Call call, Pattern pattern) {
        if (call.body == null) return null;
        String nonce = nonces.remove(call.body.optString("token"));
        String wallet = call.body.optString("wallet");
        Matcher message = pattern.matcher(call.body.optString("message"));
        if (nonce == null || !message.matches() || !message.group("wallet").equals(wallet)
                || !message.group("nonce").equals(nonce)) return null;
        try {
            Instant issued = Instant.parse(message.group("issued"));
            if (Duration.between(issued, Instant.now()).abs().toMinutes() >= 10) return null;
        } catch (RuntimeException malformed) {
            return null;
        }
        return verifies(wallet, call.body.optString("signature"), message.group()) ? message : null;
    }

    /** Whether the base64 signature is the wallet's Ed25519 signature over the text. */
    private static boolean verifies(String wallet, String signature, String text) {
        try {
            byte[] value = Base64.getDecoder().decode(signature);
            byte[] key = Ledger.decode58(wallet);
            byte[] signed = text.getBytes(StandardCharsets.UTF_8);
            return value.length == 64 && key.length == 32 && Ed25519.verify(value, 0, key, 0, signed, 0, signed.length);
        } catch (RuntimeException malformed) {
            return false;
        }
    }

    /** The account's main wallet and linked wallets. */
    private Reply wallets(Call call) throws Exception {
        Session session = session(call.sessionCookie());
        return session == null ? Reply.error(401, "Sign in first") : Reply.json(walletList(session.account));
    }

    private static JSONObject walletList(Account account) throws Exception {
        JSONArray wallets = new JSONArray();
        if (account.mainWallet != null) {
            wallets.put(new JSONObject().put("wallet", account.mainWallet).put("main", true)
                    .put("accountLinked", true).put("label", "Main wallet"));
        }
        for (String wallet : account.linkedWallets) {
            wallets.put(new JSONObject().put("wallet", wallet).put("main", false)
                    .put("accountLinked", true).put("label", "Linked wallet"));
        }
        return new JSONObject().put("ok", true).put("account", mainOf(account)).put("wallets", wallets);
    }

    private static Object mainOf(Account account) {
        return account.mainWallet == null ? JSONObject.NULL : account.mainWallet;
    }

    /** The account's link state: main wallet, linked wallets, whether this session may link more. */
    private Reply linked(Call call) throws Exception {
        Session session = session(call.sessionCookie());
        if (session == null) return Reply.error(401, "Sign in first");
        JSONArray wallets = new JSONArray();
        for (String wallet : session.account.linkedWallets) wallets.put(new JSONObject().put("wallet", wallet));
        return Reply.json(new JSONObject().put("ok", true).put("virtual", session.account.mainWallet == null)
                .put("account", mainOf(session.account)).put("bigOneAccountId", session.account.id)
                .put("wallets", wallets).put("canLink", canLink(session)).put("max", MAX_LINKED));
    }

    /** A one-time challenge the main wallet signs to remove a linked wallet. */
    private Reply unlinkChallenge(Call call) throws Exception {
        Session session = session(call.sessionCookie());
        if (session == null) return Reply.error(401, "Sign in first");
        String wallet = call.body == null ? "" : call.body.optString("wallet");
        if (!session.account.linkedWallets.contains(wallet) || !"unlink-challenge".equals(call.body.optString("action"))) {
            return Reply.error(400, "This wallet is not linked to the account");
        }
        String challenge = backend.token(24);
        Instant issued = Instant.now();
        String message = HOST + " requests removal of a linked Big One wallet.\n\nAction: unlink-wallet\nAccount: "
                + session.account.mainWallet + "\nWallet: " + wallet + "\nNonce: " + challenge + "\nIssued: "
                + ISO.format(issued) + "\n\nThis removes its account and public-profile links. "
                + "It does not delete the wallet, move funds, or erase recovery keys.";
        unlinks.put(challenge, new Unlink(session.account, wallet, message, issued));
        return Reply.json(new JSONObject().put("ok", true).put("challenge", challenge).put("message", message)
                .put("account", session.account.mainWallet));
    }

    /** Removes the link when the main wallet signed the challenge's message in the last ten minutes. */
    private Reply unlink(Call call) throws Exception {
        Session session = session(call.sessionCookie());
        Unlink pending = call.body == null ? null : unlinks.remove(call.body.optString("challenge"));
        if (session == null || pending == null || pending.account != session.account
                || !pending.wallet.equals(call.body.optString("wallet"))
                || pending.issued.plus(Duration.ofMinutes(10)).isBefore(Instant.now())
                || !verifies(session.account.mainWallet, call.body.optString("signature"), pending.message)) {
            return Reply.error(401, "Invalid unlink approval");
        }
        session.account.linkedWallets.remove(pending.wallet);
        return Reply.json(walletList(session.account));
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
                .put("started", session.started.toEpochMilli()));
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
}
