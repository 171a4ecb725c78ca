/*
 * Stand-in for the Solana cluster behind the backend's JSON-RPC proxy (POST /api/rpc): a small
 * in-memory ledger of accounts (lamports, owning program, data bytes as the programs lay them out),
 * SPL token mints and token accounts under Token and Token-2022, blocks with their blockhashes,
 * landed signatures with their status, and a per-address record of transactions. sendTransaction
 * decodes the legacy or version-0 message (loading the addresses its lookup tables name), verifies
 * every Ed25519 signature, charges the fee and runs the instructions through the programs below on
 * a copy of the state, which it keeps only when all of them succeed; simulateTransaction reports
 * that run as the cluster does (fee, balances, token balances, loaded addresses, the instructions
 * programs invoked). Blocks are made by transactions and by advance(); a transaction is processed
 * in its own block, confirmed once a later block exists and finalized 32 blocks on.
 */
package fun.bigone.standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Ledger {
    public static final String SYSTEM = "11111111111111111111111111111111";
    public static final String TOKEN = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA";
    public static final String TOKEN_2022 = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb";
    public static final String ASSOCIATED_TOKEN = "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL";
    public static final String NATIVE_MINT = "So11111111111111111111111111111111111111112";
    public static final String LOOKUP = "AddressLookupTab1e1111111111111111111111111";
    /** Mainnet's genesis hash: the cluster this stands in for, and the hash of block 0. */
    public static final String GENESIS = "5eykt4UsFv8P8NJdTREpY1vzqKqZKvdpKuc147dw2N9d";
    public static final long FEE_PER_SIGNATURE = 5_000;
    public static final int MINT_SIZE = 82;
    public static final int TOKEN_ACCOUNT_SIZE = 165;
    static final int BLOCKHASH_LIFETIME = 150;
    private static final BigInteger P = BigInteger.TWO.pow(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    /** One account: lamports, the program that owns it, and its data. */
    public static final class Account {
        public long lamports;
        public String owner;
        public byte[] data;
        public boolean executable;

        public Account(long lamports, String owner, byte[] data) {
            this.lamports = lamports;
            this.owner = owner;
            this.data = data;
        }

        Account copy() {
            Account copy = new Account(lamports, owner, data.clone());
            copy.executable = executable;
            return copy;
        }
    }

    /** A JSON-RPC method: params in, the result out (JSONObject.NULL for null). */
    public interface Method {
        Object call(JSONArray params) throws Exception;
    }

    /** A JSON-RPC error answer. */
    public static final class RpcError extends Exception {
        final int code;
        final Object data;

        public RpcError(int code, String message, Object data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    /** A transaction error, carrying the cluster's JSON for it (e.g. {"InstructionError":[0,{"Custom":1}]}). */
    public static final class Failure extends Exception {
        public final Object err;

        Failure(Object err, String message) {
            super(message);
            this.err = err;
        }

        Failure(String err) {
            this(err, err);
        }

        /** An error of the instruction at the given index, with the message the cluster logs for it. */
        public static Failure at(int instruction, Object error) {
            return new Failure(object("InstructionError", new JSONArray().put(instruction).put(error)), error instanceof JSONObject custom
                    ? "custom program error: 0x" + Integer.toHexString(custom.optInt("Custom")) : String.valueOf(error));
        }

        public static Object custom(int code) {
            return object("Custom", code);
        }
    }

    /** A one-member JSON object. */
    static JSONObject object(String name, Object value) {
        try {
            return new JSONObject().put(name, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /** An on-chain program: runs one instruction against the run's working state. */
    public interface Program {
        void execute(Run run, Instruction instruction) throws Failure;
    }

    /** A decoded transaction: signatures, then the legacy or version-0 message and its parts. */
    public static final class Transaction {
        public final List<byte[]> signatures = new ArrayList<>();
        public final byte[] message;
        public final int required, readonlySigned, readonlyUnsigned;
        /** The static keys, then (once loaded) the lookup tables' writable and read-only addresses. */
        public final List<String> keys = new ArrayList<>();
        public final String blockhash;
        public final List<Instruction> instructions = new ArrayList<>();
        /** Version 0 only: each table's address, writable and read-only indexes. */
        final List<byte[][]> lookups = new ArrayList<>();
        final int statics;
        int loadedWritable;

        Transaction(byte[] wire, boolean withSignatures) throws RpcError {
            try {
                ByteBuffer in = ByteBuffer.wrap(wire);
                if (withSignatures) {
                    for (int count = compact(in); count > 0; count--) signatures.add(take(in, 64));
                }
                message = Arrays.copyOfRange(wire, in.position(), wire.length);
                boolean versioned = (in.get(in.position()) & 0xff) == 0x80;
                if (versioned) in.get();
                else if ((in.get(in.position()) & 0x80) != 0) throw new RpcError(-32602, "invalid transaction: only legacy and version 0 messages are supported", null);
                required = in.get() & 0xff;
                readonlySigned = in.get() & 0xff;
                readonlyUnsigned = in.get() & 0xff;
                for (int count = compact(in); count > 0; count--) keys.add(base58(take(in, 32)));
                statics = keys.size();
                blockhash = base58(take(in, 32));
                for (int count = compact(in); count > 0; count--) {
                    int program = in.get() & 0xff;
                    int[] accounts = new int[compact(in)];
                    for (int index = 0; index < accounts.length; index++) accounts[index] = in.get() & 0xff;
                    instructions.add(new Instruction(instructions.size(), program, accounts, take(in, compact(in))));
                }
                int loaded = 0;
                for (int count = versioned ? compact(in) : 0; count > 0; count--) {
                    byte[][] lookup = {take(in, 32), take(in, compact(in)), take(in, compact(in))};
                    lookups.add(lookup);
                    loadedWritable += lookup[1].length;
                    loaded += lookup[1].length + lookup[2].length;
                }
                boolean sane = !in.hasRemaining() && required > 0 && required <= keys.size()
                        && readonlySigned < required && readonlyUnsigned <= keys.size() - required
                        && new LinkedHashSet<>(keys).size() == keys.size()
                        && (!withSignatures || signatures.size() == required);
                for (Instruction instruction : instructions) {
                    sane &= instruction.program > 0 && instruction.program < statics;
                    for (int account : instruction.accounts) sane &= account < statics + loaded;
                }
                if (!sane) throw new RpcError(-32602, "invalid transaction: Transaction failed to sanitize accounts offsets correctly", null);
            } catch (RuntimeException error) {
                throw new RpcError(-32602, "failed to deserialize solana_sdk::transaction::Transaction: io error: unexpected end of file", null);
            }
        }

        public boolean signer(int index) {
            return index < required;
        }

        public boolean writable(int index) {
            return index < required ? index < required - readonlySigned
                    : index < statics ? index < statics - readonlyUnsigned : index < statics + loadedWritable;
        }

        private static int compact(ByteBuffer in) {
            int value = 0;
            for (int shift = 0; ; shift += 7) {
                int part = in.get() & 0xff;
                value |= (part & 0x7f) << shift;
                if ((part & 0x80) == 0) return value;
            }
        }

        private static byte[] take(ByteBuffer in, int length) {
            byte[] bytes = new byte[length];
            in.get(bytes);
            return bytes;
        }
    }

    /** One instruction: its position, the program's key index, the account key indexes and data. */
    public record Instruction(int index, int program, int[] accounts, byte[] data) {}

    /** One transaction's execution over a working copy of the accounts it touches. */
    public final class Run {
        public final Transaction transaction;
        final Map<String, Account> working = new HashMap<>();
        final List<String> logs = new ArrayList<>();
        /** The transaction's error, null when it succeeds. */
        Object err;
        String message;
        /** Whether the fee was charged, so the transaction lands even when it fails. */
        boolean lands;
        /** The instructions programs invoked, by the index of the top-level instruction that ran them. */
        final Map<Integer, JSONArray> inner = new TreeMap<>();

        Run(Transaction transaction) {
            this.transaction = transaction;
        }

        /** The instruction's n-th account key; a missing one fails the instruction. */
        public String key(Instruction instruction, int n) throws Failure {
            if (n >= instruction.accounts.length) throw Failure.at(instruction.index, "NotEnoughAccountKeys");
            return transaction.keys.get(instruction.accounts[n]);
        }

        public boolean signed(Instruction instruction, int n) throws Failure {
            key(instruction, n);
            return transaction.signer(instruction.accounts[n]);
        }

        /** The working copy of an address's account, or null when it holds nothing. */
        public Account read(String address) {
            Account account = working.computeIfAbsent(address, key -> {
                Account held = accounts.get(key);
                return held == null ? new Account(0, SYSTEM, new byte[0]) : held.copy();
            });
            return account.lamports == 0 && SYSTEM.equals(account.owner) && account.data.length == 0 ? null : account;
        }

        /** The n-th account of the instruction to change, empty when new; it must be writable. */
        public Account write(Instruction instruction, int n) throws Failure {
            String key = key(instruction, n);
            if (!transaction.writable(instruction.accounts[n])) throw Failure.at(instruction.index, "ReadonlyDataModified");
            read(key);
            return working.get(key);
        }

        /** Records an instruction that a program invokes while running the given top-level one. */
        public void invoked(Instruction instruction, String program, List<String> accounts, byte[] data) {
            JSONArray indexes = new JSONArray();
            for (String account : accounts) indexes.put(transaction.keys.indexOf(account));
            try {
                inner.computeIfAbsent(instruction.index, index -> new JSONArray()).put(new JSONObject()
                        .put("programIdIndex", transaction.keys.indexOf(program)).put("accounts", indexes)
                        .put("data", base58(data)).put("stackHeight", 2));
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    private record Landed(long slot, long blockTime, Object err) {}

    private final Map<String, Method> methods = new LinkedHashMap<>();
    private final Map<String, Program> programs = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Long> blockhashes = new HashMap<>();
    private final Map<String, Landed> signatures = new HashMap<>();
    private final Map<String, List<JSONObject>> activity = new HashMap<>();
    private final Backend backend;
    String tip = GENESIS;
    long height;

    Ledger(Backend backend) {
        this.backend = backend;
        blockhashes.put(GENESIS, 0L);
        produce(new ArrayList<>());
        // The cluster's Token and associated-token programs are owned by the older non-upgradeable
        // loader (BPFLoader2111111111111111111111111111111111), with their code held in the
        // account itself. Here every program account has no data, and the three non-system ones
        // are owned by the upgradeable loader. On the cluster, an account owned by the upgradeable
        // loader holds 36 bytes naming its program-data account. The 1,141,440 lamports given here
        // are the rent for those 36 bytes.
        for (String program : List.of(SYSTEM, TOKEN, TOKEN_2022, ASSOCIATED_TOKEN)) {
            Account account = new Account(1_141_440, SYSTEM.equals(program) ? "NativeLoader1111111111111111111111111111111"
                    : "BPFLoaderUpgradeab1e11111111111111111111111", new byte[0]);
            account.executable = true;
            accounts.put(program, account);
        }
        programs.put(SYSTEM, this::system);
        programs.put(TOKEN, this::token);
        programs.put(TOKEN_2022, this::token);
        programs.put(ASSOCIATED_TOKEN, this::associatedToken);
        method("getGenesisHash", params -> GENESIS);
        method("getBlockHeight", params -> height);
        method("getBalance", params -> context(lamports(address(params.getString(0)))));
        method("getMinimumBalanceForRentExemption", params -> rent(params.getInt(0)));
        method("getLatestBlockhash", params -> context(new JSONObject().put("blockhash", tip)
                .put("lastValidBlockHeight", height + BLOCKHASH_LIFETIME)));
        method("isBlockhashValid", params -> context(fresh(params.getString(0))));
        method("getMultipleAccounts", params -> {
            JSONArray values = new JSONArray();
            String encoding = config(params, 1).optString("encoding", "base64");
            JSONObject slice = config(params, 1).optJSONObject("dataSlice");
            JSONArray addresses = params.getJSONArray(0);
            for (int index = 0; index < addresses.length(); index++) {
                Object value = encode(accounts.get(address(addresses.getString(index))), encoding);
                if (slice != null && value instanceof JSONObject account && account.get("data") instanceof JSONArray data) {
                    byte[] bytes = Base64.getDecoder().decode(data.getString(0));
                    int from = Math.min(slice.getInt("offset"), bytes.length);
                    data.put(0, Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + slice.getInt("length")))));
                }
                values.put(value);
            }
            return context(values);
        });
        // The cluster honours dataSlice in getAccountInfo as well. This stub applies it only in
        // getMultipleAccounts and here always returns the whole data.
        method("getAccountInfo", params -> context(encode(accounts.get(address(params.getString(0))),
                config(params, 1).optString("encoding", "base64"))));
        method("getTokenAccountsByOwner", this::tokenAccountsByOwner);
        method("getFeeForMessage", params -> {
            Transaction message = new Transaction(Base64.getDecoder().decode(params.getString(0)), false);
            return context(fresh(message.blockhash) ? fee(message) : JSONObject.NULL);
        });
        method("simulateTransaction", params -> {
            JSONObject config = config(params, 1);
            Transaction transaction = decode(params.getString(0), config.optString("encoding", "base58"));
            if (config.optBoolean("sigVerify", false)) verify(transaction);
            Run run = simulate(transaction, config.optBoolean("replaceRecentBlockhash", false));
            JSONObject wanted = config.optJSONObject("accounts");
            JSONArray after = wanted == null || run.err != null ? null : new JSONArray();
            for (int index = 0; after != null && index < wanted.getJSONArray("addresses").length(); index++) {
                after.put(encode(run.read(address(wanted.getJSONArray("addresses").getString(index))), wanted.optString("encoding", "base64")));
            }
            JSONArray preBalances = new JSONArray(), postBalances = new JSONArray(), preTokens = new JSONArray(), postTokens = new JSONArray();
            for (int index = 0; index < transaction.keys.size(); index++) {
                Account before = accounts.get(transaction.keys.get(index)), now = run.err == null ? run.read(transaction.keys.get(index)) : before;
                preBalances.put(before == null ? 0 : before.lamports);
                postBalances.put(now == null ? 0 : now.lamports);
                if (before != null && isTokenAccount(before)) preTokens.put(tokenBalance(index, before));
                if (now != null && isTokenAccount(now)) postTokens.put(tokenBalance(index, now));
            }
            int loaded = transaction.statics + transaction.loadedWritable;
            // The cluster's simulation result also carries unitsConsumed and returnData, plus
            // replacementBlockhash when replaceRecentBlockhash is set. Its logs include the
            // "consumed N of M compute units" lines. This stub builds none of these.
            JSONObject result = new JSONObject().put("err", run.err == null ? JSONObject.NULL : run.err)
                    .put("logs", new JSONArray(run.logs)).put("accounts", after == null ? JSONObject.NULL : after)
                    .put("fee", fee(transaction)).put("preBalances", preBalances).put("postBalances", postBalances)
                    .put("preTokenBalances", preTokens).put("postTokenBalances", postTokens)
                    .put("loadedAddresses", new JSONObject()
                            .put("writable", new JSONArray(transaction.keys.subList(transaction.statics, loaded)))
                            .put("readonly", new JSONArray(transaction.keys.subList(loaded, transaction.keys.size()))));
            if (config.optBoolean("innerInstructions", false)) {
                JSONArray groups = new JSONArray();
                for (Map.Entry<Integer, JSONArray> group : run.inner.entrySet())
                    groups.put(new JSONObject().put("index", group.getKey()).put("instructions", group.getValue()));
                result.put("innerInstructions", groups);
            }
            return context(result);
        });
        method("sendTransaction", params -> {
            JSONObject config = config(params, 1);
            return send(decode(params.getString(0), config.optString("encoding", "base58")), config.optBoolean("skipPreflight", false));
        });
        method("getSignatureStatuses", params -> {
            JSONArray values = new JSONArray();
            JSONArray asked = params.getJSONArray(0);
            for (int index = 0; index < asked.length(); index++) {
                Landed landed = signatures.get(asked.getString(index));
                if (landed == null) {
                    values.put(JSONObject.NULL);
                    continue;
                }
                // The cluster marks a signature confirmed once a supermajority has voted on its
                // block, and finalized once that block is rooted. Here depth alone decides:
                // processed in its own block, confirmed as soon as any later block exists, and
                // finalized 32 blocks on.
                long depth = height - landed.slot;
                Object err = landed.err == null ? JSONObject.NULL : landed.err;
                values.put(new JSONObject().put("slot", landed.slot).put("err", err)
                        .put("confirmations", depth >= 32 ? JSONObject.NULL : (Object) depth)
                        .put("status", new JSONObject().put(landed.err == null ? "Ok" : "Err", err))
                        .put("confirmationStatus", depth >= 32 ? "finalized" : depth > 0 ? "confirmed" : "processed"));
            }
            return context(values);
        });
        backend.route("POST", "/api/rpc", this::rpc);
    }

    // ---- What tests and other areas use ----

    /** Adds (or with another area's handler, replaces) a JSON-RPC method. */
    public synchronized void method(String name, Method handler) {
        methods.put(name, handler);
    }

    /** Adds an on-chain program under its id. */
    public synchronized void program(String id, Program program) {
        programs.put(id, program);
    }

    /** Puts an account (another area's program state) at the address. */
    public synchronized void put(String address, Account account) {
        accounts.put(address, account);
    }

    /** Raw units held by the token account at the address (0 when there is none). */
    public synchronized long tokenAmount(String address) {
        Account account = accounts.get(address);
        return account != null && isTokenAccount(account) ? amount(account) : 0;
    }

    /** Credits lamports to an address, making a system account when it has none. */
    public synchronized void fund(String address, long lamports) {
        accounts.computeIfAbsent(address, key -> new Account(0, SYSTEM, new byte[0])).lamports += lamports;
    }

    /** Makes a new mint with the given decimals under Token or Token-2022; returns its address. */
    public synchronized String createMint(int decimals, boolean token2022) {
        byte[] key = new byte[32];
        backend.random.nextBytes(key);
        String mint = base58(key);
        ByteBuffer data = ByteBuffer.allocate(MINT_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(0).position(44);
        data.put((byte) decimals).put((byte) 1);
        accounts.put(mint, new Account(rent(MINT_SIZE), token2022 ? TOKEN_2022 : TOKEN, data.array()));
        return mint;
    }

    /** Mints raw units to the owner's associated token account, making it when missing; returns its address. */
    public synchronized String mintTo(String owner, String mint, long amount) {
        Account mintAccount = accounts.get(mint);
        String address = associatedAddress(owner, mint);
        Account account = accounts.computeIfAbsent(address, key -> tokenAccount(owner, mint, mintAccount.owner, rent(tokenSize(mintAccount.owner))));
        setAmount(account, amount(account) + amount);
        ByteBuffer.wrap(mintAccount.data).order(ByteOrder.LITTLE_ENDIAN).putLong(36,
                ByteBuffer.wrap(mintAccount.data).order(ByteOrder.LITTLE_ENDIAN).getLong(36) + amount);
        return address;
    }

    /** Lamports held at the address (0 when it has no account). */
    public synchronized long lamports(String address) {
        Account account = accounts.get(address);
        return account == null ? 0 : account.lamports;
    }

    /** Raw units of the mint held by the owner over all its token accounts. */
    public synchronized long tokenBalance(String owner, String mint) {
        long total = 0;
        for (Account account : accounts.values()) {
            if (isTokenAccount(account) && key(account.data, 32).equals(owner) && key(account.data, 0).equals(mint)) total += amount(account);
        }
        return total;
    }

    /** The transactions that changed the address's holdings, newest first (signature, slot,
     *  blockTime, status, kind, counterparty, feeLamports, changes [{mint, amount}]). */
    public synchronized List<JSONObject> activity(String address) {
        return new ArrayList<>(activity.getOrDefault(address, List.of()));
    }

    /** Makes empty blocks, which confirms what landed before and ages blockhashes. */
    public synchronized void advance(int blocks) {
        for (int count = 0; count < blocks; count++) produce(new ArrayList<>());
    }

    /** The owner's associated token account for the mint, under the mint's token program. */
    public synchronized String associatedAddress(String owner, String mint) {
        Account account = accounts.get(mint);
        return programAddress(ASSOCIATED_TOKEN, decode58(owner), decode58(account == null ? TOKEN : account.owner), decode58(mint));
    }

    /** The program-derived address: the first bump from 255 down whose hash is off the curve. */
    public static String programAddress(String program, byte[]... seeds) {
        try {
            for (int bump = 255; bump >= 0; bump--) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                for (byte[] seed : seeds) digest.update(seed);
                digest.update((byte) bump);
                digest.update(decode58(program));
                byte[] candidate = digest.digest("ProgramDerivedAddress".getBytes(StandardCharsets.US_ASCII));
                if (!onCurve(candidate)) return base58(candidate);
            }
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        throw new IllegalStateException("No program address");
    }

    /** Whether the 32 bytes decompress to an Ed25519 point: (y²-1)/(d·y²+1) must be a square mod p. */
    static boolean onCurve(byte[] point) {
        byte[] bigEndian = new byte[32];
        for (int index = 0; index < 32; index++) bigEndian[index] = point[31 - index];
        bigEndian[0] &= 0x7f;
        BigInteger y = new BigInteger(1, bigEndian).mod(P), square = y.multiply(y).mod(P);
        BigInteger x2 = square.subtract(BigInteger.ONE).multiply(D.multiply(square).add(BigInteger.ONE).modInverse(P)).mod(P);
        return x2.signum() == 0 || x2.modPow(P.subtract(BigInteger.ONE).shiftRight(1), P).equals(BigInteger.ONE);
    }

    public static String base58(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (BigInteger value = new BigInteger(1, bytes); value.signum() > 0; value = value.divide(BigInteger.valueOf(58))) {
            text.append(ALPHABET.charAt(value.mod(BigInteger.valueOf(58)).intValue()));
        }
        for (int index = 0; index < bytes.length && bytes[index] == 0; index++) text.append('1');
        return text.reverse().toString();
    }

    public static byte[] decode58(String text) {
        BigInteger value = BigInteger.ZERO;
        int zeros = 0;
        while (zeros < text.length() && text.charAt(zeros) == '1') zeros++;
        for (char character : text.toCharArray()) {
            int digit = ALPHABET.indexOf(character);
            if (digit < 0) throw new IllegalArgumentException("Invalid base58");
            value = value.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit));
        }
        byte[] digits = value.signum() == 0 ? new byte[0] : value.toByteArray();
        int start = digits.length > 1 && digits[0] == 0 ? 1 : 0;
        byte[] bytes = new byte[zeros + digits.length - start];
        System.arraycopy(digits, start, bytes, zeros, digits.length - start);
        return bytes;
    }

    /** Rent-exempt minimum for an account of the given data size. */
    public static long rent(int size) {
        return (128L + size) * 3_480 * 2;
    }

    // ---- JSON-RPC ----

    private synchronized Backend.Reply rpc(Backend.Call call) throws JSONException {
        // The cluster answers a batch (a JSON array of requests) with an array of replies, and
        // malformed JSON with the -32700 parse error. Here a body that does not start with "{"
        // leaves call.body null and gets one -32601 reply with a null id. A body that starts with
        // "{" but does not parse fails in Call's constructor, so Backend answers 500 instead.
        JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", call.body == null ? JSONObject.NULL : call.body.opt("id"));
        try {
            Method method = call.body == null ? null : methods.get(call.body.optString("method"));
            if (method == null) throw new RpcError(-32601, "Method not found", null);
            JSONArray params = call.body.optJSONArray("params");
            try {
                reply.put("result", method.call(params == null ? new JSONArray() : params));
            } catch (JSONException | IllegalArgumentException | ClassCastException error) {
                throw new RpcError(-32602, "Invalid params: " + error.getMessage(), null);
            }
        } catch (RpcError error) {
            JSONObject body = new JSONObject().put("code", error.code).put("message", error.getMessage());
            if (error.data != null) body.put("data", error.data);
            reply.put("error", body);
        } catch (Exception error) {
            reply.put("error", new JSONObject().put("code", -32603).put("message", "Internal error: " + error));
        }
        return Backend.Reply.json(reply);
    }

    /**
     * On the cluster, slot numbers run ahead of block height because some slots produce no block.
     * Here the context slot, the landed slot and getBlockHeight are all the same counter.
     */
    private JSONObject context(Object value) throws JSONException {
        return new JSONObject().put("context", new JSONObject().put("slot", height)).put("value", value);
    }

    /** The address when it is 32 bytes in base58; otherwise the call's params are invalid. */
    private static String address(String text) {
        if (decode58(text).length != 32) throw new IllegalArgumentException("Invalid");
        return text;
    }

    private static JSONObject config(JSONArray params, int index) {
        JSONObject config = params.optJSONObject(index);
        return config == null ? new JSONObject() : config;
    }

    /** Decodes a signed transaction and appends the addresses its lookup tables load, writable ones first. */
    Transaction decode(String text, String encoding) throws RpcError {
        Transaction transaction = new Transaction("base64".equals(encoding) ? Base64.getDecoder().decode(text) : decode58(text), true);
        List<String> writable = new ArrayList<>(), readonly = new ArrayList<>();
        for (byte[][] lookup : transaction.lookups) {
            Account table = accounts.get(base58(lookup[0]));
            // Beyond existence and owner, the cluster refuses deactivated tables and addresses
            // appended in the current slot, and parses the table's header. This stub reads any
            // table account put under the lookup-table program as 32-byte keys from offset 56,
            // with no status check. No lookup-table program is registered here, so tables only
            // appear through put.
            if (table == null || !LOOKUP.equals(table.owner)) throw new RpcError(-32602, "invalid transaction: Transaction loads an address table account that doesn't exist", null);
            for (int part = 1; part <= 2; part++) {
                for (byte index : lookup[part]) {
                    int offset = 56 + (index & 0xff) * 32;
                    if (offset + 32 > table.data.length) throw new RpcError(-32602, "invalid transaction: Transaction address table lookup uses an invalid index", null);
                    (part == 1 ? writable : readonly).add(key(table.data, offset));
                }
            }
        }
        transaction.keys.addAll(writable);
        transaction.keys.addAll(readonly);
        if (new LinkedHashSet<>(transaction.keys).size() != transaction.keys.size()) throw new RpcError(-32602, "invalid transaction: Account loaded twice", null);
        return transaction;
    }

    /** A token balance as simulateTransaction lists it: the key's index, mint, owner, program and amount. */
    private JSONObject tokenBalance(int index, Account account) throws JSONException {
        JSONObject info = parsed(account).getJSONObject("info");
        return new JSONObject().put("accountIndex", index).put("mint", info.get("mint")).put("owner", info.get("owner"))
                .put("programId", account.owner).put("uiTokenAmount", info.get("tokenAmount"));
    }

    /**
     * The cluster also accepts base58 (for small accounts) and base64+zstd, which fail here with
     * invalid params. Under jsonParsed the cluster parses mints too (type "mint"). Here only token
     * accounts are parsed, and everything else, mints included, comes back as base64.
     */
    private Object encode(Account account, String encoding) throws RpcError, JSONException {
        if (account == null) return JSONObject.NULL;
        Object data;
        if ("jsonParsed".equals(encoding) && isTokenAccount(account)) {
            data = new JSONObject().put("program", TOKEN.equals(account.owner) ? "spl-token" : "spl-token-2022")
                    .put("space", account.data.length).put("parsed", parsed(account));
        } else if ("base64".equals(encoding) || "jsonParsed".equals(encoding)) {
            data = new JSONArray().put(Base64.getEncoder().encodeToString(account.data)).put("base64");
        } else {
            throw new RpcError(-32602, "Invalid params: unsupported encoding " + encoding, null);
        }
        return new JSONObject().put("lamports", account.lamports).put("owner", account.owner).put("data", data)
                .put("executable", account.executable).put("rentEpoch", new BigInteger("18446744073709551615"))
                .put("space", account.data.length);
    }

    private JSONObject parsed(Account account) throws JSONException {
        String mint = key(account.data, 0);
        int decimals = accounts.get(mint).data[44];
        BigDecimal units = new BigDecimal(BigInteger.valueOf(amount(account)), decimals);
        JSONObject info = new JSONObject().put("mint", mint).put("owner", key(account.data, 32))
                .put("state", new String[]{"uninitialized", "initialized", "frozen"}[account.data[108]])
                .put("isNative", account.data[109] == 1)
                .put("tokenAmount", new JSONObject().put("amount", Long.toUnsignedString(amount(account))).put("decimals", decimals)
                        .put("uiAmount", units.doubleValue()).put("uiAmountString", units.stripTrailingZeros().toPlainString()));
        if (account.data.length > TOKEN_ACCOUNT_SIZE) info.put("extensions", new JSONArray().put(new JSONObject().put("extension", "immutableOwner")));
        return new JSONObject().put("type", "account").put("info", info);
    }

    private Object tokenAccountsByOwner(JSONArray params) throws Exception {
        String owner = address(params.getString(0));
        JSONObject filter = params.getJSONObject(1);
        String mint = filter.optString("mint", null), program = filter.optString("programId", null);
        if (mint != null) {
            Account mintAccount = accounts.get(mint);
            if (mintAccount == null || !isTokenProgram(mintAccount.owner)) throw new RpcError(-32602, "Invalid param: could not find mint", null);
            program = mintAccount.owner;
        } else if (!isTokenProgram(program)) {
            throw new RpcError(-32602, "Invalid param: unrecognized Token program id", null);
        }
        String encoding = config(params, 2).optString("encoding", "base64");
        JSONArray values = new JSONArray();
        for (Map.Entry<String, Account> entry : accounts.entrySet()) {
            Account account = entry.getValue();
            if (program.equals(account.owner) && isTokenAccount(account) && key(account.data, 32).equals(owner)
                    && (mint == null || key(account.data, 0).equals(mint))) {
                values.put(new JSONObject().put("pubkey", entry.getKey()).put("account", encode(account, encoding)));
            }
        }
        return context(values);
    }

    // ---- Transactions ----

    private boolean fresh(String blockhash) {
        Long made = blockhashes.get(blockhash);
        return made != null && height <= made + BLOCKHASH_LIFETIME;
    }

    /** The fee: five thousand lamports per signature. */
    private long fee(Transaction transaction) {
        // The cluster adds a prioritization fee, set by compute-budget instructions, to the
        // per-signature fee. This stub counts signatures only. No compute-budget program is among
        // the programs registered in this class, so a transaction calling one fails in simulate
        // with ProgramAccountNotFound unless another area registers it.
        return FEE_PER_SIGNATURE * transaction.required;
    }

    private void verify(Transaction transaction) throws RpcError {
        for (int index = 0; index < transaction.required; index++) {
            if (!Ed25519.verify(transaction.signatures.get(index), 0, decode58(transaction.keys.get(index)), 0,
                    transaction.message, 0, transaction.message.length)) {
                throw new RpcError(-32003, "Transaction signature verification failure", null);
            }
        }
    }

    /** Runs the transaction on copies of the accounts; the run holds the error, if any, and whether it lands. */
    private Run simulate(Transaction transaction, boolean anyBlockhash) throws JSONException {
        Run run = new Run(transaction);
        try {
            if (!transaction.signatures.isEmpty() && signatures.containsKey(base58(transaction.signatures.get(0)))) {
                throw new Failure("AlreadyProcessed");
            }
            if (!anyBlockhash && !fresh(transaction.blockhash)) throw new Failure("BlockhashNotFound");
            for (Instruction instruction : transaction.instructions) {
                if (!programs.containsKey(transaction.keys.get(instruction.program))) throw new Failure("ProgramAccountNotFound");
            }
            Account payer = run.read(transaction.keys.get(0));
            if (payer == null) throw new Failure("AccountNotFound");
            if (!SYSTEM.equals(payer.owner) || payer.data.length > 0) throw new Failure("InvalidAccountForFee");
            if (payer.lamports < fee(transaction)) throw new Failure("InsufficientFundsForFee");
            payer.lamports -= fee(transaction);
            run.lands = true;
            for (Instruction instruction : transaction.instructions) {
                String program = transaction.keys.get(instruction.program);
                run.logs.add("Program " + program + " invoke [1]");
                try {
                    programs.get(program).execute(run, instruction);
                } catch (Failure failure) {
                    run.logs.add("Program " + program + " failed: " + failure.getMessage());
                    throw failure;
                }
                run.logs.add("Program " + program + " success");
            }
            for (int index = 0; index < transaction.keys.size(); index++) {
                Account after = run.working.get(transaction.keys.get(index)), before = accounts.get(transaction.keys.get(index));
                if (after != null && after.lamports > 0 && after.lamports < rent(after.data.length)
                        && (before == null || before.lamports != after.lamports)) {
                    throw new Failure(object("InsufficientFundsForRent", object("account_index", index)), "InsufficientFundsForRent");
                }
            }
        } catch (Failure failure) {
            run.err = failure.err;
            run.message = failure.getMessage();
        }
        return run;
    }

    /** Verifies, preflights unless skipped, then lands the transaction in a new block; a transaction that
     *  cannot pay its fee is dropped, one that fails keeps only its fee. */
    String send(Transaction transaction, boolean skipPreflight) throws Exception {
        // On the cluster, sendTransaction returns once the transaction is forwarded, and it lands
        // later. Here it has already landed in a new block, with the ledger changed, when the
        // signature comes back. A getSignatureStatuses call right afterwards therefore finds it
        // processed rather than null.
        verify(transaction);
        Run run = simulate(transaction, false);
        if (run.err != null && !skipPreflight) {
            throw new RpcError(-32002, "Transaction simulation failed: " + (run.err instanceof JSONObject error && error.has("InstructionError")
                    ? "Error processing Instruction " + error.getJSONArray("InstructionError").getInt(0) + ": " : "") + run.message, new JSONObject().put("err", run.err)
                    .put("logs", new JSONArray(run.logs)).put("accounts", JSONObject.NULL));
        }
        String signature = base58(transaction.signatures.get(0));
        if (!run.lands) return signature;
        Set<String> wallets = new LinkedHashSet<>();
        for (String key : transaction.keys) {
            boolean plain = true;
            for (Account account : Arrays.asList(accounts.get(key), run.working.get(key))) {
                if (account != null && isTokenAccount(account)) wallets.add(key(account.data, 32));
                plain &= account == null || SYSTEM.equals(account.owner) && !account.executable;
            }
            if (plain) wallets.add(key);
        }
        Map<String, Map<String, BigDecimal>> before = holdings(wallets);
        if (run.err == null) {
            run.working.forEach((key, account) -> {
                if (account.lamports == 0) accounts.remove(key);
                else accounts.put(key, account);
            });
        } else {
            accounts.get(transaction.keys.get(0)).lamports -= fee(transaction);
        }
        produce(List.of(transaction.signatures.get(0)));
        Landed landed = new Landed(height, System.currentTimeMillis() / 1000, run.err);
        signatures.put(signature, landed);
        record(signature, landed, transaction, before, holdings(wallets));
        return signature;
    }

    /** Each wallet's SOL (as "SOL") and token holdings by mint. */
    private Map<String, Map<String, BigDecimal>> holdings(Set<String> wallets) {
        Map<String, Map<String, BigDecimal>> holdings = new LinkedHashMap<>();
        for (String wallet : wallets) {
            Map<String, BigDecimal> held = new LinkedHashMap<>();
            held.put("SOL", BigDecimal.valueOf(lamports(wallet), 9));
            for (Account account : accounts.values()) {
                if (isTokenAccount(account) && key(account.data, 32).equals(wallet)) {
                    BigDecimal units = new BigDecimal(new BigInteger(Long.toUnsignedString(amount(account))), accounts.get(key(account.data, 0)).data[44]);
                    held.merge(key(account.data, 0), units, BigDecimal::add);
                }
            }
            holdings.put(wallet, held);
        }
        return holdings;
    }

    /** Adds the transaction to the record of every wallet whose holdings it changed, and of its fee payer. */
    private void record(String signature, Landed landed, Transaction transaction,
                        Map<String, Map<String, BigDecimal>> before, Map<String, Map<String, BigDecimal>> after) throws JSONException {
        Map<String, Integer> directions = new LinkedHashMap<>();
        Map<String, JSONArray> changes = new LinkedHashMap<>();
        for (String wallet : before.keySet()) {
            JSONArray list = new JSONArray();
            int direction = 0;
            Set<String> mints = new LinkedHashSet<>(before.get(wallet).keySet());
            mints.addAll(after.get(wallet).keySet());
            for (String mint : mints) {
                BigDecimal change = after.get(wallet).getOrDefault(mint, BigDecimal.ZERO).subtract(before.get(wallet).getOrDefault(mint, BigDecimal.ZERO));
                if (change.signum() == 0) continue;
                list.put(new JSONObject().put("mint", mint).put("amount", change.stripTrailingZeros().toPlainString()));
                direction |= change.signum() > 0 ? 1 : 2;
            }
            if (direction != 0 || wallet.equals(transaction.keys.get(0))) {
                changes.put(wallet, list);
                directions.put(wallet, direction);
            }
        }
        for (Map.Entry<String, JSONArray> changed : changes.entrySet()) {
            String wallet = changed.getKey();
            JSONArray list = changed.getValue();
            int direction = directions.get(wallet);
            JSONObject entry = new JSONObject().put("signature", signature).put("slot", landed.slot).put("blockTime", landed.blockTime)
                    .put("status", landed.err == null ? "success" : "failed")
                    .put("kind", direction == 3 ? "swap" : direction == 1 ? "received" : "sent")
                    .put("feeLamports", fee(transaction)).put("changes", list);
            for (Map.Entry<String, Integer> other : directions.entrySet()) {
                if (!other.getKey().equals(wallet) && direction != 3 && (other.getValue() & (3 - direction)) != 0) {
                    entry.put("counterparty", other.getKey());
                    break;
                }
            }
            activity.computeIfAbsent(wallet, key -> new ArrayList<>()).add(0, entry);
        }
    }

    private void produce(List<byte[]> landed) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(decode58(tip));
            for (byte[] signature : landed) digest.update(signature);
            tip = base58(digest.digest(ByteBuffer.allocate(8).putLong(height + 1).array()));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        height++;
        blockhashes.put(tip, height);
    }

    // ---- Programs ----

    /** System program: Transfer (2) only, from a signing system account without data. */
    private void system(Run run, Instruction instruction) throws Failure {
        ByteBuffer data = ByteBuffer.wrap(instruction.data).order(ByteOrder.LITTLE_ENDIAN);
        // The cluster's system program also handles CreateAccount, Assign, Allocate, nonce and
        // other instructions. Here anything but a 12-byte Transfer fails with
        // InvalidInstructionData.
        if (instruction.data.length != 12 || data.getInt(0) != 2) throw Failure.at(instruction.index, "InvalidInstructionData");
        long lamports = data.getLong(4);
        if (!run.signed(instruction, 0)) throw Failure.at(instruction.index, "MissingRequiredSignature");
        Account from = run.write(instruction, 0), to = run.write(instruction, 1);
        if (from.data.length > 0) throw Failure.at(instruction.index, "InvalidArgument");
        if (!SYSTEM.equals(from.owner)) throw Failure.at(instruction.index, "ExternalAccountLamportSpend");
        if (lamports < 0 || from.lamports < lamports) throw Failure.at(instruction.index, Failure.custom(1));
        from.lamports -= lamports;
        to.lamports += lamports;
    }

    /** Associated token account program: Create (no data or 0) and CreateIdempotent (1); the payer funds the rent. */
    private void associatedToken(Run run, Instruction instruction) throws Failure {
        byte[] data = instruction.data;
        // The cluster's associated token program also accepts RecoverNested (2). Here that data
        // byte fails with InvalidInstructionData.
        if (data.length > 1 || data.length == 1 && data[0] != 0 && data[0] != 1) throw Failure.at(instruction.index, "InvalidInstructionData");
        boolean idempotent = data.length == 1 && data[0] == 1;
        String address = run.key(instruction, 1), wallet = run.key(instruction, 2), mint = run.key(instruction, 3), program = run.key(instruction, 5);
        Account mintAccount = run.read(mint);
        if (!isTokenProgram(program) || !SYSTEM.equals(run.key(instruction, 4)) || mintAccount == null
                || !program.equals(mintAccount.owner) || mintAccount.data.length < MINT_SIZE) {
            throw Failure.at(instruction.index, "IncorrectProgramId");
        }
        if (!programAddress(ASSOCIATED_TOKEN, decode58(wallet), decode58(program), decode58(mint)).equals(address)) {
            throw Failure.at(instruction.index, "InvalidSeeds");
        }
        if (!run.signed(instruction, 0)) throw Failure.at(instruction.index, "MissingRequiredSignature");
        Account existing = run.read(address);
        if (existing != null && !SYSTEM.equals(existing.owner)) {
            if (idempotent && isTokenAccount(existing) && program.equals(existing.owner)
                    && key(existing.data, 32).equals(wallet) && key(existing.data, 0).equals(mint)) return;
            throw Failure.at(instruction.index, Failure.custom(0));
        }
        Account payer = run.write(instruction, 0), account = run.write(instruction, 1);
        long needed = Math.max(0, rent(tokenSize(program)) - account.lamports);
        if (payer.lamports < needed) throw Failure.at(instruction.index, Failure.custom(1));
        payer.lamports -= needed;
        Account made = tokenAccount(wallet, mint, program, account.lamports + needed);
        account.lamports = made.lamports;
        account.owner = made.owner;
        account.data = made.data;
    }

    /** Token and Token-2022: TransferChecked (12) by the source account's owner, CloseAccount (9) and SyncNative (17). */
    private void token(Run run, Instruction instruction) throws Failure {
        String program = run.transaction.keys.get(instruction.program);
        ByteBuffer data = ByteBuffer.wrap(instruction.data).order(ByteOrder.LITTLE_ENDIAN);
        if (instruction.data.length == 1 && (instruction.data[0] == 9 || instruction.data[0] == 17)) {
            closeOrSync(run, instruction, program);
            return;
        }
        // The cluster's token programs also accept plain Transfer (3), MintTo, Burn, Approve,
        // InitializeAccount and many more. Here every instruction other than TransferChecked,
        // CloseAccount and SyncNative fails with Custom(12).
        if (instruction.data.length != 10 || instruction.data[0] != 12) throw Failure.at(instruction.index, Failure.custom(12));
        long amount = data.getLong(1);
        String mint = run.key(instruction, 1);
        Account source = run.write(instruction, 0), destination = run.write(instruction, 2), mintAccount = run.read(mint);
        for (Account account : Arrays.asList(source, destination, mintAccount)) {
            if (account == null || !program.equals(account.owner)) throw Failure.at(instruction.index, "IncorrectProgramId");
        }
        for (Account account : Arrays.asList(source, destination)) {
            if (!isTokenAccount(account) || account.data[108] == 0) throw Failure.at(instruction.index, "UninitializedAccount");
            if (account.data[108] == 2) throw Failure.at(instruction.index, Failure.custom(17));
            if (!key(account.data, 0).equals(mint)) throw Failure.at(instruction.index, Failure.custom(3));
        }
        if (mintAccount.data[44] != instruction.data[9]) throw Failure.at(instruction.index, Failure.custom(18));
        // The cluster also lets a delegate spend up to its delegated amount, and lets a multisig
        // owner sign through its members. This stub never reads the delegate fields and accepts
        // only the source account's owner key as the single signer.
        if (!key(source.data, 32).equals(run.key(instruction, 3))) throw Failure.at(instruction.index, Failure.custom(4));
        if (!run.signed(instruction, 3)) throw Failure.at(instruction.index, "MissingRequiredSignature");
        if (Long.compareUnsigned(amount(source), amount) < 0) throw Failure.at(instruction.index, Failure.custom(1));
        if (source == destination) return;
        if (Long.compareUnsigned(amount(destination) + amount, amount) < 0) throw Failure.at(instruction.index, Failure.custom(14));
        setAmount(source, amount(source) - amount);
        setAmount(destination, amount(destination) + amount);
        if (source.data[109] == 1) {
            source.lamports -= amount;
            destination.lamports += amount;
        }
    }

    /** SyncNative: a native account's amount becomes its lamports above the rent reserve. CloseAccount: the
     *  owner closes an account that holds no tokens, or a native one, paying its lamports to the destination. */
    private void closeOrSync(Run run, Instruction instruction, String program) throws Failure {
        Account account = run.write(instruction, 0);
        if (!program.equals(account.owner) || !isTokenAccount(account)) throw Failure.at(instruction.index, "IncorrectProgramId");
        boolean nativeAccount = account.data[109] == 1;
        if (instruction.data[0] == 17) {
            if (!nativeAccount) throw Failure.at(instruction.index, Failure.custom(19));
            setAmount(account, account.lamports - ByteBuffer.wrap(account.data).order(ByteOrder.LITTLE_ENDIAN).getLong(113));
            return;
        }
        if (!nativeAccount && amount(account) != 0) throw Failure.at(instruction.index, Failure.custom(11));
        // On the cluster, the account's close authority, when one is set, is the key that must
        // sign a close. This stub never reads that field and checks only the owner.
        if (!key(account.data, 32).equals(run.key(instruction, 2))) throw Failure.at(instruction.index, Failure.custom(4));
        if (!run.signed(instruction, 2)) throw Failure.at(instruction.index, "MissingRequiredSignature");
        Account destination = run.write(instruction, 1);
        if (destination == account) throw Failure.at(instruction.index, "InvalidAccountData");
        destination.lamports += account.lamports;
        account.lamports = 0;
        account.owner = SYSTEM;
        account.data = new byte[0];
    }

    // ---- Token account layout ----

    private static boolean isTokenProgram(String program) {
        return TOKEN.equals(program) || TOKEN_2022.equals(program);
    }

    static boolean isTokenAccount(Account account) {
        return isTokenProgram(account.owner) && account.data.length >= TOKEN_ACCOUNT_SIZE;
    }

    private static int tokenSize(String program) {
        return TOKEN_2022.equals(program) ? TOKEN_ACCOUNT_SIZE + 5 : TOKEN_ACCOUNT_SIZE;
    }

    /** An initialized token account; under Token-2022 with the immutable-owner extension. */
    static Account tokenAccount(String owner, String mint, String program, long lamports) {
        ByteBuffer data = ByteBuffer.allocate(tokenSize(program)).order(ByteOrder.LITTLE_ENDIAN);
        data.put(decode58(mint)).put(decode58(owner)).position(108);
        data.put((byte) 1);
        if (NATIVE_MINT.equals(mint)) data.putInt(1).putLong(rent(TOKEN_ACCOUNT_SIZE)).putLong(64, lamports - rent(TOKEN_ACCOUNT_SIZE));
        if (TOKEN_2022.equals(program)) data.put(TOKEN_ACCOUNT_SIZE, (byte) 2).putShort(TOKEN_ACCOUNT_SIZE + 1, (short) 7);
        return new Account(lamports, program, data.array());
    }

    static long amount(Account account) {
        return ByteBuffer.wrap(account.data).order(ByteOrder.LITTLE_ENDIAN).getLong(64);
    }

    static void setAmount(Account account, long amount) {
        ByteBuffer.wrap(account.data).order(ByteOrder.LITTLE_ENDIAN).putLong(64, amount);
    }

    static String key(byte[] data, int offset) {
        return base58(Arrays.copyOfRange(data, offset, offset + 32));
    }
}
