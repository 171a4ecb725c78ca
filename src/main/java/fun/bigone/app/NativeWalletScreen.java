/*
 * Builds the in-app Solana wallet screen in code and runs every flow that touches a key: the
 * balance and activity tabs, creating, importing, backing up and removing wallets, sending tokens,
 * reviewing swaps, copying a wallet between devices, and signing for BigOne sign-in, linking and
 * unlinking. The static entry points each build a private instance around an Activity and a
 * container. `list()` then redraws that container from the vault, and sheets or dialogs layer each
 * flow on top of it. Slow work runs on three shared single-thread executors and comes back through
 * `runOnUiThread`, where each callback first checks that the activity, view or sheet is still
 * live. Credentials are copied into `char` arrays, seeds are unlocked only inside background jobs,
 * and both are zero-filled in `finally` blocks.
 */
package fun.bigone.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor is private, so instances come only from the static entry points in this class.
 * Each instance owns only the views it adds to its container. Separate instances share wallets
 * only through what the vault stores, and share settings through the fixed preferences file.
 */
final class NativeWalletScreen {
    /**
     * Single thread for jobs that change state or use a key: saving, unlocking, signing,
     * submitting and copy requests. It is static, so every screen instance shares one queue. A
     * slow job here delays the next one, even when that job comes from another sheet.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Single thread for network reads: portfolio snapshots, activity, swap preparation and receipt
     * status. It is kept apart from `WORK`, so a queued read does not wait behind a credential
     * job, and a credential job does not wait behind a read.
     */
    private static final ExecutorService READS = Executors.newSingleThreadExecutor();
    /**
     * Separate queue for account-connection checks: the linked web wallet, default-wallet
     * eligibility and link status. These run independently of `READS`, so a long balance load does
     * not hold back the connection button or the settings link section.
     */
    private static final ExecutorService CONNECTION_READ = Executors.newSingleThreadExecutor();
    // Highlight colour for primary actions and the active state.
    private static final int HIGHLIGHT = 0xFFFFCA24;
    private final Activity activity;
    /**
     * The container this instance redraws. `list()` clears and refills it. Several async callbacks
     * check that it is still attached before they touch the UI, so they stop once the screen has
     * gone away.
     */
    private final LinearLayout body;
    private final NativeBigOneViews theme;
    /**
     * Source of saved wallets, their labels, the active address and the shared credential. Every
     * seed unlock, save, rename and removal in this class goes through this object.
     */
    private final NativeWalletVault vault;
    /**
     * Null when the instance comes from the swap entry points. In that case `signInWith` stops
     * with a user error before any signing.
     */
    private final SignIn signIn;
    /**
     * Null for the sign-in chooser and swap instances, so every use checks it first.
     */
    private final Runnable openBigOne;
    /**
     * Holds the `show-balances` and `recent-recipients` toggles and the pending default-wallet
     * address for each account. A missing toggle reads as true wherever it is read.
     */
    private final SharedPreferences walletPreferences;
    /**
     * The last loaded portfolio snapshot, which Send and Swap reuse to skip a reload. It is reset
     * to null on every `list()` and on refresh, so null means not loaded yet.
     */
    private NativeWalletPortfolio.Snapshot currentPortfolio;
    /**
     * Set only by `show()`. It is null for the other entry points, and every run site checks it
     * first.
     */
    private Runnable onDefaultWalletLinked;
    private Runnable onLinkedWalletsChanged;
    /**
     * Selects which tab `list()` draws. Only this instance's tab buttons change it, and it
     * survives redraws of this instance only.
     */
    private boolean showingActivity;

    /**
     * Each instance gets its own vault and theme objects. The preferences file name is fixed, so
     * every instance reads and writes the same toggles and pending-wallet entries.
     */
    private NativeWalletScreen(Activity activity, LinearLayout body, SignIn signIn, Runnable openBigOne) {
        this.activity = activity;
        this.body = body;
        this.theme = new NativeBigOneViews(activity, true);
        this.vault = new NativeWalletVault(activity);
        this.signIn = signIn;
        this.openBigOne = openBigOne;
        this.walletPreferences = activity.getSharedPreferences("native-wallet-preferences", Activity.MODE_PRIVATE);
    }

    /**
     * Entry point for the wallet tab. It adds a fresh vertical layout to `body`, draws the list,
     * then opens at most the flow that `portal` names. The plain values are `create`, `import`,
     * `default`, `create-and-link` and `import-and-link`. The prefixed forms `receive-copy:`,
     * `backup:`, `restore:` and `unlink:` carry an address after the colon. Null or any other
     * value just shows the list. For example, `restore:ADDR` opens import with ADDR as the
     * expected address, but only if ADDR passes the address check.
     */
    static void show(
            Activity activity,
            LinearLayout body,
            SignIn signIn,
            Runnable openBigOne,
            String portal,
            Runnable linkedDefaultWallet,
            Runnable linkedWalletsChanged
    ) {
        // A child layout is used instead of `body` itself, so `list()` clears only this screen's
        // views and leaves the caller's other children alone.
        final var screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        body.addView(screen);
        final var walletScreen = new NativeWalletScreen(activity, screen, signIn, openBigOne);
        walletScreen.onDefaultWalletLinked = linkedDefaultWallet;
        walletScreen.onLinkedWalletsChanged = linkedWalletsChanged;
        // The list is drawn before any portal flow, so each sheet opened below sits over a screen
        // that already shows the wallets.
        walletScreen.list();
        // `create` maps to `setup(false)` and `import` to `setup(true)`; neither links the wallet
        // to BigOne.
        if ("create".equals(portal) || "import".equals(portal)) walletScreen.setup("import".equals(portal));
        if ("default".equals(portal)) walletScreen.openDefaultWalletSetup();
        // The text after the prefix must look like an address. Otherwise the prefix is ignored and
        // nothing opens.
        if (portal != null && portal.startsWith("receive-copy:")) {
            final var recipient = portal.substring("receive-copy:".length());
            // A `DeviceCopy` with no source wallet and no parent sheet can only receive, and
            // `showForAddress` narrows the receivable wallets to this one address.
            if (NativeWalletBackupPolicy.isAddress(recipient)) walletScreen.new DeviceCopy(null, null).showForAddress(recipient);
        }
        // `openBackup` does nothing when the address is not among the saved wallets.
        if (portal != null && portal.startsWith("backup:")) walletScreen.openBackup(portal.substring("backup:".length()));
        if (portal != null && portal.startsWith("restore:")) {
            final var address = portal.substring("restore:".length());
            // The restore address becomes `expectedAddress`, so importing a key for any other
            // wallet fails with a user error.
            if (NativeWalletBackupPolicy.isAddress(address)) walletScreen.setup(true, null, null, false, address);
        }
        // The link variants pass `linkToBigOne` as true. `setup` then needs a web session and
        // stops with a toast if there is none.
        if ("create-and-link".equals(portal) || "import-and-link".equals(portal)) {
            walletScreen.setup("import-and-link".equals(portal), null, null, true);
        }
        // `approveProfileUnlink` checks the address format itself before any network call.
        if (portal != null && portal.startsWith("unlink:")) walletScreen.approveProfileUnlink(portal.substring("unlink:".length()));
    }

