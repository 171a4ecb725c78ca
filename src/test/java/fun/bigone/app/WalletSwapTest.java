/*
 * J26 and J27 from the start: the wallet's Swap (token picker, the wallet sheet of NativeTradeQuote,
 * review, credential, receipt) and a swap link tapped on the web page, through NativeWalletSwap,
 * NativeJupiterSwap and the stand-ins; and the rule that an order whose transaction moves other
 * funds or names another taker is refused before anything is signed.
 */
package fun.bigone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import fun.bigone.standin.Backend;
import fun.bigone.standin.Markets;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the wallet's swap flows through the activity's UI and checks the backend's ledger after
 * signing, and checks that tampered orders never reach execution. Before each test, a
 * PIN-protected wallet is saved on a device with a secure lock screen, funded with 2,000,000,000
 * lamports, and the home activity is launched. The helpers share one pattern. showing waits for
 * the latest dialog to show a text, sheet returns that dialog's view tree, and tap clicks and then
 * idles the main looper so the next step sees the result. approve completes any review sheet and
 * returns the receipt's signature.
 */
public class WalletSwapTest extends StandInTest {
    /**
     * The PIN the wallet is saved with, typed again on every review sheet by approve.
     */
    private static final String PIN = "123456";
    /**
     * The FROG token's mint address, used to read the wallet's FROG balance and to build swap
     * links.
     */
    private static final String FROG = Markets.address("mint FROG");
    private NativeHomeActivity activity;
    private NativeWalletVault.Wallet wallet;

