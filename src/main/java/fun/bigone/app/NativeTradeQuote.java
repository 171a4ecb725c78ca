/*
 * Builds a swap quote screen for one token mint against the mint held in SOL, either as a plain
 * dialog or, when a wallet is given, as a themed wallet sheet. The user types an amount in whole
 * units. rawAmount scales it to raw integer units using the input mint's decimals, and the order
 * request runs on a background executor. estimate and minimumOutput check the response and turn it
 * back into readable amounts. Results are posted on the UI thread, where a review button gets a
 * runnable that opens the Jupiter or direct swap review. Edits to the amount, direction or
 * slippage clear the last quote and withdraw its review action, so a review is not left showing
 * for inputs changed after it was quoted.
 */
package fun.bigone.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.Executor;

import org.json.JSONObject;

final class NativeTradeQuote {
    /**
     * The mint treated as SOL: decimals answers 9 for it without a network call, supports refuses
     * it as the traded token, and it is always the other side of a quote.
     */
    private static final String SOL = "So11111111111111111111111111111111111111112";
    private static final java.util.regex.Pattern ADDRESS =
            java.util.regex.Pattern.compile("[1-9A-HJ-NP-Za-km-z]{32,44}");
    /**
     * Indexed in step with SLIPPAGE_LABELS, in basis points, so 50 is 0.5% and 500 is 5%; 0 stands
     * for Auto and makes the order request omit slippageBps.
     */
    private static final int[] SLIPPAGE_BPS = {0, 50, 100, 300, 500};
    private static final String[] SLIPPAGE_LABELS = {"Auto", "0.5%", "1%", "3%", "5%"};
    /**
     * 2^64 − 1, the largest unsigned 64-bit value, which has 20 digits to match the length bound
     * in estimate; raw amounts above it are rejected both when built from input and when read from
     * a quote.
     */
    private static final BigInteger MAX_RAW_AMOUNT = new BigInteger("18446744073709551615");

    private NativeTradeQuote() {}

    /**
     * show returns without building any UI when this is false, and it limits the mint to base58
     * characters before decimals appends it to a query string.
     */
    static boolean supports(String mint) {
        return ADDRESS.matcher(mint).matches() && !SOL.equals(mint);
    }

    /**
     * Scales a typed decimal amount into raw units by moving the point right by decimals, e.g.
     * "1.5" at 9 decimals gives 1500000000. The regex admits only digits with at most one point,
     * so signs, exponents and grouping fail, and "5." fails while ".5" passes. More fractional
     * digits than decimals, e.g. "0.0000000001" at 9, makes toBigIntegerExact throw
     * ArithmeticException; zero or anything above MAX_RAW_AMOUNT throws IllegalArgumentException.
     */
    static String rawAmount(String amount, int decimals) {
        if (decimals < 0 || decimals > 18 || amount.length() > 32 ||
                !amount.matches("(?:[0-9]+(?:\\.[0-9]+)?|\\.[0-9]+)")) {
            throw new IllegalArgumentException("Invalid amount");
        }
        BigInteger raw = new BigDecimal(amount).movePointRight(decimals).toBigIntegerExact();
        if (raw.signum() <= 0 || raw.compareTo(MAX_RAW_AMOUNT) > 0) {
            throw new IllegalArgumentException("Amount out of range");
        }
        return raw.toString();
    }

    /**
     * Inverse of rawAmount for display: the raw string becomes the unscaled value at scale
     * decimals, so "1500000000" at 9 gives "1.5". toPlainString after stripTrailingZeros avoids
     * exponents, e.g. "1000" at 0 prints "1000", not "1E+3". The 1-to-20 digit check rejects
     * signs, blanks and points before parsing, and zero is rejected after it.
     */
    static String estimate(String raw, int decimals) {
        if (decimals < 0 || decimals > 18 || !raw.matches("[0-9]{1,20}")) {
            throw new IllegalArgumentException("Invalid quote amount");
        }
        BigInteger value = new BigInteger(raw);
        if (value.signum() <= 0 || value.compareTo(MAX_RAW_AMOUNT) > 0) {
            throw new IllegalArgumentException("Invalid quote amount");
        }
        return new BigDecimal(value, decimals).stripTrailingZeros().toPlainString();
    }