    /**
     * Offers saved wallets for BigOne sign-in in a plain list dialog. With none saved it goes
     * straight to `openBigOne`. The temporary instance draws into a detached layout and gets a
     * null `openBigOne`, so the neutral button uses the parameter directly. Choosing a row runs
     * `signInWith`, which asks for the wallet credential before signing.
     */
    static void chooseForSignIn(Activity activity, SignIn signIn, Runnable openBigOne) {
        final var walletScreen = new NativeWalletScreen(activity, new LinearLayout(activity), signIn, null);
        final var wallets = walletScreen.vault.wallets();
        if (wallets.isEmpty()) {
            openBigOne.run();
            return;
        }
        // Labels are built in the wallets' own order, so the dialog's selected index maps straight
        // back into the list.
        final var labels = wallets.stream().map(walletScreen::walletLabel).toArray(String[]::new);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.native_saved_wallet_choice)
                .setItems(labels, (dialog, selected) -> walletScreen.signInWith(wallets.get(selected)))
                .setNeutralButton(R.string.native_manage_wallets, (dialog, index) -> openBigOne.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Starts a direct swap review from outside the wallet tab. It asks which saved wallet should
     * send and pay fees, then prepares the route for that wallet. Each label is the wallet's label
     * and full address on two lines, so wallets with the same name can still be told apart.
     */
    static void reviewDirectSwap(
            Activity activity,
            NativeDirectSwap.Route route,
            String sendAmount,
            String minimumReceived
    ) {
        // `signIn` and `openBigOne` are null here, because the swap path never signs in or opens
        // BigOne.
        final var walletScreen = new NativeWalletScreen(activity, new LinearLayout(activity), null, null);
        final var wallets = walletScreen.vault.wallets();
        if (wallets.isEmpty()) {
            walletScreen.message("Create or import a wallet in Wallet mode first.");
            return;
        }
        final var labels = wallets.stream()
                .map(wallet -> walletScreen.vault.label(wallet) + "\n" + wallet.address())
                .toArray(String[]::new);
        new AlertDialog.Builder(activity)
                .setTitle("Choose the swap wallet")
                .setItems(labels, (dialog, selected) ->
                        walletScreen.prepareDirectSwap(wallets.get(selected), route, sendAmount, minimumReceived))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Looks up the caller's wallet among the vault's own records by address, and uses that record
     * so the unlock goes through the stored entry. If no saved wallet matches, only a toast
     * appears and nothing is prepared.
     */
    static void reviewJupiterSwap(
            Activity activity,
            NativeWalletVault.Wallet wallet,
            NativeJupiterSwap.Quote quote,
            String sendAmount,
            String minimumReceived,
            int inputDecimals,
            int outputDecimals
    ) {
        final var walletScreen = new NativeWalletScreen(activity, new LinearLayout(activity), null, null);
        for (final var candidate : walletScreen.vault.wallets()) {
            if (candidate.address().equals(wallet.address())) {
                walletScreen.prepareJupiterSwap(
                        candidate,
                        quote,
                        sendAmount,
                        minimumReceived,
                        inputDecimals,
                        outputDecimals
                );
                return;
            }
        }
        walletScreen.message("The swap wallet is unavailable.");
    }

    /**
     * Shows a waiting sheet, prepares the quote on `READS`, then turns the sheet into the review
     * page. The `open` flag becomes false when the sheet is dismissed. A result that arrives after
     * the user closed the sheet, or after the activity finished, is therefore dropped and nothing
     * reopens.
     */
    private void prepareJupiterSwap(
            NativeWalletVault.Wallet wallet,
            NativeJupiterSwap.Quote quote,
            String sendAmount,
            String minimumReceived,
            int inputDecimals,
            int outputDecimals
    ) {
        final var sheet = new NativeWalletSheet(activity, "Preparing Jupiter swap");
        final var open = new AtomicBoolean(true);
        // The listener runs however the sheet closes, so `open` tracks the sheet exactly and
        // background results can test it from any thread.
        sheet.dialog.setOnDismissListener(closed -> open.set(false));
        detail(sheet.content, "Swap review", "Verifying the exact route and simulating it on Solana.");
        sheet.show();
        // Preparation runs as a read, so it does not queue behind credential jobs on `WORK`.
        READS.execute(() -> {
            try {
                final var prepared = NativeJupiterSwap.prepare(quote);
                activity.runOnUiThread(() -> {
                    // All three checks must hold before the review is drawn. Otherwise the
                    // prepared swap is discarded without any UI.
                    if (open.get() && !activity.isFinishing() && !activity.isDestroyed()) {
                        approveJupiterSwap(
                                sheet,
                                open,
                                wallet,
                                prepared,
                                sendAmount,
                                minimumReceived,
                                inputDecimals,
                                outputDecimals
                        );
                    }
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (open.get() && !activity.isFinishing() && !activity.isDestroyed()) {
                        sheet.page("Swap unavailable", null);
                        // Only `IOException` messages reach the user. Other failures get a fixed
                        // text saying nothing was signed, which matches the flow: signing happens
                        // only later, after the review, in `approveJupiterSwap`.
                        detail(
                                sheet.content,
                                "Route could not be verified",
                                e instanceof IOException
                                        ? e.getMessage()
                                        : "Request another quote. Nothing was signed or sent."
                        );
                        cardButton(sheet.content, "Done", true, sheet.dialog::dismiss);
                    }
                });
            }
        });
    }

    /**
     * Fills the sheet with the prepared swap's details and a credential form. Confirming unlocks
     * the key and submits on `WORK` through `runKeyAction`. Percent rates come from basis points
     * at a scale of two, so a slippage of 50 shows as 0.50%. The fee account and fee amount appear
     * only when the quote names a fee account, and the total rate appears only when it differs
     * from the BigOne rate.
     */
    private void approveJupiterSwap(
            NativeWalletSheet sheet,
            AtomicBoolean open,
            NativeWalletVault.Wallet wallet,
            NativeJupiterSwap.Prepared prepared,
            String sendAmount,
            String minimumReceived,
            int inputDecimals,
            int outputDecimals
    ) {
        final var quote = prepared.quote();
        sheet.page("Review Jupiter swap", null);
        // Secure mode is switched on for the review page, which holds the credential field.
        // `jupiterReceipt` switches it off again once only the result is shown.
        sheet.secure(true);
        detail(sheet.content, "Route", "Jupiter Metis · Solana mainnet");
        detail(sheet.content, "Wallet and fee payer", wallet.address());
        detail(sheet.content, "You send", sendAmount + "\n" + quote.input());
        detail(sheet.content, "Minimum you receive", minimumReceived + "\n" + quote.output());
        detail(
                sheet.content,
                "Slippage limit",
                BigDecimal.valueOf(quote.slippage(), 2).toPlainString() + "%"
        );
        // The BigOne fee rate, for example 25 basis points giving 0.25%. The token amount and fee
        // mint are appended below when a fee account exists.
        var feeEstimate = BigDecimal.valueOf(quote.bigOneFeeBps(), 2).toPlainString() + "%";
        if (!quote.feeAccount().isEmpty()) {
            // The fee token uses the input decimals when the fee mint equals the input mint, and
            // the output decimals otherwise. For example, a raw fee of 1234500 at 6 decimals
            // renders as 1.2345.
            final var feeDecimals = quote.feeMint().equals(quote.input())
                    ? inputDecimals
                    : outputDecimals;
            feeEstimate += " · " + decimal(prepared.platformFee(), feeDecimals)
                    + " in fee token\n" + quote.feeMint();
            detail(sheet.content, "BigOne fee account", quote.feeAccount());
        }
        detail(sheet.content, "BigOne fee estimate", feeEstimate);
        // The total rate is shown only when it differs from the BigOne rate, so an extra line
        // means other fees are included.
        if (quote.totalFeeBps() != quote.bigOneFeeBps()) {
            detail(
                    sheet.content,
                    "Total swap fee rate",
                    BigDecimal.valueOf(quote.totalFeeBps(), 2).toPlainString() + "%"
            );
        }
        detail(sheet.content, "Network fee", sol(prepared.networkFee()));
        // Rent for a new token account is listed only when it is positive.
        if (prepared.rent() > 0) detail(sheet.content, "New token account cost", sol(prepared.rent()));
        detail(sheet.content, "Simulation", "Passed for this exact transaction.");

        final var credential = walletCredential(wallet);
        addCredentialField(sheet.content, credential);
        final var acknowledgment = credentialAcknowledgment(
                sheet.content,
                "I approve the amount, minimum received, fee token, and network costs shown above."
        );
        final var status = theme.text("", 14, theme.muted, false);
        sheet.content.addView(status);
        // Created with an empty action and wired below, because the listener needs the button
        // itself in the list of controls to disable while working.
        final var unlock = cardButton(sheet.content, "Unlock and confirm swap", true, () -> {
        });
        unlock.setOnClickListener(ignored -> {
            // The form is checked before the credential is read, so nothing is copied out of the
            // field when the form is incomplete.
            if (!acknowledgment.isChecked() || credential.length() == 0) {
                status.setText("Enter your wallet credential and review the swap details.");
                return;
            }
            // `runKeyAction` copies and clears the credential, disables the three controls, and
            // passes the characters to the lambda on `WORK`.
            runKeyAction(
                    sheet,
                    credential,
                    List.of(credential, acknowledgment, unlock),
                    status,
                    credentialCharacters -> {
                        byte[] seed = null;
                        try {
                            // The seed lives only inside this job. The `finally` block below wipes
                            // it whether `submit` returns or throws.
                            seed = vault.unlock(wallet, credentialCharacters);
                            // `submit` receives a callback reporting whether the sheet is still
                            // open and the activity is alive, so it can consult that state while
                            // it waits.
                            final var receipt = NativeJupiterSwap.submit(
                                    prepared,
                                    seed,
                                    () -> open.get()
                                            && !activity.isFinishing()
                                            && !activity.isDestroyed()
                            );
                            return () -> jupiterReceipt(
                                    sheet,
                                    open,
                                    receipt.state(),
                                    receipt.signature()
                            );
                        } catch (IOException e) {
                            // `IOException` messages become user errors, because `runKeyAction`
                            // shows the message of a `UserError` only and replaces everything else
                            // with a generic text.
                            throw new NativeWalletVault.UserError(e.getMessage());
                        } finally {
                            NativeWalletVault.wipe(seed);
                        }
                    }
            );
            // Set after `runKeyAction` returns, so it replaces that method's "Checking wallet
            // credential" text for as long as the job runs.
            status.setText("Confirming the Jupiter swap…");
        });
    }

    /**
     * Redraws the sheet as a result page with secure mode off, since no credential is on screen
     * any more. Any state other than confirmed or failed counts as pending and gets a Check
     * confirmation button. That button reads the status on `READS` and calls this method again
     * with the new state, provided the sheet is still open and the activity alive.
     */
    private void jupiterReceipt(
            NativeWalletSheet sheet,
            AtomicBoolean open,
            String status,
            String signature
    ) {
        sheet.page("Swap result", null);
        sheet.secure(false);
        detail(
                sheet.content,
                "Status",
                switch (status) {
                    case "confirmed" -> "Swap confirmed on Solana";
                    case "failed" -> "Swap failed on Solana";
                    default -> "Confirmation is pending. Check the original transaction before "
                            + "starting another swap.";
                }
        );
        detail(sheet.content, "Transaction signature", signature);
        // Confirmed and failed are final, so only the remaining states get a way to poll again.
        if (!"confirmed".equals(status) && !"failed".equals(status)) {
            cardButton(sheet.content, "Check confirmation", true, () -> READS.execute(() -> {
                final var refreshed = NativeWalletTransfer.status(signature);
                activity.runOnUiThread(() -> {
                    if (open.get() && !activity.isDestroyed() && !activity.isFinishing()) {
                        jupiterReceipt(sheet, open, refreshed.state(), signature);
                    }
                });
            }));
        }
        cardButton(sheet.content, "View on Solana Explorer", false, () -> openExplorer(signature));
        cardButton(sheet.content, "Done", false, sheet.dialog::dismiss);
    }

    /**
     * Runs preparation inside a dialog managed by `run()`, which locks the buttons while working.
     * A failed preparation returns a follow-up that shows an alert, so the work dialog still
     * closes normally. Success returns a follow-up that opens `unlock()` with the full text
     * summary as its description, which then scrolls because such summaries pass 300 characters.
     */
    private void prepareDirectSwap(
            NativeWalletVault.Wallet wallet,
            NativeDirectSwap.Route route,
            String sendAmount,
            String minimumReceived
    ) {
        final var content = form();
        final var status = text("Checking wallet token accounts and simulating the swap.");
        content.addView(status);
        run(dialog("Prepare direct swap", content), status, () -> {
            final NativeDirectSwap.Prepared prepared;
            try {
                prepared = NativeDirectSwap.prepare(route, wallet.address());
            } catch (Exception error) {
                return () -> new AlertDialog.Builder(activity)
                        .setTitle("Swap unavailable")
                        .setMessage("BigOne could not verify this direct route, the wallet's token accounts, or the simulated balances.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
            // The summary branches on `unwrapOutput`. Unwrapped output names the temporary wrapped
            // account and the wallet as payout; otherwise it names the output mint and the
            // destination account. The rent, refund and wrap lines appear only when their values
            // call for them.
            final var summary = "Solana mainnet · Raydium CPMM"
                    + "\nWallet and fee payer: " + wallet.address()
                    + "\nPool: " + route.pool()
                    + "\nSend: " + sendAmount
                    + "\nInput mint: " + route.inputMint()
                    + "\nFrom token account: " + prepared.source()
                    + "\nReceive at least: " + minimumReceived
                    + (prepared.unwrapOutput()
                    ? " in native SOL"
                    + "\nTemporary wrapped SOL account: " + prepared.destination()
                    + "\nNative SOL payout wallet: " + wallet.address()
                    : "\nOutput mint: " + route.outputMint()
                    + "\nTo token account: " + prepared.destination())
                    + "\nNetwork fee: " + sol(prepared.fee())
                    + (prepared.rent() > 0 ? "\nAccount rent required upfront: " + sol(prepared.rent()) : "")
                    + (prepared.temporarySource() || prepared.unwrapOutput()
                    ? "\nTemporary wrapped SOL account rent is refunded to this wallet." : "")
                    + (prepared.wrap() > 0 ? "\nNative SOL wrapped for this swap: " + sol(prepared.wrap()) : "")
                    + "\nSimulation matched the reviewed balances."
                    + "\nDirect swaps do not earn BigOne swap rewards."
                    + "\nConfirm only if these amounts and accounts are correct.";
            // The unlock dialog opens only after the work dialog is dismissed, because `run()`
            // dismisses first and then runs this follow-up.
            return () -> unlock(
                    wallet,
                    "Review direct swap",
                    summary,
                    "I have reviewed the swap amounts, minimum output, and network costs.",
                    "Confirm swap",
                    secret -> {
                        // The activity is checked before and after unlocking, because the user may
                        // leave while the job waits in the `WORK` queue. Returning an empty
                        // follow-up ends the flow without showing anything.
                        if (activity.isFinishing() || activity.isDestroyed()) return () -> {
                        };
                        final var seed = vault.unlock(wallet, secret);
                        try {
                            if (activity.isFinishing() || activity.isDestroyed()) return () -> {
                            };
                            final var signature = NativeDirectSwap.submit(prepared, seed);
                            return () -> showSwapResult(true, signature);
                        } catch (NativeDirectSwap.SubmissionUnknown error) {
                            return () -> showSwapResult(false, error.signature);
                        } catch (Exception error) {
                            // Every other failure is reduced to one fixed message, so exception
                            // text from submission does not reach the dialog.
                            throw new NativeWalletVault.UserError(
                                    "Could not submit this reviewed swap. Get a fresh estimate."
                            );
                        } finally {
                            NativeWalletVault.wipe(seed);
                        }
                    }
            );
        });
    }

    /**
     * Both outcomes tell the user to check the signature before swapping again, and offer a button
     * that copies it as a non-secret clip.
     */
    private void showSwapResult(boolean confirmed, String signature) {
        new AlertDialog.Builder(activity)
                .setTitle(confirmed ? "Swap submitted" : "Swap status unknown")
                .setMessage("Check the transaction before starting another swap.\n\n" + signature)
                .setPositiveButton("Copy signature", (dialog, which) -> copy(signature, false))
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Redraws the whole screen. It clears `body` and the cached portfolio, then draws either the
     * empty-state menu or the toolbar, connect button, optional default-wallet action, tab strip
     * and the chosen tab. The active wallet is the one whose address matches the vault's active
     * address, falling back to the first saved wallet. Every tab switch goes back through here and
     * every refresh through `loadHoldings`, so views from an older draw are detached and their
     * async callbacks see that and stop.
     */
    private void list() {
        // Removing the views is what invalidates older loaders, since they check attachment before
        // writing results.
        body.removeAllViews();
        currentPortfolio = null;
        final var wallets = vault.wallets();
        if (wallets.isEmpty()) {
            emptyWallet();
            addDefaultWalletAction(body);
            return;
        }
        // A stale or missing active address simply falls through to the first wallet, so some
        // wallet is always shown once the list is non-empty.
        final var active = wallets.stream()
                .filter(wallet -> wallet.address().equals(vault.activeAddress()))
                .findFirst()
                .orElse(wallets.get(0));
        walletToolbar(active, wallets);
        walletConnectionButton(active);
        addDefaultWalletAction(body);
        final var tabs = new LinearLayout(activity);
        var lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        body.addView(tabs, lp);
        // Tabs redraw the whole list instead of swapping content in place, so the portfolio card
        // and its loaders start fresh each time.
        final var tokensTab = cardButton(tabs, "Tokens", !showingActivity, () -> {
            showingActivity = false;
            list();
        });
        final var activityTab = cardButton(tabs, "Activity", showingActivity, () -> {
            showingActivity = true;
            list();
        });
        // Zero width with weight 1 splits the row evenly between the two tabs, each 48dp tall.
        tokensTab.setLayoutParams(new LinearLayout.LayoutParams(0, dp(48), 1));
        activityTab.setLayoutParams(new LinearLayout.LayoutParams(0, dp(48), 1));
        tokensTab.setSelected(!showingActivity);
        activityTab.setSelected(showingActivity);

        // Both tabs draw into this card. The Activity tab hands it to `loadActivity` and returns,
        // so the balance, actions and token list are drawn only for Tokens.
        final var portfolio = portfolioCard();
        if (showingActivity) {
            loadActivity(active, portfolio);
            return;
        }
        final var label = theme.text("Solana balance", 14, theme.muted, false);
        label.setGravity(Gravity.CENTER);
        portfolio.addView(label);
        final var balanceRow = theme.row(portfolio);
        balanceRow.setGravity(Gravity.CENTER);
        balanceRow.setPadding(0, dp(4), 0, dp(8));
        final var balance = theme.text("Loading…", 34, theme.text, true);
        balance.setGravity(Gravity.CENTER);
        // Leaves 120dp for padding and the refresh button, but never less than 72dp. For example,
        // a 1080px-wide screen at density 3 gives 1080 − 360 = 720px.
        balance.setMaxWidth(
                Math.max(dp(72), activity.getResources().getDisplayMetrics().widthPixels - dp(120))
        );
        balance.setSingleLine(true);
        balance.setEllipsize(TextUtils.TruncateAt.END);
        balanceRow.addView(balance, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final var refreshPortfolio = theme.text("↻", 22, theme.text, false);
        refreshPortfolio.setGravity(Gravity.CENTER);
        theme.feedback(refreshPortfolio, theme.panel, 24, theme.line);
        final var refreshLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        refreshLp.leftMargin = dp(9);
        balanceRow.addView(refreshPortfolio, refreshLp);
        final var actions = theme.row(portfolio);
        actionButton(actions, "↓  Receive", () -> receive(active));
        actionButton(actions, "↑  Send", () -> new SendFlow(active).open());
        actionButton(actions, "⇄  Swap", () -> swap(active));
        final var tokens = portfolioCard();
        tokens.addView(theme.text("Token balances", 16, theme.text, true));
        final var holdings = new LinearLayout(activity);
        holdings.setOrientation(LinearLayout.VERTICAL);
        tokens.addView(holdings);
        // Refresh resets the cached snapshot first, so a Send opened during the reload fetches its
        // own holdings instead of reusing old balances.
        actionView(refreshPortfolio, "Refresh balances", () -> {
            currentPortfolio = null;
            balance.setText("Loading…");
            loadHoldings(active, balance, holdings);
        });
        loadHoldings(active, balance, holdings);
    }

    /**
     * Shows whether the active wallet is linked under the current BigOne web session. It checks
     * again each time the button is attached or its window regains focus. The attempt counter lets
     * only the newest check update the button, and a result is applied only if the session cookie
     * is unchanged since that check ran. Until a check succeeds, the button reads as not connected
     * and a tap starts wallet sign-in.
     */
    private void walletConnectionButton(NativeWalletVault.Wallet active) {
        final var button = cardButton(body, "Connect to BigOne", false, () -> {
        });
        button.setTextColor(theme.background);
        final var layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, dp(10), 0, dp(16));
        button.setLayoutParams(layout);
        // A one-element array, so the lambdas can share a counter. It is read and written only on
        // the UI thread.
        final var attempt = new long[]{0};
        final Runnable verify = () -> {
            final var current = ++attempt[0];
            // Reset to the unconnected look first, so a lost session does not leave a connected
            // label showing while the new check runs.
            showWalletConnection(button, active, null);
            CONNECTION_READ.execute(() -> {
                String verified = null;
                try {
                    final var cookie = NativeApi.currentWebSessionCookie();
                    if (NativeApi.hasLinkedWebWallet(cookie, active.address())) verified = cookie;
                } catch (Exception ignored) {
                }
                // Any failure in the check leaves `verified` null, which keeps the unconnected
                // state.
                final var result = verified;
                activity.runOnUiThread(() -> {
                    // The result is dropped when the button is detached, a newer check has
                    // started, nothing was verified, or the session cookie changed meanwhile.
                    if (!button.isAttachedToWindow() || current != attempt[0] || result == null
                            || !result.equals(NativeApi.currentWebSessionCookie())) return;
                    showWalletConnection(button, active, result);
                });
            });
        };
        final ViewTreeObserver.OnWindowFocusChangeListener focusListener =
                focused -> {
                    if (focused) verify.run();
                };
        // The focus listener lives on the view tree observer. It is added on attach and removed on
        // detach, so it does not stay registered after `list()` clears the screen.
        button.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                        view.getViewTreeObserver()
                                .addOnWindowFocusChangeListener(focusListener);
                        verify.run();
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        view.getViewTreeObserver()
                                .removeOnWindowFocusChangeListener(focusListener);
                    }
                });
        // When the button is already attached, the attach callback above does not fire for the
        // current attachment, so registration and the first check happen here.
        if (button.isAttachedToWindow()) {
            button.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
            verify.run();
            return;
        }
        // Otherwise the button starts unconnected, and the attach callback runs the first check
        // later.
        showWalletConnection(button, active, null);
    }

    /**
     * Applies the connected or unconnected colour, label and click action. Even when connected,
     * the click checks again that the verified cookie is still current and that `openBigOne`
     * exists before opening BigOne. Any mismatch falls back to signing in with the wallet.
     */
    private void showWalletConnection(
            Button button,
            NativeWalletVault.Wallet active,
            String verifiedSession
    ) {
        final var connected = verifiedSession != null;
        button.setText(
                connected ? "Wallet connected to BigOne" : "Connect to BigOne"
        );
        theme.feedback(
                button,
                connected ? HIGHLIGHT : theme.accent,
                14,
                0
        );
        // The listener is replaced on every call, so the button acts on the latest verification
        // only.
        button.setOnClickListener(ignored -> {
            if (connected
                    && verifiedSession.equals(NativeApi.currentWebSessionCookie())
                    && openBigOne != null) {
                openBigOne.run();
            } else {
                signInWith(active);
            }
        });
    }

    /**
     * Draws the top bar. An avatar opens the accounts sheet, and a rounded selector holds the
     * chain icon, the name and short address (both switch wallets) and a copy button. The settings
     * menu sits outside the selector. Each tappable part goes through `actionView`, so it gets a
     * spoken description and is announced as a button.
     */
    private void walletToolbar(
            NativeWalletVault.Wallet active,
            List<NativeWalletVault.Wallet> wallets
    ) {
        final var toolbar = theme.row(body);
        final var address = active.address();
        final var avatarHost = new FrameLayout(activity);
        avatarHost.addView(walletAvatar(active, 18), new FrameLayout.LayoutParams(
                dp(42), dp(42), Gravity.CENTER));
        actionView(avatarHost, "Wallet accounts", () -> openAccounts(wallets, active));
        toolbar.addView(avatarHost, new LinearLayout.LayoutParams(dp(48), dp(54)));

        final var selector = new LinearLayout(activity);
        selector.setGravity(Gravity.CENTER_VERTICAL);
        selector.setBackground(theme.fill(theme.panel, 28, theme.line));
        // Clips children to the rounded background, so the ripples drawn by `actionView` stay
        // inside the selector's corners.
        selector.setClipToOutline(true);
        final var selectorLp = new LinearLayout.LayoutParams(0, dp(54), 1);
        selectorLp.leftMargin = dp(3);
        selectorLp.rightMargin = dp(3);
        toolbar.addView(selector, selectorLp);

        final var chain = new FrameLayout(activity);
        chain.addView(solanaIcon(), new FrameLayout.LayoutParams(
                dp(26), dp(26), Gravity.CENTER));
        actionView(chain, "Switch Solana wallet", () -> chooseWallet(wallets, active));
        selector.addView(chain, new LinearLayout.LayoutParams(dp(44), ViewGroup.LayoutParams.MATCH_PARENT));
        toolbarDivider(selector);

        final var identity = new LinearLayout(activity);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        identity.setPadding(dp(9), 0, dp(6), 0);
        selector.addView(identity, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // The description includes the full address, although only the short form is drawn.
        actionView(identity, "Switch wallet, current address " + address,
                () -> chooseWallet(wallets, active));
        final var labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        identity.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final var name = theme.text(walletName(active), 14, theme.text, true);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(name);
        final var shortAddress = theme.text(shortAddress(address), 11, theme.muted, false);
        shortAddress.setSingleLine();
        shortAddress.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        labels.addView(shortAddress);
        identity.addView(theme.text("⌄", 16, theme.muted, false));

        toolbarDivider(selector);
        final var copy = theme.text("⧉", 21, theme.text, false);
        copy.setGravity(Gravity.CENTER);
        actionView(copy, "Copy wallet address", () -> copyAddress(address));
        selector.addView(copy, new LinearLayout.LayoutParams(dp(44), ViewGroup.LayoutParams.MATCH_PARENT));
        final var menu = theme.text("⋮", 26, theme.text, true);
        menu.setGravity(Gravity.CENTER);
        actionView(menu, "Wallet settings", () -> manage(active));
        toolbar.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(54)));
    }

    private void toolbarDivider(LinearLayout parent) {
        final var divider = new View(activity);
        divider.setBackgroundColor(theme.line);
        parent.addView(divider, new LinearLayout.LayoutParams(dp(1), dp(28)));
    }

    /**
     * Decorative only. It is hidden from accessibility because the view around it carries the
     * description.
     */
    private ImageView solanaIcon() {
        final var view = new ImageView(activity);
        view.setImageResource(R.drawable.solana_mark);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * Uses the first code point of the wallet name, so a name starting with an emoji or another
     * surrogate pair still gives one whole character. `walletName` never returns an empty string,
     * so `codePointAt(0)` always has a character to read.
     */
    private TextView walletAvatar(NativeWalletVault.Wallet wallet, int textSize) {
        final var code = walletName(wallet).codePointAt(0);
        final var view = theme.text(
                new String(Character.toChars(code)).toUpperCase(Locale.ROOT),
                textSize,
                theme.background,
                true
        );
        view.setGravity(Gravity.CENTER);
        view.setBackground(theme.fill(HIGHLIGHT, 15, 0));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * Turns any view into an accessible button: a content description, focus, a ripple shaped by a
     * rounded mask, and a node class of Button so screen readers announce it as one. The mask
     * drawable only shapes the ripple; its own colour is not drawn.
     */
    private void actionView(View view, String description, Runnable action) {
        view.setContentDescription(description);
        view.setFocusable(true);
        view.setOnClickListener(ignored -> action.run());
        view.setForeground(new RippleDrawable(
                ColorStateList.valueOf(0x306572FF), null, theme.fill(0xffffffff, 14, 0)));
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host,
                    AccessibilityNodeInfo info
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
    }

    private void copyAddress(String address) {
        copy(address, false);
        message("Wallet address copied.");
    }

    /**
     * Falls back to a fixed name when the trimmed label is empty, so display code always gets a
     * non-empty name.
     */
    private String walletName(NativeWalletVault.Wallet wallet) {
        final var label = vault.label(wallet).trim();
        return label.isEmpty() ? "Solana wallet" : label;
    }

    /**
     * Empty state: a gradient welcome card, then create, import and device-copy rows added
     * straight to `body`, then a closing note. Create is the only primary row. The caller then
     * adds the default-wallet action below all of these.
     */
    private void emptyWallet() {
        final var card = portfolioCard();
        final var gradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{theme.accentSoft, theme.surface, theme.background}
        );
        gradient.setCornerRadius(dp(24));
        gradient.setStroke(dp(1), theme.line);
        card.setBackground(gradient);
        card.setPadding(dp(22), dp(24), dp(22), dp(25));

        final var iconWell = new FrameLayout(activity);
        iconWell.setBackground(theme.fill(theme.background, 20, theme.line));
        iconWell.addView(solanaIcon(), new FrameLayout.LayoutParams(
                dp(37), dp(37), Gravity.CENTER));
        card.addView(iconWell, new LinearLayout.LayoutParams(dp(60), dp(60)));

        final var title = theme.text("Your Solana wallet", 28, theme.text, true);
        title.setPadding(0, dp(14), 0, dp(5));
        card.addView(title);
        card.addView(theme.text(
                "Create your first wallet or bring one you already use.",
                15, theme.muted, false
        ));

        walletMenuRow(
                body, "+", "Create wallet", "Start with a new address", theme.text, true,
                () -> setup(false)
        );
        walletMenuRow(
                body, "↙", "Import wallet", "Use an existing Solana private key", theme.text, false,
                () -> setup(true)
        );
        // A `DeviceCopy` with no source wallet shows only the receiving path, since this device
        // has no wallet to approve from.
        walletMenuRow(
                body, "⇄", "Copy from another device",
                "Approve the copy on the original device", theme.text, false,
                () -> new DeviceCopy(null, null).show(true)
        );
        final var note = theme.text(
                "Private keys are encrypted on this device. BigOne cannot recover a lost key.",
                13, theme.muted, false
        );
        note.setGravity(Gravity.CENTER);
        note.setPadding(dp(8), dp(20), dp(8), dp(8));
        body.addView(note);
    }

    /**
     * Builds one tappable menu row and returns its detail text view, so callers can rewrite the
     * detail later, as `walletAccounts` does with link status. An empty detail is left out of the
     * layout and out of the spoken description; the returned view then exists but is never
     * attached.
     */
    private TextView walletMenuRow(
            LinearLayout parent,
            String icon,
            String label,
            String detail,
            int textColor,
            boolean primary,
            Runnable action
    ) {
        final var row = theme.row(parent);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setMinimumHeight(dp(58));
        row.setBackground(
                theme.fill(primary ? theme.accentSoft : theme.panel, 15, theme.line)
        );
        // The cast relies on `theme.row` having given the row `LinearLayout` params. Writing them
        // back applies the 7dp top margin.
        final var layout = (LinearLayout.LayoutParams) row.getLayoutParams();
        layout.topMargin = dp(7);
        row.setLayoutParams(layout);
        final var glyph = theme.text(
                icon, 20, primary ? theme.background : textColor, true);
        glyph.setGravity(Gravity.CENTER);
        glyph.setBackground(theme.fill(primary ? HIGHLIGHT : theme.surface, 11, 0));
        glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(glyph, new LinearLayout.LayoutParams(dp(36), dp(36)));
        final var labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(dp(12), 0, dp(8), 0);
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        labels.addView(theme.text(label, 15, textColor, true));
        final var detailView = theme.text(detail, 13, theme.muted, false);
        // When the detail is empty the view is never attached, so a later write to it has no
        // visible effect.
        if (!detail.isEmpty()) labels.addView(detailView);
        final var chevron = theme.text("›", 24, theme.muted, false);
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(chevron, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        actionView(
                row,
                detail.isEmpty() ? label : label + ", " + detail,
                action
        );
        return detailView;
    }

    /**
     * Always adds the new card to `body` rather than to a given parent, so cards stack in call
     * order beneath whatever `list()` has drawn so far.
     */
    private LinearLayout portfolioCard() {
        final var card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        final var background = new GradientDrawable();
        background.setColor(theme.surface);
        background.setCornerRadius(dp(20));
        card.setBackground(background);
        final var layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = dp(8);
        body.addView(card, layout);
        return card;
    }

    /**
     * Same list as `openAccounts`, but without the identity header, section title and settings
     * row.
     */
    private void chooseWallet(
            List<NativeWalletVault.Wallet> wallets,
            NativeWalletVault.Wallet active
    ) {
        final var sheet = new NativeWalletSheet(activity, "Switch wallet");
        walletAccounts(wallets, active, sheet, false, null);
        sheet.show();
    }

    private void openAccounts(
            List<NativeWalletVault.Wallet> wallets,
            NativeWalletVault.Wallet active
    ) {
        final var sheet = new NativeWalletSheet(activity, "Wallet accounts");
        walletAccounts(wallets, active, sheet, true, null);
        sheet.show();
    }

    /**
     * Fills a sheet with one row per saved wallet and, when a web session exists, relabels rows
     * with their BigOne link status once it loads. Picking a row dismisses the sheet, stores that
     * wallet as active and redraws the list. The `account` flag adds the identity header, a
     * section title and a settings row, whose back action rebuilds this same page with the same
     * arguments.
     */
    private void walletAccounts(
            List<NativeWalletVault.Wallet> wallets,
            NativeWalletVault.Wallet active,
            NativeWalletSheet sheet,
            boolean account,
            Runnable back
    ) {
        sheet.page(account ? "Wallet accounts" : "Switch wallet", back);
        if (account) {
            walletIdentity(sheet.content, active);
            walletSection(sheet.content, "On this device");
        }
        // Maps each address to its row's detail view, so link results can find the row they belong
        // to.
        final var rows = new HashMap<String, TextView>();
        for (final var wallet : wallets) {
            final var selected = wallet.address().equals(active.address());
            final var shortAddress = shortAddress(wallet.address());
            rows.put(
                    wallet.address(),
                    walletMenuRow(
                            sheet.content, selected ? "✓" : "◎", walletName(wallet),
                            (selected ? "Active · " : "") + "On this device · " + shortAddress,
                            theme.text, selected,
                            () -> {
                                sheet.dialog.dismiss();
                                vault.rememberActive(wallet);
                                list();
                            }
                    )
            );
        }
        // The link status is queried only with a web session. Failures are ignored, so rows keep
        // their on-device labels.
        if (NativeApi.currentWebSessionCookie() != null) READS.execute(() -> {
            try {
                final var peer = NativeWalletCopy.Peer.open();
                final var linked = peer.wallets();
                activity.runOnUiThread(() -> {
                    // Skips the update if `peer.current()` is false or the sheet has closed while
                    // loading.
                    if (!peer.current() || !sheet.dialog.isShowing()) return;
                    for (int index = 0; index < linked.length(); index++) {
                        final var item = linked.optJSONObject(index);
                        if (item == null) continue;
                        final var address = item.optString("wallet");
                        final var view = rows.get(address);
                        if (view == null || !view.isAttachedToWindow()) continue;
                        // The `main` flag wins over `accountLinked`, and anything else shows as
                        // Profile only. For example, `{main:false, accountLinked:true}` reads
                        // Linked.
                        final var kind = item.optBoolean("main")
                                ? "Main"
                                : item.optBoolean("accountLinked") ? "Linked" : "Profile only";
                        final var label = (active.address().equals(address)
                                ? "Active · "
                                : "") + kind + " · " + shortAddress(address);
                        view.setText(label);
                        // The detail view sits in `labels`, which sits in the row that
                        // `actionView` made clickable. Two `getParent` steps therefore reach the
                        // view whose description screen readers use, and its description is
                        // rewritten to match the new label.
                        final var labels = view.getParent();
                        if (labels instanceof View) {
                            final var row = ((View) labels).getParent();
                            if (row instanceof View) {
                                ((View) row).setContentDescription(
                                        walletName(wallets.stream()
                                                .filter(wallet -> wallet.address().equals(address))
                                                .findFirst().orElse(active)) + ", " + label);
                            }
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        });
        // The add actions get this sheet as parent, so a successful save also dismisses it.
        walletSection(sheet.content, "Add a wallet");
        walletMenuRow(sheet.content, "+", "Create wallet", "Start with a new address", theme.text,
                false, () -> setup(false, sheet));
        walletMenuRow(sheet.content, "↙", "Import wallet", "Use an existing Solana private key",
                theme.text, false, () -> setup(true, sheet));
        if (account) walletMenuRow(sheet.content, "⚙", "Wallet settings", "", theme.text, false,
                () -> settings(active, sheet, () ->
                        walletAccounts(wallets, active, sheet, true, back)));
    }

    private void walletIdentity(LinearLayout parent, NativeWalletVault.Wallet wallet) {
        final var row = theme.row(parent);
        row.setBackground(theme.fill(theme.background, 16, theme.line));
        row.setPadding(dp(13), dp(12), dp(13), dp(12));
        row.addView(walletAvatar(wallet, 21), new LinearLayout.LayoutParams(dp(48), dp(48)));
        final var labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(dp(12), 0, dp(7), 0);
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final var name = theme.text(walletName(wallet), 18, theme.text, true);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(name);
        labels.addView(theme.text(shortAddress(wallet.address()), 13, theme.muted, false));
        final var copy = theme.text("⧉", 21, theme.text, false);
        copy.setGravity(Gravity.CENTER);
        actionView(copy, "Copy wallet address", () -> copyAddress(wallet.address()));
        row.addView(copy, new LinearLayout.LayoutParams(dp(48), dp(48)));
    }

    /**
     * Marked as a heading on API 28 and later, so screen-reader users can jump between sections.
     */
    private void walletSection(LinearLayout parent, String title) {
        final var label = theme.text(title, 13, theme.muted, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            label.setAccessibilityHeading(true);
        label.setPadding(dp(2), dp(18), 0, dp(3));
        parent.addView(label);
    }

    /**
     * Loads a portfolio snapshot on `READS`, then fills the headline balance and the holdings
     * list. The loading placeholder doubles as a liveness check: if a refresh or redraw removed
     * it, this result is stale and is dropped. The first holding supplies the headline SOL figure.
     * When balances are hidden, the headline and every row show masks instead of numbers.
     */
    private void loadHoldings(
            NativeWalletVault.Wallet wallet,
            TextView balance,
            LinearLayout list
    ) {
        list.removeAllViews();
        final var loading = theme.text("Checking token balances…", 14, theme.muted, false);
        list.addView(loading);
        READS.execute(() -> {
            final var snapshot = NativeWalletPortfolio.load(wallet.address());
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed() || !loading.isAttachedToWindow()) return;
                // Cached for Send and Swap only after the view check, so a stale load never
                // replaces the cache.
                currentPortfolio = snapshot;
                final var sol = snapshot.holdings().get(0);
                // A missing preference counts as shown, matching the default used by the toggle.
                final var valuesVisible = walletPreferences.getBoolean("show-balances", true);
                // Hidden values read as a mask, and a SOL holding with no quantity reads
                // Unavailable instead of a number.
                balance.setText(!valuesVisible
                        ? "•••• SOL"
                        : sol.quantity() == null ? "Unavailable" : sol.quantityLabel() + " SOL");
                list.removeAllViews();
                for (final var holding : snapshot.holdings()) {
                    holdingRow(list, holding, valuesVisible);
                }
                // A partial snapshot still lists what loaded and adds a notice under the rows.
                if (snapshot.partial()) {
                    list.addView(
                            theme.text("Some token balances are unavailable.", 14, theme.muted, false)
                    );
                }
            });
        });
    }

    /**
     * Shared by the portfolio card and the Send token picker. It returns the row so the picker can
     * make it clickable. The quantity is capped at 126dp wide and two lines, so long amounts
     * ellipsize instead of squeezing the name.
     */
    private LinearLayout holdingRow(
            LinearLayout list,
            NativeWalletPortfolio.Holding holding,
            boolean valuesVisible
    ) {
        final var row = theme.row(list);
        row.setPadding(dp(4), dp(10), dp(4), dp(10));
        final var icon = theme.text(holding.sol() ? "◎" : "◇", 21, theme.accent, true);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(theme.fill(theme.accentSoft, 13, 0));
        row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        final var label = new LinearLayout(activity);
        label.setOrientation(LinearLayout.VERTICAL);
        label.setPadding(dp(12), 0, dp(6), 0);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final var name = theme.text(holding.name(), 15, theme.text, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        label.addView(name);
        label.addView(theme.text(holding.ticker(), 13, theme.muted, false));
        final var value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        value.setGravity(Gravity.END);
        row.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final var quantity = theme.text(
                valuesVisible ? holding.quantityLabel() : "••••",
                14,
                theme.text,
                true
        );
        quantity.setMaxWidth(dp(126));
        quantity.setMaxLines(2);
        quantity.setEllipsize(TextUtils.TruncateAt.END);
        value.addView(quantity);
        value.addView(theme.text(
                valuesVisible ? holding.valueLabel() : "••••",
                13,
                theme.muted,
                false
        ));
        return row;
    }

    /**
     * Shows the address as selectable text, with copy and share buttons. Sharing sends it as plain
     * text through the system chooser.
     */
    private void receive(NativeWalletVault.Wallet wallet) {
        final var sheet = new NativeWalletSheet(activity, "Receive on Solana");
        sheet.content.addView(
                theme.text(
                        "Use this Solana address to receive SOL and Solana tokens.",
                        15,
                        theme.muted,
                        false
                )
        );
        final var address = theme.text(wallet.address(), 19, theme.text, true);
        address.setTextIsSelectable(true);
        address.setGravity(Gravity.CENTER);
        address.setPadding(dp(12), dp(20), dp(12), dp(20));
        sheet.content.addView(address);
        cardButton(sheet.content, "Copy address", true, () -> {
            copy(wallet.address(), false);
            message("Wallet address copied.");
        });
        cardButton(sheet.content, "Share address", false, () -> {
            final var intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, wallet.address());
            activity.startActivity(Intent.createChooser(intent, "Share Solana address"));
        });
        sheet.show();
    }

    /**
     * Passes the cached snapshot, which is null if balances have not loaded yet or were just
     * refreshed.
     */
    private void swap(NativeWalletVault.Wallet wallet) {
        NativeWalletSwap.show(activity, READS, wallet, currentPortfolio);
    }

    static String marketText(String value, int maximum, String fallback) {
        final var clean = value.replaceAll("[\\p{Cc}\\p{Cf}]", "").trim();
        return clean.isEmpty() ? fallback : clean.substring(0, Math.min(clean.length(), maximum));
    }

    /**
     * Fetches recent transactions for the address on `READS` and adds up to 20 of them as buttons
     * to the given card. On failure it keeps the status text and adds a retry button that clears
     * the card and loads again. Entries without a well-formed signature are skipped. If none
     * remain, a no-transactions line is shown.
     */
    private void loadActivity(NativeWalletVault.Wallet wallet, LinearLayout section) {
        final var status = theme.text("Loading transactions…", 14, theme.muted, false);
        section.addView(status);
        READS.execute(() -> {
            JSONArray transactions = null;
            try {
                transactions = NativeApi.get("/api/wallet/activity?address=" + wallet.address())
                        .getJSONArray("transactions");
            } catch (Exception ignored) {
            }
            final var result = transactions;
            activity.runOnUiThread(() -> {
                // Stops when the card is no longer attached, for example after a tab switch redrew
                // the screen.
                if (activity.isDestroyed() || !section.isAttachedToWindow()) return;
                if (result == null) {
                    status.setText("Could not load recent activity.");
                    cardButton(section, "Try again", false, () -> {
                        section.removeAllViews();
                        loadActivity(wallet, section);
                    });
                    return;
                }
                // Clears the loading line before adding rows, so the child count below counts only
                // rows that were kept.
                section.removeAllViews();
                for (int index = 0; index < result.length() && index < 20; index++) {
                    final var transaction = result.optJSONObject(index);
                    if (transaction == null
                            || !NativeWalletPortfolio.isSignature(transaction.optString("signature"))) continue;
                    final var label = activityTitle(transaction);
                    final var time = transaction.optLong("blockTime", 0);
                    // `blockTime` is in seconds, hence the factor of 1000. For example, 1700000000
                    // becomes 1700000000000 milliseconds. Without a time, the shortened signature
                    // labels the row instead.
                    final var dateLabel = time > 0
                            ? DateFormat.getMediumDateFormat(activity)
                            .format(new Date(time * 1000))
                            : NativeWalletPortfolio.shortAddress(
                            transaction.optString("signature"));
                    cardButton(section, label + " · " + dateLabel + "  ›", false,
                            () -> transactionDetails(transaction));
                }
                // Zero children here means every entry was skipped or the list was empty.
                if (section.getChildCount() == 0) {
                    section.addView(theme.text("No recent transactions.", 14, theme.muted, false));
                }
            });
        });
    }

    /**
     * A failed status overrides the kind, and unknown kinds become Transaction.
     */
    private static String activityTitle(JSONObject transaction) {
        if ("failed".equals(transaction.optString("status"))) return "Failed transaction";
        return switch (transaction.optString("kind")) {
            case "received" -> "Received";
            case "sent" -> "Sent";
            case "swap" -> "Swap";
            default -> "Transaction";
        };
    }

    /**
     * Builds a detail sheet from the transaction JSON, showing only fields that pass their checks:
     * a positive time and slot, a valid counterparty address, a non-negative fee, and at most 12
     * balance changes. The explorer button passes the signature to `openExplorer`, which ignores
     * one that is not valid.
     */
    private void transactionDetails(JSONObject transaction) {
        final var signature = transaction.optString("signature");
        final var sheet = new NativeWalletSheet(activity, activityTitle(transaction));
        final var content = sheet.content;
        detail(
                content,
                "Status",
                "failed".equals(transaction.optString("status")) ? "Failed" : "Confirmed"
        );
        final var time = transaction.optLong("blockTime", 0);
        if (time > 0) {
            detail(
                    content,
                    "Date",
                    java.text.DateFormat.getDateTimeInstance().format(new Date(time * 1000))
            );
        }
        // A default of -1 means a missing or non-numeric slot is skipped. Otherwise the field's
        // string form is shown.
        if (transaction.optLong("slot", -1) > 0) {
            detail(content, "Slot", transaction.optString("slot"));
        }
        final var counterparty = transaction.optString("counterparty", "");
        if (NativeWalletPortfolio.isAddress(counterparty)) {
            detail(content, "Other wallet", counterparty);
        }
        // -1 marks a missing fee, so a real zero fee still shows, as 0 SOL.
        final var fee = transaction.optLong("feeLamports", -1);
        if (fee >= 0) detail(content, "Network fee", sol(fee));
        final var changes = transaction.optJSONArray("changes");
        for (int index = 0; changes != null && index < changes.length() && index < 12; index++) {
            final var change = changes.optJSONObject(index);
            if (change == null) continue;
            final var mint = change.optString("mint");
            final var amount = change.optString("amount");
            // Only signed decimals with up to 30 integer and 24 fractional digits are shown. For
            // example, -0.5 passes, while 1e5 and 1.2.3 are skipped.
            if (!amount.matches("-?[0-9]{1,30}(?:\\.[0-9]{1,24})?")) continue;
            // Either the literal SOL or that specific mint string is shown under the SOL label.
            // Other mints are shown only if they pass the address check.
            if (NativeJupiterSwap.SOL.equals(mint) || "SOL".equals(mint)) {
                detail(content, "SOL", amount);
            } else if (NativeWalletPortfolio.isAddress(mint)) {
                detail(content, "Token " + shortAddress(mint), amount);
            }
        }
        detail(content, "Transaction signature", signature);
        cardButton(content, "View on Solana Explorer", false,
                () -> openExplorer(signature));
        sheet.show();
    }

    /**
     * Label and value pair. The value is selectable, so addresses and signatures can be copied by
     * hand.
     */
    private void detail(LinearLayout parent, String label, String value) {
        final var name = theme.text(label, 13, theme.muted, true);
        name.setPadding(0, dp(12), 0, dp(3));
        parent.addView(name);
        final var content = theme.text(value, 16, theme.text, false);
        content.setTextIsSelectable(true);
        parent.addView(content);
    }

    private void openExplorer(String signature) {
        // Anything that fails the signature check is ignored. Only the fixed explorer path with a
        // checked signature is opened, and a missing browser is reported by toast.
        if (!NativeWalletPortfolio.isSignature(signature)) return;
        try {
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://explorer.solana.com/tx/" + signature)
            ));
        } catch (ActivityNotFoundException error) {
            message("No browser is available.");
        }
    }

    /**
     * Unlike `walletName`, an empty label here falls back to the short address alone; otherwise
     * the label is joined to the short address.
     */
    private String walletLabel(NativeWalletVault.Wallet wallet) {
        final var label = vault.label(wallet);
        final var address = shortAddress(wallet.address());
        return label.isEmpty() ? address : label + " · " + address;
    }

    private static String shortAddress(String address) {
        // Keeps six characters from each end. A 44-character address becomes 6 + 1 + 6 = 13
        // characters, for example ABCDEF…UVWXYZ.
        return address.substring(0, 6) + "…" + address.substring(address.length() - 6);
    }

    /**
     * Converts density-independent pixels to pixels with rounding. At density 2.625, 48dp becomes
     * 126px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static void style(TextView view, int color, int size, boolean strong) {
        view.setTextColor(color);
        view.setTextSize(size);
        // Strong text uses the medium sans-serif face instead of bold.
        if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /**
     * Standard full-width button; primary buttons get the highlight fill and no border. Several
     * callers pass an empty action and replace the click listener afterwards, because their
     * listener needs the returned button.
     */
    private Button cardButton(
            LinearLayout parent,
            String label,
            boolean primary,
            Runnable click
    ) {
        final var button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(primary ? theme.surface : theme.text);
        theme.feedback(
                button,
                primary ? HIGHLIGHT : theme.panel,
                14,
                primary ? 0 : theme.line
        );
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(10), dp(8), dp(10), dp(8));
        button.setOnClickListener(view -> click.run());
        final var layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin applies only in vertical parents, so buttons placed side by side in a row
        // line up.
        if (parent.getOrientation() == LinearLayout.VERTICAL) layout.topMargin = dp(6);
        parent.addView(button, layout);
        return button;
    }

    /**
     * Replaces `cardButton`'s full-width params with equal weights, so the three portfolio actions
     * share one row evenly.
     */
    private void actionButton(LinearLayout row, String label, Runnable click) {
        final var button = cardButton(row, label, false, click);
        final var layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layout.setMargins(dp(3), dp(4), dp(3), dp(4));
        button.setLayoutParams(layout);
    }

    private void manage(NativeWalletVault.Wallet wallet) {
        final var sheet = new NativeWalletSheet(activity, "Wallet settings");
        settings(wallet, sheet, null);
        sheet.show();
    }

    /**
     * Draws the settings page into an existing sheet. `home` rebuilds this page and is passed as
     * the back action of every subpage, so going back returns here with fresh content. The BigOne
     * account section is filled in later by `addAccountLinkAction`.
     */
    private void settings(
            NativeWalletVault.Wallet wallet,
            NativeWalletSheet sheet,
            Runnable back
    ) {
        sheet.page("Wallet settings", back);
        walletIdentity(sheet.content, wallet);
        // Captures the same wallet, sheet and back action, so subpages come back to an identical
        // page.
        final Runnable home = () -> settings(wallet, sheet, back);
        walletSection(sheet.content, "Manage");
        walletMenuRow(sheet.content, "◎", "Wallet accounts", "Switch, create, or import a wallet",
                theme.text, false,
                () -> walletAccounts(vault.wallets(), wallet, sheet, false, home));
        walletMenuRow(sheet.content, "↓", "Receive address", "View, copy, or share your address",
                theme.text, false, () -> receive(wallet));
        walletMenuRow(sheet.content, "⚙", "Preferences", "Wallet display and recent recipients",
                theme.text, false, () -> showPreferences(wallet, sheet, home));
        walletMenuRow(sheet.content, "◇", "Security", "Wallet protection and private key",
                theme.text, false, () -> showSecurityPreferences(wallet, sheet, home));
        walletMenuRow(sheet.content, "⇄", "Copy wallet between devices",
                "Approve or receive an encrypted wallet copy",
                theme.text, false, () -> new DeviceCopy(wallet, sheet).show(false));
        walletMenuRow(sheet.content, "◎", "Verify wallet for BigOne",
                "Sign with this wallet to confirm ownership", theme.text, false,
                () -> {
                    sheet.dialog.dismiss();
                    signInWith(wallet);
                });
        addAccountLinkAction(wallet, sheet, home);
        walletSection(sheet.content, "Device storage");
        walletMenuRow(sheet.content, "−", "Remove wallet from this device",
                "Review the wallet and remove its local key", theme.down, false,
                () -> privateKeyAction(wallet, sheet, true));
    }

    /**
     * Toggles write straight to `walletPreferences`. The balance toggle redraws the list so the
     * masks take effect at once. The recipients toggle needs no redraw, because Send reads the
     * preference each time it builds its lists.
     */
    private void showPreferences(
            NativeWalletVault.Wallet wallet,
            NativeWalletSheet sheet,
            Runnable back
    ) {
        sheet.page("Preferences", back);
        final Runnable refresh = () -> showPreferences(wallet, sheet, back);
        walletMenuRow(sheet.content, "✎", "Wallet name", "Set the name shown on this device",
                theme.text, false,
                () -> rename(wallet, sheet, refresh));
        preferenceToggle(sheet.content, "Show portfolio balances",
                "Show quantities and dollar values in the portfolio",
                "show-balances",
                this::list);
        preferenceToggle(sheet.content, "Show recent recipients",
                "Save and suggest recent recipients in Send",
                "recent-recipients",
                () -> {
                });
        walletMenuRow(sheet.content, "↻", "Clear recent recipients",
                "Remove this wallet's on-device recipient history",
                theme.text, false,
                () -> {
                    // Removes only this wallet's entry from the recipients file. The display
                    // toggle is left unchanged.
                    activity.getSharedPreferences(
                                    "wallet-transfer-recipients",
                                    Activity.MODE_PRIVATE
                            )
                            .edit()
                            .remove(wallet.address())
                            .apply();
                    message("Recent recipients cleared.");
                });
    }

    /**
     * Builds a labelled switch bound to one preference key. A missing key reads as on, matching
     * the defaults used where these keys are read. Each change is saved with `apply` before the
     * callback runs.
     */
    private void preferenceToggle(
            LinearLayout parent,
            String label,
            String detail,
            String key,
            Runnable changed
    ) {
        final var row = theme.row(parent);
        row.setBackground(theme.fill(theme.panel, 15, theme.line));
        row.setPadding(dp(12), dp(11), dp(10), dp(11));
        final var layout = (LinearLayout.LayoutParams) row.getLayoutParams();
        layout.topMargin = dp(7);
        row.setLayoutParams(layout);
        final var labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        labels.addView(theme.text(label, 15, theme.text, true));
        labels.addView(theme.text(detail, 13, theme.muted, false));
        final var toggle = new Switch(activity);
        toggle.setContentDescription(label);
        toggle.setMinHeight(dp(48));
        toggle.setChecked(walletPreferences.getBoolean(key, true));
        toggle.setOnCheckedChangeListener((view, checked) -> {
            walletPreferences.edit().putBoolean(key, checked).apply();
            changed.run();
        });
        row.addView(toggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the credential and key options for one wallet. A null `credentialIsPin` is treated as
     * no shared credential, true as a PIN and false as a password. A shared wallet with a known
     * kind can change it or switch kind. A wallet not yet shared can adopt the device credential,
     * or set one up when none exists. A shared wallet with no known kind gets neither row.
     */
    private void showSecurityPreferences(
            NativeWalletVault.Wallet wallet,
            NativeWalletSheet sheet,
            Runnable back
    ) {
        final var pin = vault.credentialIsPin();
        final var shared = vault.isShared(wallet);
        sheet.page("Security", back);
        walletSection(sheet.content, "Wallet access");
        if (shared && pin != null) {
            // Passing the same flag twice means change; differing flags mean switch.
            walletMenuRow(sheet.content, "◇",
                    pin ? "Change Wallet PIN" : "Change wallet password",
                    "Update the credential for wallets on this device",
                    theme.text, false,
                    () -> changeProtection(sheet, pin, pin));
            walletMenuRow(sheet.content, "⇄",
                    pin ? "Switch to password" : "Switch to PIN",
                    pin
                            ? "Use a wallet password instead"
                            : "Use a six-digit wallet PIN instead",
                    theme.text, false,
                    () -> changeProtection(sheet, pin, !pin));
        } else if (!shared) {
            final var label = pin == null
                    ? "Set up Wallet PIN or password"
                    : pin ? "Use this device’s Wallet PIN" : "Use this device’s wallet password";
            walletMenuRow(
                    sheet.content, "↗", label, "Use one credential for wallets on this device",
                    theme.text, false,
                    () -> adopt(wallet, pin, () -> {
                        sheet.dialog.dismiss();
                        list();
                    })
            );
        }
        walletMenuRow(sheet.content, "◇", "Android screen lock",
                "Check or change your device lock", theme.text, false,
                () -> {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    } catch (ActivityNotFoundException error) {
                        message("Open Security in Android Settings to manage your screen lock.");
                    }
                });
        walletSection(sheet.content, "Private key");
        walletMenuRow(sheet.content, "◇", "Show private key",
                "Unlock to view or copy this wallet’s key", theme.text, false,
                () -> privateKeyAction(wallet, sheet, false));
        walletMenuRow(sheet.content, "↶", "Back up or restore wallet", "Keep private access to this wallet on another device", theme.text, false,
                () -> showWalletBackup(wallet));
        walletMenuRow(sheet.content, "−", "Remove wallet from this device",
                "Review the wallet and remove its local key", theme.down, false,
                () -> privateKeyAction(wallet, sheet, true));
    }

    /**
     * An address that is not saved on this device is ignored without a message.
     */
    private void openBackup(String address) {
        for (final var candidate : vault.wallets()) {
            if (candidate.address().equals(address)) {
                showWalletBackup(candidate);
                return;
            }
        }
    }

    private void showWalletBackup(NativeWalletVault.Wallet wallet) {
        final var sheet = new NativeWalletSheet(activity, "Back up your wallet");
        NativeWalletSheet.warning(sheet.content, theme, "Protect your wallet backup",
                "Anyone with your private key can move your funds.\n"
                        + "Keep a copy securely offline, separate from this device.\n"
                        + "If you lose every copy, BigOne cannot recover the key.");
        detail(sheet.content, "On another device",
                "In Wallet mode, choose Copy from another device and approve it here, or import your saved private key.");
        cardButton(sheet.content, "Show private key", false,
                () -> privateKeyAction(wallet, sheet, false));
        cardButton(sheet.content, "Done", true, sheet.dialog::dismiss);
        sheet.show();
    }

    /**
     * Collects the current, new and repeated credentials, then calls `changeCredential` on `WORK`.
     * Each field's kind follows its flag: a PIN field is numeric and capped at 6, a password at
     * 128. The new values are compared and cleared on the UI thread, so only the current
     * credential and the `next` array reach the job, which zeroes `next` in its `finally` block.
     * Success closes both sheets and redraws the list.
     */
    private void changeProtection(
            NativeWalletSheet parent,
            boolean currentPin,
            boolean targetPin
    ) {
        // Equal flags give a Change title, differing flags a Switch title, worded for the target
        // kind.
        final var title = currentPin == targetPin
                ? targetPin ? "Change PIN" : "Change password"
                : targetPin ? "Switch to PIN" : "Switch to password";
        final var sheet = new NativeWalletSheet(activity, title);
        sheet.secure(true);
        sheet.content.addView(theme.text(
                "This updates the credential for wallets that use the shared PIN or password on this device.",
                15, theme.muted, false));
        if (targetPin) sheet.content.addView(theme.text(
                "Choose six digits. Set an Android screen lock to use a Wallet PIN.", 14,
                theme.muted, false));
        final var currentCredential = input(
                currentPin ? "Current Wallet PIN" : "Current wallet password", currentPin,
                currentPin ? 6 : 128);
        final var credential = input(
                targetPin ? "New Wallet PIN" : "New wallet password", targetPin,
                targetPin ? 6 : 128);
        final var confirm = input(
                targetPin ? "Confirm Wallet PIN" : "Confirm wallet password", targetPin,
                targetPin ? 6 : 128);
        for (final var field : List.of(currentCredential, credential, confirm)) {
            addCredentialField(sheet.content, field);
        }
        final var acknowledgment = credentialAcknowledgment(
                sheet.content,
                "I understand the new credential will unlock wallets that use the shared PIN or password on this device."
        );
        final var status = theme.text("", 14, theme.down, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        sheet.content.addView(status);
        final var save = cardButton(sheet.content, "Save wallet protection", true, () -> {
        });
        // The controls locked while working. `save` is included so it cannot be pressed twice.
        final List<View> controls = List.of(
                currentCredential, credential, confirm, acknowledgment, save
        );
        save.setOnClickListener(ignored -> {
            if (currentCredential.length() == 0
                    || credential.length() == 0
                    || !acknowledgment.isChecked()) {
                status.setText("Enter both credentials and acknowledge the change.");
                return;
            }
            // Both copies are compared, and the repeat is zeroed straight away. `next` survives
            // only to be handed to the job, and is zeroed here first if the values differ.
            final var next = read(credential);
            final var repeated = read(confirm);
            final var matches = Arrays.equals(next, repeated);
            Arrays.fill(repeated, '\0');
            if (!matches) {
                Arrays.fill(next, '\0');
                status.setText("The new credentials do not match.");
                return;
            }
            // The new fields are cleared before the job starts. `runKeyAction` clears the
            // current-credential field itself.
            credential.setText("");
            confirm.setText("");
            runKeyAction(
                    sheet,
                    currentCredential,
                    controls,
                    status,
                    current -> {
                        try {
                            vault.changeCredential(current, next, targetPin);
                            return () -> {
                                sheet.dialog.dismiss();
                                parent.dialog.dismiss();
                                list();
                                message("Wallet protection updated.");
                            };
                        } finally {
                            Arrays.fill(next, '\0');
                        }
                    }
            );
        });
        // However the sheet closes, all three fields are cleared, so no typed credential stays in
        // the views.
        sheet.dialog.setOnDismissListener(closed -> {
            currentCredential.setText("");
            credential.setText("");
            confirm.setText("");
        });
        sheet.show();
    }

    /**
     * The label is trimmed and limited to 24 characters by the field filter. Saving hides the
     * keyboard, redraws the list and returns to the previous page.
     */
    private void rename(
            NativeWalletVault.Wallet wallet,
            NativeWalletSheet sheet,
            Runnable back
    ) {
        sheet.page("Rename wallet", back);
        final var field = field("Wallet name", InputType.TYPE_CLASS_TEXT, 24);
        field.setText(vault.label(wallet));
        sheet.content.addView(field);
        cardButton(sheet.content, "Save name", true, () -> {
            vault.rename(wallet, field.getText().toString().trim());
            hideKeyboard(field);
            list();
            back.run();
        });
    }

    /**
     * Moves a wallet onto the device's shared credential. With `targetPin` null, no shared
     * credential exists yet, so the user chooses PIN or password and confirms it. Otherwise the
     * kind is fixed and no confirmation field is shown. The work dialog closes and runs `adopted`
     * only on success.
     */
    private void adopt(
            NativeWalletVault.Wallet wallet,
            Boolean targetPin,
            Runnable adopted
    ) {
        final var content = form();
        content.addView(text(targetPin == null
                ? "Enter this wallet’s current PIN or password, then choose a shared credential for this device."
                : "Enter this wallet’s current credential and the shared credential for this device."));
        final var current = input(
                wallet.pin() ? "Existing wallet PIN" : "Existing wallet password",
                wallet.pin(),
                wallet.pin() ? 6 : 128
        );
        addCredentialField(content, current);
        // A null target counts as not PIN here. The choice listener then reconfigures the field
        // when the user picks PIN.
        final var sharedPin = Boolean.TRUE.equals(targetPin);
        final var shared = input(
                sharedPin ? "Wallet PIN" : "Wallet password",
                sharedPin,
                sharedPin ? 6 : 128
        );
        // Built even when hidden, so the match check below can skip it when the kind is fixed.
        final var confirmShared = input("Confirm wallet password", false, 128);
        final var choice = credentialChoice(shared, confirmShared);
        if (targetPin == null) {
            content.addView(choice.options());
            content.addView(choice.hint());
        }
        addCredentialField(content, shared);
        if (targetPin == null) addCredentialField(content, confirmShared);
        final var acknowledgment = credentialAcknowledgment(
                content,
                "I want this wallet to use the shared credential on this device."
        );
        final var status = text("");
        content.addView(status);
        final var dialog = dialog(
                targetPin == null
                        ? "Set up Wallet PIN or password"
                        : "Use the shared wallet credential",
                content
        );
        // `dialog()` has already shown the dialog, so the button exists. Replacing its listener
        // keeps the dialog open when a check fails, instead of letting it dismiss.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            if (!acknowledgment.isChecked()) {
                status.setText("Acknowledge the wallet protection change to continue.");
                return;
            }
            final var secret = read(current);
            final var nextCredential = read(shared);
            final var repeated = read(confirmShared);
            // With a fixed kind there is no confirmation field, so the values always count as
            // matching.
            final var matches = targetPin != null || Arrays.equals(nextCredential, repeated);
            Arrays.fill(repeated, '\0');
            if (!matches) {
                Arrays.fill(secret, '\0');
                Arrays.fill(nextCredential, '\0');
                status.setText("The wallet credentials do not match.");
                return;
            }
            current.setText("");
            shared.setText("");
            confirmShared.setText("");
            // Read at click time, so the last radio choice wins.
            final var pin = targetPin == null ? choice.usesPin() : sharedPin;
            run(dialog, status, () -> {
                try {
                    vault.adopt(wallet, secret, nextCredential, pin);
                } finally {
                    Arrays.fill(secret, '\0');
                    Arrays.fill(nextCredential, '\0');
                }
                return adopted;
            });
        });
    }

    /**
     * Unlocks the seed inside an `unlock()` dialog and gives `signIn` a message signer for this
     * wallet's address. The follow-up does nothing, so the dialog just closes on success. A null
     * `signIn` fails with a user error before any signing, and the seed is wiped in every case.
     */
    private void signInWith(NativeWalletVault.Wallet wallet) {
        unlock(
                wallet,
                "Sign in to BigOne",
                "Signing this message proves you control the wallet without sending a transaction.",
                "I approve signing the BigOne login message.",
                "Sign in",
                secret -> {
                    final var seed = vault.unlock(wallet, secret);
                    final var owner = Thread.currentThread();
                    final var active = new boolean[]{true};
                    try {
                        if (signIn == null) {
                            throw new NativeWalletVault.UserError("Sign-in is unavailable.");
                        }
                        // The signer only works on this thread while the key is still in memory.
                        signIn.authenticate(wallet.address(), message -> {
                            if (Thread.currentThread() != owner || !active[0]) {
                                throw new IllegalStateException("Wallet signer expired.");
                            }
                            return NativeWalletKeys.sign(seed, message);
                        });
                    } finally {
                        // The flag is cleared before the wipe, so a late call is refused instead
                        // of signing with zeroed bytes.
                        active[0] = false;
                        NativeWalletVault.wipe(seed);
                    }
                    return () -> {
                    };
                }
        );
    }

    /**
     * Scales a raw integer by its decimals and drops trailing zeros. Raw 1500000 at 6 decimals
     * gives 1.5, and raw 5000 at 3 gives 5.
     */
    private static String decimal(BigInteger raw, int decimals) {
        return new BigDecimal(raw, decimals).stripTrailingZeros().toPlainString();
    }

    /**
     * A plain, non-secret field. Credential fields come from `input()` instead.
     */
    private EditText field(String hint, int inputType, int limit) {
        final var field = new EditText(activity);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        styleField(field);
        return field;
    }

    /**
     * Work that receives the credential characters on a background thread and returns a follow-up
     * for the UI thread. Each caller in this class zeroes the array after it returns or throws.
     */
    private interface Unlock {
        Runnable apply(char[] secret) throws Exception;
    }

    /**
     * Supplied by the caller of `show` and `chooseForSignIn`. It receives the wallet address and a
     * signer that can prove control of that wallet.
     */
    interface SignIn {
        void authenticate(String address, MessageSigner signer) throws Exception;
    }

    /**
     * Signs raw message bytes with the unlocked key. In `signInWith` it works only while
     * `authenticate` is running.
     */
    interface MessageSigner {
        byte[] sign(byte[] message);
    }

    /**
     * One Send sheet run as a five-step wizard: token, recipient, amount, review and result. The
     * chosen values live in the fields below, so back navigation redraws a step with what was
     * already entered. `open` turns false on dismissal, and `current()` gates every asynchronous
     * result.
     */
    private final class SendFlow {
        private final NativeWalletVault.Wallet wallet;
        private final NativeWalletSheet sheet;
        private final SharedPreferences recent;
        private final AtomicBoolean open = new AtomicBoolean(true);
        /**
         * Starts as the screen's cached snapshot and is loaded on demand when that is null.
         */
        private NativeWalletPortfolio.Snapshot portfolio;
        private NativeWalletPortfolio.Holding selected;
        /**
         * Null for native SOL without a sendable account. The amount step then assumes 9 decimals
         * and no source account.
         */
        private NativeWalletPortfolio.Source source;
        private String recipient = "";
        private String amount = "";

        SendFlow(NativeWalletVault.Wallet wallet) {
            this.wallet = wallet;
            sheet = new NativeWalletSheet(activity, "Send");
            recent = activity.getSharedPreferences(
                    "wallet-transfer-recipients",
                    Activity.MODE_PRIVATE
            );
            sheet.dialog.setOnDismissListener(closed -> open.set(false));
        }

        void open() {
            // Reads the cache at open time. A later refresh of the screen does not change this
            // sheet's holdings.
            portfolio = currentPortfolio;
            sheet.show();
            tokens();
        }

        /**
         * True while the sheet is open and the activity alive. Async callbacks check it before
         * they touch the sheet.
         */
        private boolean current() {
            return open.get()
                    && !activity.isFinishing()
                    && !activity.isDestroyed();
        }

        /**
         * Starts a page and draws the numbered step strip, with `index` marking the highlighted
         * step. Secure mode is switched off on every step; only `review` turns it back on.
         */
        private void step(String title, int index, Runnable back) {
            sheet.page(title, back);
            sheet.secure(false);
            final var names = new String[]{"Token", "Recipient", "Amount", "Review", "Result"};
            final var strip = theme.row(sheet.content);
            strip.setPadding(0, 0, 0, dp(14));
            for (int position = 0; position < names.length; position++) {
                final var active = position == index;
                final var cell = new LinearLayout(activity);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                // Each cell is spoken as one item, for example "Step 3 of 5: Amount, current
                // step".
                cell.setContentDescription("Step " + (position + 1) + " of " + names.length
                        + ": " + names[position] + (active ? ", current step" : ""));
                cell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                final var number = theme.text(
                        Integer.toString(position + 1), 13,
                        active ? theme.background : theme.muted, true);
                number.setGravity(Gravity.CENTER);
                number.setBackground(theme.fill(
                        active ? HIGHLIGHT : theme.panel, 14,
                        active ? HIGHLIGHT : theme.line
                ));
                number.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                cell.addView(number, new LinearLayout.LayoutParams(dp(28), dp(28)));
                final var label = theme.text(
                        names[position], 11, active ? theme.text : theme.muted, active);
                label.setGravity(Gravity.CENTER);
                label.setPadding(0, dp(4), 0, 0);
                label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                cell.addView(label);
                strip.addView(
                        cell,
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                );
            }
        }

        /**
         * Without holdings, loads them on `READS` and calls itself again. The placeholder's
         * attachment shows whether the page was left meanwhile. With holdings, draws a search
         * field and filters rows on every keystroke by a case-insensitive substring match over
         * name, ticker and mint.
         */
        private void tokens() {
            step("Select token", 0, null);
            if (portfolio == null) {
                final var loading = theme.text("Loading wallet tokens…", 15, theme.muted, false);
                sheet.content.addView(loading);
                READS.execute(() -> {
                    final var snapshot = NativeWalletPortfolio.load(wallet.address());
                    activity.runOnUiThread(() -> {
                        if (!current() || !loading.isAttachedToWindow()) return;
                        portfolio = snapshot;
                        tokens();
                    });
                });
                return;
            }
            final var search = field("Search by name, ticker, or mint", InputType.TYPE_CLASS_TEXT, 64);
            sheet.content.addView(search);
            final var list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            sheet.content.addView(list);
            final Runnable refresh = () -> {
                list.removeAllViews();
                final var query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
                for (final var holding : portfolio.holdings()) {
                    final var text = (holding.name() + " " + holding.ticker() + " " + holding.mint())
                            .toLowerCase(Locale.ROOT);
                    // An empty query matches every holding, since every string contains the empty
                    // string.
                    if (!text.contains(query)) continue;
                    final var row = holdingRow(list, holding, true);
                    theme.feedback(row, theme.panel, 12, theme.line);
                    var layout = (LinearLayout.LayoutParams) row.getLayoutParams();
                    layout.topMargin = dp(6);
                    row.setLayoutParams(layout);
                    row.setFocusable(true);
                    // Rows share `holdingRow` with the portfolio but always show real values here,
                    // whatever the display toggle says.
                    row.setOnClickListener(view -> pickToken(holding));
                }
                if (list.getChildCount() == 0) {
                    list.addView(theme.text("No matching tokens.", 15, theme.muted, false));
                }
                // The partial-data notice is appended after the matches, even when none matched.
                if (portfolio.partial()) {
                    list.addView(theme.text(
                            "Some token balances are unavailable.", 14, theme.muted, false));
                }
            };
            search.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence value, int start,
                                              int replaced, int count) {
                }

                public void onTextChanged(CharSequence value, int start,
                                          int replaced, int count) {
                    refresh.run();
                }

                public void afterTextChanged(Editable value) {
                }
            });
            refresh.run();
        }

