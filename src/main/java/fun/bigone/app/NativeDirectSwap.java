/*
 * Builds, checks and sends a swap through a single Raydium CP pool on Solana mainnet. route turns
 * a quote into a Route after rejecting fees, split or multi-pool plans and loose minimums. prepare
 * reads and decodes the pool account, picks existing token accounts or plans temporary ones, and
 * compiles the message with buildMessage. It then simulates that message and checks the resulting
 * balances before returning a Prepared. submit must come after prepare: it signs that exact stored
 * message and sends it while its blockhash is still valid.
 */
package fun.bigone.app;

import android.util.Base64;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDirectSwap {
    private NativeDirectSwap() {
    }

    /**
     * Base58 addresses that are compared against on-chain owners and written into the account list
     * of every compiled message.
     */
    static final String PROGRAM = "CPMMoo8L3F4NbTegBCKVNunggL7H1ZpdTHKxQB5qKP1C";
    static final String AUTHORITY = "GpMZbSM2GgvTKHJirzeGfMFoaZ8UR2X7F4v8vHTvxFbL";
    static final String TOKEN = NativeJupiterSwap.TOKEN;
    static final String WRAPPED_SOL = NativeJupiterSwap.SOL;
    private static final String SYSTEM = "11111111111111111111111111111111";
    private static final String ASSOCIATED_TOKEN = NativeJupiterSwap.ATA;
    /**
     * Byte size passed to getMinimumBalanceForRentExemption when a token account has to be
     * created.
     */
    private static final int LEGACY_TOKEN_ACCOUNT_SIZE = 165;
    /**
     * Upper bound in lamports on the rent quote; a larger or non-positive answer aborts prepare.
     */
    private static final long MAX_REVIEWED_ACCOUNT_RENT = 5_000_000L;
    /**
     * Eight-byte prefixes: the pool one must open the pool account data, and the swap one opens
     * the swap instruction data.
     */
    private static final byte[] POOL_DISCRIMINATOR = {(byte) 247, (byte) 237, (byte) 227, (byte) 245, (byte) 215, (byte) 195, (byte) 222, 70};
    private static final byte[] SWAP_DISCRIMINATOR = {(byte) 143, (byte) 190, 90, (byte) 218, (byte) 196, 30, 51, (byte) 222};

    /**
     * Returns a Route only for one Raydium CP leg carrying the whole amount, with no fee and a
     * minimum within 2% of the quoted output. BigInteger is used because amounts of up to 19
     * digits times 100 overflow a long. Example: outAmount 1,000,000 needs otherAmountThreshold
     * between 980,000 and 1,000,000; 979,999 fails because 97,999,900 < 98,000,000.
     */
    static Route route(JSONObject quote) throws Exception {
        if (quote.optInt("feeBps", -1) != 0 || quote.optInt("bigOneFeeBps", 0) != 0) throw new IOException("The quoted route includes a fee this app cannot reproduce.");
        var plan = quote.getJSONArray("routePlan");
        if (plan.length() != 1) throw new IOException("This route needs more than one pool.");
        var leg = plan.getJSONObject(0);
        // The leg passes if either field says it takes the full amount; it throws only when both
        // are absent or partial.
        if (leg.optInt("bps", -1) != 10_000 && leg.optInt("percent", -1) != 100)
            throw new IOException("This route splits the swap.");
        var info = leg.getJSONObject("swapInfo");
        String inputMint = address(quote.getString("inputMint")), outputMint = address(quote.getString("outputMint"));
        long input = amount(quote.getString("inAmount")), output = amount(quote.getString("outAmount")),
                minimum = amount(quote.getString("otherAmountThreshold"));
        if (!"Raydium CP".equals(info.optString("label")) || inputMint.equals(outputMint)
                || !inputMint.equals(info.optString("inputMint")) || !outputMint.equals(info.optString("outputMint"))
                || input != amount(info.getString("inAmount")) || output != amount(info.getString("outAmount")) || minimum > output
                || BigInteger.valueOf(minimum).multiply(BigInteger.valueOf(100)).compareTo(BigInteger.valueOf(output)
                .multiply(BigInteger.valueOf(98))) < 0)
            throw new IOException("There is no supported direct route with a verified minimum output.");
        return new Route(address(info.getString("ammKey")), inputMint, outputMint, input, minimum);
    }

    /**
     * Accepts only a 637-byte account that starts with the pool prefix, has bit 4 of byte 329
     * clear, and names TOKEN in key slots 7 and 8. The returned Pool is oriented to the route:
     * when the route sells mint1, vault1 becomes the input vault.
     */
    static Pool decodePool(byte[] data, Route route) throws IOException {
        if (data.length != 637 || !Arrays.equals(POOL_DISCRIMINATOR, Arrays.copyOf(data, 8)) || (data[329] & 4) != 0
                || !TOKEN.equals(key(data, 7)) || !TOKEN.equals(key(data, 8)))
            throw new IOException("Unsupported Raydium pool state.");
        String config = key(data, 0), mint0 = key(data, 5), mint1 = key(data, 6), vault0 = key(data, 2),
                vault1 = key(data, 3), observation = key(data, 9);
        if (mint0.equals(route.inputMint()) && mint1.equals(route.outputMint()))
            return new Pool(config, vault0, vault1, observation);
        if (!mint1.equals(route.inputMint()) || !mint0.equals(route.outputMint()))
            throw new IOException("The pool does not match the quoted mints.");
        return new Pool(config, vault1, vault0, observation);
    }

    /**
     * Plain swap with no wrapping, no temporary source and no created destination.
     */
    static byte[] buildMessage(Route route, Pool pool, String wallet, String source, String destination,
            String blockhash) throws IOException {
        return buildMessage(route, pool, wallet, source, destination, blockhash, 0, false);
    }

    static byte[] buildMessage(Route route, Pool pool, String wallet, String source, String destination,
            String blockhash, long wrap, boolean closeOutput) throws IOException {
        return buildMessage(route, pool, wallet, source, destination, blockhash, wrap, false, closeOutput);
    }

    /**
     * Compiles a legacy Solana message with one signer: the header, the account keys, the
     * blockhash, then instructions in a fixed order. The fixed byte arrays below name accounts by
     * their position in the list, so the order of the list and of the optional entries appended to
     * it must not change. The instruction count written first must match the optional blocks that
     * follow.
     */
    static byte[] buildMessage(Route route, Pool pool, String wallet, String source, String destination,
            String blockhash, long wrap, boolean temporarySource, boolean closeOutput) throws IOException {
        // Wrapping is only allowed when SOL is the input, and it can never exceed the amount being
        // swapped.
        if (route.input() <= 0 || route.minimum() <= 0 || wrap < 0 || wrap > route.input()
                || wrap != 0 && !WRAPPED_SOL.equals(route.inputMint()))
            throw new IOException("Invalid swap amounts.");
        boolean unwrapOutput = closeOutput && WRAPPED_SOL.equals(route.outputMint());
        // The first seven entries are written to and the rest are only read, which is what the
        // header's read-only count of size - 7 encodes.
        List<String> accounts = new ArrayList<>(Arrays.asList(wallet, route.pool(), source, destination,
                pool.inputVault(), pool.outputVault(), pool.observation(), AUTHORITY, pool.config(), TOKEN,
                route.inputMint(), route.outputMint(), PROGRAM));
        if (closeOutput && !associatedAddress(wallet, route.outputMint()).equals(destination))
            throw new IOException("Destination is not the wallet's associated token account.");
        // A temporary source must be the wallet's associated wrapped SOL account funded entirely
        // by wrapping, so wrap equals input and SYSTEM is always appended too.
        if (temporarySource
                && (wrap != route.input() || !WRAPPED_SOL.equals(route.inputMint()) || !associatedAddress(wallet, route.inputMint()).equals(source)))
            throw new IOException("Source is not the wallet's temporary wrapped SOL account.");
        // SYSTEM and ASSOCIATED_TOKEN are only added when needed, so they take positions 13 and 14
        // whenever the instructions that reference them are present.
        if (wrap > 0 || closeOutput) accounts.add(SYSTEM);
        if (temporarySource || closeOutput) accounts.add(ASSOCIATED_TOKEN);
        // Two roles sharing one address would give the fixed position references two meanings for
        // one key.
        if (new HashSet<>(accounts).size() != accounts.size())
            throw new IOException("Duplicate swap account.");
        var out = new ByteArrayOutputStream();
        // The key count fits in one byte because the list never holds more than 15 entries.
        write(out, new byte[] {1, 0, (byte) (accounts.size() - 7), (byte) accounts.size()});
        for (String account : accounts) write(out, NativeWalletKeys.decodeAddress(address(account)));
        write(out, NativeWalletKeys.decodeAddress(address(blockhash)));
        // Instruction count
        out.write(1 + (wrap > 0 ? 2 : 0) + (temporarySource ? 2 : 0) + (closeOutput ? 1 : 0) + (unwrapOutput ? 1 : 0));
        // Creates the destination account before the swap writes to it.
        if (closeOutput) write(out, new byte[] {14, 6, 0, 3, 0, 11, 13, 9, 1, 1});
        if (temporarySource) write(out, new byte[] {14, 6, 0, 2, 0, 10, 13, 9, 1, 1});
        // The wrap data holds a four-byte little-endian tag and then the lamport amount, 12 bytes
        // in all.
        if (wrap > 0) {
            write(out, new byte[] {13, 2, 0, 2, 12});
            write(out, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putLong(wrap).array());
            write(out, new byte[] {9, 1, 2, 1, 17});
        }
        // The swap instruction data is 24 bytes: the eight-byte swap prefix followed by input and
        // minimum as little-endian longs.
        write(out, new byte[] {12, 13, 0, 7, 8, 1, 2, 3, 4, 5, 9, 9, 10, 11, 6, 24});
        write(out, ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put(SWAP_DISCRIMINATOR)
                .putLong(route.input()).putLong(route.minimum()).array());
        // These closing instructions come after the swap so the temporary accounts are emptied
        // only once the swap has used them.
        if (temporarySource) write(out, new byte[] {9, 3, 2, 0, 0, 1, 9});
        if (unwrapOutput) write(out, new byte[] {9, 3, 3, 0, 0, 1, 9});
        return out.toByteArray();
    }

    /**
     * Each RPC reads at confirmed commitment. The order matters: the fee is quoted for the final
     * message, and the simulation runs on that same message, so any change to the accounts or the
     * wrap requires rebuilding it.
     */
    static Prepared prepare(Route route, String wallet) throws Exception {
        if (!"5eykt4UsFv8P8NJdTREpY1vzqKqZKvdpKuc147dw2N9d".equals(NativeApi.rpc("getGenesisHash", new JSONArray())))
            throw new IOException("The swap requires Solana mainnet.");
        var confirmed = new JSONObject().put("commitment", "confirmed");
        var accountInfo = value("getAccountInfo", new JSONArray().put(route.pool()).put(
                new JSONObject().put("encoding", "base64").put("commitment", "confirmed")));
        if (!PROGRAM.equals(accountInfo.optString("owner")) || accountInfo.optBoolean("executable"))
            throw new IOException("The selected pool is not owned by Raydium.");
        var encodedData = accountInfo.getJSONArray("data");
        // A 637-byte pool encodes to 852 base64 characters, so 900 leaves room for padding and
        // rejects larger accounts before decoding.
        if (!"base64".equals(encodedData.optString(1)) || encodedData.getString(0).length() > 900)
            throw new IOException("Unsupported pool account encoding.");
        Pool pool = decodePool(Base64.decode(encodedData.getString(0), Base64.DEFAULT), route);
        boolean wraps = WRAPPED_SOL.equals(route.inputMint());
        // When SOL is the input, any wrapped balance counts, because the shortfall is wrapped.
        // Other inputs need one account already holding the full amount.
        TokenAccount source = findOwnedAccount(wallet, route.inputMint(), wraps ? 0 : route.input());
        boolean wrappedSource = source == null && wraps;
        if (wrappedSource) source = unusedAssociatedAccount(wallet, route.inputMint());
        if (source == null)
            throw new IOException("An existing source token account with enough funds is required.");
        // Example: input 1,000,000 with 400,000 already wrapped gives wrap 600,000; a balance of
        // 1,200,000 gives 0.
        long wrap = wraps ? Math.max(0, route.input() - source.amount()) : 0;
        TokenAccount destination = findOwnedAccount(wallet, route.outputMint(), 0);
        // With no existing output account, the associated one is created; it is closed again only
        // when the output is wrapped SOL.
        boolean closeOutput = destination == null;
        if (closeOutput) destination = unusedAssociatedAccount(wallet, route.outputMint());
        long tokenRent = wrappedSource || closeOutput ? ((Number) NativeApi.rpc("getMinimumBalanceForRentExemption",
                new JSONArray().put(LEGACY_TOKEN_ACCOUNT_SIZE).put(confirmed))).longValue() : 0;
        if (wrappedSource || closeOutput)
            if (tokenRent <= 0 || tokenRent > MAX_REVIEWED_ACCOUNT_RENT)
                throw new IOException("The token account rent could not be verified.");
        // Counts rent for each account this message creates: zero, one or two.
        long accountRent = tokenRent * ((wrappedSource ? 1 : 0) + (closeOutput ? 1 : 0));
        JSONObject blockhash = value("getLatestBlockhash", new JSONArray().put(confirmed));
        byte[] message = buildMessage(route, pool, wallet, source.address(), destination.address(),
                blockhash.getString("blockhash"), wrap, wrappedSource, closeOutput);
        long fee = ((JSONObject) NativeApi.rpc("getFeeForMessage", new JSONArray()
                .put(Base64.encodeToString(message, Base64.NO_WRAP)).put(confirmed))).getLong("value");
        if (fee <= 0 || fee > 100_000) throw new IOException("The network fee could not be verified.");
        long walletBefore = NativeApi.solBalance(wallet);
        // The two comparisons together require before ≥ fee + rent + wrap while avoiding overflow
        // in the sum.
        if (walletBefore < fee + accountRent || walletBefore - fee - accountRent < wrap)
            throw new IOException("The wallet has insufficient SOL for this swap.");
        // The zero 64-byte signature is accepted only because sigVerify is false; the simulation
        // reports the post-swap state of source, destination and wallet in that order.
        JSONObject simulation = value("simulateTransaction", new JSONArray().put(wire(message, new byte[64]))
                .put(new JSONObject().put("encoding", "base64").put("commitment", "confirmed")
                        .put("sigVerify", false).put("replaceRecentBlockhash", false).put("accounts",
                                new JSONObject().put("encoding", "jsonParsed").put("addresses",
                                        new JSONArray().put(source.address()).put(destination.address()).put(wallet)))));
        if (!simulation.has("err") || !simulation.isNull("err"))
            throw new IOException("The swap did not pass simulation.");
        var states = simulation.getJSONArray("accounts");
        if (states.length() != 3)
            throw new IOException("The simulated account list did not match the reviewed swap.");
        JSONObject walletAfter = states.getJSONObject(2);
        long walletLamports = walletAfter.getLong("lamports");
        boolean nativeOutput = closeOutput && WRAPPED_SOL.equals(route.outputMint());
        // Non-native output: the wallet may lose only the wrap, the kept destination's rent and at
        // most the fee, and the destination must gain at least the minimum. Native output is
        // checked by matchesNativeOutput, because the closed destination returns its rent and the
        // SOL it received.
        boolean balancesOk = nativeOutput
                ? matchesNativeOutput(isClosedAccount(states, 1), walletLamports, walletBefore, fee, route.minimum())
                : walletLamports >= walletBefore - wrap - (closeOutput ? tokenRent : 0) - fee
                && walletLamports <= walletBefore - wrap - (closeOutput ? tokenRent : 0)
                && token(states.getJSONObject(1), wallet, route.outputMint()) - destination.amount() >= route.minimum();
        // Existing source: balance after equals balance + wrap − input. Example: 400,000 + 600,000
        // − 1,000,000 = 0.
        boolean sourceOk = wrappedSource ? isClosedAccount(states, 0)
                : token(states.getJSONObject(0), wallet, route.inputMint()) == source.amount() - (route.input() - wrap);
        if (!SYSTEM.equals(walletAfter.optString("owner")) || walletAfter.optBoolean("executable")
                || !sourceOk || !balancesOk)
            throw new IOException("Simulated balances did not match the reviewed swap.");
        return new Prepared(route, wallet, source.address(), destination.address(), fee, wrap, accountRent,
                wrappedSource, nativeOutput, blockhash.getLong("lastValidBlockHeight"), message);
    }

    /**
     * Treats a missing entry, or a system-owned account with zero lamports and empty data, as
     * closed.
     */
    private static boolean isClosedAccount(JSONArray values, int index) throws Exception {
        if (values.isNull(index)) return true;
        JSONObject account = values.getJSONObject(index);
        var encoded = account.optJSONArray("data");
        return SYSTEM.equals(account.optString("owner")) && account.getLong("lamports") == 0
                && !account.getBoolean("executable") && encoded != null && encoded.length() == 2
                && encoded.getString(0).isEmpty();
    }

    /**
     * Any error from sendTransaction, including a mismatched returned signature, becomes
     * SubmissionUnknown carrying the signature. The transaction may still have landed, so callers
     * can look it up by that signature.
     */
    static String submit(Prepared prepared, byte[] privateKey) throws Exception {
        if (!prepared.wallet().equals(NativeWalletKeys.address(privateKey)))
            throw new IOException("The wallet changed.");
        long height = ((Number) NativeApi.rpc("getBlockHeight", new JSONArray()
                .put(new JSONObject().put("commitment", "confirmed")))).longValue();
        // Stops two blocks short of lastValidBlockHeight so the blockhash does not expire in
        // transit.
        if (height <= 0 || height >= prepared.lastHeight() - 2)
            throw new IOException("This swap review expired.");
        byte[] signed = NativeWalletKeys.sign(privateKey, prepared.message());
        String signature = NativeWalletKeys.encode(signed);
        try {
            var returned = NativeApi.rpc("sendTransaction", new JSONArray()
                    .put(wire(prepared.message(), signed)).put(new JSONObject().put("encoding", "base64")
                            .put("skipPreflight", false)
                            .put("preflightCommitment", "confirmed").put("maxRetries", 0)));
            if (!signature.equals(returned)) throw new IOException("Unexpected transaction signature.");
        } catch (Exception error) {
            throw new SubmissionUnknown(signature);
        } finally {
            // Runs on both success and failure, so the signature buffer is zeroed in either case.
            Arrays.fill(signed, (byte) 0);
        }
        return signature;
    }

    /**
     * Accepts the associated address only when getAccountInfo reports a null value, meaning
     * nothing exists there yet; the result starts at amount 0.
     */
    private static TokenAccount unusedAssociatedAccount(String wallet, String mint) throws Exception {
        String account = associatedAddress(wallet, mint);
        JSONObject info = (JSONObject) NativeApi.rpc("getAccountInfo", new JSONArray().put(account).put(
                new JSONObject().put("encoding", "base64").put("commitment", "confirmed")));
        if (!info.has("value") || !info.isNull("value"))
            throw new IOException("The associated token account already exists in an unsupported state.");
        return new TokenAccount(account, 0);
    }

    /**
     * Seeds are hashed in order: owner, token program, mint, bump byte, associated program,
     * marker. digest() resets the MessageDigest, so each bump starts from an empty hash.
     */
    static String associatedAddress(String wallet, String mint) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] owner = NativeWalletKeys.decodeAddress(wallet), tokenProgram = NativeWalletKeys.decodeAddress(TOKEN),
                    mintBytes = NativeWalletKeys.decodeAddress(mint),
                    associatedProgram = NativeWalletKeys.decodeAddress(ASSOCIATED_TOKEN),
                    marker = "ProgramDerivedAddress".getBytes(StandardCharsets.US_ASCII);
            // Program-derived address: first bump seed whose hash is not a valid curve point
            for (int nonce = 255; nonce >= 0; nonce--) {
                digest.update(owner);
                digest.update(tokenProgram);
                digest.update(mintBytes);
                digest.update((byte) nonce);
                digest.update(associatedProgram);
                byte[] candidate = digest.digest(marker);
                if (!Ed25519.validatePublicKeyPartial(candidate, 0)) return NativeWalletKeys.encode(candidate);
            }
            throw new IOException("Could not derive the associated token account.");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("Could not derive the associated token account.", error);
        }
    }

    /**
     * Entries that fail token's ownership, mint or state checks are skipped silently. The first
     * remaining account holding at least minimum is returned, or null if none qualifies.
     */
    private static TokenAccount findOwnedAccount(String wallet, String mint,
            long minimum) throws Exception {
        JSONArray values = ((JSONObject) NativeApi.rpc("getTokenAccountsByOwner", new JSONArray().put(wallet)
                .put(new JSONObject().put("mint", mint)).put(new JSONObject().put("encoding", "jsonParsed")
                        .put("commitment", "confirmed")))).getJSONArray("value");
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index);
            try {
                long amount = token(value.getJSONObject("account"), wallet, mint);
                if (amount >= minimum)
                    return new TokenAccount(address(value.getString("pubkey")), amount);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Rejects accounts not owned by TOKEN, parsed as another type, held by another wallet, for
     * another mint or not initialized. The native flag must be set exactly when the mint is
     * wrapped SOL.
     */
    private static long token(JSONObject account, String wallet, String mint) throws Exception {
        if (!TOKEN.equals(account.optString("owner"))
                || account.optBoolean("executable")) throw new IOException("Unsupported token program.");
        JSONObject parsed = account.getJSONObject("data").getJSONObject("parsed");
        JSONObject info = parsed.getJSONObject("info");
        if (!"account".equals(parsed.optString("type")) || !wallet.equals(info.optString("owner"))
                || !mint.equals(info.optString("mint")) || !"initialized".equals(info.optString("state"))
                || WRAPPED_SOL.equals(mint) != info.optBoolean("isNative"))
            throw new IOException("Token account ownership or state changed.");
        String raw = info.getJSONObject("tokenAmount").getString("amount");
        // Zero is handled here because amount rejects "0".
        return "0".equals(raw) ? 0 : amount(raw);
    }

    private static void write(ByteArrayOutputStream output, byte[] bytes) {
        output.write(bytes, 0, bytes.length);
    }

    /**
     * Unwraps the value field of an RPC result and fails if it is not an object.
     */
    private static JSONObject value(String method, JSONArray params) throws Exception {
        return ((JSONObject) NativeApi.rpc(method, params)).getJSONObject("value");
    }

    /**
     * Slots are 32-byte keys after the 8-byte prefix; index 5, for example, reads bytes 168 to
     * 199.
     */
    private static String key(byte[] data, int index) {
        return NativeWalletKeys.encode(Arrays.copyOfRange(data, 8 + index * 32, 8 + (index + 1) * 32));
    }

    // Serialized transaction: one signature, the signature bytes, then the message
    private static String wire(byte[] message, byte[] signature) {
        // The 65 extra bytes are the one-byte signature count plus the signature.
        return Base64.encodeToString(ByteBuffer.allocate(message.length + 65).put((byte) 1)
                .put(signature).put(message).array(), Base64.NO_WRAP);
    }

    /**
     * Rejects zero, signs, leading zeros and more than 19 digits; a 19-digit value above
     * Long.MAX_VALUE still fails in parseLong.
     */
    private static long amount(String raw) {
        if (!raw.matches("[1-9][0-9]{0,18}")) throw new IllegalArgumentException("Invalid raw amount.");
        return Long.parseLong(raw);
    }

    /**
     * Runs the string through decodeAddress as a check and returns it unchanged.
     */
    private static String address(String value) {
        NativeWalletKeys.decodeAddress(value);
        return value;
    }

    /**
     * Example: before 10,000,000, fee 5,000 and minimum 1,000,000 need the account closed and
     * after ≥ 10,995,000.
     */
    static boolean matchesNativeOutput(boolean closed, long after, long before, long fee, long minimum) {
        long expected = before - fee;
        return closed && after >= expected && after - expected >= minimum;
    }

    record Route(String pool, String inputMint, String outputMint, long input, long minimum) {
    }

    /**
     * Vaults are already oriented by decodePool, so inputVault holds the mint being sold.
     */
    record Pool(String config, String inputVault, String outputVault, String observation) {
    }

    private record TokenAccount(String address, long amount) {
    }

    /**
     * Everything submit needs plus the reviewed figures; message is the exact compiled message
     * that was simulated and will be signed.
     */
    record Prepared(Route route, String wallet, String source, String destination, long fee, long wrap,
                    long rent, boolean temporarySource, boolean unwrapOutput, long lastHeight, byte[] message) {
    }

    /**
     * Raised when sending failed or gave an unexpected result after signing; signature identifies
     * the transaction that may still confirm.
     */
    static final class SubmissionUnknown extends IOException {
        final String signature;

        SubmissionUnknown(String signature) {
            super("Swap submission could not be confirmed.");
            this.signature = signature;
        }
    }
}
