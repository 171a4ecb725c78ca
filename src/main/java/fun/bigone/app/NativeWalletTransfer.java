/*
 * Builds, checks and sends Solana transfers of native SOL or of a token, using JSON-RPC calls
 * through NativeApi. review() validates the address and amount, reads the accounts involved,
 * builds an unsigned message, checks the fee and balance and simulates it; the returned Review
 * carries that exact message. submit() then signs and sends the reviewed message only if the key
 * still matches the sender, the blockhash window has not nearly run out and the caller's sheet is
 * still open. status() maps a signature's state into a Receipt state of failed, confirmed, pending
 * or unknown.
 */
package fun.bigone.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWalletTransfer {

    static final String SOL_MINT = NativeJupiterSwap.SOL;
    static final String TOKEN = NativeJupiterSwap.TOKEN;
    static final String TOKEN_2022 = NativeJupiterSwap.TOKEN_2022;
    private static final String SYSTEM = "11111111111111111111111111111111";
    private static final String ASSOCIATED_TOKEN = NativeJupiterSwap.ATA;
    private static final int TOKEN_ACCOUNT_SIZE = 165;
    /**
     * The largest unsigned 64-bit value; token amounts above it cannot be written into the 8-byte
     * amount field.
     */
    private static final BigInteger MAX_AMOUNT = new BigInteger("18446744073709551615");

    private NativeWalletTransfer() {}

    /**
     * Accepts only a canonical address: decoding then re-encoding must give the same text, so
     * forms that decode to the same bytes but differ in spelling fail. The bytes must pass a
     * partial curve-point check, and the system program address and the sender's own wallet are
     * rejected.
     */
    static String recipient(String value, String wallet) {
        String recipient = value.trim();
        byte[] bytes = NativeWalletKeys.decodeAddress(recipient);
        if (!NativeWalletKeys.encode(bytes).equals(recipient) || !Ed25519.validatePublicKeyPartial(bytes, 0) || SYSTEM.equals(recipient) || wallet.equals(recipient)) {
            throw new IllegalArgumentException("Enter a different Solana wallet address.");
        }
        return recipient;
    }

    /**
     * Converts a decimal string to base units without rounding; the pattern forbids signs,
     * exponents and a trailing dot. With 6 decimals, "1.5" has scale 1, so it becomes 1500000;
     * "0.0000001" has scale 7 and is rejected, as are "0" and values above MAX_AMOUNT.
     */
    static BigInteger amount(String value, int decimals) {
        if (decimals < 0 || decimals > 18 || !value.matches("(?:[0-9]+(?:\\.[0-9]+)?|\\.[0-9]+)")) {
            throw new IllegalArgumentException("Enter a positive amount using a decimal point.");
        }
        try {
            BigDecimal decimal = new BigDecimal(value);
            if (decimal.scale() <= decimals) {
                BigInteger units = decimal.movePointRight(decimals).toBigIntegerExact();
                if (units.signum() > 0 && units.compareTo(MAX_AMOUNT) <= 0) return units;
            }
        } catch (ArithmeticException ignored) {
        }
        throw new IllegalArgumentException("Enter a positive amount with up to " + decimals + " decimal places.");
    }

    /**
     * Derives the receiving account, then fetches the recipient and, for tokens, the mint, source
     * and destination in one call so their indices match the inspected list. A missing destination
     * adds rent for creating it; a present one must already belong to the recipient for this mint.
     * The fee is quoted for the exact message later signed.
     */
    static Review review(String wallet, String input, String rawAmount, Asset asset) throws Exception {
        String recipient = recipient(input, wallet);
        BigInteger amount = amount(rawAmount, asset.decimals());
        JSONObject commitment = commitment();
        long solBalance = NativeApi.solBalance(wallet);
        String destination = asset.nativeSol() ? recipient : NativeDirectSwap.associatedAddress(recipient, asset.mint());
        if (destination.equals(asset.source())) throw error("Choose a different receiving wallet.");
        JSONArray inspected = new JSONArray().put(recipient);
        if (!asset.nativeSol()) inspected.put(asset.mint()).put(asset.source()).put(destination);
        JSONArray values = ((JSONObject) NativeApi.rpc("getMultipleAccounts", new JSONArray().put(inspected).put(new JSONObject().put("encoding", "base64").put("commitment", "confirmed")))).getJSONArray("value");
        if (values.length() != inspected.length()) throw error("Could not verify the receiving wallet.");
        // An existing recipient must be owned by the system program with zero bytes of data and
        // not be executable; an absent recipient is allowed.
        if (!values.isNull(0)) account(values.getJSONObject(0), SYSTEM, 0);
        long rent = 0L;
        if (!asset.nativeSol()) {
            byte[] mintData = account(values.optJSONObject(1), TOKEN, 82);
            // The mint must be exactly 82 bytes, byte 44 must equal the asset's decimals and byte
            // 45 must be 1.
            if ((mintData[44] & 0xff) != asset.decimals() || mintData[45] != 1) throw error("Unsupported token mint.");
            byte[] mint = NativeWalletKeys.decodeAddress(asset.mint());
            if (tokenBalance(values.optJSONObject(2), mint, NativeWalletKeys.decodeAddress(wallet)).compareTo(amount) < 0) {
                throw error("This token account has insufficient funds.");
            }
            if (values.isNull(3)) {
                rent = ((Number) NativeApi.rpc("getMinimumBalanceForRentExemption", new JSONArray().put(TOKEN_ACCOUNT_SIZE).put(commitment))).longValue();
                // Rent outside 1 to 10,000,000 lamports is treated as an invalid reply.
                if (rent <= 0L || rent > 10_000_000L) throw error("Could not verify token account rent.");
            } else {
                tokenBalance(values.getJSONObject(3), mint, NativeWalletKeys.decodeAddress(recipient));
            }
        }
        JSONObject latest = ((JSONObject) NativeApi.rpc("getLatestBlockhash", new JSONArray().put(commitment))).getJSONObject("value");
        byte[] blockhash = NativeWalletKeys.decodeAddress(latest.getString("blockhash"));
        long lastHeight = latest.getLong("lastValidBlockHeight");
        if (asset.nativeSol() && amount.compareTo(BigInteger.valueOf(solBalance)) > 0) {
            throw error("Insufficient SOL for the amount and network fee.");
        }
        // The SOL amount already passed the balance check above, so it fits in a long.
        long lamports = asset.nativeSol() ? amount.longValue() : 0L;
        byte[] message = asset.nativeSol() ? NativeSolTransfer.message(NativeWalletKeys.decodeAddress(wallet), NativeWalletKeys.decodeAddress(recipient), blockhash, lamports) : splMessage(wallet, recipient, destination, asset, amount, blockhash, rent > 0L);
        long fee = ((JSONObject) NativeApi.rpc("getFeeForMessage", new JSONArray().put(Base64.encodeToString(message, Base64.NO_WRAP)).put(commitment))).getLong("value");
        if (lastHeight <= 0L || fee <= 0L || fee > 100_000L) throw error("Could not verify the current network fee.");
        // The first test keeps the subtraction from going negative. With a balance of 1,000,000,
        // fee 5,000 and rent 0, sending 995,000 passes and 995,001 fails.
        if (solBalance < rent + fee || lamports > solBalance - rent - fee) throw error("Insufficient SOL for the amount and network costs.");
        // Simulated with an all-zero signature; signature verification is disabled for the simulation.
        JSONObject simulation = ((JSONObject) NativeApi.rpc("simulateTransaction", new JSONArray().put(wire(new byte[64], message)).put(new JSONObject().put("encoding", "base64").put("commitment", "confirmed").put("replaceRecentBlockhash", false).put("sigVerify", false)))).getJSONObject("value");
        // A reply without an "err" key counts as a rejection; only an explicit null passes.
        if (!simulation.has("err") || !simulation.isNull("err")) throw error("Network simulation rejected this transfer.");
        return new Review(wallet, recipient, amount, fee, rent, lastHeight, message, asset);
    }

    /**
     * stillOpen is checked before signing and again before sending, so closing the sheet in
     * between sends nothing.
     */
    static Receipt submit(Review review, byte[] key, BooleanSupplier stillOpen) throws Exception {
        if (!review.sender().equals(NativeWalletKeys.address(key))) throw error("The wallet changed.");
        long height = ((Number) NativeApi.rpc("getBlockHeight", new JSONArray().put(commitment()))).longValue();
        // Requiring the height to be more than two blocks below the blockhash's last valid height
        // leaves a margin, e.g. with lastHeight 1000, height 997 passes and 998 fails.
        if (height <= 0L || height >= review.lastHeight() - 2) throw error("This review expired. Review the transfer again.");
        if (!stillOpen.getAsBoolean()) throw error("The wallet closed. Nothing was sent.");
        byte[] signature = NativeWalletKeys.sign(key, review.message());
        String signatureText = NativeWalletKeys.encode(signature);
        final String transferTransaction;
        try {
            transferTransaction = wire(signature, review.message());
        } finally {
            // The local signature array is zeroed once the encoded transaction exists.
            Arrays.fill(signature, (byte) 0);
        }
        if (!stillOpen.getAsBoolean()) throw error("The wallet closed. Nothing was sent.");
        try {
            Object response = NativeApi.rpc("sendTransaction", new JSONArray().put(transferTransaction).put(new JSONObject().put("encoding", "base64").put("skipPreflight", false).put("preflightCommitment", "confirmed").put("maxRetries", 0)));
            // Any reply other than the expected signature, or any error, yields "unknown" with the
            // signature, since the transaction may still have reached the network; callers can
            // later pass it to status().
            if (!signatureText.equals(response)) return new Receipt("unknown", signatureText);
        } catch (Exception ignored) {
            return new Receipt("unknown", signatureText);
        }
        return status(signatureText);
    }

    /**
     * A non-null err means failed, a null err at confirmed or finalized means confirmed, and any
     * other reply, including no entry yet, means pending; an RPC failure gives unknown.
     */
    static Receipt status(String signature) {
        try {
            JSONArray values = ((JSONObject) NativeApi.rpc("getSignatureStatuses", new JSONArray().put(new JSONArray().put(signature)).put(new JSONObject().put("searchTransactionHistory", true)))).getJSONArray("value");
            JSONObject status = values.optJSONObject(0);
            if (status != null && status.has("err")) {
                if (!status.isNull("err")) return new Receipt("failed", signature);
                String confirmation = status.optString("confirmationStatus");
                if (confirmation.equals("confirmed") || confirmation.equals("finalized")) return new Receipt("confirmed", signature);
            }
        } catch (Exception ignored) {
            return new Receipt("unknown", signature);
        }
        return new Receipt("pending", signature);
    }

    /**
     * Lays out a legacy message: a header with one signer and the last size minus 3 accounts
     * read-only (5 of 8 when creating the destination, 2 of 5 otherwise), the account keys, the
     * blockhash, then the instructions. Duplicate accounts are rejected because they would break
     * the fixed index positions.
     */
    private static byte[] splMessage(String wallet, String recipient, String destination, Asset asset, BigInteger amount, byte[] blockhash, boolean createDestination) throws NativeWalletVault.UserError {
        List<String> accounts = createDestination ? Arrays.asList(wallet, asset.source(), destination, asset.mint(), recipient, SYSTEM, TOKEN, ASSOCIATED_TOKEN) : Arrays.asList(wallet, asset.source(), destination, asset.mint(), TOKEN);
        if (new HashSet<>(accounts).size() != accounts.size()) throw error("A transfer account is invalid.");
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        append(message, new byte[]{1, 0, (byte) (accounts.size() - 3), (byte) accounts.size()});
        for (String address : accounts) append(message, NativeWalletKeys.decodeAddress(address));
        append(message, blockhash);
        message.write(createDestination ? 2 : 1);
        if (createDestination) append(message, new byte[]{7, 6, 0, 2, 4, 3, 5, 6, 1, 1});
        byte programIndex = (byte) (createDestination ? 6 : 4);
        append(message, new byte[]{programIndex, 4, 1, 3, 2, 0, 10, 12});
        // The amount's low 64 bits are written little-endian, so values above Long.MAX_VALUE keep
        // their unsigned bytes, followed by one decimals byte.
        append(message, ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).putLong(amount.longValue()).put((byte) asset.decimals()).array());
        return message.toByteArray();
    }

    private static void append(ByteArrayOutputStream stream, byte[] bytes) {
        stream.write(bytes, 0, bytes.length);
    }

    // One signature count byte, the 64-byte signature, then the message.
    private static String wire(byte[] signature, byte[] message) {
        return Base64.encodeToString(ByteBuffer.allocate(65 + message.length).put((byte) 1).put(signature).put(message).array(), Base64.NO_WRAP);
    }

    private static JSONObject commitment() throws Exception {
        return new JSONObject().put("commitment", "confirmed");
    }

    /**
     * The data field is a two-item array of payload and encoding name; the payload must decode to
     * exactly size bytes.
     */
    private static byte[] account(JSONObject account, String owner, int size) throws Exception {
        if (account == null || !owner.equals(account.optString("owner")) || account.getBoolean("executable")) {
            throw error("A receiving wallet or token account is invalid.");
        }
        JSONArray data = account.getJSONArray("data");
        if (!"base64".equals(data.getString(1))) throw error("Could not verify account data.");
        byte[] bytes = Base64.decode(data.getString(0), Base64.DEFAULT);
        if (bytes.length != size) throw error("This account is not supported for transfer.");
        return bytes;
    }

    /**
     * The account must be a 165-byte token account whose first 32 bytes equal the mint, next 32
     * bytes equal the owner and whose byte 108 is 1.
     */
    private static BigInteger tokenBalance(JSONObject account, byte[] mint, byte[] owner) throws Exception {
        byte[] data = account(account, TOKEN, TOKEN_ACCOUNT_SIZE);
        if (!Arrays.equals(Arrays.copyOfRange(data, 0, 32), mint) || !Arrays.equals(Arrays.copyOfRange(data, 32, 64), owner) || data[108] != 1) {
            throw error("The token account is frozen or ownership changed.");
        }
        // Little-endian amount at bytes 64..71, reversed into big-endian order.
        byte[] value = new byte[8];
        for (int index = 0; index < value.length; index++) value[index] = data[71 - index];
        return new BigInteger(1, value);
    }

    private static NativeWalletVault.UserError error(String message) {
        return new NativeWalletVault.UserError(message);
    }

    /**
     * A null source marks native SOL; otherwise source is the sender's token account for this
     * mint.
     */
    record Asset(String mint, String source, int decimals) {
        boolean nativeSol() {
            return source == null;
        }
    }

    /**
     * Holds everything submit() needs, including the exact message bytes whose fee and simulation
     * were checked.
     */
    record Review(String sender, String recipient, BigInteger amount, long fee, long rent, long lastHeight, byte[] message, Asset asset) {}

    record Receipt(String state, String signature) {}
}
