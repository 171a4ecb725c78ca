/*
 * Bridges the web page and the on-device wallet store for swaps. inventoryScript builds a script
 * that hands the page SHA-256 hex tags of the saved wallet addresses and then fires an event. open
 * turns a swap deep link into the native swap sheet: it checks every query parameter and the saved
 * wallet on the calling thread, computes the decimal amount on a worker thread, then returns to
 * the UI thread to show the sheet.
 */
package fun.bigone.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

final class NativeWebWalletSwap {
    /**
     * Single-threaded, so work started by repeated links runs one task at a time; the same
     * executor is also handed to the swap sheet.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private static final BigInteger MAX_AMOUNT = new BigInteger("18446744073709551615");

    private NativeWebWalletSwap() {
    }

    static String inventoryScript(Context context) {
        JSONArray addresses = new JSONArray();
        try {
            // Only SHA-256 hashes of the saved addresses are exposed to the page.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (NativeWalletVault.Wallet wallet : new NativeWalletVault(context).wallets()) {
                StringBuilder tag = new StringBuilder(64);
                byte[] bytes = digest.digest(wallet.address().getBytes(StandardCharsets.UTF_8));
                for (byte value : bytes) {
                    // Masking turns the signed byte into 0..255, so each byte yields exactly two
                    // hex digits: byte -1 gives "ff" and 10 gives "0a". A 32-byte digest therefore
                    // gives a 64-character tag.
                    tag.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                addresses.put(tag.toString());
            }
        } catch (NoSuchAlgorithmException ignored) {
        }
        // The tags go into a page global, and the event lets page code react once they are set.
        return "window.bigOneNativeWallets=" + addresses + ";"
            + "window.dispatchEvent(new Event('bigone:native-wallets'));";
    }

    /**
     * True for the SOL mint or for any mint NativeTradeQuote.supports accepts; null is
     * always false.
     */
    private static boolean isSwapMint(String mint) {
        return mint != null && (NativeJupiterSwap.SOL.equals(mint)
            || NativeTradeQuote.supports(mint));
    }

    static void open(Activity activity, Uri uri) {
        String walletAddress = uri.getQueryParameter("wallet");
        String inputMint = uri.getQueryParameter("inputMint");
        String outputMint = uri.getQueryParameter("outputMint");
        String atomicAmount = uri.getQueryParameter("amount");
        String requestedSlippage = uri.getQueryParameter("slippageBps");
        // Order matters here, because isSwapMint rejects a null mint before inputMint.equals is
        // reached. The amount regex forbids leading zeros and allows up to 20 digits, which can
        // still exceed MAX_AMOUNT: "99999999999999999999" passes the regex but fails the
        // comparison. Slippage may be absent, but if present it must be one of four fixed values.
        if (walletAddress == null
            || !walletAddress.matches("[1-9A-HJ-NP-Za-km-z]{32,44}")
            || !isSwapMint(inputMint)
            || !isSwapMint(outputMint)
            || inputMint.equals(outputMint)
            || atomicAmount == null
            || !atomicAmount.matches("[1-9][0-9]{0,19}")
            || new BigInteger(atomicAmount).compareTo(MAX_AMOUNT) > 0
            || (requestedSlippage != null && !requestedSlippage.matches("50|100|300|500"))) {
            Toast.makeText(activity, "Review the swap amount and try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        NativeWalletVault vault = new NativeWalletVault(activity);
        // Checked here for quick feedback and checked again on the UI thread, since the wallet may
        // be removed while the worker runs.
        if (vault.wallets().stream().noneMatch(saved -> saved.address().equals(walletAddress))) {
            Toast.makeText(activity, "Import this wallet in Wallet mode before trading.", Toast.LENGTH_SHORT).show();
            return;
        }
        // An absent slippage is passed on as 0.
        int slippageBps = requestedSlippage == null ? 0 : Integer.parseInt(requestedSlippage);
        // Captured before the background step and compared afterwards, so a sign-out or account
        // switch in between drops the result without showing anything.
        String sessionCookie = NativeApi.currentWebSessionCookie();
        WORK.execute(() -> {
            try {
                int decimals = NativeTradeQuote.decimals(inputMint);
                // The atomic amount is scaled by the token's decimals, so "1500000" with 6
                // decimals becomes "1.500000". toPlainString avoids exponent notation.
                String uiAmount = new BigDecimal(new BigInteger(atomicAmount), decimals).toPlainString();
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()
                        || !Objects.equals(sessionCookie, NativeApi.currentWebSessionCookie())) {
                        return;
                    }
                    for (NativeWalletVault.Wallet wallet : vault.wallets()) {
                        if (walletAddress.equals(wallet.address())) {
                            NativeWalletSwap.showFromBigOne(
                                activity, WORK, wallet, inputMint, outputMint, uiAmount, slippageBps);
                            return;
                        }
                    }
                    Toast.makeText(activity, "This wallet is no longer saved on this device.", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception failure) {
                activity.runOnUiThread(() -> Toast.makeText(
                    activity, "The input token could not be verified. Try again in Wallet mode.",
                    Toast.LENGTH_LONG).show());
            }
        });
    }
}
