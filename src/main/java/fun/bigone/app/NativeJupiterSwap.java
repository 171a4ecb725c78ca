/*
 * Checks a Jupiter swap order against what the wallet asked for, then signs and sends it only if a
 * Solana simulation shows the expected effects. quote compares the order JSON with the requested
 * wallet, mints, amount and slippage and packs the result into a Quote. prepare decodes the
 * unsigned transaction bytes, resolves its lookup tables over RPC and checks every top-level
 * instruction. It then simulates those exact bytes and checks inner instructions and before and
 * after balances, returning a Prepared. submit checks the key and freshness again, signs the
 * message bytes and posts them, returning a Receipt. Calls must run quote, prepare, submit; all
 * state passes through the records.
 */
package fun.bigone.app;

import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verifies a self-paid Jupiter swap transaction by simulation and signs that exact message. */
final class NativeJupiterSwap {
  /**
   * Program id of the route instruction; validateInstructions requires exactly one top-level
   * instruction for it.
   */
  static final String JUPITER = "JUP6LkbZbjS1jKKwapdHNy74zcZ3tLUZoi5QNyVTaV4";
  /**
   * Wrapped-SOL mint; when input or output equals it, that side's associated account must be
   * temporary, created and closed within the transaction.
   */
  static final String SOL = "So11111111111111111111111111111111111111112";
  static final String ATA = "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL";
  static final String TOKEN = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA";
  static final String TOKEN_2022 = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb";
  private static final String SYSTEM = "11111111111111111111111111111111";
  private static final String COMPUTE = "ComputeBudget111111111111111111111111111111";
  private static final String LOOKUP = "AddressLookupTab1e1111111111111111111111111";
  /**
   * Compared with the getGenesisHash RPC result so prepare only runs against this network.
   */
  private static final String MAINNET = "5eykt4UsFv8P8NJdTREpY1vzqKqZKvdpKuc147dw2N9d";
  /**
   * Lamport cap on rentFeeLamports from the order, on createAccount lamports and on funding
   * transfers seen in inner instructions.
   */
  private static final long MAX_RENT = 10_000_000L;
  private static final long MAX_NETWORK_FEE = 10_000_000L;
  /**
   * 2^64 - 1, the largest unsigned 64-bit amount; units rejects anything above it.
   */
  private static final BigInteger MAX_U64 = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

  private NativeJupiterSwap() {}

  /**
   * Every order field that decides who pays, what is swapped and how much must equal the caller's
   * arguments. Amounts are parsed into BigInteger through units, so zero, signs and over-long
   * strings are rejected before any arithmetic.
   */
  static Quote quote(
      JSONObject order,
      String wallet,
      String input,
      String output,
      String amount,
      int expectedSlippage)
      throws Exception {
    // org.json isNull is also true for a missing key, so an absent prioritizationFeePayer or
    // rentFeePayer is accepted, but a present one must be the wallet.
    if (!wallet.equals(order.optString("taker"))
        || !input.equals(order.optString("inputMint"))
        || !output.equals(order.optString("outputMint"))
        || !amount.equals(order.optString("inAmount"))
        || !wallet.equals(order.optString("signatureFeePayer"))
        || (!order.isNull("prioritizationFeePayer")
            && !wallet.equals(order.optString("prioritizationFeePayer")))
        || (!order.isNull("rentFeePayer")
            && !wallet.equals(order.optString("rentFeePayer")))
        || !"metis".equals(order.optString("router"))
        || order.optBoolean("gasless", false)
        || !"ExactIn".equals(order.optString("swapMode"))
        || input.equals(output)) {
      throw fail("This order could not be verified as a self-paid Jupiter route.");
    }
    // A missing slippageBps becomes -1 and is rejected. An expectedSlippage of zero or less
    // accepts any value from 0 to 500 basis points.
    int slippage = order.optInt("slippageBps", -1);
    if (slippage < 0
        || slippage > 500
        || (expectedSlippage > 0 && slippage != expectedSlippage)) {
      throw fail("Jupiter returned a different or unsupported slippage limit.");
    }
    BigInteger quoted = units(amount);
    BigInteger expected = units(order.getString("outAmount"));
    BigInteger minimum = units(order.getString("otherAmountThreshold"));
    // The minimum may not exceed the quoted output and may not sit below the floor that the
    // slippage allows. Example: outAmount 1,000,000 with slippage 50 gives 1,000,000 × 9,950 /
    // 10,000 = 995,000, so a threshold of 994,999 fails and 995,000 passes.
    if (minimum.compareTo(expected) > 0
        || expected
                .multiply(BigInteger.valueOf(10_000L - slippage))
                .divide(BigInteger.valueOf(10_000L))
                .compareTo(minimum)
            > 0) {
      throw fail("Jupiter returned an unexpected minimum amount.");
    }
    // feeBps is the referral share and totalFeeBps the whole fee. The share must fit 0..255, and
    // the total must be at least the share and at most 500.
    int feeBps = order.optInt("bigOneFeeBps", -1);
    int totalFeeBps = order.optInt("feeBps", -1);
    if (feeBps < 0 || feeBps > 255 || totalFeeBps < feeBps || totalFeeBps > 500) {
      throw fail("Could not verify the quoted fees.");
    }
    // Empty strings mean no referral fee; every later step tests feeAccount().isEmpty() to skip
    // fee checks.
    String feeMint = "";
    String referral = "";
    String feeAccount = "";
    if (feeBps > 0) {
      referral = order.optString("bigOneReferralAccount");
      JSONObject platformFee = order.getJSONObject("platformFee");
      // The fee mint is read from platformFee first, falling back to the top-level feeMint, and
      // must be either side of the swap.
      feeMint = platformFee.optString("feeMint", order.optString("feeMint"));
      if ((!input.equals(feeMint) && !output.equals(feeMint))
          || !referral.equals(order.optString("referralAccount"))
          || platformFee.optInt("feeBps", -1) != feeBps) {
        throw fail("Could not verify the BigOne referral fee.");
      }
      // The fee must land in the referral owner's associated account for the fee mint, derived
      // locally and compared with the account the order names.
      feeAccount = NativeDirectSwap.associatedAddress(referral, feeMint);
      if (!feeAccount.equals(order.optString("bigOneReferralTokenAccount"))) {
        throw fail("The fee token account does not match the BigOne referral.");
      }
    }
    // A missing lastValidBlockHeight becomes 0, which ensureFresh and submit treat as "no height
    // limit".
    long height = order.optLong("lastValidBlockHeight", 0L);
    String requestId = order.getString("requestId");
    String transaction = order.getString("transaction");
    long rentBudget = order.optLong("rentFeeLamports", -1L);
    // The length bounds on the base64 text roughly match decode's byte limits, so oversized
    // payloads fail before decoding.
    if (!requestId.matches("[A-Za-z0-9_-]{1,100}")
        || height < 0L
        || rentBudget < 0L
        || rentBudget > MAX_RENT
        || !transaction.matches("[A-Za-z0-9+/]{80,1644}={0,2}")) {
      throw fail("This order is incomplete.");
    }
    return new Quote(
        wallet,
        input,
        output,
        quoted,
        expected,
        minimum,
        slippage,
        feeBps,
        totalFeeBps,
        feeMint,
        referral,
        feeAccount,
        rentBudget,
        height,
        requestId,
        transaction);
  }