    /**
     * Both outAmount and otherAmountThreshold must be present or getString throws. The threshold's
     * format is validated by estimate before the comparison, while a malformed outAmount fails in
     * BigInteger parsing; a minimum above the quoted output is refused.
     */
    static String minimumOutput(JSONObject quote, int decimals) throws Exception {
        String expected = quote.getString("outAmount");
        String minimum = quote.getString("otherAmountThreshold");
        String display = estimate(minimum, decimals);
        if (new BigInteger(minimum).compareTo(new BigInteger(expected)) > 0) {
            throw new IllegalArgumentException("Minimum output exceeds the quoted output");
        }
        return display;
    }

    /** Requests the order for the raw input amount and checks that it echoes the request. */
    static JSONObject order(String inputMint, String outputMint, String value,
                            NativeWalletVault.Wallet wallet, int slippageSent) throws Exception {
        // Taker and client are sent only with a wallet, and slippageBps only for a
        // non-Auto choice; the mints are base58 characters and value is digits
        // only, and they are concatenated without encoding.
        JSONObject order = NativeApi.get("/api/fans/swap/order?inputMint=" + inputMint +
                "&outputMint=" + outputMint +
                "&amount=" + value +
                (wallet == null ? "" : "&client=android-wallet&taker=" + wallet.address()) +
                (slippageSent == 0 ? "" : "&slippageBps=" + slippageSent));
        // The reply must carry no error and echo the exact mints and raw input
        // amount requested, so a quote for another pair or size is not presented.
        if (order.has("error") || order.optInt("errorCode", 0) != 0 ||
                !inputMint.equals(order.getString("inputMint")) ||
                !outputMint.equals(order.getString("outputMint")) ||
                !value.equals(order.getString("inAmount"))) {
            throw new IllegalArgumentException("Unexpected quote");
        }
        return order;
    }

    /**
     * Any mint other than SOL is looked up over the network, and the reply must hold a decimals
     * object keyed by that exact mint; otherwise a JSON exception reaches the caller, which shows
     * the quote as unavailable.
     */
    static int decimals(String mint) throws Exception {
        if (SOL.equals(mint)) {
            return 9;
        }
        return NativeApi.get("/api/fans/decimals?mints=" + mint)
                .getJSONObject("decimals")
                .getInt(mint);
    }

    static void show(NativeHomeActivity activity, Executor background, String mint, String symbol) {
        show(activity, background, mint, symbol, null);
    }