        /**
         * A non-SOL token needs at least one sendable account. Picking a different token clears
         * the amount. With one sendable account, or none for SOL, the source is chosen
         * automatically. With several, the user picks the account, each shown with its own
         * balance.
         */
        private void pickToken(NativeWalletPortfolio.Holding holding) {
            final var sendable = holding.sources().stream()
                    .filter(NativeWalletPortfolio.Source::sendable)
                    .collect(Collectors.toList());
            // SOL may continue with no sendable source. `source` then stays null and the amount
            // step treats it as native SOL.
            if (!holding.sol() && sendable.isEmpty()) {
                message("This token account cannot be sent here. Use a compatible Solana wallet.");
                return;
            }
            // Compared by reference, so picking the same holding object again keeps the typed
            // amount.
            if (selected != holding) amount = "";
            selected = holding;
            if (sendable.size() <= 1) {
                source = sendable.isEmpty() ? null : sendable.get(0);
                chooseRecipient();
                return;
            }
            step("Choose token account", 0, this::tokens);
            for (final var option : sendable) {
                final var amount = decimal(
                        option.raw(), option.decimals());
                cardButton(sheet.content,
                        shortAddress(option.address())
                                + " · " + amount + " " + selected.ticker(),
                        false,
                        () -> {
                            source = option;
                            chooseRecipient();
                        });
            }
        }