  /**
   * Runs every network check in order: genesis, lookup tables, static instruction checks, account
   * fetch, simulation, inner-instruction and balance checks, then freshness. Any failure throws
   * before anything is signed.
   */
  static Prepared prepare(Quote quote) throws Exception {
    if (!MAINNET.equals(NativeApi.rpc("getGenesisHash", new JSONArray()))) {
      throw fail("This swap needs Solana mainnet.");
    }
    Packet packet = decode(Base64.decode(quote.transaction(), Base64.NO_WRAP), quote.wallet());
    List<String> allKeys = new ArrayList<>(packet.keys());
    // Only one signer and no read-only signers are allowed, so the first firstReadonly static keys
    // are exactly the writable ones.
    List<String> staticWritable = new ArrayList<>(allKeys.subList(0, packet.firstReadonly()));
    List<String> loadedWritable = new ArrayList<>();
    List<String> loadedReadonly = new ArrayList<>();
    for (Lookup lookup : packet.lookups()) {
      JSONObject response =
          (JSONObject)
              NativeApi.rpc(
                  "getAccountInfo", new JSONArray().put(lookup.address()).put(config()));
      Account table = account(response.get("value"));
      // A table must be owned by the lookup program and hold a 56-byte header followed by whole
      // 32-byte addresses. Its first four-byte word must be 1 and the next eight bytes all ones.
      if (table == null
          || !LOOKUP.equals(table.owner())
          || table.data().length < 56
          || (table.data().length - 56) % 32 != 0
          || readLittleEndian(table.data(), 0, 4) != 1L
          || readLittleEndian(table.data(), 4, 8) != -1L) {
        throw fail("Unsupported address lookup table.");
      }
      // Loaded addresses are appended writable-first across all tables and then read-only, the
      // order the runtime uses. That lets instruction indexes past the static keys resolve to the
      // same accounts here as on chain.
      appendAddresses(loadedWritable, table.data(), lookup.writable());
      appendAddresses(loadedReadonly, table.data(), lookup.readonly());
    }
    // allKeys becomes the full index space: static keys, then loaded writable, then loaded
    // read-only.
    allKeys.addAll(loadedWritable);
    allKeys.addAll(loadedReadonly);
    List<String> writable = new ArrayList<>(staticWritable);
    writable.addAll(loadedWritable);
    // Duplicates are refused because validateEffects finds each account's balance slot with
    // indexOf, which would pick the first copy.
    if (allKeys.size() > 128 || writable.size() > 96 || new HashSet<>(allKeys).size() != allKeys.size()) {
      throw fail("Unsupported or duplicate swap accounts.");
    }
    String ownAta = NativeDirectSwap.associatedAddress(quote.wallet(), quote.input());
    String receivingAta = NativeDirectSwap.associatedAddress(quote.wallet(), quote.output());
    // Both of the wallet's associated accounts, and the fee account when there is one, must be
    // writable in this transaction.
    if (!writable.contains(ownAta)
        || !writable.contains(receivingAta)
        || (!quote.feeAccount().isEmpty()
            && !writable.contains(quote.feeAccount()))) {
      throw fail("The order does not use the expected wallet and fee accounts.");
    }
    // Static checks run before the account fetch and simulation, so a malformed order never
    // reaches them.
    validateInstructions(quote, packet, allKeys, ownAta, receivingAta);

    // Only the first 165 bytes of each writable account are fetched, enough for a classic token
    // account. The returned slot is passed as minContextSlot so the simulation runs on state at
    // least this new.
    JSONObject currentResponse =
        (JSONObject)
            NativeApi.rpc(
                "getMultipleAccounts",
                new JSONArray()
                    .put(new JSONArray(writable))
                    .put(config().put("dataSlice", new JSONObject().put("offset", 0).put("length", 165))));
    long slot = currentResponse.getJSONObject("context").getLong("slot");
    JSONArray currentAccounts = currentResponse.getJSONArray("value");
    if (currentAccounts.length() != writable.size()) throw fail("Missing writable account states.");
    JSONArray preAccounts = new JSONArray();
    List<String> preAddresses = new ArrayList<>();
    // Keeps only accounts tied to the wallet: the wallet itself, both associated accounts, the fee
    // account, and any token account whose owner field is the wallet. Their states become the
    // baseline that validateEffects compares with the simulated results, matched by position.
    for (int i = 0; i < writable.size(); i++) {
      String address = writable.get(i);
      Object value = currentAccounts.get(i);
      if (address.equals(quote.wallet())
          || address.equals(ownAta)
          || address.equals(receivingAta)
          || address.equals(quote.feeAccount())
          || ownedBy(account(value), quote.wallet())) {
        preAddresses.add(address);
        preAccounts.put(value);
      }
    }
    // The raw bytes still carry the zero signature, so sigVerify is off. replaceRecentBlockhash is
    // off so the embedded blockhash is the one simulated. Post-states are requested for exactly
    // preAddresses, in the same order.
    JSONObject simulated =
        (JSONObject)
            value(
                "simulateTransaction",
                new JSONArray()
                    .put(encoded(packet.raw()))
                    .put(
                        commitment()
                            .put("encoding", "base64")
                            .put("sigVerify", false)
                            .put("replaceRecentBlockhash", false)
                            .put("minContextSlot", slot)
                            .put("innerInstructions", true)
                            .put(
                                "accounts",
                                new JSONObject()
                                    .put("encoding", "base64")
                                    .put("addresses", new JSONArray(preAddresses)))));
    // err must be present and null; a response without the key counts as a failed simulation.
    if (!simulated.has("err") || !simulated.isNull("err")) {
      throw fail("Solana could not simulate this exact order.");
    }
    long networkFee = simulated.optLong("fee", -1L);
    if (networkFee <= 0L || networkFee > MAX_NETWORK_FEE) {
      throw fail("Could not verify the network fee.");
    }
    // The addresses the node loaded must equal, in order, the lists built from the fetched tables.
    // That ties the indexes reviewed above to what the simulation executed.
    JSONObject loaded = simulated.getJSONObject("loadedAddresses");
    if (!sameAddresses(loaded.getJSONArray("writable"), loadedWritable)
        || !sameAddresses(loaded.getJSONArray("readonly"), loadedReadonly)) {
      throw fail("The simulated address lookup tables differ from the reviewed transaction.");
    }
    validateInner(simulated.getJSONArray("innerInstructions"), allKeys, quote, ownAta, receivingAta);
    Effects effects =
        validateEffects(
            quote,
            allKeys,
            preAddresses,
            preAccounts,
            simulated,
            ownAta,
            receivingAta,
            networkFee);
    // Freshness is checked last because the RPC calls above take time and the quote may expire
    // meanwhile.
    ensureFresh(packet, quote);
    return new Prepared(
        quote, packet, networkFee, effects.rent(), effects.platformFee());
  }

  /**
   * Order-sensitive comparison; the same addresses in a different order return false because
   * indexes would then point elsewhere.
   */
  private static boolean sameAddresses(JSONArray actual, List<String> expected)
      throws Exception {
    if (actual.length() != expected.size()) return false;
    for (int i = 0; i < expected.size(); i++) {
      if (!expected.get(i).equals(actual.getString(i))) return false;
    }
    return true;
  }

