/*
 * Runs a pass purchase in phases. start() checks the account and, off the UI thread, prepare()
 * fetches a quote and terms, cross-checks them, builds the payment message and simulates it.
 * reviewDialog() shows the totals and collects either a local wallet PIN or an external wallet
 * approval. Both signing paths revalidate through validateBeforeSigning(), then broadcast()
 * commits a per-account receipt before sending. check() later asks the server about the stored
 * signature and clears the receipt only after a mint, an on-chain failure, or expiry with
 * no trace on chain. active() gates every step, so a changed account or a closing activity stops
 * the flow.
 */
package fun.bigone.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient;
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationIntentCreator;
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationScenario;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buys a BIG Pass with a Solana payment signed by a local or external wallet
 * and keeps a receipt per account until the server confirms the payment.
 */
final class NativePassPurchase {
    private static final String API = "/api/pass";
    /**
     * Genesis hash that requireMainnet() compares with the RPC's getGenesisHash answer before
     * quoting and before every signature.
     */
    private static final String MAINNET_GENESIS =
        "5eykt4UsFv8P8NJdTREpY1vzqKqZKvdpKuc147dw2N9d";
    /**
     * Static, so every instance shares it. It guards receipt writes in broadcast(),
     * compare-and-delete in clear(), and the abort flag set when an external-wallet dialog closes,
     * so an abort and a receipt commit cannot interleave.
     */
    private static final Object RECEIPT_LOCK = new Object();

    private final Activity activity;
    private final Executor network;
    /**
     * Consulted by active(). Once it returns false, every pending callback stops before showing UI
     * or storing a receipt.
     */
    private final BooleanSupplier current;
    /**
     * Run on the UI thread after check() shows its result, and after a failed local submit that
     * still left a receipt.
     */
    private final Runnable refresh;
    /**
     * Holds one JSON receipt per account id with signature, token and expires. While an entry
     * exists, start() only rechecks it and prepare() refuses a new payment.
     */
    private final SharedPreferences receipts;
    /**
     * Set when start() hands work to the network thread. Cleared on failure, when the account
     * changes before review, or when the review dialog is dismissed, so overlapping reviews are
     * blocked.
     */
    private boolean preparing;

    NativePassPurchase(
        Activity activity,
        Executor network,
        BooleanSupplier current,
        Runnable refresh
    ) {
        this.activity = activity;
        this.network = network;
        this.current = current;
        this.refresh = refresh;
        receipts = activity.getSharedPreferences(
            "bigone-pass-payments-v1",
            Context.MODE_PRIVATE
        );
    }

    /**
     * A stored receipt means an earlier payment may still land, so it is rechecked instead of
     * building a new one. The type must be 1 to 40 lowercase letters, digits, underscores or
     * hyphens: "gold_2" proceeds, while "Gold" returns silently.
     */
    void start(String type, String packageTitle) {
        String account = NativeAccount.accountId();
        if (account == null || preparing || !active(account) ||
            !type.matches("[a-z0-9_-]{1,40}")) return;
        if (receipts.contains(account)) {
            check(account);
            return;
        }
        preparing = true;
        network.execute(() -> {
            try {
                Review review = prepare(account, type);
                activity.runOnUiThread(() -> {
                    // Re-checks the account after the network round trip because the user may have
                    // switched meanwhile. Otherwise preparing is reset so a later start() is not
                    // blocked.
                    if (active(account)) reviewDialog(
                        account,
                        packageTitle,
                        review
                    );
                    else preparing = false;
                });
            } catch (Exception exception) {
                // Only UserError messages are shown verbatim. Any other failure, including JSON or
                // RPC errors, gets a fixed generic message.
                notice(account, exception instanceof
                    NativeWalletVault.UserError ?
                    exception.getMessage() :
                    "Could not prepare this BIG Pass payment.");
                activity.runOnUiThread(() -> preparing = false);
            }
        });
    }

