/*
 * Builds a snapshot of a wallet's native SOL balance and its token holdings. load reads the
 * balance, then lists token accounts under the legacy program and Token-2022. It keeps only
 * well-formed accounts owned by the wallet, groups them by mint in first-seen order, and sums each
 * mint. Names and USD prices come from the BigOne token endpoint, with placeholders when these are
 * missing. Native SOL is listed first, and partial marks a failed token listing.
 */
package fun.bigone.app;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWalletPortfolio {
  private static final String WRAPPED_SOL = "So11111111111111111111111111111111111111112";
  private static final String TOKEN_2022 =
      "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb";
  private static final String LEGACY_TOKEN =
      "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA";
  /**
   * Only this many mints besides WRAPPED_SOL get metadata looked up; later mints still appear,
   * with fallback names and no price.
   */
  private static final int MINT_METADATA_LIMIT = 39;
  private static final String ADDRESS_PATTERN = "[1-9A-HJ-NP-Za-km-z]{32,44}";
  private static final String SIGNATURE_PATTERN = "[1-9A-HJ-NP-Za-km-z]{64,88}";

  private NativeWalletPortfolio() {}

  static Snapshot load(String owner) {
    Map<String, List<Source>> sourcesByMint = new LinkedHashMap<>();
    BigDecimal sol = null;
    boolean partial = false;
    try {
      // Scales the balance by nine decimals, so 1500000000 becomes 1.500000000. On failure sol
      // stays null and shows as Unavailable, but the snapshot is not marked partial.
      sol = BigDecimal.valueOf(NativeApi.solBalance(owner), 9);
    } catch (Exception ignored) {
    }
    for (String program : Arrays.asList(LEGACY_TOKEN, TOKEN_2022)) {
      try {
        JSONArray accounts = ((JSONObject) NativeApi.rpc(
            "getTokenAccountsByOwner",
            new JSONArray()
                .put(owner)
                .put(new JSONObject().put("programId", program))
                .put(new JSONObject().put("encoding", "jsonParsed").put("commitment", "confirmed"))))
            .getJSONArray("value");
        for (int index = 0; index < accounts.length(); index++) {
          JSONObject item = accounts.optJSONObject(index);
          if (item == null || !isAddress(item.optString("pubkey"))) continue;
          JSONObject account = item.optJSONObject("account");
          if (account == null || !program.equals(account.optString("owner"))
              || account.optBoolean("executable")) continue;
          // getJSONObject throws when a data, parsed, info or tokenAmount object is missing, which
          // ends this program's listing; accounts already added are kept.
          JSONObject parsed = account.getJSONObject("data").getJSONObject("parsed");
          JSONObject information = parsed.getJSONObject("info");
          String mint = information.optString("mint");
          JSONObject amount = information.getJSONObject("tokenAmount");
          String raw = amount.optString("amount");
          int decimals = amount.optInt("decimals", -1);
          if (!"account".equals(parsed.optString("type")) || !owner.equals(information.optString("owner"))
              || !isAddress(mint) || !raw.matches("[0-9]{1,20}") || decimals < 0 || decimals > 255) {
            continue;
          }
          BigInteger units = new BigInteger(raw);
          // Skips zero balances; the 20-digit pattern and the 64-bit check keep amounts within an
          // unsigned 64-bit range.
          if (units.signum() == 0 || units.bitLength() > 64) continue;
          // Token-2022 accounts are listed but never sendable; legacy accounts also need the
          // initialized state and at most 18 decimals.
          boolean sendable = LEGACY_TOKEN.equals(program) && decimals <= 18
              && "initialized".equals(information.optString("state"));
          sourcesByMint.computeIfAbsent(mint, ignored -> new ArrayList<>())
              .add(new Source(item.optString("pubkey"), decimals, units, sendable));
        }
      } catch (Exception ignored) {
        // A failed or malformed token listing leaves the snapshot incomplete.
        partial = true;
      }
    }

    List<String> mints = new ArrayList<>();
    mints.add(WRAPPED_SOL);
    for (String mint : sourcesByMint.keySet()) {
      // Caps the list at 40 mints with WRAPPED_SOL first, which lookup sends as four requests of
      // ten.
      if (!WRAPPED_SOL.equals(mint) && mints.size() < MINT_METADATA_LIMIT + 1) mints.add(mint);
    }
    Map<String, JSONObject> metadata = lookup(mints);
    List<Holding> holdings = new ArrayList<>();
    // Native SOL is priced from the wrapped SOL metadata and has no token accounts as sources.
    holdings.add(new Holding(
        WRAPPED_SOL, "Solana", "SOL", sol, price(metadata.get(WRAPPED_SOL)),
        Collections.emptyList(), true));
    for (Map.Entry<String, List<Source>> entry : sourcesByMint.entrySet()) {
      JSONObject token = metadata.get(entry.getKey());
      boolean wrappedSol = WRAPPED_SOL.equals(entry.getKey());
      String name = wrappedSol ? "Wrapped Solana" : field(token, "name", "Unknown token", 64);
      String ticker = wrappedSol ? "WSOL" : field(token, "symbol", shortAddress(entry.getKey()), 20);
      BigDecimal amount = BigDecimal.ZERO;
      for (Source source : entry.getValue()) {
        // Each account adds raw scaled by its own decimals; for example, 1234500 with 6 decimals
        // adds 1.234500.
        amount = amount.add(new BigDecimal(source.raw(), source.decimals()));
      }
      holdings.add(new Holding(
          entry.getKey(), name, ticker, amount, price(token),
          Collections.unmodifiableList(entry.getValue()), false));
    }
    return new Snapshot(Collections.unmodifiableList(holdings), partial);
  }

  /**
   * Sends ten mints per request. The first failed request returns whatever earlier batches found
   * and skips the rest.
   */
  private static Map<String, JSONObject> lookup(List<String> mints) {
    Map<String, JSONObject> result = new LinkedHashMap<>();
    for (int index = 0; index < mints.size(); index += 10) {
      List<String> batch = mints.subList(index, Math.min(mints.size(), index + 10));
      try {
        JSONObject tokens = NativeApi.get("/api/fans/tokens?m=" + TextUtils.join(",", batch))
            .getJSONObject("tokens");
        for (String mint : batch) {
          JSONObject token = tokens.optJSONObject(mint);
          if (token != null) result.put(mint, token);
        }
      } catch (Exception ignored) {
        return result;
      }
    }
    return result;
  }

  private static Double price(JSONObject token) {
    if (token == null) return null;
    double usd = token.optDouble("priceUsd");
    // optDouble gives NaN for a missing or non-numeric price, which is dropped along with zero and
    // negative prices.
    return Double.isFinite(usd) && usd > 0 ? usd : null;
  }

  private static String field(JSONObject token, String key, String fallback, int limit) {
    // Removes control and format characters and trims the text. An empty or JSON-null value uses
    // the fallback, and longer text is cut to limit UTF-16 units.
    String value = token == null || token.isNull(key) ? "" : token.optString(key, "");
    value = value.replaceAll("[\\p{Cc}\\p{Cf}]", "").trim();
    if (value.isEmpty()) return fallback;
    return value.substring(0, Math.min(value.length(), limit));
  }

  static boolean isAddress(String value) {
    return value.matches(ADDRESS_PATTERN);
  }

  static boolean isSignature(String value) {
    return value.matches(SIGNATURE_PATTERN);
  }

  /**
   * Keeps the first and last six characters around an ellipsis, so a 44-character address becomes
   * 13 characters.
   */
  static String shortAddress(String value) {
    return value.substring(0, 6) + "…" + value.substring(value.length() - 6);
  }

  record Snapshot(List<Holding> holdings, boolean partial) {}

  record Holding(
      String mint, String name, String ticker, BigDecimal quantity, Double priceUsd,
      List<Source> sources, boolean sol) {
    String quantityLabel() {
      // stripTrailingZeros gives the shortest plain form, so 1.234500 shows as 1.2345.
      return quantity == null ? "Unavailable" : quantity.stripTrailingZeros().toPlainString();
    }

    String valueLabel() {
      return priceUsd == null || quantity == null
          ? "—" : NativeBigOneViews.price(quantity.doubleValue() * priceUsd);
    }
  }

  record Source(String address, int decimals, BigInteger raw, boolean sendable) {}
}