  /**
   * Signs only the message from a Prepared that prepare returned. A Receipt of "unknown" is
   * returned whenever the send result cannot be proven, since the transaction may still land.
   */
  static Receipt submit(
      Prepared prepared, byte[] seed, BooleanSupplier walletOpen) throws Exception {
    Quote quote = prepared.quote();
    // The seed must derive to the wallet the whole verification was done for.
    if (!quote.wallet().equals(NativeWalletKeys.address(seed))) {
      throw fail("The wallet changed.");
    }
    // Checked again because time passes between prepare and the user confirming.
    ensureFresh(prepared.packet(), quote);
    // walletOpen is polled before and after signing, so closing the wallet at either point stops
    // the send and wipes the signed copy.
    if (!walletOpen.getAsBoolean()) throw fail("The wallet closed. Nothing was sent.");
    byte[] signature = NativeWalletKeys.sign(seed, prepared.packet().message());
    String signatureText = NativeWalletKeys.encode(signature);
    // decode guaranteed a one-byte signature count of 1 followed by 64 zero bytes, so the
    // signature goes at offset 1 of a copy of the raw bytes.
    byte[] signedTransaction = prepared.packet().raw().clone();
    System.arraycopy(signature, 0, signedTransaction, 1, 64);
    // The signature bytes are no longer needed once signatureText and the signed copy hold them.
    Arrays.fill(signature, (byte) 0);
    if (!walletOpen.getAsBoolean()) {
      Arrays.fill(signedTransaction, (byte) 0);
      throw fail("The wallet closed. Nothing was sent.");
    }
    try {
      JSONObject body =
          new JSONObject()
              .put("client", "android-wallet")
              .put("signedTransaction", encoded(signedTransaction))
              .put("requestId", quote.requestId())
              .put("inputMint", quote.input())
              .put("outputMint", quote.output())
              .put("taker", quote.wallet());
      if (quote.height() > 0L) {
        body.put("lastValidBlockHeight", Long.toString(quote.height()));
      }
      JSONObject result = NativeApi.executeWalletSwap(body);
      // If the service reports another signature, the result says nothing about this transaction.
      if (!signatureText.equals(result.optString("signature"))) {
        return new Receipt("unknown", signatureText);
      }
      // "confirmed" needs both status "Success" and code 0; any other reply falls through to
      // "unknown".
      if ("Success".equals(result.optString("status")) && result.optInt("code", -1) == 0) {
        return new Receipt("confirmed", signatureText);
      }
    } catch (Exception error) {
      // The transaction may already have been sent, so the outcome is reported as unknown.
    } finally {
      // Runs on every path, including the early returns, so the signed bytes do not outlive the
      // call.
      Arrays.fill(signedTransaction, (byte) 0);
    }
    return new Receipt("unknown", signatureText);
  }

  /**
   * The blockhash must still be valid at confirmed commitment. When a height is known, the current
   * height must also stay more than two blocks below it. Example: lastValidBlockHeight 1,000 fails
   * at height 998 and passes at 997.
   */
  private static void ensureFresh(Packet packet, Quote quote) throws Exception {
    boolean blockhashValid =
        ((JSONObject)
                NativeApi.rpc(
                    "isBlockhashValid", new JSONArray().put(packet.blockhash()).put(commitment())))
            .optBoolean("value", false);
    if (!blockhashValid
        || (quote.height() > 0L
            && ((Number) NativeApi.rpc("getBlockHeight", new JSONArray().put(commitment())))
                    .longValue()
                >= quote.height() - 2L)) {
      throw fail("This swap quote expired. Request a new quote.");
    }
  }

  /**
   * Parses a legacy or version-0 transaction with one zero signature and returns its parts; the
   * message slice is what gets signed.
   */
  static Packet decode(byte[] transaction, String wallet) throws Exception {
    if (transaction.length > 1232 || transaction.length < 102) {
      throw fail("Unsupported transaction size.");
    }
    ByteBuffer buffer = ByteBuffer.wrap(transaction);
    // Exactly one signature slot, still all zeros, meaning the order arrives unsigned.
    if (readCompactLength(buffer) != 1
        || !Arrays.equals(readBytes(buffer, 64), new byte[64])) {
      throw fail("Unexpected signatures in the Jupiter order.");
    }
    int messageStart = buffer.position();
    int first = readByte(buffer);
    // A first byte of 0x80 marks a version-0 message; otherwise that byte is already the header's
    // signer count. Either way exactly one required signer and zero read-only signers are
    // demanded.
    boolean versioned = first == 0x80;
    if ((versioned ? readByte(buffer) : first) != 1 || readByte(buffer) != 0) {
      throw fail("Unexpected Jupiter signer or transaction version.");
    }
    int readonlyUnsigned = readByte(buffer);
    int keyCount = readCompactLength(buffer);
    if (keyCount < 2 || keyCount > 128 || readonlyUnsigned >= keyCount) {
      throw fail("Invalid Jupiter account list.");
    }
    List<String> keys = new ArrayList<>();
    for (int i = 0; i < keyCount; i++) {
      keys.add(NativeWalletKeys.encode(readBytes(buffer, 32)));
    }
    // Key 0 is the fee payer and sole signer, so it must be the selected wallet.
    if (!wallet.equals(keys.get(0))) {
      throw fail("Jupiter fee payer is not the selected wallet.");
    }
    String blockhash = NativeWalletKeys.encode(readBytes(buffer, 32));
    int instructionCount = readCompactLength(buffer);
    if (instructionCount == 0 || instructionCount > 24) {
      throw fail("Unexpected Jupiter instruction count.");
    }
    List<Instruction> instructions = new ArrayList<>();
    // Each instruction is a program index byte, then a compact-length list of account index bytes,
    // then compact-length data.
    for (int i = 0; i < instructionCount; i++) {
      int program = readByte(buffer);
      instructions.add(
          new Instruction(
              program, readBytes(buffer, readCompactLength(buffer)), readBytes(buffer, readCompactLength(buffer))));
    }
    List<Lookup> lookups = new ArrayList<>();
    // Only version-0 messages carry lookup tables; each is an address plus writable and read-only
    // index lists.
    if (versioned) {
      int lookupCount = readCompactLength(buffer);
      if (lookupCount > 8) throw fail("Too many Jupiter lookup tables.");
      for (int i = 0; i < lookupCount; i++) {
        lookups.add(
            new Lookup(
                NativeWalletKeys.encode(readBytes(buffer, 32)),
                readBytes(buffer, readCompactLength(buffer)),
                readBytes(buffer, readCompactLength(buffer))));
      }
    }
    // Leftover bytes mean the parse did not cover the whole transaction, so it is refused rather
    // than signed.
    if (buffer.hasRemaining()) throw fail("Unexpected trailing transaction data.");
    // With no read-only signers, writable keys are all keys minus the read-only unsigned ones.
    return new Packet(
        transaction.clone(),
        Arrays.copyOfRange(transaction, messageStart, transaction.length),
        blockhash,
        keys,
        keyCount - readonlyUnsigned,
        instructions,
        lookups);
  }

