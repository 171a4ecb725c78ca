/*
 * Stand-in for the backend's notifications: the following feed (what the accounts an account
 * follows have posted, newest first), the Android push proof (a session approves a PKCE
 * challenge for a one-use code, which the device exchanges with the verifier for its account id
 * and a one-use bearer token) and device registrations. A registration made with that token gets
 * a rotation key, which then authorizes token rotation and bonus receipts for its installation.
 * push composes the data of a message the backend would send to a registration.
 */
package fun.bigone.standin;

import fun.bigone.standin.Backend.Call;
import fun.bigone.standin.Backend.Reply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each one-use value is removed from its map before the rest of the request is checked. An
 * exchange drops its code even when the verifier does not match, and a bearer registration drops
 * its device token even when the reply is then a 409 or a 400. A registration sent with enabled
 * false removes the installation's entry, so its rotation key stops working. Bonus receipts are
 * accepted only for bonus ids that push stored, and only when the installation and lease id match
 * what push recorded.
 */
public final class Notifications {
    private static final String TOKEN = "[A-Za-z0-9_:.-]{32,4096}";

    /** One installation's registration, as the device last sent it. */
    public static final class Registration {
        public final String installationId;
        public final String accountId;
        public final boolean bpReminder;
        public final boolean followedReminder;
        public final boolean bpBonusSupported;
        public volatile String token;
        final String rotation;

        Registration(String accountId, JSONObject body, String rotation) {
            this.installationId = body.optString("installationId");
            this.accountId = accountId;
            this.bpReminder = body.optBoolean("bpReminder");
            this.followedReminder = body.optBoolean("followedReminder");
            this.bpBonusSupported = body.optBoolean("bpBonusSupported");
            this.token = body.optString("token");
            this.rotation = rotation;
        }
    }

    private record Approval(String challenge, String accountId) {}

    private record Post(String author, String text) {}

    private record Bonus(String installationId, String leaseId) {}

    /** Registrations by installation id. */
    public final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    /** The bonus ids whose receipt a device acknowledged. */
    public final Set<String> receivedBonuses = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> follows = new ConcurrentHashMap<>();
    private final List<Post> posts = new CopyOnWriteArrayList<>();
    private final Map<String, Approval> approvals = new ConcurrentHashMap<>();
    private final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    private final Map<String, Bonus> bonuses = new ConcurrentHashMap<>();
    private final Backend backend;

    Notifications(Backend backend) {
        this.backend = backend;
        backend.route("GET", "/api/notifications", this::feed);
        backend.route("POST", "/api/auth/android/session", this::proof);
        backend.route("POST", "/api/notifications/device", this::device);
    }

    public void follow(String follower, String followed) {
        follows.computeIfAbsent(follower, ignored -> ConcurrentHashMap.newKeySet()).add(followed);
    }

    public void post(String author, String text) {
        posts.add(new Post(author, text));
    }

    public Reply feed(Call call) throws Exception {
        Accounts.Session session = backend.accounts.session(call.sessionCookie());
        if (session == null) return Reply.error(401, "Sign in first");
        Set<String> followed = follows.getOrDefault(session.account.id, Set.of());
        JSONArray items = new JSONArray();
        List<Post> newestFirst = new ArrayList<>(posts);
        Collections.reverse(newestFirst);
        for (Post post : newestFirst) {
            if (followed.contains(post.author)) items.put(new JSONObject().put("text", post.text));
        }
        return Reply.json(new JSONObject().put("items", items));
    }

    private Reply proof(Call call) throws Exception {
        String action = call.body == null ? "" : call.body.optString("action");
        if ("approve".equals(action)) {
            Accounts.Session session = backend.accounts.session(call.sessionCookie());
            String challenge = call.body.optString("challenge");
            if (session == null) return Reply.error(401, "Sign in first");
            if (!challenge.matches("[A-Za-z0-9_-]{43}")) return Reply.error(400, "Invalid challenge");
            String code = backend.token(32);
            approvals.put(code, new Approval(challenge, session.account.id));
            return Reply.json(new JSONObject().put("ok", true).put("code", code));
        }
        if (!"exchange".equals(action)) return Reply.error(400, "Unknown action");
        Approval approval = approvals.remove(call.body.optString("code"));
        if (approval == null || !approval.challenge.equals(Accounts.challengeOf(call.body.optString("verifier")))) {
            return Reply.error(401, "Invalid code");
        }
        String token = backend.token(32);
        deviceTokens.put(token, approval.accountId);
        return Reply.json(new JSONObject().put("ok", true).put("accountId", approval.accountId).put("token", token));
    }

    private Reply device(Call call) throws Exception {
        if (call.body == null) return Reply.error(400, "Missing body");
        String installation = call.body.optString("installationId");
        String rotation = call.header("X-BigOne-Push-Rotation");
        if (rotation != null) {
            Registration registration = registrations.get(installation);
            if (registration == null || !registration.rotation.equals(rotation)) {
                return Reply.error(401, "Unknown registration");
            }
            if (call.body.has("bonusId")) {
                Bonus bonus = bonuses.get(call.body.optString("bonusId"));
                boolean received = bonus != null && bonus.installationId.equals(installation)
                        && bonus.leaseId.equals(call.body.optString("leaseId"));
                if (received) receivedBonuses.add(call.body.optString("bonusId"));
                return Reply.json(new JSONObject().put("received", received));
            }
            String token = call.body.optString("token");
            if (!token.matches(TOKEN)) return Reply.error(400, "Invalid token");
            registration.token = token;
            return Reply.json(new JSONObject().put("ok", true));
        }
        String authorization = call.header("Authorization");
        String account = authorization == null || !authorization.startsWith("Bearer ")
                ? null : deviceTokens.remove(authorization.substring(7));
        if (account == null) return Reply.error(401, "Invalid device token");
        Registration existing = registrations.get(installation);
        if (installation.isEmpty() || existing != null && !existing.accountId.equals(account)) {
            return Reply.error(409, "Installation belongs to another account");
        }
        if (!call.body.optBoolean("enabled")) {
            registrations.remove(installation);
            return Reply.json(new JSONObject().put("ok", true));
        }
        if (!call.body.optString("token").matches(TOKEN)) return Reply.error(400, "Invalid token");
        Registration registration = new Registration(account, call.body, backend.token(32));
        registrations.put(installation, registration);
        return Reply.json(new JSONObject().put("ok", true).put("rotation", registration.rotation));
    }

    /**
     * The data of the push the backend sends for the kind ("bp-claim", "bp-bonus" with a new bonus
     * and lease, or "followed") to the registration, or null when it has that reminder off.
     */
    public Map<String, String> push(String installationId, String kind) {
        Registration registration = registrations.get(installationId);
        boolean wanted = registration != null && ("followed".equals(kind) ? registration.followedReminder
                : "bp-claim".equals(kind) ? registration.bpReminder
                : "bp-bonus".equals(kind) && registration.bpReminder && registration.bpBonusSupported);
        if (!wanted) return null;
        Map<String, String> data = new HashMap<>(Map.of("kind", kind, "installationId", installationId));
        if ("bp-bonus".equals(kind)) {
            String bonusId = backend.token(12);
            String leaseId = backend.token(12);
            bonuses.put(bonusId, new Bonus(installationId, leaseId));
            data.put("bonusId", bonusId);
            data.put("leaseId", leaseId);
        }
        return data;
    }
}
