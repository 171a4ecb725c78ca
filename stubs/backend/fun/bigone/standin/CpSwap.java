/*
 * Stand-in for the Raydium CP-swap program on the ledger stand-in: each pool is the program's
 * PoolState account (637 bytes, owned by the program) beside two vault token accounts held by the
 * program's vault authority, and its swap_base_input instruction takes the payer's input into the
 * input vault and pays the constant-product output, after the 0.25% trade fee, from the output
 * vault, failing with ExceededSlippage when that is under the instruction's minimum.
 */
package fun.bigone.standin;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class CpSwap {
    public static final String PROGRAM = "CPMMoo8L3F4NbTegBCKVNunggL7H1ZpdTHKxQB5qKP1C";
    public static final String AUTHORITY = "GpMZbSM2GgvTKHJirzeGfMFoaZ8UR2X7F4v8vHTvxFbL";
    /** Trade fee in millionths of the input, as the pools' config states it. */
    static final long FEE_RATE = 2_500;
    /** The first eight bytes of SHA-256 of "account:PoolState" and of "global:swap_base_input". */
    private static final byte[] POOL_STATE = {(byte) 247, (byte) 237, (byte) 227, (byte) 245, (byte) 215, (byte) 195, (byte) 222, 70};
    private static final byte[] SWAP_BASE_INPUT = {(byte) 143, (byte) 190, 90, (byte) 218, (byte) 196, 30, 51, (byte) 222};
    private static final int POOL_SIZE = 637;
    private final Ledger ledger;

    CpSwap(Ledger ledger) {
        this.ledger = ledger;
        ledger.program(PROGRAM, this::swap);
    }

    /** The trade fee on an input amount, rounded up. */
    static long fee(long amountIn) {
        return BigInteger.valueOf(amountIn).multiply(BigInteger.valueOf(FEE_RATE)).add(BigInteger.valueOf(999_999))
                .divide(BigInteger.valueOf(1_000_000)).longValue();
    }

    /** What amountIn buys from reserves in and out once the fee is taken. */
    static long output(long reserveIn, long reserveOut, long amountIn) {
        BigInteger after = BigInteger.valueOf(amountIn - fee(amountIn));
        return after.multiply(BigInteger.valueOf(reserveOut)).divide(BigInteger.valueOf(reserveIn).add(after)).longValue();
    }

    /** Puts a legacy Token mint with the given decimals at the address. */
    void mint(String address, int decimals) {
        byte[] data = new byte[Ledger.MINT_SIZE];
        data[44] = (byte) decimals;
        data[45] = 1;
        ledger.put(address, new Ledger.Account(Ledger.rent(Ledger.MINT_SIZE), Ledger.TOKEN, data));
    }

    /** Opens a pool of two mints holding the given reserves in its vaults. */
    Markets.Pool open(String label, String mint0, int decimals0, long reserve0, String mint1, int decimals1, long reserve1) {
        String id = Markets.address("pool " + label), vault0 = Markets.address(label + " vault 0"),
                vault1 = Markets.address(label + " vault 1");
        ByteBuffer state = ByteBuffer.allocate(POOL_SIZE).order(ByteOrder.LITTLE_ENDIAN).put(POOL_STATE);
        for (String key : new String[] {Markets.address("amm config 0"), Markets.address("pool creator"), vault0, vault1,
                Markets.address(label + " lp mint"), mint0, mint1, Ledger.TOKEN, Ledger.TOKEN, Markets.address(label + " observation")})
            state.put(Ledger.decode58(key));
        state.put((byte) 255).put((byte) 0).put((byte) 9).put((byte) decimals0).put((byte) decimals1);
        ledger.put(id, new Ledger.Account(Ledger.rent(POOL_SIZE), PROGRAM, state.array()));
        ledger.put(vault0, vault(mint0, reserve0));
        ledger.put(vault1, vault(mint1, reserve1));
        return new Markets.Pool(ledger, id, mint0, mint1, vault0, vault1);
    }

    private static Ledger.Account vault(String mint, long reserve) {
        long rent = Ledger.rent(Ledger.TOKEN_ACCOUNT_SIZE);
        boolean wrapped = Ledger.NATIVE_MINT.equals(mint);
        Ledger.Account account = Ledger.tokenAccount(AUTHORITY, mint, Ledger.TOKEN, rent + (wrapped ? reserve : 0));
        Ledger.setAmount(account, reserve);
        return account;
    }

    /**
     * swap_base_input: payer, authority, config, pool, input and output token accounts, input and
     * output vaults, the two token programs, the two mints, observation; amount in, minimum out.
     */
    private void swap(Ledger.Run run, Ledger.Instruction instruction) throws Ledger.Failure {
        int at = instruction.index();
        byte[] data = instruction.data();
        if (data.length != 24 || !Arrays.equals(SWAP_BASE_INPUT, Arrays.copyOf(data, 8)))
            throw Ledger.Failure.at(at, Ledger.Failure.custom(101));
        ByteBuffer args = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        long amountIn = args.getLong(8), minimum = args.getLong(16);
        if (!run.signed(instruction, 0)) throw Ledger.Failure.at(at, "MissingRequiredSignature");
        Ledger.Account pool = run.read(run.key(instruction, 3));
        if (pool == null || !PROGRAM.equals(pool.owner) || pool.data.length != POOL_SIZE
                || !Arrays.equals(POOL_STATE, Arrays.copyOf(pool.data, 8)))
            throw Ledger.Failure.at(at, Ledger.Failure.custom(3007));
        if (!AUTHORITY.equals(run.key(instruction, 1)) || !Ledger.key(pool.data, 8).equals(run.key(instruction, 2))
                || !Ledger.key(pool.data, 8 + 9 * 32).equals(run.key(instruction, 12)))
            throw Ledger.Failure.at(at, Ledger.Failure.custom(2012));
        if ((pool.data[329] & 4) != 0) throw Ledger.Failure.at(at, Ledger.Failure.custom(6000));
        String inVault = run.key(instruction, 6), outVault = run.key(instruction, 7);
        int side = inVault.equals(Ledger.key(pool.data, 8 + 2 * 32)) ? 0 : 1;
        if (!inVault.equals(Ledger.key(pool.data, 8 + (2 + side) * 32)) || !outVault.equals(Ledger.key(pool.data, 8 + (3 - side) * 32))
                || !run.key(instruction, 10).equals(Ledger.key(pool.data, 8 + (5 + side) * 32))
                || !run.key(instruction, 11).equals(Ledger.key(pool.data, 8 + (6 - side) * 32)))
            throw Ledger.Failure.at(at, Ledger.Failure.custom(6008));
        Ledger.Account source = run.write(instruction, 4), destination = run.write(instruction, 5),
                input = run.write(instruction, 6), output = run.write(instruction, 7);
        for (Ledger.Account account : Arrays.asList(source, destination, input, output))
            if (!Ledger.TOKEN.equals(account.owner) || !Ledger.isTokenAccount(account))
                throw Ledger.Failure.at(at, Ledger.Failure.custom(3007));
        if (!Ledger.key(source.data, 0).equals(run.key(instruction, 10)) || !Ledger.key(destination.data, 0).equals(run.key(instruction, 11)))
            throw Ledger.Failure.at(at, Ledger.Failure.custom(2014));
        if (!Ledger.key(source.data, 32).equals(run.key(instruction, 0))) throw Ledger.Failure.at(at, Ledger.Failure.custom(4));
        if (amountIn <= 0 || Ledger.amount(source) < amountIn) throw Ledger.Failure.at(at, Ledger.Failure.custom(1));
        long paid = output(Ledger.amount(input), Ledger.amount(output), amountIn);
        if (paid <= 0 || paid < minimum) throw Ledger.Failure.at(at, Ledger.Failure.custom(6005));
        move(source, input, amountIn);
        move(output, destination, paid);
    }

    /** Moves token units between two accounts of one mint; wrapped SOL moves its lamports too. */
    private static void move(Ledger.Account from, Ledger.Account to, long amount) {
        Ledger.setAmount(from, Ledger.amount(from) - amount);
        Ledger.setAmount(to, Ledger.amount(to) + amount);
        if (from.data[109] == 1) {
            from.lamports -= amount;
            to.lamports += amount;
        }
    }
}