  /**
   * Only five top-level programs pass: the route program once, compute-budget settings,
   * associated-account creation, one SOL transfer for SOL input, and a narrow set of token
   * actions. Anything else fails.
   */
  private static void validateInstructions(
      Quote quote, Packet packet, List<String> keys, String ownAta, String receivingAta)
      throws Exception {
    int jupiterCount = 0;
    int systemCount = 0;
    for (Instruction instruction : packet.instructions()) {
      String program = key(keys, instruction.program());
      List<String> accounts = resolveAccounts(keys, instruction.accounts());
      byte[] data = instruction.data();
      if (JUPITER.equals(program)) {
        jupiterCount++;
        if (jupiterCount != 1) throw fail("The order contains multiple Jupiter instructions.");
        validateRoute(quote, data, accounts, ownAta, receivingAta);
        if (!quote.feeAccount().isEmpty() && !accounts.contains(quote.feeAccount())) {
          throw fail("BigOne referral account is missing from the Jupiter instruction.");
        }
      } else if (COMPUTE.equals(program)) {
        // Compute-budget instructions must take no accounts.
        if (accounts.isEmpty()
            && ((data.length == 5 && ((data[0] & 0xff) == 2 || (data[0] & 0xff) == 4))
                || (data.length == 9 && (data[0] & 0xff) == 3))) {
          continue;
        }
        throw fail("Unexpected compute instruction.");
      } else if (ATA.equals(program)) {
        // Data must be empty or the single byte 1. Accounts 0 and 2 must be the wallet and
        // accounts 4 and 5 the system and token programs. Accounts 1 and 3 must pair ownAta with
        // the input mint or receivingAta with the output mint.
        if ((data.length != 0 && !(data.length == 1 && (data[0] & 0xff) == 1))
            || accounts.size() < 6
            || !quote.wallet().equals(accounts.get(0))
            || !quote.wallet().equals(accounts.get(2))
            || !SYSTEM.equals(accounts.get(4))
            || !TOKEN.equals(accounts.get(5))
            || ((!ownAta.equals(accounts.get(1)) || !quote.input().equals(accounts.get(3)))
                && (!receivingAta.equals(accounts.get(1))
                    || !quote.output().equals(accounts.get(3))))) {
          throw fail("The swap would create an unexpected token account.");
        }
      } else if (SYSTEM.equals(program)) {
        systemCount++;
        // Allowed once and only for SOL input: a 12-byte transfer with tag 2 from the wallet into
        // ownAta of exactly the quoted input amount.
        if (systemCount != 1
            || !SOL.equals(quote.input())
            || accounts.size() != 2
            || !quote.wallet().equals(accounts.get(0))
            || !ownAta.equals(accounts.get(1))
            || data.length != 12
            || readLittleEndian(data, 0, 4) != 2L
            || !quote.amount().equals(readUnsigned64(data, 4))) {
          throw fail("Unexpected SOL transfer in the order.");
        }
      } else if (TOKEN.equals(program)) {
        validateTokenAction(quote, ownAta, receivingAta, accounts, data, false);
      } else {
        throw fail("This transaction contains an unsupported top-level instruction.");
      }
    }
    if (jupiterCount != 1) throw fail("Jupiter route not found.");
  }

  /**
   * Picks the route layout by its 8-byte discriminator, checks that the wallet's accounts sit in
   * that layout's slots, then reads the amount, quoted output, slippage and fee from the
   * instruction data.
   */
  private static void validateRoute(
      Quote quote, byte[] data, List<String> accounts, String ownAta, String receivingAta)
      throws Exception {
    if (data.length < 31) throw fail("Invalid Jupiter route instruction.");
    byte[] discriminator = Arrays.copyOf(data, 8);
    String name = null;
    for (String candidate :
        List.of("route", "shared_accounts_route", "route_v2", "shared_accounts_route_v2")) {
      // Each candidate's discriminator is the first 8 bytes of SHA-256 over "global:" plus the
      // name; the matching one sets the layout.
      byte[] expected =
          Arrays.copyOf(
              MessageDigest.getInstance("SHA-256")
                  .digest(("global:" + candidate).getBytes(StandardCharsets.US_ASCII)),
              8);
      if (Arrays.equals(discriminator, expected)) name = candidate;
    }
    if (name == null) throw fail("Unknown Jupiter route layout.");
    boolean shared = name.startsWith("shared");
    boolean v2 = name.endsWith("_v2");
    // Account slots per layout. route: user 1, input 2, output 3, output mint 5.
    // shared_accounts_route: 2, 3, 6, 8. route_v2: 0, 1, 2, 4. shared_accounts_route_v2: 1, 2, 5,
    // 7.
    int user = v2 ? (shared ? 1 : 0) : (shared ? 2 : 1);
    int inputAccount = user + 1;
    int outputAccount = (shared ? 4 : 2) + user;
    int outputMint = outputAccount + 2;
    // Arguments are in-amount (8 bytes), quoted out (8), slippage (2) and fee (1 byte in older
    // layouts, 2 in v2). Older layouts keep these 19 bytes at the end of the data; v2 layouts
    // start them at a fixed offset.
    int argsOffset = v2 ? (shared ? 9 : 8) : data.length - 19;
    // Beyond the wallet slots, this pins the token program slots each layout expects. The slot
    // after the output account may only be the receiving account or the route program itself where
    // the plain layouts allow it.
    if (accounts.size() <= outputMint
        || !quote.wallet().equals(accounts.get(user))
        || !ownAta.equals(accounts.get(inputAccount))
        || !receivingAta.equals(accounts.get(outputAccount))
        || !quote.output().equals(accounts.get(outputMint))
        || ((v2 || shared) && !quote.input().equals(accounts.get(outputAccount + 1)))
        || (!v2 && !TOKEN.equals(accounts.get(0)))
        || (v2
            && (accounts.size() <= outputAccount + 4
                || !TOKEN.equals(accounts.get(outputAccount + 3))
                || !TOKEN.equals(accounts.get(outputAccount + 4))))
        || (!shared
            && !v2
            && !receivingAta.equals(accounts.get(outputAccount + 1))
            && !JUPITER.equals(accounts.get(outputAccount + 1)))
        || (!shared
            && v2
            && (accounts.size() < 10
                || (!receivingAta.equals(accounts.get(7)) && !JUPITER.equals(accounts.get(7)))))) {
      throw fail("The Jupiter instruction uses unexpected wallet accounts.");
    }
    // In older layouts the fee account sits three slots after the output account.
    if (!v2
        && !quote.feeAccount().isEmpty()
        && (accounts.size() <= outputAccount + 3
            || !quote.feeAccount().equals(accounts.get(outputAccount + 3)))) {
      throw fail("The Jupiter instruction uses unexpected wallet accounts.");
    }
    int feeOffset = argsOffset + 18;
    int actualSlippage = (int) readLittleEndian(data, argsOffset + 16, 2);
    int actualFee = v2 ? (int) readLittleEndian(data, feeOffset, 2) : data[feeOffset] & 0xff;
    // The instruction must spend exactly the quoted amount, use the quoted slippage and total fee,
    // and quote at least the reviewed output.
    if (!quote.amount().equals(readUnsigned64(data, argsOffset))
        || actualSlippage != quote.slippage()
        || actualFee != quote.totalFeeBps()
        || readUnsigned64(data, argsOffset + 8).compareTo(quote.expected()) < 0) {
      throw fail("The Jupiter instruction does not match the reviewed price and fee limits.");
    }
    // Recomputes the floor the instruction itself will enforce. Example: quoted out 1,000,000 at
    // slippage 50 gives 995,000, which must not fall below quote.minimum.
    BigInteger enforcedMinimum =
        readUnsigned64(data, argsOffset + 8)
            .multiply(BigInteger.valueOf(10_000L - actualSlippage))
            .divide(BigInteger.valueOf(10_000L));
    if (enforcedMinimum.compareTo(quote.minimum()) < 0) {
      throw fail("The transaction enforces a lower output than the quote.");
    }
  }

  /**
   * The temporary wrapped-SOL account for this swap, or "" when neither side is SOL. An empty
   * result makes every wrapped-account check fail.
   */
  private static String wrapped(Quote quote, String ownAta, String receivingAta) {
    return SOL.equals(quote.input()) ? ownAta : SOL.equals(quote.output()) ? receivingAta : "";
  }

