/*
 * Stand-in for the swap aggregator behind the wallet's swaps (GET /api/fans/swap/order with
 * client=android-wallet, POST /api/fans/swap/execute), on the ledger stand-in. It adds the route
 * program, which runs each step of a route through a CP-swap pool of Markets at its vaults'
 * reserves, takes the BigOne referral fee (in SOL when a side is SOL, else in the input token) and
 * refuses an output under the slippage floor; the compute-budget program; and one address lookup
 * table, extended with the pool and mint addresses as orders need them. An order carries the
 * amounts the pools give and an unsigned version-0 transaction built for the taker and amount.
 * Execute checks the taker's Ed25519 signature over the message the order issued, lands it and
 * answers once a later block confirms it.
 */
package fun.bigone.standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WalletSwaps {
    private static final String ROUTE = "JUP6LkbZbjS1jKKwapdHNy74zcZ3tLUZoi5QNyVTaV4";
    private static final String COMPUTE = "ComputeBudget111111111111111111111111111111";
    /** The BigOne referral share of each swap, in basis points. */
    private static final int FEE_BPS = 25;
    /** The wallet whose associated accounts collect the referral fee. */
    private static final String REFERRAL = Markets.address("bigone referral");
    private static final String TABLE = Markets.address("lookup table");
    private static final String EVENTS = Ledger.programAddress(ROUTE, "__event_authority".getBytes(StandardCharsets.US_ASCII));
    private static final byte[] ROUTE_TAG = discriminator();

    /** An issued order: who must sign which message, until which block height. */
    private record Order(String taker, String input, String output, byte[] message, long lastValid) {}

    private final Backend backend;
    private final Ledger ledger;
    private final List<String> entries = new CopyOnWriteArrayList<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();

    WalletSwaps(Backend backend) {
        this.backend = backend;
        this.ledger = backend.ledger;
        for (String program : List.of(ROUTE, COMPUTE)) {
            Ledger.Account account = new Ledger.Account(1_141_440, "BPFLoaderUpgradeab1e11111111111111111111111", new byte[0]);
            account.executable = true;
            ledger.put(program, account);
        }
        ledger.program(ROUTE, this::route);
        // Only each instruction's tag and length are checked here, and nothing is applied; the
        // real compute-budget program sets the compute limit, heap size, loaded-data limit or
        // price that the instruction asks for.
        ledger.program(COMPUTE, (run, instruction) -> {
            byte[] data = instruction.data();
            int tag = data.length == 0 ? -1 : data[0];
            if (!((tag == 2 || tag == 4) && data.length == 5) && !(tag == 3 && data.length == 9))
                throw Ledger.Failure.at(instruction.index(), "InvalidInstructionData");
        });
        backend.route("GET", "/api/fans/swap/order", this::serveOrder);
        backend.route("POST", "/api/fans/swap/execute", this::execute);
    }

    /** Orders for the wallet (client=android-wallet) here; every other client's from Markets. */
    public Backend.Reply serveOrder(Backend.Call call) throws Exception {
        if (!"android-wallet".equals(call.query.get("client"))) return backend.markets.serveOrder(call);
        try {
            return Backend.Reply.json(order(call.query.get("taker"), call.query.get("inputMint"), call.query.get("outputMint"),
                    call.query.get("amount"), call.query.get("slippageBps")));
        } catch (IllegalArgumentException error) {
            return Backend.Reply.error(400, error.getMessage());
        }
    }

    private JSONObject order(String taker, String input, String output, String amount, String slippage) throws Exception {
        if (taker == null || !taker.matches("[1-9A-HJ-NP-Za-km-z]{32,44}") || Ledger.decode58(taker).length != 32
                || amount == null || !amount.matches("[1-9][0-9]{0,17}")) {
            throw new IllegalArgumentException("Invalid order");
        }
        boolean feeInInput = !Ledger.NATIVE_MINT.equals(output);
        long in = Long.parseLong(amount), cut = feeInInput ? share(in, FEE_BPS) : 0;
        JSONObject quote = backend.markets.order(input, output, String.valueOf(in - cut), slippage);
        long gross = Long.parseLong(quote.getString("outAmount"));
        if (!feeInInput) cut = share(gross, FEE_BPS);
        long out = gross - (feeInInput ? 0 : cut);
        int bps = quote.getInt("slippageBps");
        long minimum = BigInteger.valueOf(out).multiply(BigInteger.valueOf(10_000 - bps)).divide(BigInteger.valueOf(10_000)).longValue();
        String feeMint = feeInInput ? input : output;
        String source = ledger.associatedAddress(taker, input), receiving = ledger.associatedAddress(taker, output);
        String feeAccount = ledger.associatedAddress(REFERRAL, feeMint);
        if (ledger.lamports(feeAccount) == 0) ledger.mintTo(REFERRAL, feeMint, 0);
        // Static keys: the signer, three writable accounts, five programs; the rest come from the table.
        List<String> keys = new ArrayList<>(List.of(taker, source, receiving, feeAccount,
                COMPUTE, Ledger.ASSOCIATED_TOKEN, Ledger.SYSTEM, Ledger.TOKEN, ROUTE));
        List<String> writable = new ArrayList<>(), readonly = new ArrayList<>(List.of(CpSwap.AUTHORITY)), legs = new ArrayList<>();
        List<String> path = new ArrayList<>(List.of(input));
        JSONArray plan = quote.getJSONArray("routePlan");
        for (int index = 0; index < plan.length(); index++) {
            Markets.Pool pool = backend.markets.pool(plan.getJSONObject(index).getJSONObject("swapInfo").getString("ammKey"));
            String from = path.get(index), to = pool.other(from);
            String vaultIn = from.equals(pool.mint0) ? pool.vault0 : pool.vault1, vaultOut = to.equals(pool.mint0) ? pool.vault0 : pool.vault1;
            path.add(to);
            writable.addAll(List.of(pool.id, vaultIn, vaultOut));
            legs.addAll(List.of(pool.id, CpSwap.AUTHORITY, vaultIn, vaultOut, from, to));
        }
        readonly.addAll(path);
        readonly.add(EVENTS);
        keys.addAll(writable);
        keys.addAll(readonly);
        boolean solIn = Ledger.NATIVE_MINT.equals(input), solOut = Ledger.NATIVE_MINT.equals(output);
        List<byte[]> instructions = new ArrayList<>();
        instructions.add(instruction(keys, COMPUTE, List.of(), ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 2).putInt(300_000).array()));
        if (solIn) {
            instructions.add(instruction(keys, Ledger.ASSOCIATED_TOKEN, List.of(taker, source, taker, input, Ledger.SYSTEM, Ledger.TOKEN), new byte[]{1}));
            instructions.add(instruction(keys, Ledger.SYSTEM, List.of(taker, source), ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putLong(in).array()));
            instructions.add(instruction(keys, Ledger.TOKEN, List.of(source), new byte[]{17}));
        }
        instructions.add(instruction(keys, Ledger.ASSOCIATED_TOKEN, List.of(taker, receiving, taker, output, Ledger.SYSTEM, Ledger.TOKEN), new byte[]{1}));
        int steps = plan.length();
        ByteBuffer route = ByteBuffer.allocate(12 + 4 * steps + 19).order(ByteOrder.LITTLE_ENDIAN).put(ROUTE_TAG).putInt(steps);
        // A step: the pool kind (0, a CP-swap pool), percent, input and output index.
        for (int step = 0; step < steps; step++) route.put((byte) 0).put((byte) 100).put((byte) step).put((byte) (step + 1));
        route.putLong(in).putLong(out).putShort((short) bps).put((byte) FEE_BPS);
        List<String> accounts = new ArrayList<>(List.of(Ledger.TOKEN, taker, source, receiving, ROUTE, output, feeAccount, EVENTS, ROUTE));
        accounts.addAll(legs);
        instructions.add(instruction(keys, ROUTE, accounts, route.array()));
        if (solIn || solOut) instructions.add(instruction(keys, Ledger.TOKEN, List.of(solIn ? source : receiving, taker, taker), new byte[]{9}));
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        String blockhash;
        long lastValid;
        synchronized (ledger) {
            blockhash = ledger.tip;
            lastValid = ledger.height + Ledger.BLOCKHASH_LIFETIME;
            for (String address : keys.subList(9, keys.size())) if (!entries.contains(address)) entries.add(address);
            // Lookup table layout: type 1, deactivation slot u64::MAX, 44 more header bytes, then the addresses.
            ByteBuffer table = ByteBuffer.allocate(56 + 32 * entries.size()).order(ByteOrder.LITTLE_ENDIAN);
            table.putInt(1).putLong(-1L).position(56);
            for (String entry : entries) table.put(Ledger.decode58(entry));
            ledger.put(TABLE, new Ledger.Account(Ledger.rent(table.capacity()), Ledger.LOOKUP, table.array()));
        }
        message.write(0x80);
        message.writeBytes(new byte[]{1, 0, 5});
        compact(message, 9);
        for (String key : keys.subList(0, 9)) message.writeBytes(Ledger.decode58(key));
        message.writeBytes(Ledger.decode58(blockhash));
        compact(message, instructions.size());
        for (byte[] instruction : instructions) message.writeBytes(instruction);
        compact(message, 1);
        message.writeBytes(Ledger.decode58(TABLE));
        for (List<String> loaded : List.of(writable, readonly)) {
            compact(message, loaded.size());
            for (String address : loaded) message.write(entries.indexOf(address));
        }
        ByteArrayOutputStream transaction = new ByteArrayOutputStream();
        transaction.write(1);
        transaction.writeBytes(new byte[64]);
        transaction.writeBytes(message.toByteArray());
        String requestId = backend.token(16);
        orders.put(requestId, new Order(taker, input, output, message.toByteArray(), lastValid));
        long rent = solOut || ledger.lamports(receiving) > 0 ? 0 : Ledger.rent(Ledger.TOKEN_ACCOUNT_SIZE);
        return new JSONObject().put("inputMint", input).put("outputMint", output).put("inAmount", amount)
                .put("outAmount", String.valueOf(out)).put("otherAmountThreshold", String.valueOf(minimum))
                .put("swapMode", "ExactIn").put("slippageBps", bps).put("routePlan", plan).put("router", "metis")
                .put("taker", taker).put("gasless", false).put("signatureFeePayer", taker)
                .put("prioritizationFeePayer", taker).put("rentFeePayer", taker)
                .put("signatureFeeLamports", Ledger.FEE_PER_SIGNATURE).put("prioritizationFeeLamports", 0)
                .put("rentFeeLamports", rent).put("feeBps", FEE_BPS).put("bigOneFeeBps", FEE_BPS).put("feeMint", feeMint)
                .put("platformFee", new JSONObject().put("feeBps", FEE_BPS).put("feeMint", feeMint).put("amount", String.valueOf(cut)))
                .put("referralAccount", REFERRAL).put("bigOneReferralAccount", REFERRAL)
                .put("bigOneReferralTokenAccount", feeAccount).put("requestId", requestId)
                .put("lastValidBlockHeight", lastValid)
                .put("transaction", Base64.getEncoder().encodeToString(transaction.toByteArray()));
    }

    /** Lands a signed order: the exact issued message, signed by its taker, before it expires. */
    private Backend.Reply execute(Backend.Call call) throws Exception {
        JSONObject body = call.body == null ? new JSONObject() : call.body;
        Order order = orders.remove(body.optString("requestId"));
        if (order == null) return failed(-1, "Missing cached order", null);
        byte[] wire;
        try {
            wire = Base64.getDecoder().decode(body.optString("signedTransaction"));
        } catch (IllegalArgumentException error) {
            return failed(-2, "Invalid signed transaction", null);
        }
        if (!order.taker().equals(body.optString("taker")) || !order.input().equals(body.optString("inputMint"))
                || !order.output().equals(body.optString("outputMint")) || wire.length != 65 + order.message().length
                || wire[0] != 1 || !Arrays.equals(Arrays.copyOfRange(wire, 65, wire.length), order.message())) {
            return failed(-3, "Invalid message bytes", null);
        }
        String signature = Ledger.base58(Arrays.copyOfRange(wire, 1, 65));
        if (!Ed25519.verify(wire, 1, Ledger.decode58(order.taker()), 0, order.message(), 0, order.message().length)) {
            return failed(-1003, "Transaction not fully signed", signature);
        }
        long slot;
        synchronized (ledger) {
            if (ledger.height > order.lastValid()) return failed(-1005, "Expired", signature);
            try {
                ledger.send(ledger.decode(Base64.getEncoder().encodeToString(wire), "base64"), false);
            } catch (Ledger.RpcError error) {
                return failed(-1000, error.getMessage(), signature);
            }
            slot = ledger.height;
            ledger.advance(1);
        }
        return Backend.Reply.json(new JSONObject().put("status", "Success").put("code", 0)
                .put("signature", signature).put("slot", String.valueOf(slot)));
    }

    private static Backend.Reply failed(int code, String error, String signature) throws JSONException {
        return Backend.Reply.json(new JSONObject().put("status", "Failed").put("code", code).put("error", error)
                .put("signature", signature == null ? JSONObject.NULL : signature));
    }

    /**
     * The route (Jupiter's "route" layout): token program, user, source, destination, destination
     * (none: the program id), output mint, platform fee account, event authority, program, then six
     * accounts per step (CP-swap pool, its authority, input and output vault, input and output
     * mint). Takes the fee from the input or the output, whichever mint the fee account holds, pays
     * each pool's constant-product output at its vaults' reserves and refuses an output under the
     * slippage floor (6001). Every token movement is a TransferChecked it invokes.
     */
    private void route(Ledger.Run run, Ledger.Instruction instruction) throws Ledger.Failure {
        int at = instruction.index();
        byte[] bytes = instruction.data();
        ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int steps = bytes.length >= 12 ? data.getInt(8) : 0;
        if (steps < 1 || steps > 2 || bytes.length != 12 + 4 * steps + 19 || !Arrays.equals(Arrays.copyOf(bytes, 8), ROUTE_TAG))
            throw Ledger.Failure.at(at, "InvalidInstructionData");
        data.position(12 + 4 * steps);
        long in = data.getLong(), quoted = data.getLong();
        int slippage = data.getShort() & 0xffff, feeBps = data.get() & 0xff;
        String user = run.key(instruction, 1), from = run.key(instruction, 2), destination = run.key(instruction, 3);
        String outputMint = run.key(instruction, 5), fee = run.key(instruction, 6), authority = user;
        if (!run.signed(instruction, 1)) throw Ledger.Failure.at(at, "MissingRequiredSignature");
        Ledger.Account source = run.read(from), feeAccount = ROUTE.equals(fee) ? null : run.read(fee);
        if (source == null || !Ledger.isTokenAccount(source) || feeAccount != null && !Ledger.isTokenAccount(feeAccount))
            throw Ledger.Failure.at(at, "InvalidAccountData");
        String feeMint = feeAccount == null ? "" : Ledger.key(feeAccount.data, 0), mint = Ledger.key(source.data, 0);
        long amount = in;
        if (feeMint.equals(mint)) {
            long cut = share(in, feeBps);
            transfer(run, instruction, from, mint, fee, user, cut);
            amount -= cut;
        }
        for (int step = 0; step < steps; step++) {
            List<String> leg = new ArrayList<>();
            for (int index = 0; index < 6; index++) leg.add(run.key(instruction, 9 + 6 * step + index));
            Ledger.Account pool = run.read(leg.get(0));
            // CP-swap pool state: vault 0 and 1 at 72 and 104, mint 0 and 1 at 168 and 200.
            int side = pool != null && leg.get(2).equals(Ledger.key(pool.data, 72)) ? 0 : 1;
            if (pool == null || !CpSwap.PROGRAM.equals(pool.owner) || !CpSwap.AUTHORITY.equals(leg.get(1))
                    || !leg.get(2).equals(Ledger.key(pool.data, 72 + 32 * side)) || !leg.get(3).equals(Ledger.key(pool.data, 104 - 32 * side))
                    || !leg.get(4).equals(Ledger.key(pool.data, 168 + 32 * side)) || !leg.get(5).equals(Ledger.key(pool.data, 200 - 32 * side))) {
                throw Ledger.Failure.at(at, "InvalidAccountData");
            }
            long out = CpSwap.output(Ledger.amount(run.read(leg.get(2))), Ledger.amount(run.read(leg.get(3))), amount);
            transfer(run, instruction, from, leg.get(4), leg.get(2), authority, amount);
            from = leg.get(3);
            authority = leg.get(1);
            mint = leg.get(5);
            amount = out;
        }
        if (!mint.equals(outputMint)) throw Ledger.Failure.at(at, "InvalidAccountData");
        if (feeMint.equals(outputMint)) {
            long cut = share(amount, feeBps);
            transfer(run, instruction, from, mint, fee, authority, cut);
            amount -= cut;
        }
        if (BigInteger.valueOf(amount).compareTo(BigInteger.valueOf(quoted).multiply(BigInteger.valueOf(10_000 - slippage))
                .divide(BigInteger.valueOf(10_000))) < 0) {
            throw Ledger.Failure.at(at, Ledger.Failure.custom(6001));
        }
        transfer(run, instruction, from, mint, destination, authority, amount);
    }

    /** A TransferChecked the route invokes; its authority is the user or the pools' authority. */
    private static void transfer(Ledger.Run run, Ledger.Instruction instruction, String from, String mint, String to,
                                 String authority, long amount) throws Ledger.Failure {
        int at = instruction.index();
        List<String> keys = run.transaction.keys;
        for (String key : List.of(from, to)) {
            if (!keys.contains(key) || !run.transaction.writable(keys.indexOf(key))) throw Ledger.Failure.at(at, "ReadonlyDataModified");
        }
        Ledger.Account source = run.read(from), destination = run.read(to), mintAccount = run.read(mint);
        for (Ledger.Account account : Arrays.asList(source, destination)) {
            if (account == null || !Ledger.TOKEN.equals(account.owner) || !Ledger.isTokenAccount(account) || account.data[108] != 1
                    || !Ledger.key(account.data, 0).equals(mint)) {
                throw Ledger.Failure.at(at, Ledger.Failure.custom(3));
            }
        }
        // Only the account owner stored at offset 32 can authorize the transfer here; the SPL
        // Token program also accepts an approved delegate within its allowance.
        if (!Ledger.key(source.data, 32).equals(authority)) throw Ledger.Failure.at(at, Ledger.Failure.custom(4));
        if (Long.compareUnsigned(Ledger.amount(source), amount) < 0) throw Ledger.Failure.at(at, Ledger.Failure.custom(1));
        Ledger.setAmount(source, Ledger.amount(source) - amount);
        Ledger.setAmount(destination, Ledger.amount(destination) + amount);
        if (source.data[109] == 1) {
            source.lamports -= amount;
            destination.lamports += amount;
        }
        run.invoked(instruction, Ledger.TOKEN, List.of(from, mint, to, authority),
                ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put((byte) 12).putLong(amount).put(mintAccount.data[44]).array());
    }

    private static long share(long amount, int bps) {
        return BigInteger.valueOf(amount).multiply(BigInteger.valueOf(bps)).divide(BigInteger.valueOf(10_000)).longValue();
    }

    private static byte[] instruction(List<String> keys, String program, List<String> accounts, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(keys.indexOf(program));
        compact(out, accounts.size());
        for (String account : accounts) out.write(keys.indexOf(account));
        compact(out, data.length);
        out.writeBytes(data);
        return out.toByteArray();
    }

    private static void compact(ByteArrayOutputStream out, int value) {
        for (; value >= 0x80; value >>= 7) out.write(value & 0x7f | 0x80);
        out.write(value);
    }

    /** The first eight bytes of SHA-256("global:route"), as Anchor tags the instruction. */
    private static byte[] discriminator() {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("global:route".getBytes(StandardCharsets.US_ASCII)), 8);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
