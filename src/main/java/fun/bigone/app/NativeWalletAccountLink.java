/*
 * Links a Solana wallet address to the BigOne account behind the current web session by having the
 * wallet sign a one-time message. prepare reads the account's linked state into an Operation for
 * the caller to show. link re-reads that state, fetches a server nonce and token, builds the
 * message, signs it through the given Signer and posts it for verification. Every server step goes
 * through session, which throws a UserError once the web session cookie differs from the one the
 * operation started with, so a sign-out or account switch mid-flow aborts instead of linking
 * elsewhere.
 */
package fun.bigone.app;

import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWalletAccountLink {
    private NativeWalletAccountLink() {}

    static Operation prepare(String wallet) throws Exception {
        // Binds the operation to whatever web session cookie is current at this moment.
        return prepare(wallet, NativeApi.currentWebSessionCookie());
    }

    static Operation prepare(String wallet, String webCookie) throws Exception {
        return inspect(webCookie, wallet);
    }

    /**
     * A wallet counts as linked when it is the account's main address or appears in the wallets
     * list. A failed reply, a virtual account, a malformed account address or a missing list is
     * reported as needing the main wallet confirmed.
     */
    private static Operation inspect(String webCookie, String wallet) throws Exception {
        if (!isAddress(wallet)) {
            throw new NativeWalletVault.UserError("This wallet address is invalid.");
        }
        NativeApi.Session session = session(webCookie);
        JSONObject linked = session.request("/api/account/linked", null);
        String account = linked.optString("account");
        JSONArray wallets = linked.optJSONArray("wallets");
        if (!linked.optBoolean("ok") || linked.optBoolean("virtual") ||
                !isAddress(account) || wallets == null) {
            throw new NativeWalletVault.UserError("Confirm your main wallet in BigOne first.");
        }
        boolean alreadyLinked = account.equals(wallet);
        for (int index = 0; !alreadyLinked && index < wallets.length(); index++) {
            JSONObject row = wallets.optJSONObject(index);
            alreadyLinked = row != null && wallet.equals(row.optString("wallet"));
        }
        // Called for its check only: a session that changed while the request was in flight is not
        // captured in the Operation.
        session(webCookie);
        // atLimit is set once the list length reaches max, which defaults to 5, e.g. 5 wallets
        // with max 5 is at the limit.
        return new Operation(webCookie, account, wallet, alreadyLinked,
                linked.optBoolean("canLink"),
                wallets.length() >= linked.optInt("max", 5));
    }

    /**
     * Ignores the prepared Operation's flags: it inspects afresh, keeps only the cookie, wallet
     * and account from it, and aborts if the session now belongs to another account. A wallet
     * already linked returns without signing anything.
     */
    static void link(Operation operation, NativeAccount.Signer signer) throws Exception {
        Operation current = inspect(operation.cookie, operation.wallet);
        if (!current.account.equals(operation.account)) {
            throw new NativeWalletVault.UserError("Your BigOne account changed.");
        }
        if (current.linked) {
            return;
        }
        if (!current.canLink) {
            throw new NativeWalletVault.UserError(
                    "Confirm the main wallet in this BigOne account before retrying.");
        }
        if (current.atLimit) {
            throw new NativeWalletVault.UserError("Your BigOne account has reached its linked wallet limit.");
        }
        JSONObject challenge = session(current.cookie).request("/api/auth/nonce", null);
        String nonce = challenge.optString("nonce");
        String token = challenge.optString("token");
        // The nonce must be 32 lowercase hex characters and the token non-empty and at most 4096
        // characters before anything is signed.
        if (!nonce.matches("[a-f0-9]{32}") || token.isEmpty() || token.length() > 4096) {
            throw new NativeWalletVault.UserError(
                    "BigOne could not verify a fresh wallet link request.");
        }
        // The message names the backend host, wallet, action, account, nonce and a UTC millisecond
        // timestamp; the same text is posted with the signature, so verify sees exactly the signed
        // bytes.
        String host = URI.create(NativeBackend.origin()).getHost();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        String message = host + " wants you to sign in with your Solana wallet.\n\n" +
                "Wallet: " + current.wallet + "\nAction: link\nAccount: " + current.account +
                "\nNonce: " + nonce + "\nIssued: " + time.format(new Date()) +
                "\n\nSigning does not send a transaction or give access to your funds.";
        // Last session check right before the signer runs, so nothing is signed for a session that
        // has already changed.
        session(current.cookie);
        byte[] signature = signer.sign(message.getBytes(StandardCharsets.UTF_8));
        try {
            // Inside try, so the signature bytes are zeroed in finally even when this check or the
            // verify request throws.
            if (signature.length != 64) {
                throw new NativeWalletVault.UserError("Could not sign the wallet link request.");
            }
            JSONObject result = session(current.cookie).request("/api/auth/verify", new JSONObject()
                    .put("wallet", current.wallet)
                    .put("message", message)
                    .put("token", token)
                    .put("intent", "add")
                    .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP)));
            // Success needs ok, the same account and a linked status of added. Known errors map to
            // specific messages; for anything else the link state is re-read, so a link that
            // landed despite an unclear reply still counts as done.
            JSONObject linked = result.optJSONObject("linked");
            if (!result.optBoolean("ok") || !current.account.equals(result.optString("account")) ||
                    linked == null || !"added".equals(linked.optString("status"))) {
                String error = linked == null ? "" : linked.optString("error");
                if ("wallet_has_account".equals(error) || "linked_elsewhere".equals(error)) {
                    throw new NativeWalletVault.UserError("This wallet belongs to a different BigOne account.");
                }
                if ("wallet_cap".equals(error)) {
                    throw new NativeWalletVault.UserError("Your BigOne account has reached its linked wallet limit.");
                }
                if (!inspect(current.cookie, current.wallet).linked) {
                    throw new NativeWalletVault.UserError(
                            "BigOne could not confirm the wallet link. Retry.");
                }
            }
        } finally {
            Arrays.fill(signature, (byte) 0);
        }
    }

    /**
     * Returns the session for the expected cookie only while that cookie is still the current one;
     * a null session or a different current cookie throws.
     */
    private static NativeApi.Session session(String expected) throws NativeWalletVault.UserError {
        NativeApi.Session session = NativeApi.webSession(expected);
        if (session == null || !expected.equals(NativeApi.currentWebSessionCookie())) {
            throw new NativeWalletVault.UserError("Your BigOne account changed. Open Wallet settings again.");
        }
        return session;
    }

    private static boolean isAddress(String value) {
        // The same base58 shape check as the trade screen, with null treated as invalid.
        return value != null && value.matches("[1-9A-HJ-NP-Za-km-z]{32,44}");
    }

    /**
     * Snapshot of one inspect call; cookie is private, so only this class can reuse the session it
     * was taken under.
     */
    static final class Operation {
        private final String cookie;
        final String account;
        final String wallet;
        final boolean linked;
        final boolean canLink;
        final boolean atLimit;

        private Operation(String cookie, String account, String wallet, boolean linked,
                          boolean canLink, boolean atLimit) {
            this.cookie = cookie;
            this.account = account;
            this.wallet = wallet;
            this.linked = linked;
            this.canLink = canLink;
            this.atLimit = atLimit;
        }
    }
}