  /**
   * Walks every simulated inner instruction. Calls that touch the wallet, its two associated
   * accounts or the fee account must be permitted token actions or rent funding; all other calls
   * are skipped.
   */
  private static void validateInner(
      JSONArray groups, List<String> keys, Quote quote, String ownAta, String receivingAta)
      throws Exception {
    String wallet = quote.wallet();
    String feeAccount = quote.feeAccount();
    String wrapped = wrapped(quote, ownAta, receivingAta);
    // No inner instructions means the route's transfers could not be inspected at all, so this is
    // treated as a failure.
    if (groups.length() == 0) throw fail("Could not inspect the Jupiter route's simulated transfers.");
    for (int group = 0; group < groups.length(); group++) {
      JSONArray calls = groups.getJSONObject(group).getJSONArray("instructions");
      for (int index = 0; index < calls.length(); index++) {
        JSONObject call = calls.getJSONObject(index);
        JSONObject parsed = call.optJSONObject("parsed");
        // A "parsed" key that is not an object leaves the instruction undecoded; for token or
        // system programs that is refused.
        if (call.has("parsed")) {
          String program = call.getString("programId");
          if (parsed != null) {
            verifyParsedInstruction(program, parsed, quote, ownAta, receivingAta, wrapped);
          } else if (TOKEN.equals(program)
              || TOKEN_2022.equals(program)
              || SYSTEM.equals(program)) {
            throw fail("The wallet operation could not be decoded.");
          }
          continue;
        }
        // Unparsed entries may name programs and accounts either as address strings or as indexes
        // into allKeys.
        String program = call.has("programId") ? call.getString("programId") : key(keys, call.getInt("programIdIndex"));
        JSONArray callAccounts = call.getJSONArray("accounts");
        List<String> accounts = new ArrayList<>();
        for (int account = 0; account < callAccounts.length(); account++) {
          accounts.add(
              callAccounts.get(account) instanceof String
                  ? callAccounts.getString(account)
                  : key(keys, callAccounts.getInt(account)));
        }
        if (!accounts.contains(wallet)
            && !accounts.contains(ownAta)
            && !accounts.contains(receivingAta)
            && (feeAccount.isEmpty() || !accounts.contains(feeAccount))) {
          continue;
        }
        if (TOKEN_2022.equals(program)) {
          throw fail("This swap requires unsupported Token-2022 instructions.");
        } else if (TOKEN.equals(program)) {
          validateTokenAction(
              quote, ownAta, receivingAta, accounts, decodeBase58(call.getString("data")), true);
        } else if (SYSTEM.equals(program)
            && accounts.contains(wallet)) {
          byte[] data = decodeBase58(call.getString("data"));
          // The only wallet SOL spending allowed is funding one of its associated accounts: a
          // 12-byte transfer, or a 52-byte create of a 165-byte account owned by the token
          // program. Both layouts hold lamports at bytes 4..12, which are capped at MAX_RENT.
          boolean funding =
              accounts.size() >= 2
                  && accounts.get(0).equals(wallet)
                  && (accounts.get(1).equals(ownAta) || accounts.get(1).equals(receivingAta))
                  && ((data.length == 12 && readLittleEndian(data, 0, 4) == 2L)
                      || (data.length == 52
                          && readLittleEndian(data, 0, 4) == 0L
                          && readLittleEndian(data, 12, 8) == 165L
                          && TOKEN.equals(
                              NativeWalletKeys.encode(Arrays.copyOfRange(data, 20, 52)))));
          if (!funding || readUnsigned64(data, 4).compareTo(BigInteger.valueOf(MAX_RENT)) > 0) {
            throw fail("Unexpected SOL spending in the Jupiter route.");
          }
        }
      }
    }
  }

  /**
   * The same rules for node-parsed instructions. Every string field in info counts as an address,
   * so the wallet is detected in any role, not only known field names.
   */
  private static void verifyParsedInstruction(
      String program,
      JSONObject parsed,
      Quote quote,
      String ownAta,
      String receivingAta,
      String wrapped)
      throws Exception {
    if (!TOKEN.equals(program) && !TOKEN_2022.equals(program) && !SYSTEM.equals(program)) {
      return;
    }
    String type = parsed.getString("type");
    JSONObject info = parsed.getJSONObject("info");
    Set<String> addresses = new HashSet<>();
    for (Iterator<String> fields = info.keys(); fields.hasNext(); ) {
      Object value = info.get(fields.next());
      if (value instanceof String) addresses.add((String) value);
    }
    String wallet = quote.wallet();
    boolean touchesWallet =
        addresses.contains(wallet)
            || addresses.contains(ownAta)
            || addresses.contains(receivingAta)
            || (!quote.feeAccount().isEmpty() && addresses.contains(quote.feeAccount()));
    if (!touchesWallet) return;
    if (TOKEN_2022.equals(program)) {
      throw fail("This swap requires unsupported Token-2022 instructions.");
    } else if (SYSTEM.equals(program)) {
      // Once the wallet appears, only createAccount of a 165-byte token account funded by the
      // wallet into one of its associated accounts passes. Missing lamports defaults above
      // MAX_RENT so it fails.
      if (addresses.contains(wallet)
          && (!"createAccount".equals(type)
              || info.optInt("space") != 165
              || !TOKEN.equals(info.optString("owner"))
              || !wallet.equals(info.optString("source"))
              || (!ownAta.equals(info.optString("newAccount"))
                  && !receivingAta.equals(info.optString("newAccount")))
              || info.optLong("lamports", MAX_RENT + 1L) > MAX_RENT)) {
        throw fail("Unexpected SOL spending in the Jupiter route.");
      }
    } else if (!switch (type) {
          case "transfer", "transferChecked" -> allowedTokenTransfer(
              quote,
              ownAta,
              receivingAta,
              info.optString("source"),
              info.optString("destination"),
              info.optString("authority"));
          // Initialization must target one of the two associated accounts with the wallet as owner
          // and that account's own mint: input for ownAta, output for receivingAta.
          case "initializeAccount", "initializeAccount2", "initializeAccount3" -> {
            String account = info.optString("account");
            yield (account.equals(ownAta) || account.equals(receivingAta))
                && wallet.equals(info.optString("owner"))
                && (ownAta.equals(account) ? quote.input() : quote.output())
                    .equals(info.optString("mint"));
          }
          case "initializeImmutableOwner" -> {
            String account = info.optString("account");
            yield account.equals(ownAta) || account.equals(receivingAta);
          }
          case "syncNative" -> !wrapped.isEmpty() && wrapped.equals(info.optString("account"));
          // Only the temporary wrapped account may be closed, and its lamports must go back to the
          // wallet.
          case "closeAccount" -> !wrapped.isEmpty()
              && wrapped.equals(info.optString("account"))
              && wallet.equals(info.optString("owner"))
              && wallet.equals(info.optString("destination"));
          default -> false;
        }) {
      throw fail("The Jupiter route contains an unsupported wallet token operation.");
    }
  }

  /**
   * Returns whether a token transfer may touch wallet accounts. Paying out of receivingAta is
   * allowed only as the referral fee in the output mint. The fee account may never be a source,
   * and a transfer the wallet signs must come from ownAta.
   */
  private static boolean allowedTokenTransfer(
      Quote quote,
      String ownAta,
      String receivingAta,
      String source,
      String destination,
      String authority) {
    if (receivingAta.equals(source)) {
      return quote.wallet().equals(authority)
          && quote.output().equals(quote.feeMint())
          && !quote.feeAccount().isEmpty()
          && quote.feeAccount().equals(destination);
    }
    // Transfers signed by other parties, such as a pool paying into the wallet, pass as long as
    // they do not draw from the fee account.
    return (quote.feeAccount().isEmpty() || !quote.feeAccount().equals(source))
        && (!quote.wallet().equals(authority) || ownAta.equals(source));
  }