        /**
         * Validates on Continue through `NativeWalletTransfer.recipient`, which also receives the
         * sender's address. Any `IllegalArgumentException` shows one fixed message. Other saved
         * wallets and recent recipients appear as shortcuts that only fill the field.
         */
        private void chooseRecipient() {
            step("Receiving wallet", 1, this::tokens);
            final var input = field("Solana wallet address", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 44);
            input.setText(recipient);
            sheet.content.addView(input);
            final var error = theme.text("", 14, theme.down, false);
            sheet.content.addView(error);
            cardButton(sheet.content, "Continue", true, () -> {
                try {
                    recipient = NativeWalletTransfer.recipient(
                            input.getText().toString(), wallet.address());
                    chooseAmount();
                } catch (IllegalArgumentException invalid) {
                    error.setText("Enter a different valid Solana wallet address.");
                }
            });
            // The sending wallet itself is excluded from the shortcuts.
            final var owned = vault.wallets().stream()
                    .filter(candidate -> !wallet.address().equals(candidate.address()))
                    .collect(Collectors.toList());
            if (!owned.isEmpty()) {
                sheet.content.addView(sectionLabel("Your wallets"));
                for (final var target : owned) {
                    cardButton(sheet.content, walletLabel(target), false,
                            () -> input.setText(target.address()));
                }
            }
            final var recents = recentRecipients();
            if (!recents.isEmpty()) {
                sheet.content.addView(sectionLabel("Recent recipients"));
                for (final var value : recents) {
                    cardButton(sheet.content, shortAddress(value), false,
                            () -> input.setText(value));
                }
            }
        }

