/*
 * Stand-in for the backend's wallet copy relay, POST /api/account/wallet-copy. Offers are kept per
 * account: the receiving device's "request" names a wallet of its account, its P-256 public key and
 * the SHA-256 of a secret; the approving device reads the offer ("inspect") and leaves the sealed
 * packet ("approve"); "receive" hands the packet, once, only to the caller that shows the secret,
 * and nothing is approved or handed out after the offer's expiry.
 */
package fun.bigone.standin;

import fun.bigone.standin.Backend.Call;
import fun.bigone.standin.Backend.Reply;

import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class WalletCopy {
    public static final Duration LIFETIME = Duration.ofMinutes(10);

    public static final class Offer {
        public final String id = UUID.randomUUID().toString();
        public final Accounts.Account account;
        public final String wallet;
        public final String recipientPublic;
        public final String receiverHash;
        public volatile Instant expiresAt = Instant.now().plus(LIFETIME);
        volatile JSONObject packet;

        Offer(Accounts.Account account, String wallet, String recipientPublic, String receiverHash) {
            this.account = account;
            this.wallet = wallet;
            this.recipientPublic = recipientPublic;
            this.receiverHash = receiverHash;
        }
    }

    public final Map<String, Offer> offers = new ConcurrentHashMap<>();
    private final Backend backend;

    WalletCopy(Backend backend) {
        this.backend = backend;
        backend.route("POST", "/api/account/wallet-copy", this::relay);
    }

    private Reply relay(Call call) throws Exception {
        Accounts.Session session = backend.accounts.session(call.sessionCookie());
        if (session == null || call.body == null) return Reply.error(401, "Sign in first");
        JSONObject body = call.body;
        String action = body.optString("action");
        if ("request".equals(action)) {
            String wallet = body.optString("wallet");
            if (backend.accounts.accountOfWallet(wallet) != session.account
                    || !body.optString("recipientPublic").matches("[A-Za-z0-9_-]{87}")
                    || !body.optString("receiverHash").matches("[A-Za-z0-9_-]{43}")) {
                return Reply.error(400, "Invalid wallet copy request");
            }
            Offer offer = new Offer(session.account, wallet, body.getString("recipientPublic"), body.getString("receiverHash"));
            offers.put(offer.id, offer);
            return offer(offer);
        }
        Offer offer = offers.get(body.optString("id"));
        if (offer == null || offer.account != session.account) return Reply.error(404, "No such wallet copy request");
        // Inspect shows the offer as it stands; the approving device itself refuses an expired one.
        if ("inspect".equals(action)) return offer(offer);
        if (offer.expiresAt.isBefore(Instant.now())) return Reply.error(410, "This wallet copy request expired");
        if ("approve".equals(action) && offer.packet == null) {
            offer.packet = new JSONObject().put("senderPublic", body.getString("senderPublic"))
                    .put("iv", body.getString("iv")).put("ciphertext", body.getString("ciphertext"))
                    .put("signature", body.getString("signature"));
            return Reply.json(new JSONObject().put("ok", true));
        }
        if ("receive".equals(action) && offer.receiverHash.equals(hash(body.optString("receiverSecret")))) {
            JSONObject packet = offer.packet;
            if (packet != null) offers.remove(offer.id);
            return Reply.json(new JSONObject().put("ok", true).put("packet", packet == null ? JSONObject.NULL : packet));
        }
        return Reply.error(403, "This wallet copy action is not allowed");
    }

    private static Reply offer(Offer offer) throws Exception {
        return Reply.json(new JSONObject().put("ok", true).put("offer", new JSONObject()
                .put("id", offer.id).put("accountId", offer.account.id).put("wallet", offer.wallet)
                .put("recipientPublic", offer.recipientPublic).put("expiresAt", Accounts.ISO.format(offer.expiresAt))));
    }

    /** The unpadded base64url SHA-256 of an unpadded base64url secret, or null when malformed. */
    private static String hash(String secret) throws Exception {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(secret)));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }
}
