/*
 * Entry points of the wallet's swap. show lists the tokens the wallet holds and the market's
 * tradable tokens in a sheet, loading them on the given executor; picking one opens the wallet
 * swap sheet of NativeTradeQuote for that token against SOL. showFromBigOne takes a pair, amount
 * and slippage already checked by NativeWebWalletSwap, requests the order for this wallet and
 * checks it as that sheet does on the given executor, then opens NativeWalletScreen's Jupiter swap
 * review on the UI thread. Any failure there shows the sheet's quote-unavailable text.
 */
package fun.bigone.app;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWalletSwap {
    private NativeWalletSwap() {}

    /**
     * Holdings come first, in the snapshot's order, then market tokens the wallet does not hold.
     * SOL itself is left out, since it is always the other side of the sheet. A market list that
     * fails to load leaves only the holdings.
     */
    static void show(Activity activity, Executor reads, NativeWalletVault.Wallet wallet,
                     NativeWalletPortfolio.Snapshot portfolio) {
        NativeWalletSheet sheet = new NativeWalletSheet(activity, "Swap");
        NativeBigOneViews theme = sheet.theme;
        AtomicBoolean open = new AtomicBoolean(true);
        sheet.dialog.setOnDismissListener(closed -> open.set(false));
        sheet.content.addView(theme.text("Loading wallet tokens…", 15, theme.muted, false));
        sheet.show();
        reads.execute(() -> {
            NativeWalletPortfolio.Snapshot snapshot = portfolio != null
                    ? portfolio : NativeWalletPortfolio.load(wallet.address());
            // Mint to symbol and name, in the order the rows are drawn.
            Map<String, String[]> choices = new LinkedHashMap<>();
            for (NativeWalletPortfolio.Holding holding : snapshot.holdings()) {
                if (NativeTradeQuote.supports(holding.mint())) {
                    choices.putIfAbsent(holding.mint(), new String[] {holding.ticker(), holding.name()});
                }
            }
            try {
                JSONArray tokens = NativeApi.get("/api/markets/tokens").optJSONArray("tokens");
                for (int index = 0; tokens != null && index < tokens.length(); index++) {
                    JSONObject token = tokens.optJSONObject(index);
                    String mint = token == null ? "" : token.optString("mint");
                    if (NativeTradeQuote.supports(mint)) {
                        choices.putIfAbsent(mint, new String[] {
                                NativeWalletScreen.marketText(token.optString("symbol"), 20,
                                        NativeWalletPortfolio.shortAddress(mint)),
                                NativeWalletScreen.marketText(token.optString("name"), 64, "Unknown token")
                        });
                    }
                }
            } catch (Exception ignored) {
            }
            activity.runOnUiThread(() -> {
                if (!open.get() || activity.isFinishing() || activity.isDestroyed()) return;
                sheet.page("Swap", null);
                sheet.content.addView(theme.text(
                        "Choose the token to swap with SOL.", 15, theme.muted, false));
                for (Map.Entry<String, String[]> choice : choices.entrySet()) {
                    String mint = choice.getKey();
                    String symbol = choice.getValue()[0];
                    Button row = new Button(activity);
                    row.setAllCaps(false);
                    row.setText(symbol + " · " + choice.getValue()[1]);
                    row.setTextColor(theme.text);
                    theme.feedback(row, theme.panel, 14, theme.line);
                    row.setOnClickListener(view -> {
                        sheet.dialog.dismiss();
                        NativeTradeQuote.show((NativeHomeActivity) activity, reads, mint, symbol, wallet);
                    });
                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layout.topMargin = theme.dp(6);
                    sheet.content.addView(row, layout);
                }
                if (choices.isEmpty()) {
                    sheet.content.addView(theme.text("No tokens to swap.", 15, theme.muted, false));
                }
            });
        });
    }

    /**
     * amount is in whole units of the input mint. The order request and its checks are those of
     * NativeTradeQuote's wallet branch, with the link's slippage, 0 meaning Auto.
     */
    static void showFromBigOne(Activity activity, Executor work, NativeWalletVault.Wallet wallet,
                               String inputMint, String outputMint, String amount, int slippageBps) {
        work.execute(() -> {
            try {
                int inputDecimals = NativeTradeQuote.decimals(inputMint);
                String value = NativeTradeQuote.rawAmount(amount, inputDecimals);
                JSONObject order = NativeTradeQuote.order(inputMint, outputMint, value, wallet, slippageBps);
                int outputDecimals = NativeTradeQuote.decimals(outputMint);
                // Validates the quoted output as the sheet does before it shows it.
                NativeTradeQuote.estimate(order.getString("outAmount"), outputDecimals);
                String minimum = NativeTradeQuote.minimumOutput(order, outputDecimals);
                NativeJupiterSwap.Quote quote = NativeJupiterSwap.quote(
                        order, wallet.address(), inputMint, outputMint, value, slippageBps);
                String sentText = NativeTradeQuote.estimate(value, inputDecimals) + " " + unit(inputMint);
                String minText = minimum + " " + unit(outputMint);
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    NativeWalletScreen.reviewJupiterSwap(
                            activity, wallet, quote, sentText, minText, inputDecimals, outputDecimals);
                });
            } catch (Exception failure) {
                activity.runOnUiThread(() -> Toast.makeText(
                        activity, R.string.native_trade_quote_unavailable, Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * The link names mints only: SOL by name, any other token by its shortened mint, as the
     * portfolio names a token without metadata. The review prints the full mint under it.
     */
    private static String unit(String mint) {
        return NativeJupiterSwap.SOL.equals(mint) ? "SOL" : NativeWalletPortfolio.shortAddress(mint);
    }
}