        private TextView sectionLabel(String value) {
            final var label = theme.text(value, 14, theme.muted, true);
            label.setPadding(0, dp(16), 0, dp(4));
            return label;
        }

        /**
         * Reads the comma-separated list stored under the sending wallet's address and keeps only
         * valid addresses other than the sender's. It returns an empty list when the preference is
         * off. An empty stored string splits into one empty entry, which the address check drops.
         */
        private List<String> recentRecipients() {
            if (!walletPreferences.getBoolean("recent-recipients", true)) return new ArrayList<>();
            final var recents = new ArrayList<String>();
            for (final var value : recent.getString(wallet.address(), "").split(",")) {
                if (NativeWalletPortfolio.isAddress(value)
                        && !wallet.address().equals(value)) recents.add(value);
            }
            return recents;
        }

        /**
         * Puts the new recipient first, then the older ones, with the set dropping a repeat, and
         * keeps six. For example, stored A,B,C with recipient B gives B,A,C.
         */
        private void rememberRecipient() {
            if (!walletPreferences.getBoolean("recent-recipients", true)) return;
            final var recents = new LinkedHashSet<String>();
            recents.add(recipient);
            recents.addAll(recentRecipients());
            recent.edit()
                    .putString(
                            wallet.address(),
                            TextUtils.join(
                                    ",",
                                    recents.stream().limit(6).collect(Collectors.toList())
                            )
                    )
                    .apply();
        }

        /**
         * Shows the available amount from the chosen account, or the holding's label for native
         * SOL. The typed amount is checked locally against the asset's decimals before any network
         * call. A passing amount goes to review on `WORK`. The amount is kept in the field state,
         * so coming back keeps it.
         */
        private void chooseAmount() {
            step("Send amount", 2, this::chooseRecipient);
            detail(sheet.content, "Recipient", recipient);
            final var ticker = selected.ticker();
            final var available = source == null
                    ? selected.quantityLabel()
                    : decimal(source.raw(), source.decimals());
            detail(sheet.content, "Available", available + " " + ticker);
            final var input = field("Amount in " + ticker, InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL, 43);
            input.setText(amount);
            sheet.content.addView(input);
            final var error = theme.text("", 14, theme.muted, false);
            sheet.content.addView(error);
            final var review = cardButton(sheet.content, "Review transfer", true, () -> {
            });
            review.setOnClickListener(ignored -> {
                amount = input.getText().toString().trim();
                // For native SOL the asset has a null account and 9 decimals.
                final var asset = new NativeWalletTransfer.Asset(
                        selected.mint(),
                        source == null ? null : source.address(),
                        source == null ? 9 : source.decimals()
                );
                try {
                    // A local format check only; its message is shown as it is.
                    NativeWalletTransfer.amount(amount, asset.decimals());
                } catch (IllegalArgumentException invalid) {
                    error.setText(invalid.getMessage());
                    return;
                }
                runStep(
                        review, input, error,
                        "Checking balances, fees, and network simulation…",
                        () -> {
                            final var prepared = NativeWalletTransfer.review(
                                    wallet.address(), recipient, amount, asset);
                            return () -> review(prepared);
                        }
                );
            });
        }

        /**
         * Shows the reviewed transfer, asks for the credential and submits on `WORK`. The
         * credential is read and the field cleared on the UI thread, and the job wipes both the
         * seed and the credential copy in `finally`. The recipient is remembered only for
         * confirmed or pending results.
         */
        private void review(NativeWalletTransfer.Review prepared) {
            step("Review transfer", 3, this::chooseAmount);
            // Secure mode covers this page only, because the next `step` call switches it off.
            sheet.secure(true);
            detail(sheet.content, "Network", "Solana mainnet");
            detail(sheet.content, "From", prepared.sender());
            detail(sheet.content, "Recipient", prepared.recipient());
            if (!prepared.asset().nativeSol()) {
                detail(sheet.content, "Token mint", prepared.asset().mint());
            }
            detail(sheet.content, "Amount", decimal(
                    prepared.amount(), prepared.asset().decimals()) + " " + selected.ticker());
            detail(sheet.content, "Network fee", sol(prepared.fee()));
            if (prepared.rent() > 0) {
                detail(sheet.content, "Token account cost",
                        sol(prepared.rent()));
            }
            detail(sheet.content, "Simulation", "Passed. Check the recipient address before you send.");
            final var credential = walletCredential(wallet);
            addCredentialField(sheet.content, credential);
            final var acknowledgment = credentialAcknowledgment(
                    sheet.content,
                    "I have checked the amount, receiving wallet address, and network costs.");
            final var status = theme.text(
                    "", 14, theme.muted, false);
            sheet.content.addView(status);
            final var send = cardButton(
                    sheet.content, "Unlock and send", true, () -> {
                    }
            );
            send.setOnClickListener(ignored -> {
                if (!acknowledgment.isChecked() || credential.length() == 0) {
                    status.setText("Enter your wallet credential and acknowledge the transfer details.");
                    return;
                }
                // Copied before `runStep` so the field can be cleared at once; the job owns the
                // copy from here on.
                final var secret = read(credential);
                credential.setText("");
                runStep(send, credential, status, "Submitting transfer…", () -> {
                    byte[] seed = null;
                    try {
                        seed = vault.unlock(wallet, secret);
                        final var receipt = NativeWalletTransfer.submit(
                                prepared, seed, SendFlow.this::current);
                        return () -> {
                            // Failed and unknown results are not saved as recent recipients.
                            if (receipt.state().equals("confirmed")
                                    || receipt.state().equals("pending")) {
                                rememberRecipient();
                            }
                            receipt(receipt);
                        };
                    } finally {
                        NativeWalletVault.wipe(seed);
                        Arrays.fill(secret, '\0');
                    }
                });
            });
        }

        /**
         * Pending and unknown results get a check button that reads the status on `READS` and
         * redraws the receipt. Done closes the sheet and redraws the wallet list, which reloads
         * balances.
         */
        private void receipt(NativeWalletTransfer.Receipt result) {
            step("Transfer result", 4, null);
            detail(
                    sheet.content,
                    "Status",
                    switch (result.state()) {
                        case "confirmed" -> "Transfer confirmed";
                        case "failed" -> "Transfer failed on Solana";
                        case "pending" -> "Waiting for confirmation";
                        default -> "Transfer status unknown";
                    }
            );
            detail(
                    sheet.content, "Transaction signature", result.signature());
            if (result.state().equals("pending") || result.state().equals("unknown")) {
                cardButton(
                        sheet.content, "Check confirmation", true, () -> {
                            if (!current()) return;
                            READS.execute(() -> {
                                final var refreshed = NativeWalletTransfer.status(result.signature());
                                activity.runOnUiThread(() -> {
                                    if (current()) receipt(refreshed);
                                });
                            });
                        });
            }
            cardButton(
                    sheet.content, "View on Solana Explorer", false,
                    () -> openExplorer(result.signature()));
            cardButton(
                    sheet.content, "Done", false, () -> {
                        sheet.dialog.dismiss();
                        list();
                    });
        }