    /**
     * Builds the quote UI and wires the quote flow. With a null wallet, the radio group, amount
     * field, status and review button sit in an AlertDialog. With a wallet, the same widgets go
     * into a NativeWalletSheet with pay and receive cards, a switch button and a slippage picker,
     * and the radio group stays off-screen as the direction state. The order request then names
     * the wallet as taker, and review opens a Jupiter swap instead of a direct swap.
     */
    static void show(NativeHomeActivity activity, Executor background, String mint, String symbol,
                     NativeWalletVault.Wallet wallet) {
        if (!supports(mint)) {
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels via display density; the wallet branch later resets this padding to
        // zero.
        int pad = Math.round(activity.getResources().getDisplayMetrics().density * 20);
        layout.setPadding(pad, 0, pad, 0);
        RadioGroup mode = new RadioGroup(activity);
        RadioButton buy = new RadioButton(activity);
        // Fixed framework ids give both buttons stable ids for the mode listeners and the quote
        // click to compare with getCheckedRadioButtonId.
        buy.setId(android.R.id.button1);
        buy.setText(R.string.native_trade_buy);
        mode.addView(buy);
        RadioButton sell = new RadioButton(activity);
        sell.setId(android.R.id.button2);
        sell.setText(R.string.native_trade_sell);
        mode.addView(sell);
        // In wallet mode the controls are not attached here: the amount field, status and review
        // button go into the sheet's cards later, and the radio group is never shown.
        if (wallet == null) {
            layout.addView(mode);
        }
        EditText amount = new EditText(activity);
        amount.setSingleLine(true);
        // Same 32-character cap that rawAmount enforces, so typed input cannot outgrow what the
        // parser accepts.
        amount.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(32)
        });
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (wallet == null) {
            layout.addView(amount, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView status = new TextView(activity);
        status.setText(R.string.native_trade_estimate_only);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        if (wallet == null) {
            layout.addView(status);
        }
        Button reviewButton = new Button(activity);
        if (wallet == null) {
            reviewButton.setText(R.string.native_trade_direct_review);
        } else {
            reviewButton.setText("Review Jupiter swap");
        }
        // Hidden until a quote returns a review route; the text watcher, slippage picker and mode
        // listener hide it again.
        reviewButton.setVisibility(View.GONE);
        if (wallet == null) {
            layout.addView(reviewButton);
        }
        // Single-element arrays let the lambdas below reach widgets that only the wallet branch
        // creates; in dialog mode these slots stay null, which is why later code checks them
        // before use.
        TextView[] amountOutText = new TextView[1];
        // Any edit invalidates the shown quote, so its review action is withdrawn.
        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Clearing the field with setText on a direction change also runs this, so
                // switching sides resets the quote state through the same path.
                status.setText(R.string.native_trade_estimate_only);
                if (amountOutText[0] != null) {
                    amountOutText[0].setText("—");
                }
                reviewButton.setVisibility(View.GONE);
                reviewButton.setOnClickListener(null);
            }

            @Override
            public void afterTextChanged(Editable value) {}
        });
        // Starts at 0, the Auto choice, matching the initial "Slippage · Auto" label.
        int[] slippageBps = {0};
        Button[] switchButton = new Button[1];
        Button[] slippageButton = new Button[1];
        Dialog dialog;
        Button quote;
        if (wallet == null) {
            // A null positive listener, with the button's click listener replaced afterwards,
            // keeps the dialog open when Quote is tapped so the result can be shown in place.
            AlertDialog alert = new AlertDialog.Builder(activity)
                    .setTitle(symbol)
                    .setView(layout)
                    .setPositiveButton(R.string.native_trade_quote, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            dialog = alert;
            alert.show();
            // Read after show, because the dialog's buttons are created only once it is shown.
            quote = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        } else {
            NativeWalletSheet sheet = new NativeWalletSheet(activity, "Swap · " + symbol);
            sheet.content.addView(layout);
            NativeBigOneViews theme = sheet.theme;
            // The sheet form drops the side padding set earlier.
            layout.setPadding(0, 0, 0, 0);
            LinearLayout controlRow = theme.row(layout);
            TextView marketTitle = theme.text("Market", 15, theme.text, true);
            controlRow.addView(marketTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button slippage = new Button(activity);
            slippageButton[0] = slippage;
            slippage.setText("Slippage · Auto");
            slippage.setTextColor(theme.text);
            slippage.setAllCaps(false);
            theme.feedback(slippage, theme.panel, 22, theme.line);
            int minHeight = theme.dp(44);
            controlRow.addView(slippage, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, minHeight));
            // Choosing an entry stores its basis points, relabels the button and clears the
            // current quote, since a quote fetched at another slippage no longer applies;
            // amountOutText[0] is assigned further down in this branch, before the picker can be
            // opened.
            View.OnClickListener slippageClick = click -> new AlertDialog.Builder(activity)
                    .setTitle("Slippage tolerance")
                    .setItems(SLIPPAGE_LABELS, (choiceDialog, which) -> {
                        slippageBps[0] = SLIPPAGE_BPS[which];
                        slippage.setText("Slippage · " + SLIPPAGE_LABELS[which]);
                        status.setText(R.string.native_trade_estimate_only);
                        amountOutText[0].setText("—");
                        reviewButton.setVisibility(View.GONE);
                        reviewButton.setOnClickListener(null);
                    }).show();
            slippage.setOnClickListener(slippageClick);
            LinearLayout payBox = theme.card(layout);
            TextView payLabel = theme.text("You pay", 14, theme.muted, true);
            payBox.addView(payLabel);
            amount.setTextColor(theme.text);
            amount.setTextSize(24);
            amount.setHintTextColor(theme.muted);
            amount.setBackgroundColor(Color.TRANSPARENT);
            amount.setContentDescription("Amount to swap");
            payBox.addView(amount, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, theme.dp(52)));
            Button switchPair = new Button(activity);
            switchButton[0] = switchPair;
            switchPair.setText("⇅");
            switchPair.setContentDescription("Switch pay and receive");
            switchPair.setTextColor(theme.text);
            theme.feedback(switchPair, theme.panel, 22, theme.line);
            LinearLayout.LayoutParams switchParams = new LinearLayout.LayoutParams(
                    theme.dp(44), theme.dp(44));
            switchParams.gravity = Gravity.CENTER_HORIZONTAL;
            switchParams.bottomMargin = theme.dp(9);
            layout.addView(switchPair, switchParams);
            // Flips the hidden radio group; the resulting check change runs the mode listener
            // below, which relabels the cards and clears the amount and quote.
            switchPair.setOnClickListener(click -> mode.check(
                    mode.getCheckedRadioButtonId() == buy.getId()
                            ? sell.getId()
                            : buy.getId()));
            LinearLayout receiveBox = theme.card(layout);
            TextView receiveLabel = theme.text("You receive", 14, theme.muted, true);
            receiveBox.addView(receiveLabel);
            TextView receiveValue = theme.text("—", 24, theme.text, true);
            receiveValue.setPadding(0, theme.dp(8), 0, theme.dp(8));
            amountOutText[0] = receiveValue;
            receiveBox.addView(receiveValue);
            // Buying pays SOL and receives the token; selling is the reverse.
            mode.setOnCheckedChangeListener((group, checked) -> {
                boolean buying = checked == buy.getId();
                payLabel.setText("You pay · " + (buying ? "SOL" : symbol));
                receiveLabel.setText("You receive · " + (buying ? symbol : "SOL"));
                amount.setHint("0");
                amount.setText("");
                status.setText(R.string.native_trade_estimate_only);
                receiveValue.setText("—");
                reviewButton.setVisibility(View.GONE);
                reviewButton.setOnClickListener(null);
            });
            status.setTextColor(theme.muted);
            layout.addView(status);
            quote = new Button(activity);
            quote.setText(R.string.native_trade_quote);
            quote.setTextColor(theme.surface);
            quote.setAllCaps(false);
            reviewButton.setAllCaps(false);
            reviewButton.setTextColor(theme.text);
            theme.feedback(quote, theme.yellow, 12, 0);
            theme.feedback(reviewButton, theme.panel, 12, theme.line);
            layout.addView(quote);
            layout.addView(reviewButton);
            sheet.show();
            dialog = sheet.dialog;
        }
        // Dialog-mode direction listener: it swaps the hint to name the currency to type and
        // resets the status text.
        if (wallet == null) {
            mode.setOnCheckedChangeListener((group, checked) -> {
                amount.setText("");
                amount.setHint(activity.getString(R.string.native_trade_amount,
                        checked == buy.getId() ? "SOL" : symbol));
                status.setText(R.string.native_trade_estimate_only);
            });
        }
        // Checked only after the listener is registered, so the initial buy selection runs it and
        // sets the first hint or card labels.
        mode.check(buy.getId());
        // Snapshots the amount text, direction and slippage on the UI thread, then disables every
        // input control until the result arrives, so inputs cannot change under a request in
        // flight.
        quote.setOnClickListener(click -> {
            String typedAmount = amount.getText().toString().trim();
            boolean isBuy = mode.getCheckedRadioButtonId() == buy.getId();
            String inputMint = isBuy ? SOL : mint;
            String outputMint = isBuy ? mint : SOL;
            String outSymbol = isBuy ? symbol : "SOL";
            reviewButton.setVisibility(View.GONE);
            reviewButton.setOnClickListener(null);
            amount.setEnabled(false);
            buy.setEnabled(false);
            sell.setEnabled(false);
            quote.setEnabled(false);
            status.setText(R.string.native_loading);
            // Null in dialog mode, where no switch or slippage button exists.
            Button switchLive = switchButton[0];
            if (switchLive != null) {
                switchLive.setEnabled(false);
            }
            Button slippageLive = slippageButton[0];
            if (slippageLive != null) {
                slippageLive.setEnabled(false);
            }
            int slippageSent = slippageBps[0];
            // Network calls and parsing run on the caller's executor; only the final runnable
            // touches views.
            background.execute(() -> {
                String resultText;
                String amountOut = null;
                Runnable details = null;
                try {
                    // Input decimals come first because the typed amount is scaled by them; a
                    // failure here lands in the outer catch as quote unavailable.
                    int inputDecimals = decimals(inputMint);
                    String value = null;
                    try {
                        value = rawAmount(typedAmount, inputDecimals);
                    } catch (ArithmeticException | IllegalArgumentException ignored) {
                        // Leaves value null so the bad-amount message is shown.
                    }
                    if (value == null) {
                        resultText = activity.getString(R.string.native_trade_bad_amount);
                    } else {
                        JSONObject order = order(inputMint, outputMint, value, wallet, slippageSent);
                        // Looked up separately because outAmount is in the output mint's raw
                        // units.
                        int outDecimals = decimals(outputMint);
                        String output = estimate(order.getString("outAmount"), outDecimals);
                        // The minimum is shown only when the order carries otherAmountThreshold;
                        // otherwise the plain result string is used.
                        String minOutput = order.has("otherAmountThreshold")
                                ? minimumOutput(order, outDecimals)
                                : null;
                        resultText = minOutput == null
                                ? activity.getString(R.string.native_trade_quote_result, output, outSymbol)
                                : activity.getString(R.string.native_trade_quote_review, output, minOutput, outSymbol);
                        amountOut = output + " " + outSymbol;
                        // The fee arrives in basis points and is shown as a percentage.
                        int fee = order.optInt("bigOneFeeBps", -1);
                        // The -1 default marks a missing field, so the fee is appended only in
                        // wallet mode when present; e.g. 25 scales to 0.25 and prints "0.25%", and
                        // 100 prints "1%".
                        if (wallet != null && fee >= 0) {
                            resultText += "\nBigOne fee: " +
                                    BigDecimal.valueOf(fee, 2).stripTrailingZeros().toPlainString() + "%";
                        }
                        // Formats the validated raw input, not the typed text, so the review shows
                        // the amount exactly as sent.
                        String sentText = estimate(value, inputDecimals) + " " + (isBuy ? "SOL" : symbol);
                        String minText = minOutput + " " + outSymbol;
                        if (wallet != null) {
                            // An IOException while building the Jupiter quote keeps the price
                            // text, appends its message and leaves no review action; other
                            // exceptions reach the outer catch.
                            try {
                                NativeJupiterSwap.Quote jupiter = NativeJupiterSwap.quote(
                                        order, wallet.address(), inputMint, outputMint, value, slippageSent);
                                // The review runnable closes this quote screen first, then opens
                                // the review with both decimal counts.
                                details = () -> {
                                    dialog.dismiss();
                                    NativeWalletScreen.reviewJupiterSwap(
                                            activity, wallet, jupiter, sentText, minText, inputDecimals, outDecimals);
                                };
                            } catch (java.io.IOException error) {
                                resultText += "\n" + error.getMessage();
                            }
                        } else {
                            // If no direct route can be built, the quote still shows with a note
                            // that the direct swap is unavailable, and no review button appears.
                            try {
                                NativeDirectSwap.Route route = NativeDirectSwap.route(order);
                                // Buying labels the input WSOL here, where the wallet path says
                                // SOL.
                                String inputText = estimate(value, inputDecimals) +
                                        (isBuy ? " WSOL" : " " + symbol);
                                String minimumText = minOutput + (isBuy ? " " + symbol : " WSOL");
                                details = () -> {
                                    dialog.dismiss();
                                    NativeWalletScreen.reviewDirectSwap(
                                            activity, route, inputText, minimumText);
                                };
                            } catch (Exception ignored) {
                                resultText += "\n" + activity.getString(R.string.native_trade_direct_unavailable);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Any failure in lookup, request, validation or formatting collapses to one
                    // generic message and drops the review action.
                    resultText = activity.getString(R.string.native_trade_quote_unavailable);
                    details = null;
                }
                String finalResult = resultText;
                String finalAmountOut = amountOut;
                Runnable finalDetails = details;
                // Views are touched only while the screen is open and the activity alive;
                // otherwise the result is dropped and nothing is re-enabled.
                activity.runOnUiThread(() -> {
                    if (dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                        status.setText(finalResult);
                        TextView amountOutView = amountOutText[0];
                        if (amountOutView != null) {
                            amountOutView.setText(finalAmountOut == null ? "—" : finalAmountOut);
                        }
                        Button switchDone = switchButton[0];
                        if (switchDone != null) {
                            switchDone.setEnabled(true);
                        }
                        Button slippageDone = slippageButton[0];
                        if (slippageDone != null) {
                            slippageDone.setEnabled(true);
                        }
                        // Armed only when a route was built; otherwise the button stays hidden
                        // from the reset done on click.
                        if (finalDetails != null) {
                            reviewButton.setVisibility(View.VISIBLE);
                            reviewButton.setOnClickListener(reviewClick -> finalDetails.run());
                        }
                        amount.setEnabled(true);
                        buy.setEnabled(true);
                        sell.setEnabled(true);
                        quote.setEnabled(true);
                    }
                });
            });
        });
    }
}