    boolean pending(String account) {
        return account != null && receipts.contains(account);
    }

    /**
     * Talks to the relay twice, first for a quote and then for purchase terms, and requires the
     * terms to echo the quote. It then builds the message against a fresh blockhash, prices it,
     * checks the payer's balance and simulates it unsigned.
     */
    private Review prepare(String account, String type) throws Exception {
        if (!active(account) || pending(account)) throw new
            IOException("Purchase already pending");
        requireMainnet();
        JSONObject quote = NativeAccount.requestFor(
            account,
            API + "?nativePayment=1",
            null
        );
        String payer = quote.getString("payer");
        // Null when the payer is not one of the local vault wallets; reviewDialog() then takes the
        // external-wallet path.
        NativeWalletVault.Wallet wallet = new NativeWalletVault(activity)
            .wallets().stream()
            .filter(candidate -> payer.equals(candidate.address()))
            .findFirst()
            .orElse(null);
        String treasury = quote.getString("treasury");
        String minter = quote.getString("minter");
        long price = quote.getLong("mintLamports");
        // The mint fee must be exactly 4,000,000 lamports (0.004 SOL). Any other quote aborts
        // before terms are requested.
        if (price != 4_000_000L) throw new IOException("Unexpected mint fee");
        // Checked again because the quote request may have taken long enough for the account to
        // change.
        if (!active(account)) throw new IOException("Account changed");
        JSONObject terms = NativeAccount.requestFor(
            account,
            API,
            new JSONObject()
                .put("action", "native-buy")
                .put("type", type)
        );
        JSONObject nativePayment = terms.getJSONObject("nativePayment");
        String memo = nativePayment.getString("memo");
        String token = terms.getString("token");
        long value = nativePayment.getLong("treasuryLamports");
        // Every field must match the quote, and the total must equal treasury plus mint:
        // 50,000,000 + 4,000,000 must equal a lamports value of 54,000,000. addExact throws on
        // overflow, which also ends prepare(). The token is a segment, a dot, then exactly 43
        // URL-safe characters, at most 2048 long.
        if (!type.equals(terms.getString("type")) ||
            !payer.equals(nativePayment.getString("payer")) ||
            !treasury.equals(nativePayment.getString("treasury")) ||
            !minter.equals(nativePayment.getString("minter")) ||
            nativePayment.getLong("mintLamports") != price ||
            value <= 0 ||
            Math.addExact(value, price) != terms.getLong("lamports") ||
            !memo.startsWith("bigfans:sbt:native:" + minter + ":") ||
            token.length() > 2048 ||
            !token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]{43}")) {
            throw new IOException("Payment terms changed");
        }

