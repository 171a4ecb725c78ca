/*
 * Stand-in for the backend's market data and swap orders: a small token table priced from the
 * reserves of its CP-swap pools against SOL or USDC (the vaults CpSwap keeps on the ledger), SOL's
 * dollar price coming from its USDC pool. It answers the token list, token names and prices,
 * decimals, 15-minute candles that end at a pool's current price, and swap orders whose amounts
 * follow from the reserves and the slippage; a pair with no pool of its own goes through SOL or
 * USDC in two legs.
 */
package fun.bigone.standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Markets {
    public static final String SOL = Ledger.NATIVE_MINT;
    public static final String USDC = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v";

    public record Token(String symbol, String name, String mint, int decimals, double change24h,
                        Integer trendRank, int autoSlippageBps) {}

    /** A CP-swap pool of two mints; its reserves are what its vaults hold on the ledger. */
    public static final class Pool {
        public final String id, mint0, mint1, vault0, vault1;
        private final Ledger ledger;

        Pool(Ledger ledger, String id, String mint0, String mint1, String vault0, String vault1) {
            this.ledger = ledger;
            this.id = id;
            this.mint0 = mint0;
            this.mint1 = mint1;
            this.vault0 = vault0;
            this.vault1 = vault1;
        }

        public String other(String mint) {
            return mint.equals(mint0) ? mint1 : mint.equals(mint1) ? mint0 : null;
        }

        public long reserve(String mint) {
            return ledger.tokenAmount(mint.equals(mint0) ? vault0 : vault1);
        }

        /** Output of a swap of amountIn of mint into this pool at its current reserves. */
        public long quote(String mint, long amountIn) {
            return CpSwap.output(reserve(mint), reserve(other(mint)), amountIn);
        }

        double price(String mint, int decimals, int otherDecimals) {
            return Math.pow(10, decimals - otherDecimals) * reserve(other(mint)) / reserve(mint);
        }
    }

    private final List<Token> tokens = new ArrayList<>();
    private final List<Pool> pools = new ArrayList<>();

    Markets(Backend backend) {
        String frog = address("mint FROG"), pixl = address("mint PIXL"), leaf = address("mint LEAF");
        tokens.add(new Token("SOL", "Solana", SOL, 9, 2.4, 2, 50));
        tokens.add(new Token("USDC", "USD Coin", USDC, 6, 0.01, null, 50));
        tokens.add(new Token("FROG", "Frog Coin", frog, 6, 12.5, 1, 50));
        tokens.add(new Token("PIXL", "Pixel Cat", pixl, 9, -8.2, 3, 300));
        tokens.add(new Token("LEAF", "Leaf Finance", leaf, 6, 1.1, 4, 50));
        CpSwap program = new CpSwap(backend.ledger);
        for (Token token : tokens) program.mint(token.mint(), token.decimals());
        pools.add(program.open("SOL/USDC", SOL, 9, 20_000_000_000_000L, USDC, 6, 3_000_000_000_000L));
        pools.add(program.open("FROG/SOL", frog, 6, 250_000_000_000_000L, SOL, 9, 5_000_000_000_000L));
        pools.add(program.open("PIXL/SOL", pixl, 9, 1_000_000_000_000_000L, SOL, 9, 800_000_000_000L));
        pools.add(program.open("LEAF/USDC", leaf, 6, 2_000_000_000_000L, USDC, 6, 400_000_000_000L));
        backend.route("GET", "/api/markets/tokens", call -> {
            JSONArray list = new JSONArray();
            for (Token token : tokens) list.put(new JSONObject().put("symbol", token.symbol()).put("name", token.name())
                    .put("mint", token.mint()).put("pool", poolOf(token.mint()).id).put("priceUsd", priceUsd(token.mint()))
                    .put("change24h", token.change24h()).put("trendRank", token.trendRank() == null ? JSONObject.NULL : token.trendRank()));
            return Backend.Reply.json(new JSONObject().put("ready", true).put("tokens", list));
        });
        backend.route("GET", "/api/fans/tokens", call -> {
            JSONObject found = new JSONObject();
            String[] mints = call.query.getOrDefault("m", "").split(",");
            for (int index = 0; index < Math.min(10, mints.length); index++) {
                Token token = token(mints[index]);
                if (token != null) found.put(token.mint(), new JSONObject().put("name", token.name())
                        .put("symbol", token.symbol()).put("priceUsd", priceUsd(token.mint())));
            }
            return Backend.Reply.json(new JSONObject().put("tokens", found));
        });
        backend.route("GET", "/api/fans/decimals", call -> {
            JSONObject found = new JSONObject();
            for (String mint : call.query.getOrDefault("mints", "").split(",")) {
                Token token = token(mint);
                if (token != null) found.put(mint, token.decimals());
            }
            return Backend.Reply.json(new JSONObject().put("decimals", found));
        });
        backend.route("GET", "/api/fans/candles", call -> {
            Pool pool = pool(call.query.get("pool"));
            String mint = call.query.getOrDefault("mint", "");
            if (pool == null || pool.other(mint) == null || !"15m".equals(call.query.get("tf")))
                return Backend.Reply.error(404, "No candles for this pool");
            return Backend.Reply.json(new JSONObject().put("candles", candles(pool, mint)));
        });
        backend.route("GET", "/api/fans/swap/order", this::serveOrder);
    }

    public Backend.Reply serveOrder(Backend.Call call) throws Exception {
        try {
            return Backend.Reply.json(order(call.query.get("inputMint"), call.query.get("outputMint"),
                    call.query.get("amount"), call.query.get("slippageBps")));
        } catch (IllegalArgumentException error) {
            return Backend.Reply.error(400, error.getMessage());
        }
    }

    public Token token(String mint) {
        for (Token token : tokens) if (token.mint().equals(mint)) return token;
        return null;
    }

    public Pool pool(String id) {
        for (Pool pool : pools) if (pool.id.equals(id)) return pool;
        return null;
    }

    /** The pool that prices a token: its pool against SOL or USDC, the first that holds it. */
    public Pool poolOf(String mint) {
        for (Pool pool : pools) if (pool.other(mint) != null) return pool;
        throw new IllegalArgumentException("Unknown mint");
    }

    private Pool direct(String a, String b) {
        for (Pool pool : pools) if (b.equals(pool.other(a))) return pool;
        return null;
    }

    public double priceUsd(String mint) {
        if (USDC.equals(mint)) return 1;
        Pool pool = poolOf(mint);
        String other = pool.other(mint);
        return pool.price(mint, token(mint).decimals(), token(other).decimals()) * priceUsd(other);
    }

    /**
     * The order for swapping amount of inputMint into outputMint: one leg through a direct pool,
     * else two through SOL or USDC; the minimum takes off the slippage, by default the larger
     * automatic slippage of the two tokens.
     */
    public JSONObject order(String inputMint, String outputMint, String amount, String slippage) throws Exception {
        Token input = token(String.valueOf(inputMint)), output = token(String.valueOf(outputMint));
        if (input == null || output == null || input == output || amount == null || !amount.matches("[1-9][0-9]{0,17}"))
            throw new IllegalArgumentException("Invalid order");
        int bps = slippage == null ? Math.max(input.autoSlippageBps(), output.autoSlippageBps()) : Integer.parseInt(slippage);
        if (bps < 0 || bps > 10_000) throw new IllegalArgumentException("Invalid slippage");
        List<String> path = new ArrayList<>(List.of(inputMint));
        if (direct(inputMint, outputMint) == null) {
            for (String hub : List.of(SOL, USDC))
                if (direct(inputMint, hub) != null && direct(hub, outputMint) != null) {
                    path.add(hub);
                    break;
                }
            if (path.size() == 1) throw new IllegalArgumentException("No route found");
        }
        path.add(outputMint);
        JSONArray plan = new JSONArray();
        long in = Long.parseLong(amount);
        for (int index = 0; index + 1 < path.size(); index++) {
            Pool pool = direct(path.get(index), path.get(index + 1));
            long out = pool.quote(path.get(index), in);
            plan.put(new JSONObject().put("percent", 100).put("bps", 10_000).put("swapInfo", new JSONObject()
                    .put("ammKey", pool.id).put("label", "Raydium CP").put("inputMint", path.get(index))
                    .put("outputMint", path.get(index + 1)).put("inAmount", String.valueOf(in))
                    .put("outAmount", String.valueOf(out))
                    .put("feeAmount", String.valueOf(CpSwap.fee(in))).put("feeMint", path.get(index))));
            in = out;
        }
        long minimum = BigInteger.valueOf(in).multiply(BigInteger.valueOf(10_000 - bps))
                .divide(BigInteger.valueOf(10_000)).longValue();
        return new JSONObject().put("inputMint", inputMint).put("outputMint", outputMint).put("inAmount", amount)
                .put("outAmount", String.valueOf(in)).put("otherAmountThreshold", String.valueOf(minimum))
                .put("swapMode", "ExactIn").put("slippageBps", bps).put("feeBps", 0).put("routePlan", plan);
    }

    /** 96 fifteen-minute candles of the mint's dollar price, from a day ago to the price now. */
    private JSONArray candles(Pool pool, String mint) throws Exception {
        double now = priceUsd(mint), start = now / (1 + token(mint).change24h() / 100);
        int waves = 3 + Math.floorMod(pool.id.hashCode(), 5);
        JSONArray candles = new JSONArray();
        double open = start;
        for (int index = 0; index < 96; index++) {
            double close = start * Math.pow(now / start, index / 95.0) * (1 + 0.02 * Math.sin(Math.PI * waves * index / 95.0));
            candles.put(new JSONObject().put("o", open).put("h", Math.max(open, close) * 1.004)
                    .put("l", Math.min(open, close) * 0.996).put("c", close));
            open = close;
        }
        return candles;
    }

    /** A fixed 32-byte address for a stand-in account, in base58. */
    public static String address(String label) {
        try {
            return Ledger.base58(MessageDigest.getInstance("SHA-256").digest(("bigone stand-in " + label).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
