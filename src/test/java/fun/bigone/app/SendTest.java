/*
 * J25, send SOL or a token, from wallet mode against the ledger stand-in: the review, the
 * credential, the receipt and its confirmation check, the ledger's balances and the remembered
 * recipient; and the recipient and amount rules the flow refuses with their messages.
 */
package fun.bigone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import fun.bigone.standin.Ledger;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SendTest extends StandInTest {
    /**
     * Launched in openSend and used by window() to find the "↑  Send" button again after a
     * transfer.
     */
    private Activity activity;
    /**
     * The sender's address, derived from the seed that openSend saves with the PIN 135790, which
     * submit enters.
     */
    private String wallet;
    /**
     * The token mint that openSend creates with 6 decimals, so an amount of 1.25 is 1_250_000 base
     * units.
     */
    private String mint;

    @Test
    public void sendsSolAndATokenThenConfirmsAndRemembersTheRecipient() throws Exception {
        // openSend leaves the Send sheet open, so the first step is choosing the asset.
        Ledger ledger = openSend();
        String recipient = NativeWalletKeys.address(NativeWalletKeys.create());
        pick("Solana");
        // A fresh key's address is always a different valid wallet, so the recipient step accepts
        // it and moves on to the amount.
        next(recipient, "Continue", "Send amount");
        next("0.5", "Review transfer", "Unlock and send");
        // The review shows the recipient, the amount and the network fee: 0.000005 SOL is 5_000
        // lamports.
        assertTrue(texts(sheet()).containsAll(List.of(recipient, "0.5 SOL", "0.000005 SOL")));
        String signature = submit();
        // submit returns when the result is shown, but the ledger has not advanced yet, so the
        // status is still pending.
        assertEquals("Waiting for confirmation", after("Status"));
        ledger.advance(1);
        tap("Check confirmation");
        waitFor(() -> texts(sheet()).contains("Transfer confirmed"));
        assertEquals(signature, after("Transaction signature"));
        tap("Done");

        withText(window(), "↑  Send").performClick();
        pick(NativeWalletPortfolio.shortAddress(mint));
        // The recipient of the first transfer is now offered by its short address; tapping it
        // fills the address field.
        tap(NativeWalletPortfolio.shortAddress(recipient));
        // The text the remembered recipient put in the field is typed back unchanged, so this step
        // passes only if that was a valid address.
        next(find(sheet(), EditText.class).getText().toString(), "Continue", "Send amount");
        next("1.25", "Review transfer", "Unlock and send");
        // The recipient has no account for this token yet, so the review adds its creation cost:
        // 0.00203928 SOL, which is 2_039_280 lamports.
        assertEquals("0.00203928 SOL", after("Token account cost"));
        submit();
        // 0.5 SOL at 10^9 lamports per SOL is 500_000_000 lamports.
        assertEquals(500_000_000L, ledger.lamports(recipient));
        assertEquals(1_250_000L, ledger.tokenBalance(recipient, mint));
        // The 5-token mint balance from openSend (5_000_000) minus the 1_250_000 sent.
        assertEquals(3_750_000L, ledger.tokenBalance(wallet, mint));
        // 2 SOL, minus the 0.5 SOL sent, minus two transfer fees of 5_000, minus the token account
        // cost of 2_039_280, gives 1_497_950_720 lamports.
        assertEquals(2_000_000_000L - 500_000_000L - 2 * 5_000L - 2_039_280L, ledger.lamports(wallet));
    }

    @Test
    public void refusesABadOrOwnRecipientAndAnAmountOverTheBalanceOrMalformed() throws Exception {
        openSend();
        pick("Solana");
        // The sender's own address is a valid address but is refused, with a message asking for a
        // different one.
        next(wallet, "Continue", "Enter a different valid Solana wallet address.");
        // A malformed address is set directly, and the test only checks that the sheet stays on
        // the recipient step.
        find(sheet(), EditText.class).setText("not-a-wallet");
        tap("Continue");
        assertTrue(texts(sheet()).contains("Receiving wallet"));
        next(NativeWalletKeys.address(NativeWalletKeys.create()), "Continue", "Send amount");
        // A second decimal point makes the amount malformed.
        next("1.2.3", "Review transfer", "Enter a positive amount using a decimal point.");
        // 3 SOL is more than the 2 SOL that openSend funds, so the balance check refuses it before
        // any review.
        next("3", "Review transfer", "Insufficient SOL for the amount and network fee.");
    }

    /** A saved PIN wallet with 2 SOL and 5 of a 6-decimal token, in wallet mode with Send open. */
    private Ledger openSend() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        // The device is marked as having a secure lock screen before the wallet is saved and the
        // app is launched.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        byte[] seed = NativeWalletKeys.create();
        wallet = NativeWalletKeys.address(seed);
        // The same PIN is typed again by submit; the last argument marks the saved credential as a
        // PIN.
        new NativeWalletVault(app).save(seed, "135790".toCharArray(), true);
        Ledger ledger = backend.ledger;
        ledger.fund(wallet, 2_000_000_000L);
        mint = ledger.createMint(6, false);
        // 5_000_000 base units at 6 decimals is 5 tokens.
        ledger.mintTo(wallet, mint, 5_000_000L);
        activity = launch().get();
        withText(window(), activity.getString(R.string.native_wallet_mode)).performClick();
        // The mint's short address shows only once the portfolio has loaded the balances, so Send
        // is opened after that.
        waitFor(() -> texts(window()).contains(NativeWalletPortfolio.shortAddress(mint)));
        withText(window(), "↑  Send").performClick();
        return ledger;
    }

    /**
     * Enters the PIN, ticks the sheet's checkbox, confirms, and returns the signature shown on the
     * result once it appears.
     */
    private String submit() {
        find(sheet(), EditText.class).setText("135790");
        find(sheet(), CheckBox.class).setChecked(true);
        tap("Unlock and send");
        waitFor(() -> texts(sheet()).contains("Transfer result"));
        return after("Transaction signature");
    }

    private void pick(String label) {
        // Asset options appear only after the sheet has loaded, so the test waits for the label
        // before tapping it.
        waitFor(() -> withText(sheet(), label) != null);
        tap(label);
    }

    /** Types into the step's field, taps the button and waits for the text. */
    private void next(String input, String button, String shown) {
        find(sheet(), EditText.class).setText(input);
        tap(button);
        waitFor(() -> texts(sheet()).contains(shown));
    }

    /** Clicks the text's nearest clickable view. */
    private void tap(String text) {
        // Labels are often plain TextViews inside a clickable row, so the loop walks up through
        // the parents to the first view that has a click listener.
        View view = withText(sheet(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** The text shown right after the label. */
    private String after(String label) {
        List<String> shown = texts(sheet());
        // The value is the entry right after the label in layout order, as collected by texts.
        return shown.get(shown.indexOf(label) + 1);
    }

    private static View sheet() {
        // Each step may open a new dialog, so the latest dialog is looked up on every call rather
        // than kept.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private View window() {
        return activity.getWindow().getDecorView();
    }
}