        // The blockhash's lastValidBlockHeight becomes the review expiry that
        // validateBeforeSigning() and expiredWithoutPayment() compare against.
        JSONObject blockhash = (JSONObject)NativeApi.rpc(
            "getLatestBlockhash",
            new JSONArray().put(commitment("confirmed"))
        );
        JSONObject latest = blockhash.getJSONObject("value");
        long expires = latest.getLong("lastValidBlockHeight");
        byte[] message = NativePassMessage.build(
            address(payer),
            address(treasury),
            address(minter),
            address(latest.getString("blockhash")),
            address("MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr"),
            value,
            price,
            memo
        );
        long fee = fee(message);
        long balance = NativeApi.solBalance(payer);
        // Compared by subtraction so large values cannot overflow. Example: balance 60,000,000,
        // fee 5,000, price 4,000,000 leaves 55,995,000, which covers a value of 50,000,000; a
        // value of 56,000,000 would fail.
        if (expires <= 0 || fee > balance || price > balance - fee ||
            value > balance - fee - price) {
            throw new NativeWalletVault.UserError(
                "Not enough SOL for the pass, mint cost, and network fee."
            );
        }
        // A zeroed 64-byte signature stands in the signature slot. Combined with sigVerify false,
        // this lets the RPC simulate the transaction before anything is signed.
        byte[] unsigned = NativePassMessage.transaction(
            new byte[64],
            message
        );
        JSONObject simulation = ((JSONObject)NativeApi.rpc(
            "simulateTransaction",
            new JSONArray().put(Base64.encodeToString(unsigned, Base64.NO_WRAP))
                .put(commitment("confirmed")
                    .put("encoding", "base64")
                    .put("sigVerify", false))
        )).getJSONObject("value");
        // The simulation succeeds only when an err key is present and null. A missing err key is
        // treated as a rejection.
        if (simulation.has("err") && simulation.isNull("err")) return new Review(
            payer,
            wallet,
            token,
            message,
            fee,
            expires,
            treasury,
            minter,
            value,
            price,
            memo
        );
        throw new IOException("Payment simulation was rejected");
    }

    /**
     * The positive button's listener is attached after show() through getButton(), so clicks do
     * not auto-dismiss the dialog. The code closes it explicitly on success or when the account
     * changes.
     */
    private void reviewDialog(
        String account,
        String packageTitle,
        Review review
    ) {
        boolean external = review.wallet() == null;
        EditText pinField = new EditText(activity);
        if (!external) {
            pinField.setSingleLine(true);
            // PIN wallets get a numeric password field capped at 6 digits; other wallets get a
            // text password field capped at 128 characters.
            pinField.setInputType(review.wallet().pin() ?
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD :
                InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pinField.setHint(review.wallet().pin() ?
                "Wallet PIN" : "Wallet password");
            pinField.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(review.wallet().pin() ? 6 : 128)
            });
        }
        // Example total: price 50,000,000, mint cost 4,000,000 and fee 5,000 sum to 54,005,000
        // lamports, shown as "0.054005 SOL".
        String details = packageTitle + "\n\nPayer: " + review.payer() +
            "\n\nTreasury: " + review.treasury() +
            "\nPrice: " + sol(review.price()) +
            "\n\nMinter: " + review.minter() +
            "\nMint cost: " + sol(review.mintCost()) +
            "\nNetwork fee: " + sol(review.fee()) +
            "\nTotal: " + sol(Math.addExact(
                Math.addExact(review.price(), review.mintCost()),
                review.fee()
            )) +
            "\n\nMemo: " + review.memo();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle("Review BIG Pass purchase")
            .setMessage(external ? details +
                "\n\nChoose the payer address in your Solana wallet." :
                details)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(external ? "Approve in wallet" : "Pay and mint",
                null);
        if (!external) builder.setView(pinField);
        AlertDialog dialog = builder.show();
        // FLAG_SECURE keeps the dialog, including the typed PIN, out of screenshots and screen
        // recordings.
        if (dialog.getWindow() != null) dialog.getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SECURE
        );
        // Any dismissal, after success, failure or cancel, releases the preparing guard.
        // approveInExternalWallet() replaces this listener with one that also aborts.
        dialog.setOnDismissListener(closing -> preparing = false);
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirm.setOnClickListener(click -> {
            if (!active(account)) {
                dialog.dismiss();
                return;
            }
            if (external) {
                approveInExternalWallet(account, review, dialog, confirm);
                return;
            }
            // The PIN is copied into a char array rather than a String so it can be zeroed in the
            // finally block. The field is cleared immediately.
            char[] pin = new char[pinField.length()];
            pinField.getText().getChars(0, pin.length, pin, 0);
            pinField.setText("");
            // Confirm, cancel and back are all disabled while signing, so the dialog cannot be
            // closed or resubmitted mid-submit.
            confirm.setEnabled(false);
            dialog.setCancelable(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            network.execute(() -> {
                try {
                    submit(account, review, pin);
                    activity.runOnUiThread(() -> {
                        if (!activity.isDestroyed()) dialog.dismiss();
                    });
                    // check() queues its own network task, so it is safe to call from this
                    // background thread.
                    check(account);
                } catch (Exception exception) {
                    activity.runOnUiThread(() -> {
                        if (!active(account)) {
                            if (!activity.isDestroyed()) dialog.dismiss();
                            return;
                        }
                        pinField.setError(exception instanceof
                            NativeWalletVault.UserError ? exception.getMessage() :
                            "Could not submit. Check the pending payment before trying again.");
                        dialog.setCancelable(true);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        // If broadcast() already stored a receipt, retry stays disabled and
                        // refresh lets the screen show the pending payment. Otherwise the user may
                        // correct the PIN and retry.
                        confirm.setEnabled(!pending(account));
                        if (pending(account)) refresh.run();
                    });
                } finally {
                    Arrays.fill(pin, '\0');
                }
            });
        });
    }

    /**
     * Runs before every signature. The review counts as expired within 2 blocks of its expiry:
     * with expires 1,000, a height of 998 is rejected and 997 passes. The fee is recomputed and
     * must equal the reviewed fee so the displayed total still holds.
     */
    private void validateBeforeSigning(
        String account,
        Review review
    ) throws Exception {
        if (!active(account) || pending(account)) throw new
            IOException("Account or payment changed");
        requireMainnet();
        long currentBlock = ((Number)NativeApi.rpc(
            "getBlockHeight",
            new JSONArray().put(commitment("confirmed"))
        )).longValue();
        if (currentBlock <= 0 ||
            currentBlock >= review.expires() - 2 ||
            fee(review.message()) != review.fee()) {
            throw new NativeWalletVault.UserError(
                "Payment review expired. Start a new review."
            );
        }
        // Ask the server to accept the reviewed terms again before signing.
        NativeAccount.requestFor(
            account,
            API,
            new JSONObject().put("action", "native-review")
                .put("token", review.token())
        );
        // The relay round trip may outlast an account switch, so the account is checked once more.
        if (!active(account)) throw new IOException("Account changed");
    }

    /**
     * An RPC reporting a different genesis hash, or failing to answer, aborts the operation.
     */
    private void requireMainnet() throws Exception {
        if (!MAINNET_GENESIS.equals(NativeApi.rpc(
            "getGenesisHash",
            new JSONArray()
        ))) throw new IOException("The Solana network could not be verified.");
    }

    /**
     * The unlocked key is wiped in the finally block whether address verification or signing
     * fails. The derived address must equal the reviewed payer. The broadcast supplier always
     * returns false because the local path has no abort signal.
     */
    private void submit(String account, Review review, char[] pin)
        throws Exception {
        validateBeforeSigning(account, review);
        byte[] key = new NativeWalletVault(activity)
            .unlock(review.wallet(), pin);
        byte[] signature;
        try {
            if (!review.wallet().address().equals(
                NativeWalletKeys.address(key)
            ) || !active(account)) throw new IOException("Wallet changed");
            signature = NativeWalletKeys.sign(key, review.message());
        } finally {
            NativeWalletVault.wipe(key);
        }
        broadcast(account, review, signature, () -> false);
    }

    private void approveInExternalWallet(
        String account,
        Review review,
        AlertDialog dialog,
        Button confirm
    ) {
        confirm.setEnabled(false);
        // The 90,000 ms value is passed to the wallet session scenario. The later get() waits
        // bound each step on their own: 35 seconds to connect, 90 seconds each to authorize and
        // sign.
        LocalAssociationScenario scenario =
            new LocalAssociationScenario(90_000);
        AtomicBoolean aborted = new AtomicBoolean();
        // Replaces the preparing-only listener. Closing the dialog now also sets aborted under
        // RECEIPT_LOCK and closes the session, so a broadcast that has not yet committed its
        // receipt will refuse to.
        dialog.setOnDismissListener(ignored -> {
            preparing = false;
            synchronized (RECEIPT_LOCK) {
                aborted.set(true);
            }
            scenario.close();
        });
        try {
            // The association intent is started with no endpoint prefix. If no wallet can handle
            // it, the session is closed and the button re-enabled.
            activity.startActivity(LocalAssociationIntentCreator
                .createAssociationIntent(
                    null,
                    scenario.getPort(),
                    scenario.getSession()
                ));
        } catch (Exception exception) {
            scenario.close();
            confirm.setEnabled(true);
            notice(account, "A compatible Solana wallet could not be opened.");
            return;
        }
        network.execute(() -> {
            try {
                byte[] payer = address(review.payer());
                MobileWalletAdapterClient client = scenario.start()
                    .get(35, TimeUnit.SECONDS);
                MobileWalletAdapterClient.AuthorizationResult authorization =
                    client.authorize(
                        Uri.parse("https://app.example"),
                        Uri.parse("favicon-64.png"),
                        "BigOne",
                        "solana:mainnet",
                        null,
                        null,
                        null,
                        null
                    ).get(90, TimeUnit.SECONDS);
                // The wallet must authorize exactly one account, and its public key must equal the
                // reviewed payer's decoded address byte for byte.
                if (authorization.accounts.length != 1 ||
                    !MessageDigest.isEqual(
                        payer,
                        authorization.accounts[0].publicKey
                    )) throw new IOException("Unexpected wallet");
                // Revalidated after authorization because the user may spend up to 90 seconds in
                // the wallet.
                validateBeforeSigning(account, review);
                if (aborted.get()) throw new
                    IOException("Approval cancelled");
                byte[] unsigned = NativePassMessage.transaction(
                    new byte[64],
                    review.message()
                );
                MobileWalletAdapterClient.SignPayloadsResult signed =
                    client.signTransactions(new byte[][] {unsigned})
                        .get(90, TimeUnit.SECONDS);
                // The returned transaction must be as long as the unsigned one and start with a
                // signature count of 1. Bytes 1 to 64 are then the signature and the remainder is
                // the message the wallet signed.
                if (signed.signedPayloads.length != 1 ||
                    signed.signedPayloads[0].length != unsigned.length ||
                    signed.signedPayloads[0][0] != 1) {
                    throw new IOException("Unexpected signed transaction");
                }
                byte[] signature = Arrays.copyOfRange(
                    signed.signedPayloads[0],
                    1,
                    65
                );
                // The reviewed message and the message bytes the wallet returned are both handed
                // to validSignature. A false result is reported as the wallet altering the
                // reviewed payment.
                if (!NativeExternalWallet.validSignature(
                    payer,
                    review.message(),
                    payer,
                    Arrays.copyOfRange(
                        signed.signedPayloads[0],
                        65,
                        signed.signedPayloads[0].length
                    ),
                    signature
                )) throw new IOException(
                    "Wallet changed the reviewed payment"
                );
                // Validated a third time just before sending. aborted::get is passed so
                // broadcast() re-reads the flag under the lock.
                validateBeforeSigning(account, review);
                if (aborted.get()) throw new
                    IOException("Approval cancelled");
                broadcast(account, review, signature, aborted::get);
                activity.runOnUiThread(() -> {
                    if (!activity.isDestroyed()) dialog.dismiss();
                });
                check(account);
            } catch (Exception exception) {
                // Every external failure, including timeouts, cancellation and expiry, gets this
                // one message.
                notice(account, "The external wallet did not approve this exact payment. Check the payer and try again.");
                activity.runOnUiThread(() -> {
                    if (active(account) && dialog.isShowing()) {
                        // Retry stays disabled once a receipt exists, because a signature may
                        // already be in flight.
                        confirm.setEnabled(!pending(account));
                    }
                });
            } finally {
                scenario.close();
            }
        });
    }

    /**
     * The receipt is committed synchronously under RECEIPT_LOCK before the transaction is sent. A
     * crash or lost response therefore still leaves a signature for check() to reconcile. Sending
     * uses preflight at confirmed commitment and maxRetries 0.
     */
    private void broadcast(
        String account,
        Review review,
        byte[] signature,
        BooleanSupplier aborted
    ) throws Exception {
        String id = NativeWalletKeys.encode(signature);
        byte[] transaction = NativePassMessage.transaction(
            signature,
            review.message()
        );
        JSONObject receipt = new JSONObject()
            .put("signature", id)
            .put("token", review.token())
            .put("expires", review.expires());
        synchronized (RECEIPT_LOCK) {
            // The abort flag, the account, an existing receipt and a failed commit() all block
            // sending. In each case no transaction leaves the device without a stored receipt.
            if (aborted.getAsBoolean() || !active(account) || pending(account) ||
                !receipts.edit()
                    .putString(account, receipt.toString())
                    .commit()) throw new IOException(
                "Could not retain a payment receipt"
            );
        }
        try {
            NativeApi.rpc(
                "sendTransaction",
                new JSONArray().put(Base64.encodeToString(
                        transaction,
                        Base64.NO_WRAP
                    ))
                    .put(new JSONObject().put("encoding", "base64")
                        .put("preflightCommitment", "confirmed")
                        .put("skipPreflight", false)
                        .put("maxRetries", 0))
            );
        } catch (Exception ignored) {
            // The stored receipt is reconciled later by check().
        } finally {
            // The serialized signed transaction is zeroed after the send attempt, whether it
            // succeeded or not.
            Arrays.fill(transaction, (byte)0);
        }
    }

    /**
     * Runs on the network executor. The default message stands whenever the status stays pending,
     * is unknown, or any request throws.
     */
    void check(String account) {
        if (!active(account)) return;
        network.execute(() -> {
            String result = "Payment is being checked. Keep this receipt and try Check BIG Pass payment again.";
            try {
                String stored = receipts.getString(account, null);
                if (stored == null) return;
                JSONObject receipt = new JSONObject(stored);
                String signature = receipt.getString("signature");
                JSONObject status;
                try {
                    status = NativeAccount.requestFor(
                        account,
                        API,
                        new JSONObject()
                            .put("action", "confirm")
                            .put("signature", signature)
                            .put("token", receipt.getString("token"))
                    );
                } catch (Exception relayError) {
                    // A relay failure clears the receipt only when the chain reports a finalized
                    // error for the signature. Otherwise the error is rethrown and the receipt is
                    // kept.
                    if (!finalizedFailure(signature)) throw relayError;
                    clear(account, stored);
                    status = new JSONObject()
                        .put("status", "failed-on-chain");
                }
                String confirmed = status.getString("status");
                // A minted or failed-on-chain status clears the receipt on a successful relay
                // answer, so another review can start.
                if ("minted".equals(confirmed)) {
                    clear(account, stored);
                    result = "Your BIG Pass was minted.";
                } else if ("failed-on-chain".equals(confirmed)) {
                    clear(account, stored);
                    result = "The payment failed on-chain. The network may still charge a fee.";
                } else if ("pending".equals(confirmed) &&
                    expiredWithoutPayment(
                        signature,
                        receipt.getLong("expires")
                    )) {
                    clear(account, stored);
                    result = "The payment expired without landing. You can start another review.";
                }
            } catch (Exception ignored) {
                // Keep the receipt so a temporary relay or RPC failure never
                // discards a purchase that may still be finalizing.
            }
            // Copied into a final local so the UI lambda can capture the last assigned message.
            String finalResult = result;
            activity.runOnUiThread(() -> {
                if (!active(account)) return;
                Toast.makeText(
                    activity,
                    finalResult,
                    Toast.LENGTH_LONG
                ).show();
                refresh.run();
            });
        });
    }

    /**
     * Returns false until the finalized height passes the stored expiry: with expires 1,000, a
     * height of 1,000 returns false and 1,001 goes on to query the signature.
     */
    private boolean expiredWithoutPayment(
        String signature,
        long expiresAt
    ) throws Exception {
        long finalized = ((Number)NativeApi.rpc(
            "getBlockHeight",
            new JSONArray().put(commitment("finalized"))
        )).longValue();
        if (finalized <= expiresAt) return false;
        // Treat it as expired only when chain history also reports the
        // signature as never seen.
        JSONArray statuses = signatureStatus(signature);
        // The value array has one slot per queried signature. A single null slot means the
        // signature was never seen, even with transaction history searched.
        return statuses.length() == 1 && statuses.isNull(0);
    }

    /**
     * Only a finalized status with a non-null err counts. Confirmed failures, successes and
     * unknown signatures all return false.
     */
    private boolean finalizedFailure(String signature) throws Exception {
        JSONObject status = signatureStatus(signature).optJSONObject(0);
        return status != null &&
            "finalized".equals(status.optString("confirmationStatus")) &&
            status.has("err") &&
            !status.isNull("err");
    }

    private JSONArray signatureStatus(String signature) throws Exception {
        return ((JSONObject)NativeApi.rpc(
            "getSignatureStatuses",
            new JSONArray()
                .put(new JSONArray().put(signature))
                .put(new JSONObject().put("searchTransactionHistory", true))
        )).getJSONArray("value");
    }

    private void clear(String account, String expected) {
        // Compare-and-delete under the lock so an old receipt never removes
        // a newer one for the same account.
        synchronized (RECEIPT_LOCK) {
            if (expected.equals(receipts.getString(account, null))) {
                receipts.edit().remove(account).commit();
            }
        }
    }

    /**
     * The supplier must still report current, the activity must not be finishing or destroyed, and
     * the signed-in account id must still equal the one the flow started with.
     */
    private boolean active(String account) {
        return current.getAsBoolean() && !activity.isFinishing() &&
            !activity.isDestroyed() && account.equals(NativeAccount.accountId());
    }

    /**
     * Posts to the UI thread and drops the toast if the account is no longer active by then.
     */
    private void notice(String account, String message) {
        activity.runOnUiThread(() -> {
            if (active(account)) Toast.makeText(
                activity,
                message,
                Toast.LENGTH_LONG
            ).show();
        });
    }

    private static JSONObject commitment(String value) throws Exception {
        return new JSONObject().put("commitment", value);
    }

    /**
     * Prices the exact message at confirmed commitment. A fee of zero or above 100,000 lamports
     * aborts. A null value, as returned for an unknown blockhash, fails in getLong.
     */
    private static long fee(byte[] message) throws Exception {
        long value = ((JSONObject)NativeApi.rpc(
            "getFeeForMessage",
            new JSONArray()
                .put(Base64.encodeToString(message, Base64.NO_WRAP))
                .put(commitment("confirmed"))
        )).getLong("value");
        if (value <= 0 || value > 100_000) throw new
            IOException("Unexpected network fee");
        return value;
    }

    private static byte[] address(String text) {
        return NativeWalletKeys.decodeAddress(text);
    }

    /**
     * Treats lamports as nine-decimal SOL: 4,000,000 becomes "0.004 SOL" after trailing zeros are
     * stripped. toPlainString keeps 1,000 as "0.000001" rather than exponent form.
     */
    private static String sol(long lamports) {
        return BigDecimal.valueOf(lamports, 9)
            .stripTrailingZeros()
            .toPlainString() + " SOL";
    }

    /**
     * price holds the treasury lamports and mintCost holds the quoted mint fee, matching the order
     * prepare() passes them. message is the exact unsigned message both signing paths sign, and
     * fee and expires are re-checked against it.
     */
    private record Review(
        String payer,
        NativeWalletVault.Wallet wallet,
        String token,
        byte[] message,
        long fee,
        long expires,
        String treasury,
        String minter,
        long price,
        long mintCost,
        String memo
    ) {}
}