  /**
   * Decides raw token-program calls by their tag byte. Top-level calls (inner false) may only use
   * tags 9 and 17 on the wrapped account. The other tags are allowed only inside the route,
   * against the wallet's associated accounts.
   */
  private static void validateTokenAction(
      Quote quote,
      String ownAta,
      String receivingAta,
      List<String> accounts,
      byte[] data,
      boolean inner)
      throws IOException {
    String wallet = quote.wallet();
    String wrapped = wrapped(quote, ownAta, receivingAta);
    // Empty data maps to -1, which falls to the default branch and is refused.
    int action = data.length == 0 ? -1 : data[0] & 0xff;
    if (switch (action) {
      // For tag 3 the destination is account 1 and the authority account 2; tag 12 has one more
      // account before them, so they move to 2 and 3.
      case 3, 12 -> !inner
          || data.length != (action == 3 ? 9 : 10)
          || accounts.size() < (action == 3 ? 3 : 4);
      case 9 -> data.length != 1
          || accounts.size() != 3
          || !wrapped.equals(accounts.get(0))
          || !wallet.equals(accounts.get(1))
          || !wallet.equals(accounts.get(2));
      // These tags carry a 32-byte owner after the tag byte, which must be the wallet.
      case 16, 18 -> !inner
          || data.length != 33
          || accounts.isEmpty()
          || (!ownAta.equals(accounts.get(0)) && !receivingAta.equals(accounts.get(0)))
          || !wallet.equals(NativeWalletKeys.encode(Arrays.copyOfRange(data, 1, 33)));
      case 17 -> data.length != 1 || accounts.size() != 1 || !wrapped.equals(accounts.get(0));
      case 21, 22 -> !inner
          || accounts.isEmpty()
          || (!ownAta.equals(accounts.get(0)) && !receivingAta.equals(accounts.get(0)));
      default -> true;
    }) {
      throw fail("The Jupiter route contains an unsupported wallet token operation.");
    }
    if (action == 3 || action == 12) {
      int offset = action == 3 ? 1 : 2;
      if (!allowedTokenTransfer(
          quote,
          ownAta,
          receivingAta,
          accounts.get(0),
          accounts.get(offset),
          accounts.get(offset + 1))) {
        throw fail("The Jupiter route spends tokens from another wallet account.");
      }
    }
  }

  /**
   * Compares the simulated before and after state of each wallet-related account. It returns the
   * rent paid for a newly created output account and the referral fee credited.
   */
  private static Effects validateEffects(
      Quote quote,
      List<String> allKeys,
      List<String> preAddresses,
      JSONArray preAccounts,
      JSONObject simulated,
      String ownAta,
      String receivingAta,
      long networkFee)
      throws Exception {
    JSONArray postAccounts = simulated.getJSONArray("accounts");
    JSONArray preBalances = simulated.getJSONArray("preBalances");
    JSONArray postBalances = simulated.getJSONArray("postBalances");
    // Account snapshots are matched to preAddresses by position; lamport arrays cover every key in
    // allKeys.
    if (preAddresses.size() != preAccounts.length()
        || preAddresses.size() != postAccounts.length()
        || preBalances.length() != allKeys.size()
        || postBalances.length() != allKeys.size()) {
      throw fail("Missing atomically simulated balances.");
    }
    JSONArray preTokens = simulated.getJSONArray("preTokenBalances");
    JSONArray postTokens = simulated.getJSONArray("postTokenBalances");
    // Run in both directions so a wallet-owned balance that appears only before, or only after,
    // also fails.
    rejectUnexpectedTokenBalances(allKeys, preTokens, postTokens, quote.wallet(), ownAta, receivingAta);
    rejectUnexpectedTokenBalances(allKeys, postTokens, preTokens, quote.wallet(), ownAta, receivingAta);
    boolean inputSol = SOL.equals(quote.input());
    boolean outputSol = SOL.equals(quote.output());
    BigInteger platformFee = BigInteger.ZERO;
    BigInteger outputDelta = BigInteger.ZERO;
    long rentPaid = 0L;
    for (int i = 0; i < preAddresses.size(); i++) {
      String address = preAddresses.get(i);
      int accountIndex = allKeys.indexOf(address);
      Account before = account(preAccounts.get(i));
      Account after = account(postAccounts.get(i));
      long beforeLamports = preBalances.getLong(accountIndex);
      long afterLamports = postBalances.getLong(accountIndex);
      // A missing post-state counts as zero lamports and must agree with postBalances.
      long simulatedAfter = after == null ? 0L : after.lamports();
      if (afterLamports != simulatedAfter) {
        throw fail("Inconsistent simulated account state.");
      }
      if (address.equals(quote.wallet())) {
        systemAmount(before);
        systemAmount(after);
      } else if (address.equals(ownAta)) {
        // For SOL input the wrapped account must not exist before or after the transaction, so it
        // is opened and closed within the swap.
        if (inputSol) {
          if (beforeLamports != 0L || !closed(before) || !closed(after)) {
            throw fail("The route modifies an existing wrapped SOL account.");
          }
        } else {
          verifyUnchangedPermissions(before, after);
          tokenAmount(before, quote.input(), quote.wallet());
          tokenAmount(after, quote.input(), quote.wallet());
          BigInteger beforeToken = simulatedToken(preTokens, accountIndex, quote.input(), quote.wallet());
          BigInteger afterToken = simulatedToken(postTokens, accountIndex, quote.input(), quote.wallet());
          // A token input must lose exactly the quoted amount and keep its lamports unchanged.
          if (!beforeToken.subtract(afterToken).equals(quote.amount()) || beforeLamports != afterLamports) {
            throw fail("Unexpected input token debit.");
          }
        }
      } else if (address.equals(receivingAta)) {
        if (outputSol) {
          if (beforeLamports != 0L || !closed(before) || !closed(after)) {
            throw fail("The route does not unwrap to native SOL safely.");
          }
        } else {
          tokenAmount(after, quote.output(), quote.wallet());
          BigInteger beforeToken = BigInteger.ZERO;
          // A pre-existing output account must keep its rent and permissions. A new one may hold
          // at most rentBudget lamports, and that amount is recorded as rent the wallet paid.
          if (beforeLamports > 0L) {
            verifyUnchangedPermissions(before, after);
            tokenAmount(before, quote.output(), quote.wallet());
            if (beforeLamports != afterLamports) {
              throw fail("Unexpected change in destination token account rent.");
            }
            beforeToken =
                simulatedToken(preTokens, accountIndex, quote.output(), quote.wallet());
          } else {
            if (!closed(before) || afterLamports > quote.rentBudget()) {
              throw fail("Unexpected output token account rent.");
            }
            rentPaid = afterLamports;
          }
          BigInteger afterToken =
              simulatedToken(postTokens, accountIndex, quote.output(), quote.wallet());
          outputDelta = afterToken.subtract(beforeToken);
        }
      } else if (address.equals(quote.feeAccount())) {
        verifyUnchangedPermissions(before, after);
        tokenAmount(before, quote.feeMint(), quote.referral());
        tokenAmount(after, quote.feeMint(), quote.referral());
        // The fee is the token increase in the referral account. Its lamports may rise only when
        // the fee mint is SOL, and then by exactly that fee.
        platformFee =
            simulatedToken(postTokens, accountIndex, quote.feeMint(), quote.referral())
                .subtract(
                    simulatedToken(
                        preTokens, accountIndex, quote.feeMint(), quote.referral()));
        BigInteger nativeFee =
            SOL.equals(quote.feeMint()) ? platformFee : BigInteger.ZERO;
        if (platformFee.signum() <= 0
            || !BigInteger.valueOf(afterLamports)
                .subtract(BigInteger.valueOf(beforeLamports))
                .equals(nativeFee)) {
          throw fail("Simulation did not credit the expected BigOne fee account.");
        }
      } else if (ownedBy(before, quote.wallet()) || ownedBy(after, quote.wallet())) {
        // Any other wallet token account must come out byte-identical, with unchanged lamports and
        // token balance.
        if (before == null
            || after == null
            || !before.owner().equals(after.owner())
            || beforeLamports != afterLamports
            || !Arrays.equals(before.data(), after.data())) {
          throw fail("Simulation would change another wallet token account.");
        }
        String mint = NativeWalletKeys.encode(Arrays.copyOfRange(after.data(), 0, 32));
        if (!simulatedToken(preTokens, accountIndex, mint, quote.wallet())
            .equals(simulatedToken(postTokens, accountIndex, mint, quote.wallet()))) {
          throw fail("Simulation would debit another wallet token account.");
        }
      }
    }
    // Adds back the network fee and the new account rent so only the swap's SOL movement remains.
    // Example: SOL input of 1,000,000, fee 5,000 and rent 2,039,280 move the wallet by -3,044,280,
    // giving -1,000,000.
    BigInteger walletDelta =
        BigInteger.valueOf(postBalances.getLong(0))
            .subtract(BigInteger.valueOf(preBalances.getLong(0)))
            .add(BigInteger.valueOf(networkFee + rentPaid));
    // For SOL output the received amount is the wallet's own lamport gain.
    if (outputSol) outputDelta = walletDelta;
    if ((inputSol && !walletDelta.equals(quote.amount().negate()))
        || (!inputSol && !outputSol && walletDelta.signum() != 0)
        || outputDelta.compareTo(quote.minimum()) < 0) {
      throw fail("Unexpected simulated wallet balance change.");
    }
    if (!quote.feeAccount().isEmpty()) {
      BigInteger base =
          quote.feeMint().equals(quote.input()) ? quote.amount() : outputDelta.add(platformFee);
      // An output-mint fee is charged on the gross output: the net output plus the fee.
      BigInteger expectedFee =
          base.multiply(BigInteger.valueOf(quote.bigOneFeeBps())).divide(BigInteger.valueOf(10_000L));
      if (platformFee.signum() <= 0 || !platformFee.equals(expectedFee)) {
        throw fail("The simulated BigOne fee did not match the quoted fee rate.");
      }
    }
    return new Effects(rentPaid, platformFee);
  }