    @Before
    public void fundedWallet() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        wallet = new NativeWalletVault(RuntimeEnvironment.getApplication()).save(NativeWalletKeys.create(), PIN.toCharArray(), true);
        // 2,000,000,000 lamports is 2 SOL; the first test subtracts its costs from this exact
        // figure.
        backend.ledger.fund(wallet.address(), 2_000_000_000L);
        activity = launch().get();
    }

    @Test
    public void swapInTheWalletBuysTheChosenTokenAndTheLedgerShowsTheNewBalances() throws Exception {
        View window = activity.getWindow().getDecorView();
        // Wallet mode is where the Swap action is reached.
        tap(window, activity.getString(R.string.native_wallet_mode));
        tap(window, "⇄  Swap");
        showing("FROG · Frog Coin");
        // Choosing FROG in the picker brings up the quote sheet, so sheet() is read again
        // afterwards and kept, since later dialogs would replace it.
        tap(sheet(), "FROG · Frog Coin");
        View quote = sheet();
        // The amount is in SOL, so 0.5 costs the wallet 500,000,000 lamports below.
        find(quote, EditText.class).setText("0.5");
        tap(quote, "Get quote");
        // Quoting finishes off the main thread; the review button exists only once a quote has
        // arrived.
        waitFor(() -> withText(quote, "Review Jupiter swap") != null);
        // Keeps the quoted output, a text such as "123.456789 FROG", to compare with the ledger
        // after signing.
        String received = texts(quote).stream().filter(text -> text.matches("[0-9.]+ FROG")).findFirst().orElseThrow();
        tap(quote, "Review Jupiter swap");
        showing("Unlock and confirm swap");
        // 0.25% of 0.5 SOL is 0.00125, and the fee token's mint follows on the row's second line.
        assertTrue(texts(sheet()).contains("0.25% · 0.00125 in fee token\n" + Markets.SOL));
        String signature = approve();
        assertEquals("confirmed", NativeWalletTransfer.status(signature).state());
        // The ledger holds FROG in base units; moving the point six places turns 123456789 into
        // 123.456789, which must match the quote exactly.
        assertEquals(received, new BigDecimal(backend.ledger.tokenBalance(wallet.address(), FROG)).movePointLeft(6).toPlainString() + " FROG");
        // The swapped SOL, the network fee and the new FROG account's rent.
        assertEquals(2_000_000_000L - 500_000_000L - 5_000L - 2_039_280L, backend.ledger.lamports(wallet.address()));
    }

    @Test
    public void aSwapLinkReviewsExactlyThatSwapAndSigningCompletesIt() throws Exception {
        // 40,000,000,000 base units is 40,000 FROG; the link sells 25,000 of them, leaving the
        // 15,000,000,000 checked after signing.
        backend.ledger.mintTo(wallet.address(), FROG, 40_000_000_000L);
        long lamports = backend.ledger.lamports(wallet.address());
        // slippageBps=100 is 100 of 10,000, shown as 1.00% on the review.
        open("/app/native-wallet-swap?wallet=" + wallet.address() + "&inputMint=" + FROG + "&outputMint=" + Markets.SOL
                + "&amount=25000000000&slippageBps=100");
        showing("Unlock and confirm swap");
        List<String> review = texts(sheet());
        // The send row shows FROG's short address label, with the full mint on its second line.
        assertEquals("25000 " + NativeWalletPortfolio.shortAddress(FROG) + "\n" + FROG, review.get(review.indexOf("You send") + 1));
        assertEquals("1.00%", review.get(review.indexOf("Slippage limit") + 1));
        String minimum = review.get(review.indexOf("Minimum you receive") + 1);
        assertTrue(minimum, minimum.endsWith(" SOL\n" + Markets.SOL));
        approve();
        assertEquals(15_000_000_000L, backend.ledger.tokenBalance(wallet.address(), FROG));
        // The 5,000-lamport network fee is added back, so gained is the SOL the swap paid out.
        // Shifting the reviewed minimum nine places converts it to lamports for the comparison.
        long gained = backend.ledger.lamports(wallet.address()) - lamports + 5_000L;
        assertTrue(gained >= new BigDecimal(minimum.substring(0, minimum.indexOf(' '))).movePointRight(9).longValueExact());

        String stranger = NativeWalletKeys.address(NativeWalletKeys.create());
        // This address was never saved in the vault, so the link is refused with a toast instead
        // of a review.
        open("/app/native-wallet-swap?wallet=" + stranger + "&inputMint=" + Markets.SOL + "&outputMint=" + FROG + "&amount=1000");
        assertEquals("Import this wallet in Wallet mode before trading.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOrderMovingOtherFundsOrNamingAnotherTakerIsRefusedBeforeAnythingIsSigned() throws Exception {
        String other = NativeWalletKeys.address(NativeWalletKeys.create());
        long lamports = backend.ledger.lamports(wallet.address());
        // Marks where this test's requests begin in the backend's log, so the final check ignores
        // earlier traffic.
        int seen = backend.seen.size();
        // Each entry pairs the query field to tamper with the refusal text the app must show for
        // it.
        Map<String, String> refusals = Map.of("amount", "Unexpected SOL transfer in the order.",
                "taker", "Jupiter fee payer is not the selected wallet.");
        try {
            for (Map.Entry<String, String> tamper : refusals.entrySet()) {
                // Overrides the order route for one round: the order is built from an altered
                // query, then its JSON is edited back to match what was asked.
                backend.route("GET", "/api/fans/swap/order", call -> {
                    String asked = call.query.get("amount");
                    // The transaction is built for twice the amount, or for another wallet; the order's fields claim the asked one.
                    call.query.put(tamper.getKey(), tamper.getKey().equals("amount") ? String.valueOf(2 * Long.parseLong(asked)) : other);
                    JSONObject order = new JSONObject(new String(backend.swaps.serveOrder(call).body, StandardCharsets.UTF_8));
                    // The amount and all four payer fields are reset to the request's values, so
                    // only the transaction itself differs and the refusal must come from
                    // inspecting it.
                    order.put("inAmount", asked);
                    for (String payer : List.of("taker", "signatureFeePayer", "prioritizationFeePayer", "rentFeePayer"))
                        order.put(payer, wallet.address());
                    return Backend.Reply.json(order);
                });
                open("/app/native-wallet-swap?wallet=" + wallet.address() + "&inputMint=" + Markets.SOL + "&outputMint=" + FROG
                        + "&amount=100000000");
                showing(tamper.getValue());
                // The refusal heading and message show, while the unlock button is absent, so the
                // PIN step is never reached.
                assertTrue(texts(sheet()).contains("Route could not be verified"));
                assertNull(withText(sheet(), "Unlock and confirm swap"));
                // Closes the refusal before the next tampered order is tried.
                ShadowDialog.getLatestDialog().dismiss();
            }
        } finally {
            // Restores the normal order route even when an assertion fails.
            backend.route("GET", "/api/fans/swap/order", backend.swaps::serveOrder);
        }
        // No execute request was sent and the balance is unchanged, so nothing was signed or
        // submitted.
        assertTrue(backend.seen.subList(seen, backend.seen.size()).stream().noneMatch(line -> line.startsWith("POST /api/fans/swap/execute")));
        assertEquals(lamports, backend.ledger.lamports(wallet.address()));
    }

    /** On the review page: enters the PIN, acknowledges, confirms; returns the receipt's signature. */
    private static String approve() {
        View review = sheet();
        // The PIN goes in the sheet's first text field, and the acknowledgement box must be ticked
        // before confirming.
        find(review, EditText.class).setText(PIN);
        find(review, CheckBox.class).setChecked(true);
        tap(review, "Unlock and confirm swap");
        showing("Swap confirmed on Solana");
        List<String> receipt = texts(sheet());
        // The signature is the text that directly follows its label in the receipt.
        return receipt.get(receipt.indexOf("Transaction signature") + 1);
    }

    /** Taps a same-origin link on the web page. */
    private void open(String path) {
        link(find(activity.getWindow().getDecorView(), WebView.class), Backend.ORIGIN + path, true);
    }

    /** Waits until the latest dialog shows the text. */
    private static void showing(String text) {
        // Polls because quoting and signing finish off the main thread; the null check keeps
        // sheet() from failing before any dialog opens.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && withText(sheet(), text) != null);
    }

    private static View sheet() {
        // Always the most recently shown dialog, so a caller that needs one sheet across dialogs
        // must keep the returned view.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Clicks the view showing the text, or the tappable view around it. */
    private static void tap(View root, String text) {
        View view = withText(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Idling runs the work the click posted, so the next lookup sees its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
