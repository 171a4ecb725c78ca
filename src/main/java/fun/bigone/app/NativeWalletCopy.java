/*
 * Moves a wallet's Ed25519 seed from one signed-in device to another through a server relay, with
 * the data encrypted so only the receiving device can read it. The receiver calls request with a
 * fresh P-256 key pair and the hash of a random secret, and keeps the returned Offer inside a
 * Recipient. The sender resolves the typed code with inspect, then approve seals the seed's
 * keypair with AES-GCM under an ECDH-derived key and signs the packet with the wallet key. The
 * receiver polls Recipient.fetch, proving its secret, and decrypt checks the signature, decrypts
 * and matches the seed to the offered wallet. Every relay call re-checks the session cookie, and
 * the sealing steps re-check the offer's expiry.
 */
package fun.bigone.app;

import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWalletCopy {
    /**
     * Optional prefix of a pasted request code; requestId strips it before reading the UUID.
     */
    private static final String PREFIX = "bigone-wallet-copy:";
    /**
     * CODE_LABEL and LABEL lead the hashed or signed JSON arrays, so a code digest can never equal
     * binding or packet bytes.
     */
    private static final String CODE_LABEL = "bigone-wallet-copy-code-v1";
    private static final String LABEL = "bigone-wallet-copy-v1";
    /**
     * Unpadded, unwrapped URL-safe Base64 has exactly one length per byte count, which decode
     * relies on.
     */
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private static final String ROUTE = "/api/account/wallet-copy";
    private static final String CURVE = "secp256r1";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Called before and after sealing, so the caller can throw to stop an approval that is no
     * longer wanted.
     */
    interface ApprovalGuard {
        void check() throws Exception;
    }

    private NativeWalletCopy() {
    }

    /**
     * Only the SHA-256 of the secret goes to the server here; the raw secret is revealed later by
     * fetch to prove this device made the request.
     */
    static Recipient request(Peer peer, String wallet) throws Exception {
        KeyPair pair = ephemeral();
        String recipientPublic = point(pair);
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        try {
            JSONObject response = peer.relay("request", new JSONObject()
                    .put("wallet", wallet)
                    .put("recipientPublic", recipientPublic)
                    .put("receiverHash", encode(digest(secret))));
            // Offer.read rejects another account, malformed keys or address, and an offer that has
            // already expired.
            Offer offer = Offer.read(response.getJSONObject("offer"), peer.accountId());
            // The server's echo must carry the same wallet and public key this device sent.
            if (!wallet.equals(offer.wallet()) || !recipientPublic.equals(offer.recipientPublic())) {
                throw new IOException("The wallet copy request changed.");
            }
            // On success the Recipient owns the secret and wipes it in close.
            return new Recipient(pair, secret, offer);
        } catch (Throwable error) {
            NativeWalletVault.wipe(secret);
            throw error;
        }
    }

    static Offer inspect(Peer peer, String code) throws Exception {
        String id = requestId(code);
        JSONObject response = peer.relay("inspect", new JSONObject().put("id", id));
        Offer offer = Offer.read(response.getJSONObject("offer"), peer.accountId());
        // The returned offer must be the one the code names, compared as lowercase UUIDs.
        if (!id.equals(offer.id())) throw new IOException("The wallet copy request changed.");
        return offer;
    }

    static void approve(
            Peer peer,
            Offer offer,
            byte[] seed,
            ApprovalGuard guard) throws Exception {
        // Guard and expiry are checked again after sealing, so an offer that expired or an
        // approval withdrawn while the packet was built is never sent.
        guard.check();
        offer.checkExpiry();
        Packet packet = sealPacket(offer, seed);
        guard.check();
        offer.checkExpiry();
        peer.relay("approve", packet.jsonBody().put("id", offer.id()));
    }

    static Packet sealPacket(Offer offer, byte[] seed) throws Exception {
        // The seed must derive exactly the address the offer names, so a different wallet's key is
        // never sealed for this request.
        if (!offer.wallet().equals(NativeWalletKeys.address(seed))) {
            throw new IOException("The reviewed wallet changed.");
        }
        KeyPair ephemeral = ephemeral();
        String senderPublic = point(ephemeral);
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);

        // The keypair bytes are wiped in the finally block whether or not encryption succeeds.
        byte[] keypair = NativeWalletKeys.keypairBytes(seed);
        String ciphertext;
        try {
            // The binding ties the ciphertext to this offer and this sender key; it salts the key
            // derivation and is also the AAD.
            byte[] binding = offer.binding(senderPublic);
            ciphertext = encode(cipher(Cipher.ENCRYPT_MODE, ephemeral, publicKey(offer.recipientPublic()), iv, binding).doFinal(keypair));
        } finally {
            NativeWalletVault.wipe(keypair);
        }
        String ivText = encode(iv);
        // The signature covers the offer fields plus the Base64 text of iv and ciphertext, the
        // same strings the receiver rebuilds from the packet.
        byte[] signedBytes = offer.signedPacket(senderPublic, ivText, ciphertext);
        byte[] signature = NativeWalletKeys.sign(seed, signedBytes);
        return new Packet(senderPublic, ivText, ciphertext, encode(signature));
    }

    static byte[] openPacket(Offer offer, KeyPair recipient, Packet packet) throws Exception {
        String currentRecipient = point(recipient);
        // Decrypting needs the private key matching the offer, so a Recipient holding a different
        // pair is rejected up front.
        if (!offer.recipientPublic().equals(currentRecipient)) throw new IOException("The receiving device changed.");

        byte[] signature = decode(packet.signature(), 64);
        byte[] signedBytes = offer.signedPacket(packet.senderPublic(), packet.iv(), packet.ciphertext());
        // The signature is checked against the wallet's own public key before any decryption, so
        // only a packet signed by that wallet is ever decrypted.
        if (!Ed25519.verify(
                signature,
                0,
                NativeWalletKeys.decodeAddress(offer.wallet()),
                0,
                signedBytes,
                0,
                signedBytes.length)) {
            throw new IOException("The original wallet did not sign this copy.");
        }

        byte[] iv = decode(packet.iv(), 12);
        // 80 bytes is the plaintext plus the 16-byte tag from GCMParameterSpec(128) in cipher, so
        // the sealed keypair must be 64 bytes.
        byte[] ciphertext = decode(packet.ciphertext(), 80);
        byte[] binding = offer.binding(packet.senderPublic());
        byte[] keypair = cipher(
                Cipher.DECRYPT_MODE,
                recipient,
                publicKey(packet.senderPublic()),
                iv,
                binding).doFinal(ciphertext);
        try {
            // The decrypted seed must rebuild the offered address; on mismatch the seed is wiped,
            // and the keypair is always wiped.
            byte[] seed = NativeWalletKeys.seedFromKeypair(keypair);
            if (!offer.wallet().equals(NativeWalletKeys.address(seed))) {
                NativeWalletVault.wipe(seed);
                throw new IOException("The private key does not match the selected wallet.");
            }
            return seed;
        } finally {
            NativeWalletVault.wipe(keypair);
        }
    }

    // Derives the AES-GCM key from the ECDH secret, keyed by the hash of the binding data.
    private static Cipher cipher(
            int mode,
            KeyPair local,
            PublicKey remote,
            byte[] iv,
            byte[] binding) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(local.getPrivate());
        agreement.doPhase(remote, true);
        // Both sides reach the same shared secret: the sender from its ephemeral private key and
        // the recipient's public key, the receiver the other way round.
        byte[] shared = agreement.generateSecret();
        byte[] pseudorandomKey = null;
        byte[] cipherKey = null;
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            // HKDF-SHA256 in two steps: extract with the binding's hash as salt and the shared
            // secret as input, then one expand block over the info label and counter byte 1,
            // giving a 32-byte AES-256 key.
            hmac.init(new SecretKeySpec(digest(binding), "HmacSHA256"));
            pseudorandomKey = hmac.doFinal(shared);
            hmac.init(new SecretKeySpec(pseudorandomKey, "HmacSHA256"));
            hmac.update("BigOne Wallet Device Copy".getBytes(StandardCharsets.UTF_8));
            hmac.update((byte) 1);
            cipherKey = hmac.doFinal();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(cipherKey, "AES"), new GCMParameterSpec(128, iv));
            // The binding is also authenticated as AAD, so decryption under any other offer or
            // sender key fails the tag check.
            cipher.updateAAD(binding);
            return cipher;
        } finally {
            // Shared secret and derived keys are wiped even when an earlier step throws.
            NativeWalletVault.wipe(shared);
            NativeWalletVault.wipe(pseudorandomKey);
            NativeWalletVault.wipe(cipherKey);
        }
    }

    /**
     * A new secp256r1 pair per call; nothing keeps it except the caller.
     */
    static KeyPair ephemeral() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(CURVE), RANDOM);
        return generator.generateKeyPair();
    }

    /**
     * Uncompressed SEC1 form: byte 4, then X and Y as 32 bytes each, 65 bytes that encode to 87
     * Base64 characters.
     */
    static String point(KeyPair pair) {
        ECPoint point = ((ECPublicKey) pair.getPublic()).getW();
        byte[] raw = new byte[65];
        raw[0] = 4;
        putCoordinate(point.getAffineX(), raw, 1);
        putCoordinate(point.getAffineY(), raw, 33);
        return encode(raw);
    }

    private static void putCoordinate(BigInteger value, byte[] raw, int offset) {
        byte[] bytes = value.toByteArray();
        // toByteArray may add a sign byte or drop leading zeros: 33 bytes copy the last 32, while
        // 31 bytes land one byte in, leaving a zero pad.
        int sourceOffset = Math.max(0, bytes.length - 32);
        int length = Math.min(32, bytes.length);
        System.arraycopy(bytes, sourceOffset, raw, offset + 32 - length, length);
    }

    private static PublicKey publicKey(String encoded) throws Exception {
        byte[] raw = decode(encoded, 65);
        // Only uncompressed points are accepted.
        if (raw[0] != 4) throw new IOException("Invalid public key in the copy request.");
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec(CURVE));
        ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(raw, 1, 33));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(raw, 33, 65));
        BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
        // Checks y² = x³ + ax + b mod p with both coordinates below p, so a point off the curve is
        // rejected before KeyFactory or ECDH sees it.
        BigInteger right = x.pow(3).add(spec.getCurve().getA().multiply(x)).add(spec.getCurve().getB()).mod(p);
        if (x.compareTo(p) >= 0
                || y.compareTo(p) >= 0
                || !y.pow(2).mod(p).equals(right)) {
            throw new IOException("Invalid public key in the copy request.");
        }
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), spec));
    }

    static String requestId(String code) throws IOException {
        // Surrounding whitespace and the prefix are optional; what remains must be the bare UUID.
        String value = code.trim();
        if (value.startsWith(PREFIX)) value = value.substring(PREFIX.length());
        return uuid(value);
    }

    private static String uuid(String value) throws IOException {
        // Only the hyphenated 8-4-4-4-12 hex form passes; lowercasing makes id comparisons
        // case-insensitive.
        if (!value.matches("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")) {
            throw new IOException("Enter the complete wallet copy request code.");
        }
        return value.toLowerCase(Locale.ROOT);
    }

    private static String encode(byte[] value) {
        return Base64.encodeToString(value, BASE64_FLAGS);
    }

    private static byte[] decode(String value, int expectedBytes) throws IOException {
        // Character count is ceil(bits/6): 12 bytes give 16, 32 give 43, 64 give 86.
        int length = ((expectedBytes * 8) + 5) / 6;
        if (!value.matches("[A-Za-z0-9_-]{" + length + "}")) throw new IOException("Invalid wallet copy data.");
        byte[] decoded = Base64.decode(value, BASE64_FLAGS);
        // Re-encoding must reproduce the input, which rejects strings whose unused trailing bits
        // are not zero.
        if (decoded.length != expectedBytes || !encode(decoded).equals(value)) {
            throw new IOException("Invalid wallet copy data.");
        }
        return decoded;
    }

    private static byte[] digest(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    /**
     * A JSON array of strings gives each field clear bounds, so differently split fields cannot
     * produce the same bytes.
     */
    private static byte[] json(String... fields) {
        JSONArray array = new JSONArray();
        for (String field : fields) array.put(field);
        return array.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Holds the account id and the session cookie it was opened with; any later cookie change
     * makes every call fail.
     */
    record Peer(String accountId, String cookie) {
        static Peer open() throws Exception {
            String cookie = NativeApi.currentWebSessionCookie();
            NativeApi.Session currentSession = NativeApi.webSession(cookie);
            if (currentSession == null) {
                throw new IOException("Sign in to BigOne on both devices first.");
            }
            JSONObject session = currentSession.request("/api/auth/session", null);
            // The account id must be a UUID; an empty or missing field fails here.
            Peer peer = new Peer(uuid(session.optString("bigOneAccountId")), cookie);
            peer.check();
            return peer;
        }

        boolean current() {
            return cookie.equals(NativeApi.currentWebSessionCookie());
        }

        void check() throws IOException {
            if (!current()) throw new IOException("Your BigOne sign-in changed. Start a new copy request.");
        }

        private NativeApi.Session currentSession() throws IOException {
            check();
            NativeApi.Session result = NativeApi.webSession(cookie);
            if (result == null) throw new IOException("Sign in to BigOne again before copying this wallet.");
            return result;
        }

        JSONArray wallets() throws Exception {
            return currentSession().request("/api/account/wallets", null).getJSONArray("wallets");
        }

        /**
         * The action name is added into the caller's object, which is then sent.
         */
        JSONObject relay(String action, JSONObject fields) throws Exception {
            JSONObject response = currentSession()
                    .request(ROUTE, fields.put("action", action));
            // The cookie is checked again after the response, so a reply that arrived after the
            // sign-in changed is discarded.
            check();
            // Any reply without ok set to true is refused.
            if (!response.optBoolean("ok")) throw new IOException("The wallet copy request was not accepted.");
            return response;
        }
    }

    /**
     * A null keyPair marks the request closed; close also wipes the secret, and both accessors
     * read the state under the object's lock.
     */
    static final class Recipient implements AutoCloseable {
        private KeyPair keyPair;
        private final byte[] secret;
        private final Offer offer;

        Recipient(KeyPair keyPair, byte[] secret, Offer offer) {
            this.keyPair = keyPair;
            this.secret = secret;
            this.offer = offer;
        }

        Offer offer() {
            return offer;
        }

        Packet fetch(Peer peer) throws Exception {
            offer.checkExpiry();
            JSONObject response = peer.relay("receive", new JSONObject()
                    .put("id", offer.id())
                    .put("receiverSecret", secretProof()));
            if (!response.has("packet")) throw new IOException("BigOne did not return the copy request status.");
            // A null packet means no approval yet, so callers poll until a packet or an error.
            return response.isNull("packet") ? null : Packet.read(response.getJSONObject("packet"));
        }

        private synchronized String secretProof() throws IOException {
            if (keyPair == null) throw new IOException("This wallet copy request is closed.");
            return encode(secret);
        }

        byte[] decrypt(Packet packet) throws Exception {
            KeyPair current;
            synchronized (this) {
                // Only the key reference is read under the lock; decryption itself runs outside
                // it.
                current = keyPair;
            }
            if (current == null) throw new IOException("This wallet copy request is closed.");
            return openPacket(offer, current, packet);
        }

        @Override
        public synchronized void close() {
            keyPair = null;
            NativeWalletVault.wipe(secret);
        }
    }

    record Offer(String id, String accountId, String wallet, String recipientPublic, long expiresAt) {
        static Offer read(JSONObject value, String expectedAccount) throws Exception {
            String accountId = uuid(value.getString("accountId"));
            if (!expectedAccount.equals(accountId)) throw new IOException("The request is for another BigOne account.");
            String wallet = value.getString("wallet");
            // Called only to validate; a bad address or public key throws and stops the read.
            NativeWalletKeys.decodeAddress(wallet);
            String recipientPublic = value.getString("recipientPublic");
            publicKey(recipientPublic);
            // Fractional seconds become exactly three digits: 05.123456Z becomes 05.123Z, and a
            // bare 05Z becomes 05.000Z.
            String expiry = value.getString("expiresAt").replaceFirst("(\\.\\d{3})\\d+(?=Z|[+-])", "$1")
                    .replaceFirst("(\\d{2}:\\d{2}:\\d{2})(?=Z|[+-])", "$1.000");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
            format.setLenient(false);
            if (!expiry.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}(Z|[+-][0-9]{2}:[0-9]{2})")) {
                throw new IOException("The copy request has an invalid expiry.");
            }
            Offer offer = new Offer(
                    uuid(value.getString("id")),
                    accountId,
                    wallet,
                    recipientPublic,
                    format.parse(expiry).getTime());
            // An offer already past its expiry never leaves read.
            offer.checkExpiry();
            return offer;
        }

        void checkExpiry() throws IOException {
            if (expiresAt <= System.currentTimeMillis()) {
                throw new IOException("This wallet copy request expired. Start a new request.");
            }
        }

        /**
         * Both devices can derive the same 12-digit code from the offer alone; a mismatch means
         * they are not looking at the same request.
         */
        String code() throws Exception {
            byte[] digest = digest(json(CODE_LABEL, id, accountId, wallet, recipientPublic));
            long value = 0;
            // The first 6 digest bytes form a 48-bit big-endian number, reduced mod 10¹² and
            // zero-padded to 12 digits.
            for (int i = 0; i < 6; i++) value = (value << 8) | (digest[i] & 0xff);
            return String.format(Locale.US, "%012d", value % 1_000_000_000_000L);
        }

        byte[] binding(String senderPublic) {
            return json(LABEL, id, accountId, wallet, recipientPublic, senderPublic);
        }

        /**
         * Extends the binding fields with the iv and ciphertext text, in a fixed order both sides
         * share.
         */
        byte[] signedPacket(String senderPublic, String iv, String ciphertext) {
            return json(LABEL, id, accountId, wallet, recipientPublic, senderPublic, iv, ciphertext);
        }
    }

    record Packet(String senderPublic, String iv, String ciphertext, String signature) {
        /**
         * Fields are only read as strings here; their lengths and format are checked by
         * openPacket.
         */
        static Packet read(JSONObject value) throws Exception {
            return new Packet(
                    value.getString("senderPublic"),
                    value.getString("iv"),
                    value.getString("ciphertext"),
                    value.getString("signature"));
        }

        JSONObject jsonBody() throws Exception {
            return new JSONObject()
                    .put("senderPublic", senderPublic)
                    .put("iv", iv)
                    .put("ciphertext", ciphertext)
                    .put("signature", signature);
        }
    }
}