  /**
   * Every wallet-owned token balance in resources, except the two associated accounts, needs a
   * baseline entry at the same index with the same owner, mint, program and amount.
   */
  private static void rejectUnexpectedTokenBalances(
      List<String> allKeys,
      JSONArray resources,
      JSONArray baselines,
      String wallet,
      String ownAta,
      String receivingAta)
      throws Exception {
    for (int i = 0; i < resources.length(); i++) {
      JSONObject resource = resources.getJSONObject(i);
      if (!wallet.equals(resource.optString("owner"))) continue;
      int accountIndex = resource.getInt("accountIndex");
      String address = key(allKeys, accountIndex);
      if (address.equals(ownAta) || address.equals(receivingAta)) continue;
      String amount = resource.getJSONObject("uiTokenAmount").getString("amount");
      boolean matchesBaseline = false;
      for (int baselineIndex = 0; baselineIndex < baselines.length(); baselineIndex++) {
        JSONObject baseline = baselines.getJSONObject(baselineIndex);
        if (baseline.getInt("accountIndex") == accountIndex) {
          matchesBaseline =
              wallet.equals(baseline.optString("owner"))
                  && resource.getString("mint").equals(baseline.optString("mint"))
                  && resource.getString("programId").equals(baseline.optString("programId"))
                  && amount.equals(baseline.getJSONObject("uiTokenAmount").getString("amount"));
          break;
        }
      }
      if (!matchesBaseline) {
        throw fail("Simulation would change another wallet token account.");
      }
    }
  }

  /**
   * Finds the balance entry for an account index, which must belong to the given owner and mint
   * under the classic token program. "0" is special-cased because units rejects zero.
   */
  private static BigInteger simulatedToken(
      JSONArray balances, int accountIndex, String mint, String owner) throws Exception {
    for (int i = 0; i < balances.length(); i++) {
      JSONObject balance = balances.getJSONObject(i);
      if (balance.getInt("accountIndex") != accountIndex) continue;
      if (!owner.equals(balance.optString("owner"))
          || !mint.equals(balance.optString("mint"))
          || !TOKEN.equals(balance.optString("programId"))) {
        throw fail("Unexpected token mint, program, or authority.");
      }
      String amount = balance.getJSONObject("uiTokenAmount").getString("amount");
      return "0".equals(amount) ? BigInteger.ZERO : units(amount);
    }
    throw fail("Missing atomically simulated token balance.");
  }

  /**
   * In a 165-byte token account, bytes 72..165 hold delegate, state, native flag, delegated amount
   * and close authority; these must be identical before and after.
   */
  private static void verifyUnchangedPermissions(Account before, Account after)
      throws IOException {
    if (before == null
        || after == null
        || before.data().length != 165
        || after.data().length != 165
        || !Arrays.equals(
            Arrays.copyOfRange(before.data(), 72, 165),
            Arrays.copyOfRange(after.data(), 72, 165))) {
      throw fail("Simulation changes token account permissions.");
    }
  }

  private static BigInteger tokenAmount(Account account, String mint, String owner)
      throws IOException {
    // The account must be an initialized classic token account (state byte 108 equal to 1) with
    // the given mint at bytes 0..32 and owner at 32..64.
    if (account == null
        || !TOKEN.equals(account.owner())
        || account.data().length != 165
        || account.data()[108] != 1
        || !mint.equals(NativeWalletKeys.encode(Arrays.copyOfRange(account.data(), 0, 32)))
        || !ownedBy(account, owner)) {
      throw fail("Unexpected owner, mint, or token account state.");
    }
    // The delegate and close-authority option tags at 72 and 129 must both be unset.
    if (readLittleEndian(account.data(), 72, 4) != 0L
        || readLittleEndian(account.data(), 129, 4) != 0L) {
      throw fail("This token account has a delegate or a separate close authority.");
    }
    return readUnsigned64(account.data(), 64);
  }

  /**
   * Reads the owner field at bytes 32..64 of an account under either token program; null or short
   * data gives false.
   */
  private static boolean ownedBy(Account account, String owner) {
    return account != null
        && (TOKEN.equals(account.owner()) || TOKEN_2022.equals(account.owner()))
        && account.data().length >= 165
        && owner.equals(
            NativeWalletKeys.encode(Arrays.copyOfRange(account.data(), 32, 64)));
  }

  /**
   * null counts as closed, which is how the RPC reports an account that does not exist.
   */
  private static boolean closed(Account account) {
    return account == null
        || (account.lamports() == 0L
            && SYSTEM.equals(account.owner())
            && account.data().length == 0);
  }

  private static long systemAmount(Account account) throws IOException {
    if (account == null
        || !SYSTEM.equals(account.owner())
        || account.data().length != 0) {
      throw fail("Swap requires an ordinary system wallet.");
    }
    return account.lamports();
  }

