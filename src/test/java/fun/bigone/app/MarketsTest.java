/*
 * J15-J17 from the native notifications screen against the market and ledger stand-ins: token
 * search and the token sheet with its chart, the swap quote dialog with its estimate, minimum and
 * bad-amount message, and the direct swap from review to the ledger; and the rules that leave a
 * quote without direct review or show it as unavailable.
 */
package fun.bigone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import fun.bigone.standin.Backend;
import fun.bigone.standin.Ledger;
import fun.bigone.standin.Markets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MarketsTest extends StandInTest {
    /**
     * Markets.address derives the FROG mint address from its label, so the tests never hold the
     * address text.
     */
    private static final String FROG = Markets.address("mint FROG");

    /** Launches the app and opens the native notifications screen from the Explore menu. */
    private View notifications() {
        NativeHomeActivity activity = launch().get();
        explore(activity, 3);
        return activity.getWindow().getDecorView();
    }

    /** Waits for a picker dialog titled title, picks the item that shows label and returns the items. */
    private static List<String> pick(String title, String label) {
        // A list view is required as well as the title, so a non-list dialog with the same title
        // cannot match.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        List<String> items = Arrays.stream(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
                .map(String::valueOf).toList();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(
                IntStream.range(0, items.size()).filter(index -> items.get(index).contains(label)).findFirst().getAsInt());
        return items;
    }

    /** From the notifications screen: Swap, pick symbol, type amount, quote; returns the dialog. */
    private AlertDialog quote(String symbol, String amount) {
        withText(notifications(), "Swap").performClick();
        pick("Swap", symbol + " ·");
        // After the pick, the latest dialog is the amount dialog with its text field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(amount);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // quote treats the positive button becoming enabled again as the quote request having
        // ended.
        waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        return dialog;
    }

    private static String status(AlertDialog dialog) {
        List<String> texts = texts(dialog.getWindow().getDecorView());
        // status returns the first text that starts with Estimated, Enter or Quote. Otherwise it
        // returns every text, so a failing assertion prints what the dialog shows.
        return texts.stream().filter(text -> text.startsWith("Estimated") || text.startsWith("Enter")
                || text.startsWith("Quote")).findFirst().orElse(texts.toString());
    }

    @Test
    public void searchListsMatchesAndTheSheetShowsPriceAndChart() {
        withText(notifications(), "Search").performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        // Even with padding spaces, the query must list both tokens whose names contain Coin, in
        // the order asserted below.
        find(search.getWindow().getDecorView(), EditText.class).setText(" Coin ");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("USDC · USD Coin", "FROG · Frog Coin"), pick("Search", "FROG · Frog Coin"));
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Frog Coin", shadowOf(sheet).getTitle().toString());
        // The expected price uses the app's own formatter, so the assertion follows its rounding.
        String price = NativeBigOneViews.price(backend.markets.priceUsd(FROG));
        View content = sheet.getWindow().getDecorView();
        assertNotNull(withText(content, price));
        // The chart caption arrives after the price, once the candles are loaded. The request must
        // name the pool id, the mint and the 15m timeframe.
        waitFor(() -> withText(content, "Last 24h · latest close " + price) != null);
        assertTrue(backend.seen.stream().anyMatch(line -> line.startsWith("GET /api/fans/candles?pool="
                + backend.markets.poolOf(FROG).id + "&mint=" + FROG + "&tf=15m")));
    }

    @Test
    public void buyQuoteShowsEstimateAndMinimumAndBadAmountsAreRefused() throws Exception {
        JSONObject order = backend.markets.order(Markets.SOL, FROG, "1500000000", null);
        AlertDialog dialog = quote("FROG", "1.5");
        // outAmount and otherAmountThreshold are in base units and are shifted by six places; for
        // example "2500000" becomes 2.5. Stripping zeros and using the plain form avoids
        // "2.500000" and exponent notation.
        assertEquals("Estimated: " + new BigDecimal(order.getString("outAmount")).movePointLeft(6).stripTrailingZeros()
                .toPlainString() + " FROG · minimum: " + new BigDecimal(order.getString("otherAmountThreshold"))
                .movePointLeft(6).stripTrailingZeros().toPlainString() + " FROG", status(dialog));
        assertEquals(View.VISIBLE, withText(dialog.getWindow().getDecorView(), "Review direct swap").getVisibility());
        // "1.2.3" is not a number, so the dialog replaces the estimate with the error and drops
        // the review button.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("1.2.3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> status(dialog).equals("Enter a valid amount."));
        assertNull(withText(dialog.getWindow().getDecorView(), "Review direct swap"));
    }

    @Test
    public void directSwapWithASavedWalletLandsOnTheLedger() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        // A secure device is what lets the vault accept a PIN credential.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        byte[] seed = NativeWalletKeys.create();
        String wallet = NativeWalletKeys.address(seed);
        // true saves 135790 as a Wallet PIN, the same digits typed in the review dialog.
        new NativeWalletVault(app).save(seed, "135790".toCharArray(), true);
        Ledger ledger = backend.ledger;
        // The wallet is funded with 2 SOL, which is 2,000,000,000 lamports.
        ledger.fund(wallet, 2_000_000_000L);
        Markets.Pool pool = backend.markets.poolOf(FROG);
        // The reserve and the expected output are read before the swap so they can be compared
        // with the state after it.
        long reserve = pool.reserve(Markets.SOL), expected = pool.quote(Markets.SOL, 1_000_000_000L);
        withText(quote("FROG", "1").getWindow().getDecorView(), "Review direct swap").performClick();
        pick("Choose the swap wallet", wallet);
        waitFor(() -> withText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Confirm swap") != null);
        View review = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        find(review, EditText.class).setText("135790");
        // The review dialog needs the PIN and the ticked box before Confirm swap.
        find(review, CheckBox.class).setChecked(true);
        withText(review, "Confirm swap").performClick();
        waitFor(() -> "Swap submitted".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The newest ledger activity entry for the wallet holds the submitted signature, and the
        // dialog message must end with it after a blank line.
        String signature = ledger.activity(wallet).get(0).getString("signature");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("\n\n" + signature));
        assertEquals(expected, ledger.tokenBalance(wallet, FROG));
        // Worked balance: 2,000,000,000 − 1,000,000,000 swapped − a further 5,000 − the rent for
        // one token account of TOKEN_ACCOUNT_SIZE.
        assertEquals(2_000_000_000L - 1_000_000_000L - 5_000L - Ledger.rent(Ledger.TOKEN_ACCOUNT_SIZE), ledger.lamports(wallet));
        // The pool's SOL reserve grows by exactly the amount swapped in.
        assertEquals(reserve + 1_000_000_000L, pool.reserve(Markets.SOL));
    }

    @Test
    public void quotesThatDoNotEchoOrAreNotDirectGetNoReview() {
        // Two legs (LEAF trades against USDC only), and a 3% automatic slippage (PIXL).
        for (String symbol : List.of("LEAF", "PIXL")) {
            AlertDialog dialog = quote(symbol, "2");
            // The note is appended to the estimate text, so the check looks at the end of the
            // status line.
            assertTrue(status(dialog), status(dialog).endsWith("\nDirect swap is not available for this quote."));
            assertNull(withText(dialog.getWindow().getDecorView(), "Review direct swap"));
        }
        // The rerouted order always quotes an input of "1", whatever amount was typed, so the
        // reply no longer echoes the request and the dialog must call the quote unavailable.
        backend.route("GET", "/api/fans/swap/order", call -> Backend.Reply.json(backend.markets.order(
                call.query.get("inputMint"), call.query.get("outputMint"), "1", null)));
        try {
            assertEquals("Quote unavailable right now.", status(quote("FROG", "2")));
        } finally {
            // The original handler is restored even if the assertion fails, so later tests see the
            // normal route.
            backend.route("GET", "/api/fans/swap/order", backend.swaps::serveOrder);
        }
    }
}