        /**
         * Locks the trigger and input, runs the work on `WORK`, and on the UI thread either runs
         * the follow-up or shows the failure. Only `UserError` and `IllegalArgumentException`
         * messages are shown; anything else gets a generic line. The result is dropped, and
         * nothing re-enabled, when `current()` is false.
         */
        private void runStep(
                Button trigger,
                EditText input,
                TextView status,
                String message,
                Job work
        ) {
            sheet.busy(true);
            trigger.setEnabled(false);
            input.setEnabled(false);
            status.setText(message);
            hideKeyboard(input);
            WORK.execute(() -> {
                String result = "Could not complete the wallet action. Try again.";
                Runnable action = null;
                try {
                    action = work.run();
                } catch (Exception error) {
                    result = error instanceof NativeWalletVault.UserError
                            || error instanceof IllegalArgumentException
                            ? error.getMessage()
                            : "Could not complete the wallet action. Try again.";
                }
                final var failure = result;
                final var finished = action;
                activity.runOnUiThread(() -> {
                    if (!current()) return;
                    sheet.busy(false);
                    trigger.setEnabled(true);
                    input.setEnabled(true);
                    if (finished != null) finished.run();
                    else status.setText(failure);
                });
            });
        }
    }

    /**
     * Background work that returns a follow-up for the UI thread. `run()` and `runStep` treat a
     * null follow-up as a failure.
     */
    private interface Job {
        Runnable run() throws Exception;
    }

    /**
     * Moves an encrypted wallet copy between two devices signed in to the same BigOne account. The
     * receiving device creates a request and shows a request code and a comparison code. The
     * original device enters the request code, retypes the comparison code and approves with its
     * credential. The receiver then fetches the packet, decrypts it and saves it under a local
     * credential. `recipient` and `pending` hold the receiving side's state, and `clearReceiver`
     * resets both when the flow restarts or the sheet closes.
     */
    private final class DeviceCopy {
        private final NativeWalletVault.Wallet from;
        private final NativeWalletSheet parent;
        private final NativeWalletSheet sheet = new NativeWalletSheet(
                activity, "Copy wallet between devices");
        private final AtomicBoolean open = new AtomicBoolean(true);
        /**
         * The open request on the receiving side. It is closed and cleared by `clearReceiver`.
         */
        private NativeWalletCopy.Recipient recipient;
        /**
         * The fetched packet, waiting for a local credential. Once it is set, the request page
         * goes to saving without fetching again.
         */
        private NativeWalletCopy.Packet pending;
        /**
         * When set, the receive list is narrowed to this address, and the request page opens
         * directly if it is the only match.
         */
        private String restoreAddress;

        DeviceCopy(NativeWalletVault.Wallet from, NativeWalletSheet parent) {
            this.from = from;
            this.parent = parent;
        }

        void showForAddress(String address) {
            restoreAddress = address;
            show(true);
        }

        /**
         * Ties the sheet to `body`: if `body` leaves the window, the sheet is dismissed. Dismissal
         * marks the flow closed, closes any open request and removes the listener again.
         */
        void show(boolean receiving) {
            final var attachment = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    sheet.dialog.dismiss();
                }
            };
            body.addOnAttachStateChangeListener(attachment);
            sheet.dialog.setOnDismissListener(closed -> {
                open.set(false);
                clearReceiver();
                body.removeOnAttachStateChangeListener(attachment);
            });
            sheet.secure(true);
            sheet.show();
            if (receiving) chooseWalletToReceive();
            else start();
        }

        /**
         * The approve button is offered only when a source wallet was given, since approval
         * unlocks that wallet.
         */
        private void start() {
            clearReceiver();
            sheet.page("Copy wallet between devices", null);
            sheet.content.addView(theme.text(
                    "Sign in to the same BigOne account on both devices. Start on the device that needs the wallet.",
                    15, theme.muted, false));
            cardButton(sheet.content, "Receive on this device", true,
                    this::chooseWalletToReceive);
            if (from != null) {
                cardButton(sheet.content, "Approve on this device", false, this::enterRequest);
            }
        }

        /**
         * When wallets already exist, a shared credential is needed, because saving the copy will
         * use it. Lists account-linked wallets that are not on this device; with `restoreAddress`
         * set, only that one. If exactly that one remains, the request page opens directly.
         */
        private void chooseWalletToReceive() {
            clearReceiver();
            sheet.page("Receive a wallet", this::start);
            if (vault.credentialIsPin() == null
                    && !vault.wallets().isEmpty()) {
                copyStatus("Set up a Wallet PIN or password in Wallet Settings before receiving a copy.");
                return;
            }
            final var status = copyStatus("Loading wallets linked to your BigOne account…");
            load(status, null, () -> {
                final var peer = NativeWalletCopy.Peer.open();
                final var linked = peer.wallets();
                final var local = new HashSet<String>();
                for (final var wallet : vault.wallets()) local.add(wallet.address());
                final var missing = new ArrayList<JSONObject>();
                for (int index = 0; index < linked.length(); index++) {
                    final var item = linked.optJSONObject(index);
                    // Entries not linked to the account are skipped, even if the peer lists them.
                    if (item == null || !item.optBoolean("accountLinked")) continue;
                    final var address = item.optString("wallet");
                    if (!local.contains(address)
                            && (restoreAddress == null || restoreAddress.equals(address))) {
                        missing.add(item);
                    }
                }
                return () -> {
                    if (restoreAddress != null && missing.size() == 1) {
                        request(peer, restoreAddress);
                        return;
                    }
                    status.setText(missing.isEmpty()
                            ? restoreAddress == null
                            ? "All wallets linked to this account are already on this device."
                            : "This wallet is already on this device or no longer linked to this account."
                            : "Choose a linked Solana wallet to copy to this device.");
                    for (final var item : missing) {
                        final var address = item.optString("wallet");
                        final var label = item.optString("label").trim();
                        cardButton(sheet.content,
                                (label.isEmpty() ? "" : label + "\n") + address, false,
                                () -> request(peer, address));
                    }
                };
            });
        }

        /**
         * Creates the request on `WORK` after `check(peer)`. If the sheet closed or the sign-in
         * changed meanwhile, the new recipient is closed again, so no request stays open without
         * an owner.
         */
        private void request(NativeWalletCopy.Peer peer, String address) {
            sheet.page("Create copy request", this::chooseWalletToReceive);
            detail(sheet.content, "Wallet", address);
            final var status = copyStatus("");
            final var button = cardButton(
                    sheet.content, "Create request", true, () -> {
                    });
            button.setOnClickListener(ignored -> {
                status.setText("Creating a secure copy request…");
                sheet.busy(true);
                button.setEnabled(false);
                WORK.execute(() -> {
                    try {
                        check(peer);
                        final var next = NativeWalletCopy.request(peer, address);
                        activity.runOnUiThread(() -> {
                            if (!open.get() || !peer.current()) {
                                next.close();
                                if (open.get()) {
                                    failStep(status, button, "Your BigOne sign-in changed. Start again.");
                                }
                                return;
                            }
                            // Stored only after the checks, so `clearReceiver` can close it later.
                            recipient = next;
                            sheet.busy(false);
                            showRequest(peer, next);
                        });
                    } catch (Exception error) {
                        activity.runOnUiThread(() -> failStep(status, button, copyError(error)));
                    }
                });
            });
        }

        /**
         * If the comparison code cannot be formatted, the page stops with a message. The check
         * button fetches the approved packet, and null means not approved yet. Once a packet is
         * held, the button skips fetching and goes to the save page.
         */
        private void showRequest(
                NativeWalletCopy.Peer peer,
                NativeWalletCopy.Recipient next
        ) {
            final var offer = next.offer();
            sheet.page("Request ready", this::chooseWalletToReceive);
            detail(sheet.content, "Wallet", offer.wallet());
            detail(sheet.content, "Request code", offer.id());
            cardButton(sheet.content, "Copy request code", false, () -> {
                copy(offer.id(), false);
                message("Request code copied.");
            });
            final String code;
            try {
                // `groupedCode` throws on a code shorter than eight characters, and the catch
                // turns that into a restart message.
                code = groupedCode(offer.code());
            } catch (Exception unavailable) {
                copyStatus("The comparison code could not be generated. Start again.");
                return;
            }
            detail(sheet.content, "Comparison code", code);
            sheet.content.addView(theme.text(
                    "Enter the request code on the original device. Compare the codes, then approve there with your wallet PIN or password.",
                    14, theme.muted, false));
            final var status = copyStatus("");
            final var check = cardButton(
                    sheet.content, "Check for approval", true, () -> {
                    });
            if (pending != null) check.setText("Continue to save");
            check.setOnClickListener(ignored -> {
                if (pending != null) {
                    receiveProtection(peer, next);
                    return;
                }
                status.setText("Checking for approval…");
                load(status, check, () -> {
                    check(peer);
                    final var copy = next.fetch(peer);
                    return () -> {
                        if (copy == null) {
                            status.setText("Still waiting. Approve the request on the original device.");
                            return;
                        }
                        pending = copy;
                        receiveProtection(peer, next);
                    };
                });
            });
        }

        /**
         * Approval side. It inspects the pasted code and requires the offer's wallet to be the
         * wallet this sheet was opened for, then opens the review page.
         */
        private void enterRequest() {
            sheet.page("Approve wallet copy", this::start);
            sheet.content.addView(theme.text(
                    "Paste the complete request code shown on your other device.", 15,
                    theme.muted, false));
            final var field = field("Request code", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 64);
            sheet.content.addView(field);
            final var status = copyStatus("");
            final var button = cardButton(
                    sheet.content, "Review request", true, () -> {
                    });
            button.setOnClickListener(ignored -> {
                final var value = field.getText().toString();
                hideKeyboard(field);
                status.setText("Checking this copy request…");
                load(status, button, () -> {
                    final var peer = NativeWalletCopy.Peer.open();
                    final var offer = NativeWalletCopy.inspect(peer, value);
                    // `from` is set here, because this page is reachable only through the approve
                    // button, which appears only when `from` exists.
                    if (!from.address().equals(offer.wallet())) {
                        throw new IOException(
                                "Select the wallet named in the request on this device first.");
                    }
                    final var code = offer.code();
                    return () -> approve(peer, offer, code);
                });
            });
        }

        /**
         * The user must retype the comparison code shown on the receiving device, and it must
         * match the expected code exactly. Approval then runs on `WORK`, checking the peer before
         * the unlock, after it, and through the callback given to `approve`.
         */
        private void approve(
                NativeWalletCopy.Peer peer,
                NativeWalletCopy.Offer offer,
                String code
        ) {
            sheet.page("Review wallet copy", this::enterRequest);
            detail(sheet.content, "Wallet", offer.wallet());
            detail(sheet.content, "Comparison code", groupedCode(code));
            sheet.content.addView(theme.text(
                    "Enter the matching 12 digits shown on the receiving device. Approve only a device you control.",
                    14, theme.muted, false));
            final var comparison = field(
                    "Comparison code from your other device", InputType.TYPE_CLASS_NUMBER, 12);
            sheet.content.addView(comparison);
            final var credential = walletCredential(from);
            addCredentialField(sheet.content, credential);
            final var status = copyStatus("");
            final var button = cardButton(
                    sheet.content, "Unlock and approve copy", true, () -> {
                    });
            button.setOnClickListener(ignored -> {
                // `code` holds the digits without spaces, so the typed value must have none. The
                // field is numeric and capped at 12.
                if (!code.equals(comparison.getText().toString())
                        || credential.length() == 0) {
                    status.setText(
                            "Enter the matching comparison code and your wallet PIN or password.");
                    return;
                }
                runKeyAction(sheet, credential,
                        List.of(comparison, credential, button), status,
                        secret -> {
                            byte[] seed = null;
                            try {
                                // The expiry and the peer are checked before the seed is unlocked,
                                // so a stale request never causes an unlock.
                                check(peer);
                                offer.checkExpiry();
                                seed = vault.unlock(from, secret);
                                check(peer);
                                NativeWalletCopy.approve(peer, offer, seed, () -> check(peer));
                                return () -> done(
                                        "Copy approved",
                                        "On the receiving device, check for approval and save the wallet.");
                            } catch (Exception error) {
                                throw userError(error);
                            } finally {
                                NativeWalletVault.wipe(seed);
                            }
                        });
            });
        }

        /**
         * Saves the pending packet under this device's credential: the existing shared kind if
         * there is one, otherwise a new one chosen and confirmed here. The request's expiry and
         * the peer are checked before decrypting, and the peer again before saving.
         */
        private void receiveProtection(
                NativeWalletCopy.Peer peer,
                NativeWalletCopy.Recipient next
        ) {
            sheet.page("Save copied wallet", () -> showRequest(peer, next));
            detail(sheet.content, "Wallet", next.offer().wallet());
            final var currentPin = vault.credentialIsPin();
            // The same rule as the receive list, checked again because wallets or settings may
            // have changed since then.
            if (currentPin == null && !vault.wallets().isEmpty()) {
                copyStatus("Set up a Wallet PIN or password in Wallet Settings before starting a copy on this device.");
                return;
            }
            final var sharedPin = Boolean.TRUE.equals(currentPin);
            final var credential = input(
                    sharedPin ? "Wallet PIN" : "Wallet password", sharedPin, sharedPin ? 6 : 128);
            final var confirm = input(
                    "Confirm wallet password", false, 128);
            final var choice = credentialChoice(credential, confirm);
            if (currentPin == null) {
                sheet.content.addView(choice.options());
                sheet.content.addView(choice.hint());
            } else sheet.content.addView(theme.text(
                    "Use the wallet PIN or password already set up on this device.", 14,
                    theme.muted, false));
            addCredentialField(sheet.content, credential);
            if (currentPin == null) addCredentialField(sheet.content, confirm);
            final var status = copyStatus("");
            final var button = cardButton(
                    sheet.content, "Save wallet on this device", true, () -> {
                    });
            button.setOnClickListener(ignored -> {
                // A confirmation must match only when a new credential is being set up.
                if (credential.length() == 0
                        || (currentPin == null
                        && !sameCredential(credential, confirm))) {
                    status.setText("Enter a wallet credential and confirm it if you are setting up this device.");
                    return;
                }
                confirm.setText("");
                // Read at click time, so the last radio choice wins.
                final var usePin = currentPin != null ? currentPin : choice.usesPin();
                // Captured on the UI thread, so the job uses the packet that was shown rather than
                // any later value.
                final var copy = pending;
                runKeyAction(sheet, credential, List.of(
                        credential, confirm, choice.options(), button), status,
                        secret -> {
                            byte[] seed = null;
                            try {
                                check(peer);
                                next.offer().checkExpiry();
                                seed = next.decrypt(copy);
                                check(peer);
                                vault.save(seed, secret, usePin);
                                return () -> {
                                    clearReceiver();
                                    // The settings sheet this flow came from is closed as well, so
                                    // the redrawn list is in view.
                                    if (parent != null) parent.dialog.dismiss();
                                    list();
                                    done("Wallet copied",
                                            "Your wallet is ready on this device. The original copy stays on your other device.");
                                };
                            } catch (Exception error) {
                                throw userError(error);
                            } finally {
                                NativeWalletVault.wipe(seed);
                            }
                        });
            });
        }

        private void done(String title, String message) {
            sheet.page(title, null);
            sheet.content.addView(theme.text(message, 15, theme.muted, false));
            cardButton(sheet.content, "Done", true, sheet.dialog::dismiss);
        }

        private TextView copyStatus(String text) {
            final var status = theme.text(text, 14, theme.muted, false);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            sheet.content.addView(status);
            return status;
        }

        /**
         * Runs the work on `WORK`, and its follow-up on the UI thread while the sheet is still
         * open. Failures go to `failStep` with `copyError`'s message.
         */
        private void load(TextView status, Button button, Job work) {
            sheet.busy(true);
            if (button != null) button.setEnabled(false);
            WORK.execute(() -> {
                try {
                    final var result = work.run();
                    activity.runOnUiThread(() -> {
                        if (!open.get()) return;
                        sheet.busy(false);
                        if (button != null) button.setEnabled(true);
                        result.run();
                    });
                } catch (Exception error) {
                    activity.runOnUiThread(() -> failStep(status, button, copyError(error)));
                }
            });
        }

        private void failStep(TextView status, Button button, String message) {
            // A closed flow ignores late failures instead of writing to a dismissed sheet.
            if (!open.get()) return;
            sheet.busy(false);
            if (button != null) button.setEnabled(true);
            status.setText(message);
        }

        /**
         * Fails early when the sheet or activity is gone, then lets the peer run its own check. It
         * is called between steps, so a closed flow stops before the next network or key step.
         */
        private void check(NativeWalletCopy.Peer peer) throws IOException {
            if (!open.get() || activity.isFinishing() || activity.isDestroyed()) {
                throw new IOException("This wallet copy request is closed.");
            }
            peer.check();
        }

        /**
         * Closing the recipient and dropping the packet go together, so a restart never pairs an
         * old packet with a new request.
         */
        private void clearReceiver() {
            if (recipient != null) recipient.close();
            recipient = null;
            pending = null;
        }
    }

    /**
     * Splits a code into groups of four: 123456789012 becomes 1234 5678 9012.
     */
    private static String groupedCode(String code) {
        return code.substring(0, 4) + " " + code.substring(4, 8) + " " + code.substring(8);
    }

    /**
     * User errors and `IOException`s keep their messages; anything else gets one generic line.
     */
    private static String copyError(Exception error) {
        return error instanceof NativeWalletVault.UserError || error instanceof IOException
                ? error.getMessage()
                : "Could not complete this wallet copy. Try again.";
    }

    private static NativeWalletVault.UserError userError(Exception error) {
        return new NativeWalletVault.UserError(copyError(error));
    }

    /**
     * Fetches the default-wallet account on `WORK` and opens `setup` in default mode with it. A
     * failure shows a toast about signing in and checking linked wallets, but only while the
     * screen is still attached.
     */
    private void openDefaultWalletSetup() {
        WORK.execute(() -> {
            try {
                final var account = NativeAccount.inspectDefaultWalletAccount();
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed() || !body.isAttachedToWindow()) {
                        return;
                    }
                    setup(false, null, account);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed() && body.isAttachedToWindow()) {
                        Toast.makeText(activity,
                                "Sign in with Google or X and check your linked wallets.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Adds a placeholder now and fills it with a create button only if the account check succeeds
     * and the session is unchanged. Any failure leaves the placeholder empty. Nothing is added
     * without a session or without the `onDefaultWalletLinked` callback.
     */
    private void addDefaultWalletAction(LinearLayout parent) {
        final var cookie = NativeApi.currentWebSessionCookie();
        if (cookie == null || onDefaultWalletLinked == null) return;
        final var holder = new LinearLayout(activity);
        holder.setOrientation(LinearLayout.VERTICAL);
        parent.addView(holder);
        CONNECTION_READ.execute(() -> {
            try {
                NativeAccount.inspectDefaultWalletAccount();
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed() && holder.isAttachedToWindow()
                            && cookie.equals(NativeApi.currentWebSessionCookie())) {
                        cardButton(holder, "Create your BigOne wallet", false,
                                this::openDefaultWalletSetup);
                    }
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * The overload chain: each step adds one default, ending in the full form with no parent, no
     * pending default, no link and no expected address.
     */
    private void setup(boolean importExisting) {
        setup(importExisting, null);
    }

    private void setup(boolean importExisting, NativeWalletSheet parent) {
        setup(importExisting, parent, null);
    }

    private void setup(
            boolean importExisting,
            NativeWalletSheet parent,
            NativeAccount.DefaultWallet pendingDefault) {
        setup(importExisting, parent, pendingDefault, false);
    }

    private void setup(
            boolean importExisting,
            NativeWalletSheet parent,
            NativeAccount.DefaultWallet pendingDefault,
            boolean linkToBigOne) {
        setup(importExisting, parent, pendingDefault, linkToBigOne, null);
    }

    /**
     * Builds the create or import form with a credential and an acknowledgment, and saves on
     * `WORK`. There are three paths: a pending default wallet, which creates or reuses a key and
     * attaches it to the account; a plain create or import, optionally checked against an expected
     * address; and an optional link to BigOne after saving. A link failure keeps the saved wallet
     * and opens a recovery sheet instead of an error.
     */
    private void setup(
            boolean importExisting,
            NativeWalletSheet parent,
            NativeAccount.DefaultWallet pendingDefault,
            boolean linkToBigOne,
            String expectedAddress
    ) {
        // Read once when the form opens, so the link uses the session that existed then.
        final var session = linkToBigOne ? NativeApi.currentWebSessionCookie() : null;
        if (linkToBigOne && session == null) {
            message("Sign in to BigOne before linking a wallet.");
            return;
        }
        final var sharedCredential = vault.credentialIsPin();
        // With wallets saved but no shared credential, no new wallet can be added here, and the
        // user is sent to Security first.
        if (sharedCredential == null && !vault.wallets().isEmpty()) {
            final var sheet = new NativeWalletSheet(activity, "Set up Wallet PIN or password");
            sheet.content.addView(theme.text(
                    "Open Wallet settings and choose Security to set up a shared credential for adding wallets.",
                    15, theme.muted, false));
            cardButton(sheet.content, "Done", true, sheet.dialog::dismiss);
            sheet.show();
            return;
        }
        // A pending default takes precedence over the import and link flags when choosing the
        // title.
        final var title = pendingDefault != null ? "Create your BigOne wallet"
                : importExisting
                        ? linkToBigOne ? "Import and link wallet" : "Import wallet"
                        : linkToBigOne ? "Create and link wallet" : "Create wallet";
        final var sheet = new NativeWalletSheet(activity, title);
        sheet.secure(true);
        sheet.content.addView(theme.text(
                pendingDefault != null
                        ? "Create your default Solana wallet for BigOne. Its private key stays encrypted on this device."
                        : importExisting
                                ? "Import a Solana private key into this device's wallet."
                                : "Create a new address. Keep a private copy of the key if you need to recover it later.",
                15,
                theme.muted,
                false
        ));
        if (linkToBigOne) {
            sheet.content.addView(theme.text(
                    "Save the key on this device and approve linking its address to this BigOne account.",
                    14,
                    theme.muted,
                    false
            ));
        }
        // Always built, so the save handler can read and clear it; it is shown only when
        // importing.
        final var importedKey = input("Solana private key", false, 400);
        if (importExisting) {
            if (expectedAddress != null) {
                detail(sheet.content, "Wallet to restore", expectedAddress);
            }
            NativeWalletSheet.warning(
                    sheet.content,
                    theme,
                    "Import a key you control",
                    "• Only enter your Solana private key in private.\n"
                            + "• Keep your original backup. Anyone with the key can move your funds."
            );
            walletSection(sheet.content, "Private key");
            styleField(importedKey);
            sheet.content.addView(importedKey);
        }
        // A null shared credential counts as not PIN. The radio choice then reconfigures the field
        // if the user picks PIN.
        final var usesSharedPin = Boolean.TRUE.equals(sharedCredential);
        final var credential = input(
                usesSharedPin ? "Wallet PIN" : "Wallet password",
                usesSharedPin,
                usesSharedPin ? 6 : 128
        );
        final var confirm = input("Confirm wallet password", false, 128);
        final var choice = credentialChoice(credential, confirm);
        final var protection = choice.options();
        walletSection(sheet.content, sharedCredential == null
                ? "Wallet protection" : "Confirm this device");
        // Only a device without a shared credential offers the choice and the confirmation field.
        if (sharedCredential == null) {
            protection.setOrientation(LinearLayout.HORIZONTAL);
            protection.setPadding(dp(10), 0, dp(10), 0);
            protection.setBackground(theme.fill(theme.panel, 14, theme.line));
            for (int index = 0; index < protection.getChildCount(); index++) {
                final var option = (RadioButton) protection.getChildAt(index);
                option.setTextColor(theme.text);
                option.setButtonTintList(ColorStateList.valueOf(theme.accent));
                option.setMinimumHeight(dp(46));
            }
            sheet.content.addView(protection);
            sheet.content.addView(choice.hint());
        } else {
            sheet.content.addView(theme.text(
                    "Use the wallet PIN or password you already set up on this device.",
                    14,
                    theme.muted,
                    false));
        }
        addCredentialField(sheet.content, credential);
        if (sharedCredential == null) addCredentialField(sheet.content, confirm);
        if (!importExisting) {
            NativeWalletSheet.warning(
                    sheet.content,
                    theme,
                    "Back up your new wallet",
                    "• Your private key stays encrypted on this device.\n"
                            + "• Save a private copy to restore this wallet on another device."
            );
        }
        final var acknowledgment = credentialAcknowledgment(
                sheet.content,
                importExisting
                        ? "I understand the above and I control this private key."
                        : "I understand the above and will keep a private backup."
        );
        final var status = theme.text(
                "",
                14,
                theme.down,
                false
        );
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        sheet.content.addView(status);
        final var save = cardButton(
                sheet.content,
                pendingDefault != null ? "Create default wallet" : title,
                true,
                () -> {
                }
        );
        // Disabled until acknowledged. The click handler checks the acknowledgment again anyway.
        save.setEnabled(false);
        save.setAlpha(0.5f);
        acknowledgment.setOnCheckedChangeListener((button, checked) -> {
            save.setEnabled(checked);
            save.setAlpha(checked ? 1f : 0.5f);
        });
        save.setOnClickListener(ignored -> {
            if (credential.length() == 0 || (importExisting && importedKey.length() == 0)) {
                status.setText(
                        importExisting
                                ? "Enter the private key and wallet credential."
                                : "Enter a wallet credential."
                );
                return;
            }
            if (!acknowledgment.isChecked()) {
                status.setText("Acknowledge how recovery works before saving this wallet.");
                return;
            }
            final var secret = read(credential);
            final var repeated = read(confirm);
            // A device with a shared credential has no confirmation field, so no comparison is
            // made.
            final var matches = sharedCredential != null || Arrays.equals(secret, repeated);
            Arrays.fill(repeated, '\0');
            if (!matches) {
                Arrays.fill(secret, '\0');
                status.setText("The credentials do not match.");
                return;
            }
            final var key = read(importedKey);
            final var usePin = sharedCredential != null ? sharedCredential : choice.usesPin();
            // Fields are cleared and locked before the job starts, so the secrets exist only in
            // the arrays.
            for (final var field : List.of(importedKey, credential, confirm)) {
                field.setText("");
                field.setEnabled(false);
            }
            acknowledgment.setEnabled(false);
            protection.setEnabled(false);
            for (int index = 0; index < protection.getChildCount(); index++) {
                protection.getChildAt(index).setEnabled(false);
            }
            hideKeyboard(credential);
            save.setEnabled(false);
            sheet.busy(true);
            status.setText(importExisting ? "Importing wallet…" : "Creating wallet…");
            WORK.execute(() -> {
                byte[] seed = null;
                NativeWalletVault.Wallet unlinked = null;
                String finalError = null;
                try {
                    if (pendingDefault != null) {
                        // Checks that the account still matches the one the form was opened for.
                        if (!pendingDefault.equals(NativeAccount.inspectDefaultWalletAccount())) {
                            throw new NativeWalletVault.UserError(
                                    "This BigOne account changed or already has a default wallet.");
                        }
                        // A wallet created for this account earlier is reused so a retry does not create another one.
                        final var pendingKey = "pending-social-wallet:" + pendingDefault.accountId();
                        // The pending address is stored per account ID. An empty result matches no
                        // saved wallet, so a new key is created.
                        final var knownPendingAddress = walletPreferences.getString(pendingKey, "");
                        final var existing = vault.wallets().stream()
                                .filter(wallet -> wallet.address().equals(knownPendingAddress))
                                .findFirst().orElse(null);
                        final NativeWalletVault.Wallet createdForDefault;
                        if (existing != null) {
                            seed = vault.unlock(existing, secret);
                            createdForDefault = existing;
                        } else {
                            seed = NativeWalletKeys.create();
                            // Uses `commit` rather than `apply`, so the address is written before
                            // the wallet is saved. A failed write stops before any key is stored.
                            if (!walletPreferences.edit()
                                    .putString(pendingKey, NativeWalletKeys.address(seed))
                                    .commit()) {
                                throw new NativeWalletVault.UserError(
                                        "Could not prepare this wallet. Try again.");
                            }
                            createdForDefault = vault.save(seed, secret, usePin);
                        }
                        final var defaultSeed = seed;
                        try {
                            NativeAccount.attachDefaultWallet(
                                    pendingDefault,
                                    createdForDefault.address(),
                                    message -> NativeWalletKeys.sign(defaultSeed, message));
                        } catch (Exception linkError) {
                            // A failed attach keeps the wallet and its pending entry, so reopening
                            // the flow reuses the same wallet.
                            throw new NativeWalletVault.UserError(
                                    "The wallet is saved on this device. Reopen Wallet to retry linking it to BigOne.");
                        }
                        // Cleared only after a successful attach.
                        walletPreferences.edit().remove(pendingKey).apply();
                        vault.rememberActive(createdForDefault);
                    } else {
                        seed = importExisting
                                ? NativeWalletKeys.importKey(CharBuffer.wrap(key))
                                : NativeWalletKeys.create();
                        // A restore must yield the shown address. Nothing is saved for a key
                        // belonging to a different wallet.
                        if (expectedAddress != null
                                && !expectedAddress.equals(NativeWalletKeys.address(seed))) {
                            throw new NativeWalletVault.UserError(
                                    "This private key belongs to a different wallet. Enter the key for the address shown.");
                        }
                        final var saved = vault.save(seed, secret, usePin);
                        // The link is signed with the seed just saved, before the `finally` block
                        // wipes it.
                        if (linkToBigOne) {
                            final var linkSeed = seed;
                            try {
                                NativeWalletAccountLink.link(
                                        NativeWalletAccountLink.prepare(saved.address(), session),
                                        message -> NativeWalletKeys.sign(linkSeed, message)
                                );
                            } catch (Exception linkError) {
                                // The wallet stays saved; linking can be finished from Wallet settings.
                                unlinked = saved;
                            }
                        }
                    }
                } catch (Exception failure) {
                    // Only `UserError` and `IllegalArgumentException` messages are shown; other
                    // failures get a generic save message.
                    finalError = failure instanceof NativeWalletVault.UserError
                            || failure instanceof IllegalArgumentException
                            ? failure.getMessage()
                            : "Could not save this wallet. Try again.";
                } finally {
                    NativeWalletVault.wipe(seed);
                    Arrays.fill(secret, '\0');
                    Arrays.fill(key, '\0');
                }
                final var error = finalError;
                final var needsLink = unlinked;
                activity.runOnUiThread(() -> {
                    // Drops the result if the sheet was closed, even though the wallet may already
                    // be saved.
                    if (activity.isFinishing() || activity.isDestroyed() || !sheet.dialog.isShowing()) return;
                    // On error every control is unlocked again, so the user can correct the form
                    // and retry.
                    if (error != null) {
                        status.setText(error);
                        sheet.busy(false);
                        save.setEnabled(true);
                        for (final var field : List.of(importedKey, credential, confirm)) {
                            field.setEnabled(true);
                        }
                        acknowledgment.setEnabled(true);
                        protection.setEnabled(true);
                        for (int index = 0; index < protection.getChildCount(); index++) {
                            protection.getChildAt(index).setEnabled(true);
                        }
                        return;
                    }
                    sheet.dialog.dismiss();
                    if (parent != null) parent.dialog.dismiss();
                    if (pendingDefault != null && onDefaultWalletLinked != null) {
                        onDefaultWalletLinked.run();
                    }
                    // The link callback runs only when linking was requested and succeeded.
                    if (linkToBigOne && needsLink == null && onLinkedWalletsChanged != null) {
                        onLinkedWalletsChanged.run();
                    }
                    list();
                    // A failed link shows the recovery sheet instead of the success toast.
                    if (needsLink != null) recoverWalletLink(needsLink);
                    else if (linkToBigOne) message("Wallet saved and linked.");
                });
            });
        });
        // However the sheet closes, the key and credential fields are cleared.
        sheet.dialog.setOnDismissListener(closed -> {
            importedKey.setText("");
            credential.setText("");
            confirm.setText("");
        });
        sheet.show();
    }

    /**
     * Shown after a saved wallet failed to link. It offers Wallet Settings, where the link section
     * can finish the job, or BigOne for confirming the main wallet.
     */
    private void recoverWalletLink(NativeWalletVault.Wallet wallet) {
        final var sheet = new NativeWalletSheet(activity, "Wallet saved on this device");
        detail(sheet.content, "Wallet", wallet.address());
        sheet.content.addView(theme.text(
                "Confirm your main wallet in BigOne if needed, then open Wallet Settings to finish linking this saved wallet.",
                15, theme.muted, false));
        cardButton(sheet.content, "Open Wallet Settings", true, () -> {
            sheet.dialog.dismiss();
            manage(wallet);
        });
        cardButton(sheet.content, "Open BigOne", false, () -> {
            sheet.dialog.dismiss();
            if (openBigOne != null) openBigOne.run();
        });
        sheet.show();
    }

    /**
     * Links the radio group with its hint, and knows which button ID means PIN.
     */
    private record CredentialChoice(RadioGroup options, TextView hint, int pinId) {
        boolean usesPin() {
            return options.getCheckedRadioButtonId() == pinId;
        }
    }

    /**
     * Password is selected at first. Switching reconfigures both fields for digits or text with
     * the matching length limit, and clears them, so characters typed under one kind never carry
     * into the other.
     */
    private CredentialChoice credentialChoice(EditText credential, EditText confirm) {
        final var group = new RadioGroup(activity);
        final var password = new RadioButton(activity);
        password.setId(View.generateViewId());
        password.setText("Password");
        final var pin = new RadioButton(activity);
        pin.setId(View.generateViewId());
        pin.setText("Six-digit PIN");
        group.addView(password);
        group.addView(pin);
        final var hint = theme.text(
                "Choose six digits. Set an Android screen lock to use a Wallet PIN.",
                14,
                theme.muted,
                false
        );
        hint.setVisibility(View.GONE);
        group.check(password.getId());
        group.setOnCheckedChangeListener((radio, checkedId) -> {
            final var digits = checkedId == pin.getId();
            hint.setVisibility(digits ? View.VISIBLE : View.GONE);
            configureInput(
                    credential,
                    digits ? "Wallet PIN" : "Wallet password",
                    digits,
                    digits ? 6 : 128
            );
            configureInput(
                    confirm,
                    digits ? "Confirm Wallet PIN" : "Confirm wallet password",
                    digits,
                    digits ? 6 : 128
            );
            credential.setText("");
            confirm.setText("");
        });
        return new CredentialChoice(group, hint, pin.getId());
    }

    /**
     * A general credential dialog: a description, the credential field, an acknowledgment and a
     * status line. Descriptions over 300 characters go in a scroll area a third of the screen
     * tall. The positive button reads and clears the field, then runs the callback through `run()`
     * and zeroes the array in `finally`.
     */
    private void unlock(
            NativeWalletVault.Wallet wallet,
            String title,
            String description,
            String acknowledgment,
            String action,
            Unlock unlock
    ) {
        final var content = form();
        final var explanation = text(description);
        if (description.length() > 300) {
            final var scroll = new ScrollView(activity);
            scroll.addView(explanation);
            content.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(1, activity.getResources().getDisplayMetrics().heightPixels / 3)
            ));
        } else content.addView(explanation);
        final var credentialInput = walletCredential(wallet);
        addCredentialField(content, credentialInput);
        final var check = credentialAcknowledgment(content, acknowledgment);
        final var status = text("");
        content.addView(status);
        final var dialog = dialog(title, content);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(action);
        // Replaces the default listener, so an incomplete form leaves the dialog open with a
        // message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            if (!check.isChecked() || credentialInput.length() == 0) {
                status.setText("Enter your wallet credential and confirm the action.");
                return;
            }
            final var secret = read(credentialInput);
            credentialInput.setText("");
            run(dialog, status, () -> {
                try {
                    return unlock.apply(secret);
                } finally {
                    Arrays.fill(secret, '\0');
                }
            });
        });
    }

    /**
     * Builds and shows a dialog with a custom header. Its back and close arrows both cancel, but
     * only while the Cancel button is enabled, so they stop working while `run()` is busy.
     * `FLAG_SECURE` keeps the contents out of screenshots and the recents preview. Buttons are
     * added without listeners, so callers can set their own after `show`.
     */
    private AlertDialog dialog(String title, LinearLayout content) {
        final var scroll = new ScrollView(activity);
        scroll.addView(content);
        final var header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(8), dp(8), 0);
        final var titleView = text(title);
        style(titleView, theme.text, 20, true);
        final var back = theme.text("←", 24, theme.text, false);
        back.setGravity(Gravity.CENTER);
        theme.feedback(back, theme.panel, 24, theme.line);
        back.setContentDescription("Back");
        final var close = theme.text("×", 24, theme.text, false);
        close.setGravity(Gravity.CENTER);
        theme.feedback(close, theme.panel, 24, theme.line);
        close.setContentDescription("Close");
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        final var dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(header)
                .setView(scroll)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Continue", null)
                .create();
        final View.OnClickListener closeDialog =
                ignored -> {
                    // `run()` disables Cancel while working, so this check keeps the arrows from
                    // closing a busy dialog.
                    if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled()) {
                        dialog.cancel();
                    }
                };
        back.setOnClickListener(closeDialog);
        close.setOnClickListener(closeDialog);
        final var window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        dialog.show();
        return dialog;
    }

    /**
     * Locks the dialog, runs the job on `WORK`, then on the UI thread either unlocks it and shows
     * the error, or dismisses it and runs the follow-up. A non-user exception is reduced to a
     * generic message.
     */
    private void run(AlertDialog dialog, TextView status, Job job) {
        dialog.setCancelable(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        status.setText("Working…");
        WORK.execute(() -> {
            String error = null;
            Runnable finished = null;
            try {
                finished = job.run();
            } catch (Exception failure) {
                error = failure instanceof NativeWalletVault.UserError
                        || failure instanceof IllegalArgumentException
                        ? failure.getMessage()
                        : "Could not complete the wallet action. Try again.";
            }
            final var message = error;
            final var action = finished;
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed() || activity.isFinishing()) return;
                if (action == null) {
                    status.setText(message);
                    dialog.setCancelable(true);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    return;
                }
                dialog.dismiss();
                action.run();
            });
        });
    }

    private LinearLayout form() {
        final var layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final var padding = dp(16);
        layout.setPadding(padding, 0, padding, 0);
        return layout;
    }

    /**
     * Credential fields use `NativeWalletCredentialInput`, so they can be masked and given a
     * visibility toggle.
     */
    private EditText input(String label, boolean pin, int limit) {
        final var field = new NativeWalletCredentialInput(activity);
        configureInput(field, label, pin, limit);
        return field;
    }

    /**
     * Sets numeric or text password input and the length limit. On API 26 and later it also turns
     * off autofill and personalized keyboard learning. `credentialChoice` reuses it to switch a
     * field between kinds.
     */
    private static void configureInput(EditText field, String label, boolean pin, int limit) {
        field.setHint(label);
        field.setSingleLine(true);
        field.setInputType(
                pin ? InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        : InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD
        );
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        if (field instanceof NativeWalletCredentialInput) {
            ((NativeWalletCredentialInput) field).mask();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            field.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        }
    }

    private void styleField(EditText field) {
        field.setTextColor(theme.text);
        field.setHintTextColor(theme.muted);
        field.setMinimumHeight(dp(50));
        field.setPadding(dp(12), dp(8), dp(12), dp(8));
        field.setBackground(theme.fill(theme.panel, 13, theme.line));
        final var layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(12);
        field.setLayoutParams(layout);
    }

    /**
     * Casts to `NativeWalletCredentialInput`, so only fields from `input()` may be passed. The
     * field's own background is cleared and the row draws it, with a toggle button attached beside
     * the field.
     */
    private void addCredentialField(LinearLayout parent, EditText input) {
        final var visibleInput = (NativeWalletCredentialInput) input;
        final var row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(theme.fill(theme.panel, 13, theme.line));
        final var layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(12);
        parent.addView(row, layout);
        styleField(visibleInput);
        visibleInput.setBackgroundColor(0);
        row.addView(visibleInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final var toggle = new ImageButton(activity);
        toggle.setBackgroundColor(0);
        toggle.setImageTintList(ColorStateList.valueOf(theme.muted));
        toggle.setScaleType(ImageView.ScaleType.CENTER);
        row.addView(toggle, new LinearLayout.LayoutParams(dp(48), dp(48)));
        visibleInput.attachToggle(toggle);
    }

    private void hideKeyboard(View target) {
        final var keyboard = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    /**
     * Converts lamports to SOL: 5000 becomes 0.000005 SOL, and 2039280 becomes 0.00203928 SOL.
     */
    private static String sol(long lamports) {
        return BigDecimal.valueOf(lamports, 9).stripTrailingZeros().toPlainString() + " SOL";
    }

    private void privateKeyAction(NativeWalletVault.Wallet wallet, NativeWalletSheet sheet, boolean removing) {
        new KeyReview(wallet, sheet, removing).show();
    }

    /**
     * A shared runner for sheet flows that need the credential. It locks the controls, copies and
     * clears the field, runs the action on `WORK`, and zeroes the copy in `finally`. Only
     * `UserError` messages are shown; other exceptions, `IllegalArgumentException` included, get
     * the generic text. The result is dropped if the sheet closed.
     */
    private void runKeyAction(
            NativeWalletSheet sheet,
            EditText credential,
            List<View> controls,
            TextView status,
            Unlock action
    ) {
        sheet.busy(true);
        controls.forEach(control -> control.setEnabled(false));
        final var secret = read(credential);
        credential.setText("");
        hideKeyboard(credential);
        status.setText("Checking wallet credential…");
        WORK.execute(() -> {
            Runnable finished = null;
            String error = null;
            try {
                finished = action.apply(secret);
            } catch (Exception failure) {
                error = failure instanceof NativeWalletVault.UserError
                        ? failure.getMessage()
                        : "Could not complete the wallet action. Try again.";
            } finally {
                Arrays.fill(secret, '\0');
            }
            final var message = error;
            final var result = finished;
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed() || activity.isFinishing() || !sheet.dialog.isShowing()) return;
                controls.forEach(control -> control.setEnabled(true));
                sheet.busy(false);
                // A success clears the status line before its follow-up runs, and the follow-up
                // may set new text.
                status.setText(message == null ? "" : message);
                if (result != null) result.run();
            });
        });
    }

    /**
     * A checkbox whose first line is bold and highlighted as a title. The spans run up to the
     * first newline, so they cover exactly the fixed heading and never the message.
     */
    private CheckBox credentialAcknowledgment(LinearLayout parent, String message) {
        final var check = new CheckBox(activity);
        final var text = "I acknowledge the risks\n" + message;
        final var label = new SpannableString(text);
        final var titleEnd = text.indexOf('\n');
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, titleEnd, 0);
        label.setSpan(
                new ForegroundColorSpan(HIGHLIGHT),
                0,
                titleEnd,
                0
        );
        check.setText(label);
        check.setBackground(theme.fill(0xFF302A1D, 14, 0xFF514632));
        check.setTextColor(theme.text);
        check.setButtonTintList(ColorStateList.valueOf(HIGHLIGHT));
        check.setPadding(dp(2), dp(6), dp(5), dp(6));
        check.setMinimumHeight(dp(48));
        final var layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(10);
        parent.addView(check, layout);
        return check;
    }

    private static String walletCredentialName(NativeWalletVault.Wallet wallet) {
        return wallet.pin() ? "Wallet PIN" : "Wallet password";
    }

    /**
     * PIN wallets get a 6-digit numeric field, password wallets a 128-character text field.
     */
    private EditText walletCredential(NativeWalletVault.Wallet wallet) {
        return input(walletCredentialName(wallet), wallet.pin(), wallet.pin() ? 6 : 128);
    }

    /**
     * Adds a holder now and fills it once `prepare` returns. It shows nothing when
     * `operation.account` equals `operation.wallet`. Otherwise it shows a linked note, a limit
     * note, a prompt to confirm the main wallet, or the link row. Failures and detached holders
     * leave it empty.
     */
    private void addAccountLinkAction(
            NativeWalletVault.Wallet wallet,
            NativeWalletSheet sheet,
            Runnable back
    ) {
        if (NativeApi.currentWebSessionCookie() == null) return;
        final var holder = new LinearLayout(activity);
        holder.setOrientation(LinearLayout.VERTICAL);
        sheet.content.addView(holder);
        CONNECTION_READ.execute(() -> {
            try {
                final var operation = NativeWalletAccountLink.prepare(wallet.address());
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed() || !holder.isAttachedToWindow()
                            || operation.account.equals(operation.wallet)) return;
                    walletSection(holder, "BigOne account");
                    if (operation.linked) {
                        holder.addView(theme.text("Linked to this BigOne account", 15, theme.muted, false));
                    } else if (operation.atLimit) {
                        holder.addView(theme.text(
                                "Your BigOne account has reached its linked wallet limit.",
                                15, theme.muted, false));
                    } else if (!operation.canLink) {
                        holder.addView(theme.text(
                                "Confirm your main wallet first, then reopen these settings to link this wallet.",
                                15, theme.muted, false));
                        // The confirm button appears only if the account's wallet is saved on this
                        // device.
                        vault.wallets().stream()
                                .filter(item -> item.address().equals(operation.account))
                                .findFirst()
                                .ifPresent(main -> cardButton(holder, "Confirm main wallet", false,
                                        () -> signInWith(main)));
                    } else {
                        walletMenuRow(holder, "◎", "Link to this BigOne account",
                                "Confirm ownership with your wallet credential", theme.text, false,
                                () -> unlock(
                                        wallet,
                                        "Link to this BigOne account",
                                        "Approve adding "
                                                + shortAddress(wallet.address())
                                                + " as a sign-in wallet for your current BigOne account.",
                                        "I approve adding this wallet to my account.",
                                        "Link wallet",
                                        secret -> {
                                            final var seed = vault.unlock(wallet, secret);
                                            try {
                                                NativeWalletAccountLink.link(
                                                        operation,
                                                        message -> NativeWalletKeys.sign(seed, message)
                                                );
                                            } finally {
                                                NativeWalletVault.wipe(seed);
                                            }
                                            // `back` rebuilds the settings page, so this section
                                            // is fetched again and shows the new state.
                                            return () -> {
                                                if (onLinkedWalletsChanged != null) {
                                                    onLinkedWalletsChanged.run();
                                                }
                                                back.run();
                                            };
                                        }
                                ));
                    }
                });
            } catch (Exception ignored) {
            }
        });
    }

    private void approveProfileUnlink(String address) {
        if (!address.matches("[1-9A-HJ-NP-Za-km-z]{32,44}")) return;
        WORK.execute(() -> {
            try {
                final var operation = NativeWalletLinkRemoval.prepare(address);
                final var wallet = vault.wallets().stream()
                        .filter(item -> item.address().equals(operation.mainWallet()))
                        .findFirst()
                        .orElse(null);
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing()
                            || activity.isDestroyed()
                            || !body.isAttachedToWindow()) return;
                    if (wallet == null) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Confirm with your main wallet")
                                .setMessage(
                                        "The main wallet is not saved in Android Wallet mode. Confirm this removal from the site using your connected main wallet."
                                )
                                .setPositiveButton("Close", null)
                                .show();
                        return;
                    }
                    unlock(
                            wallet,
                            "Remove account link",
                            "Remove " + shortAddress(address)
                                    + " from this BigOne account. The wallet and its funds stay available in your wallet app.",
                            "I approve removing this wallet from my BigOne account.",
                            "Remove link",
                            secret -> {
                                final var seed = vault.unlock(wallet, secret);
                                try {
                                    NativeWalletLinkRemoval.unlink(
                                            operation,
                                            message -> NativeWalletKeys.sign(seed, message)
                                    );
                                } finally {
                                    NativeWalletVault.wipe(seed);
                                }
                                return () -> {
                                    if (onLinkedWalletsChanged != null) {
                                        onLinkedWalletsChanged.run();
                                    }
                                    if (openBigOne != null) openBigOne.run();
                                };
                            }
                    );
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing()
                            && !activity.isDestroyed()
                            && body.isAttachedToWindow()) {
                        Toast.makeText(
                                activity,
                                "Open the linked wallet in BigOne and try again.",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
            }
        });
    }

    private static boolean sameCredential(EditText first, EditText second) {
        final var credential = read(first);
        final var confirmation = read(second);
        try {
            return Arrays.equals(credential, confirmation);
        } finally {
            Arrays.fill(credential, '\0');
            Arrays.fill(confirmation, '\0');
        }
    }

    /**
     * A sheet that either reveals the key or removes the wallet. Anything that ends the session
     * invalidates what was shown: pausing the activity, losing window focus, unchecking the
     * acknowledgment, dismissal, or the timed expiry. `generation` counts invalidations, so
     * results from an earlier verify are ignored. `selectedRevision` pins the vault's wallet
     * selection as it was at construction.
     */
    private final class KeyReview implements Application.ActivityLifecycleCallbacks {
        private final NativeWalletVault.Wallet wallet;
        private final NativeWalletSheet parent;
        private final boolean removing;
        /**
         * If the vault's selection revision moves on, `current()` turns false and the sheet stops
         * acting.
         */
        private final long selectedRevision = NativeWalletVault.walletSelectionRevision();
        /**
         * One stored `Runnable`, so `removeCallbacks` can cancel exactly the pending expiry.
         */
        private final Runnable expire = this::expireReview;
        private final NativeWalletSheet sheet;
        private final EditText credential;
        private final CheckBox acknowledgment;
        private final TextView status;
        private final Button review;
        private final Button continueWithoutKey;
        private final LinearLayout revealed;
        private final TextView key;
        private final Button remove;
        private long generation;
        /**
         * The removal token from `reviewRemoval`. It is cleared by `invalidate` and consumed by
         * `confirm`.
         */
        private NativeWalletVault.RemovalAuthorization approval;

        KeyReview(NativeWalletVault.Wallet wallet, NativeWalletSheet parent, boolean removing) {
            this.wallet = wallet;
            this.parent = parent;
            this.removing = removing;
            sheet = new NativeWalletSheet(
                    activity,
                    removing ? "Remove wallet" : "Show private key"
            );
            sheet.secure(true);
            final var content = sheet.content;
            if (removing) {
                final var name = vault.label(wallet);
                detail(
                        content,
                        "Selected wallet",
                        name.isEmpty() ? wallet.address() : name + "\n" + wallet.address()
                );
                NativeWalletSheet.warning(
                        content,
                        theme,
                        "Save your private key before removing this wallet",
                        "• Removal deletes the local key from this device.\n"
                                + "• Import its private key to use this wallet again. BigOne cannot recover a lost key.\n"
                                + "• Anyone with the key can move your funds."
                );
            } else {
                NativeWalletSheet.warning(
                        content,
                        theme,
                        "Keep your private key secret",
                        "• Anyone with this key can move your funds.\n"
                                + "• Show it in private and store a copy securely offline.\n"
                                + "• BigOne support will never ask for your private key."
                );
            }
            credential = walletCredential(wallet);
            addCredentialField(content, credential);
            acknowledgment = credentialAcknowledgment(
                    content,
                    removing
                            ? "I understand that I need the private key to restore this wallet."
                            : "I understand and will keep my private key safe."
            );
            status = theme.text("", 14, theme.down, false);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            content.addView(status);
            review = cardButton(
                    content,
                    "Show private key",
                    !removing,
                    () -> verify(true)
            );
            continueWithoutKey = removing ? cardButton(
                    content,
                    "Continue without showing key",
                    false,
                    () -> verify(false)
            ) : null;
            // Starts disabled; the checkbox listener enables the review buttons.
            setAcknowledged(false);
            acknowledgment.setOnCheckedChangeListener((ignored, checked) -> {
                setAcknowledged(checked);
                // Unchecking also wipes any shown key or approval.
                if (!checked) invalidate();
            });
            revealed = new LinearLayout(activity);
            revealed.setOrientation(LinearLayout.VERTICAL);
            revealed.setVisibility(View.GONE);
            content.addView(revealed);
            key = theme.text("", 16, theme.text, false);
            key.setPadding(0, dp(14), 0, dp(9));
            revealed.addView(key);
            // Copies only while the sheet is current and a key is shown, marked as sensitive on
            // the clipboard.
            final var copyButton = cardButton(revealed, "Copy private key", false, () -> {
                if (current() && key.length() != 0) {
                    copy(key.getText().toString(), true);
                    message("Private key copied.");
                }
            });
            copyButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_wallet_copy, 0, 0, 0);
            copyButton.setCompoundDrawableTintList(ColorStateList.valueOf(theme.text));
            copyButton.setCompoundDrawablePadding(dp(8));
            cardButton(revealed, "Hide private key", false, this::hideKey);
            if (removing) {
                remove = cardButton(content, "Confirm removal", false, this::confirm);
                remove.setTextColor(theme.down);
                remove.setVisibility(View.GONE);
            } else remove = null;
        }

        private void setAcknowledged(boolean acknowledged) {
            review.setEnabled(acknowledged);
            review.setAlpha(acknowledged ? 1f : .5f);
            if (continueWithoutKey == null) return;
            continueWithoutKey.setEnabled(acknowledged);
            continueWithoutKey.setAlpha(acknowledged ? 1f : .5f);
        }

        /**
         * Registers for activity callbacks and window focus, and removes both on dismissal, which
         * also invalidates the review.
         */
        void show() {
            final var application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(this);
            final ViewTreeObserver.OnWindowFocusChangeListener focus = hasFocus -> {
                if (!hasFocus) invalidate();
            };
            sheet.dialog.setOnDismissListener(closed -> {
                sheet.content.getViewTreeObserver().removeOnWindowFocusChangeListener(focus);
                application.unregisterActivityLifecycleCallbacks(this);
                invalidate();
            });
            sheet.show();
            sheet.content.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
        }

        private boolean current() {
            final var window = sheet.dialog.getWindow();
            // All conditions must hold, including window focus, so an overlay or a switch to
            // another app makes the sheet stop acting.
            return sheet.dialog.isShowing()
                    && !activity.isDestroyed()
                    && !activity.isFinishing()
                    && body.isAttachedToWindow()
                    && window != null
                    && window.getDecorView().hasWindowFocus()
                    && selectedRevision == NativeWalletVault.walletSelectionRevision();
        }

        /**
         * `revealKey` false is the removal path that does not show the key. It fails early when
         * the sheet is not current, the warning is unchecked or the field is empty.
         */
        private void verify(boolean revealKey) {
            if (!current() || !acknowledgment.isChecked() || credential.length() == 0) {
                status.setText(
                        "Enter your " + (wallet.pin() ? "wallet PIN" : "wallet password")
                                + " and acknowledge the warning."
                );
                return;
            }
            hideKey();
            // Captures the generation, so a result that arrives after any invalidation is ignored.
            final var currentGeneration = ++generation;
            final var controls = new ArrayList<View>(List.of(credential, acknowledgment, review));
            if (continueWithoutKey != null) controls.add(continueWithoutKey);
            runKeyAction(
                    sheet,
                    credential,
                    controls,
                    status,
                    secret -> {
                        final NativeWalletVault.RemovalReview pendingRemoval;
                        final String exportedKey;
                        if (removing) {
                            pendingRemoval = vault.reviewRemoval(
                                    wallet,
                                    secret,
                                    revealKey,
                                    selectedRevision
                            );
                            exportedKey = null;
                        } else {
                            pendingRemoval = null;
                            final var seed = vault.unlock(wallet, secret);
                            try {
                                exportedKey = NativeWalletKeys.exportKey(seed);
                            } finally {
                                NativeWalletVault.wipe(seed);
                            }
                        }
                        final var privateKey = pendingRemoval != null
                                ? pendingRemoval.privateKey()
                                : exportedKey;
                        return () -> {
                            // Checked again on the UI thread, because focus or the acknowledgment
                            // may have changed while the job ran.
                            if (currentGeneration != generation
                                    || !current()
                                    || !acknowledgment.isChecked()) return;
                            if (privateKey != null) {
                                key.setText(privateKey);
                                revealed.setVisibility(View.VISIBLE);
                            }
                            if (pendingRemoval != null) {
                                approval = pendingRemoval.approval();
                                remove.setVisibility(View.VISIBLE);
                                review.setVisibility(View.GONE);
                                // Reached only when removing, so `continueWithoutKey` and `remove`
                                // exist.
                                continueWithoutKey.setVisibility(View.GONE);
                                credential.setEnabled(false);
                                status.setText("Wallet verified. Confirm removal when you are ready.");
                            }
                            // The revealed key and removal approval expire after 90 seconds.
                            sheet.content.removeCallbacks(expire);
                            sheet.content.postDelayed(expire, 90_000);
                        };
                    }
            );
        }

        /**
         * Consumes the approval: it is captured, then `invalidate` clears the field, so one
         * approval allows at most one removal attempt. A successful removal also drops the
         * wallet's recent recipients and redraws the list.
         */
        private void confirm() {
            if (!current() || approval == null || !acknowledgment.isChecked()) {
                expireReview();
                return;
            }
            final var authorization = approval;
            invalidate();
            try {
                vault.confirmRemoval(authorization);
                activity.getSharedPreferences(
                                "wallet-transfer-recipients",
                                Activity.MODE_PRIVATE
                        )
                        .edit()
                        .remove(wallet.address())
                        .apply();
                sheet.dialog.dismiss();
                parent.dialog.dismiss();
                list();
            } catch (NativeWalletVault.UserError error) {
                status.setText(error.getMessage());
            }
        }

        private void hideKey() {
            key.setText("");
            revealed.setVisibility(View.GONE);
        }

        private void expireReview() {
            invalidate();
            status.setText("Verification expired. Enter your wallet credential again.");
        }

        /**
         * Re-enables the credential only if an approval had locked it.
         */
        private void invalidate() {
            generation++;
            final var hadApproval = approval != null;
            approval = null;
            sheet.content.removeCallbacks(expire);
            hideKey();
            credential.setText("");
            if (remove != null) {
                remove.setVisibility(View.GONE);
                review.setVisibility(View.VISIBLE);
                continueWithoutKey.setVisibility(View.VISIBLE);
                if (hadApproval) credential.setEnabled(true);
            }
            status.setText("");
        }

        @Override public void onActivityPaused(Activity paused) {
            // Pausing the activity hides any shown key and drops any pending approval.
            if (paused == activity) invalidate();
        }

        @Override public void onActivityDestroyed(Activity destroyed) {
            // Dismissing the sheet here runs its dismiss listener, which unregisters these
            // callbacks.
            if (destroyed == activity && sheet.dialog.isShowing()) sheet.dialog.dismiss();
        }

        @Override public void onActivityCreated(Activity created, Bundle state) {
        }

        @Override public void onActivityStarted(Activity started) {
        }

        @Override public void onActivityResumed(Activity resumed) {
        }

        @Override public void onActivityStopped(Activity stopped) {
        }

        @Override public void onActivitySaveInstanceState(Activity saved, Bundle state) {
        }
    }

    /**
     * Copies the field's text into a new `char` array without building a `String`, so the caller
     * can zero it.
     */
    private static char[] read(EditText input) {
        final var editable = input.getText();
        final var secret = new char[editable.length()];
        editable.getChars(0, secret.length, secret, 0);
        return secret;
    }

    private TextView text(String value) {
        final var view = new TextView(activity);
        view.setText(value);
        return view;
    }

    private void copy(String value, boolean secret) {
        final var manager = (ClipboardManager) activity
                .getSystemService(Activity.CLIPBOARD_SERVICE);
        final var clip = ClipData.newPlainText(
                secret ? "Private key" : "Wallet address", value);
        // Secret clips carry Android's `IS_SENSITIVE` extra, so the system can hide them in
        // clipboard previews.
        if (secret) {
            final var extras = new PersistableBundle();
            extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
            clip.getDescription().setExtras(extras);
        }
        manager.setPrimaryClip(clip);
    }

    private void message(String value) {
        Toast.makeText(activity, value, Toast.LENGTH_SHORT).show();
    }
}