  private static String key(List<String> keys, int index) throws IOException {
    if (index < 0 || index >= keys.size()) {
      throw fail("Account index is outside the swap transaction.");
    }
    return keys.get(index);
  }

  /**
   * Instruction account indexes are unsigned bytes, resolved through key so a bad index throws
   * instead of going out of range.
   */
  private static List<String> resolveAccounts(List<String> keys, byte[] indexes) throws IOException {
    List<String> addresses = new ArrayList<>();
    for (byte index : indexes) addresses.add(key(keys, index & 0xff));
    return addresses;
  }

  private static void appendAddresses(List<String> target, byte[] data, byte[] indexes)
      throws IOException {
    for (byte rawIndex : indexes) {
      int index = rawIndex & 0xff;
      // Entry addresses start after the 56-byte header; an index of 255 needs 56 + 256 × 32 bytes
      // of data.
      int offset = 56 + index * 32;
      if (offset + 32 > data.length) throw fail("Invalid lookup-table index.");
      target.add(NativeWalletKeys.encode(Arrays.copyOfRange(data, offset, offset + 32)));
    }
  }

  /**
   * Accepts one- or two-byte compact lengths. The second byte must be 1..9, so the largest value
   * is 9 × 128 + 127 = 1279, enough for a transaction of 1232 bytes.
   */
  private static int readCompactLength(ByteBuffer buffer) throws IOException {
    int first = readByte(buffer);
    if (first < 128) return first;
    int second = readByte(buffer);
    if (second == 0 || second > 9) throw fail("Unexpected compact transaction length.");
    return ((second & 0x7F) << 7) | (first & 0x7F);
  }

  private static int readByte(ByteBuffer buffer) throws IOException {
    if (!buffer.hasRemaining()) throw fail("Incomplete transaction.");
    return buffer.get() & 0xff;
  }

  private static byte[] readBytes(ByteBuffer buffer, int length) throws IOException {
    if (length < 0 || length > buffer.remaining()) throw fail("Incomplete transaction.");
    byte[] value = new byte[length];
    buffer.get(value);
    return value;
  }

  /**
   * Eight- and four-byte reads are signed, so all-ones bytes read as -1; two-byte reads are
   * unsigned.
   */
  private static long readLittleEndian(byte[] data, int offset, int bytes) {
    ByteBuffer buffer = ByteBuffer.wrap(data, offset, bytes).order(ByteOrder.LITTLE_ENDIAN);
    return bytes == 8 ? buffer.getLong() : bytes == 4 ? buffer.getInt() : buffer.getShort() & 0xffff;
  }

  /**
   * Reverses the little-endian bytes and builds a non-negative BigInteger, so values up to 2^64 -
   * 1 stay positive.
   */
  private static BigInteger readUnsigned64(byte[] data, int offset) {
    byte[] bigEndian = new byte[8];
    for (int i = 0; i < 8; i++) bigEndian[i] = data[offset + 7 - i];
    return new BigInteger(1, bigEndian);
  }

  /**
   * Returns a new object on each call because callers add fields with put.
   */
  private static JSONObject commitment() throws Exception {
    return new JSONObject().put("commitment", "confirmed");
  }

  private static JSONObject config() throws Exception {
    return commitment().put("encoding", "base64");
  }

  private static Object value(String method, JSONArray params) throws Exception {
    return ((JSONObject) NativeApi.rpc(method, params)).get("value");
  }

  /**
   * Returns null for a missing account. The RPC data field is an array of the base64 payload and
   * its encoding name.
   */
  private static Account account(Object value) throws Exception {
    if (value == JSONObject.NULL) return null;
    if (!(value instanceof JSONObject)) throw fail("Unrecognized Solana account state.");
    JSONObject object = (JSONObject) value;
    JSONArray data = object.getJSONArray("data");
    if (!"base64".equals(data.getString(1))) throw fail("Unexpected Solana account encoding.");
    long lamports = object.getLong("lamports");
    if (lamports < 0L) throw fail("Invalid account balance.");
    return new Account(
        object.getString("owner"), lamports, Base64.decode(data.getString(0), Base64.NO_WRAP));
  }

  /**
   * Only 1 to 20 decimal digits with a positive value of at most MAX_U64 pass, so "0" is refused.
   */
  private static BigInteger units(String value) throws IOException {
    if (!value.matches("[0-9]{1,20}")) throw fail("Invalid swap amount.");
    BigInteger amount = new BigInteger(value);
    if (amount.signum() <= 0 || amount.compareTo(MAX_U64) > 0) {
      throw fail("Invalid swap amount.");
    }
    return amount;
  }

  private static byte[] decodeBase58(String value) throws IOException {
    if (value.length() > 256) throw fail("Unsupported instruction data.");
    BigInteger number = BigInteger.ZERO;
    int leadingZeros = 0;
    for (int i = 0; i < value.length(); i++) {
      int index = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".indexOf(value.charAt(i));
      if (index < 0) throw fail("Could not decode a simulated instruction.");
      // Each leading '1' stands for one leading zero byte. Example: "11" decodes to two zero
      // bytes, and an empty string decodes to an empty array.
      if (index == 0 && i == leadingZeros) leadingZeros++;
      number = number.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(index));
    }
    byte[] base = number.toByteArray();
    // toByteArray may prepend a zero sign byte, which is dropped here.
    int start = base[0] == 0 ? 1 : 0;
    byte[] output = new byte[base.length - start + leadingZeros];
    System.arraycopy(base, start, output, leadingZeros, base.length - start);
    return output;
  }

  private static String encoded(byte[] value) {
    return Base64.encodeToString(value, Base64.NO_WRAP);
  }

  /**
   * Returns rather than throws so callers write "throw fail(...)" and the compiler sees every
   * branch end.
   */
  private static IOException fail(String message) {
    return new IOException(message);
  }

  private record Account(String owner, long lamports, byte[] data) {}

  /**
   * rent is the lamports placed in a newly created output account; platformFee is the referral fee
   * credited, or zero.
   */
  record Effects(long rent, BigInteger platformFee) {}

  record Quote(
      String wallet,
      String input,
      String output,
      BigInteger amount,
      BigInteger expected,
      BigInteger minimum,
      int slippage,
      int bigOneFeeBps,
      int totalFeeBps,
      String feeMint,
      String referral,
      String feeAccount,
      long rentBudget,
      long height,
      String requestId,
      String transaction) {}

  /**
   * Carries the verified packet to submit, together with the simulated network fee, rent and
   * referral fee.
   */
  record Prepared(
      Quote quote, Packet packet, long networkFee, long rent, BigInteger platformFee) {}

  /**
   * state is "confirmed" only on a matching success reply and "unknown" otherwise; signature is
   * the encoded signature text.
   */
  record Receipt(String state, String signature) {}

  /**
   * raw is the full unsigned transaction and message the bytes after the signature. firstReadonly
   * is the count of writable static keys.
   */
  record Packet(
      byte[] raw,
      byte[] message,
      String blockhash,
      List<String> keys,
      int firstReadonly,
      List<Instruction> instructions,
      List<Lookup> lookups) {}

  /**
   * writable and readonly hold unsigned byte indexes into the table's address list.
   */
  record Lookup(String address, byte[] writable, byte[] readonly) {}

  /**
   * program is an index into the resolved key list; accounts holds byte indexes into the same
   * list.
   */
  record Instruction(int program, byte[] accounts, byte[] data) {}
}
