/*
 * Removes a linked, non-main wallet from the signed-in BigOne account in two steps. prepare checks
 * the target against the account's current wallet list and captures the web session cookie in an
 * Operation. unlink then fetches a challenge, checks its message exactly, has the main wallet sign
 * it, and confirms that the link is gone. Every request first checks that the cookie still matches
 * the current session, so a sign-out or account switch stops the flow.
 */
package fun.bigone.app;

import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWalletLinkRemoval {
  private static final String PATH = "/api/account/wallets";

  private NativeWalletLinkRemoval() {}

  static Operation prepare(String target) throws Exception {
    if (!isWalletAddress(target)) throw userError("This wallet address is invalid.");
    String cookie = NativeApi.currentWebSessionCookie();
    JSONObject state = session(cookie).request(PATH, null);
    String main = state.optString("account");
    if (!isWalletAddress(main) || main.equals(target)
        || !linked(state.optJSONArray("wallets"), target)) {
      throw userError("This address is not a removable wallet on the current BigOne account.");
    }
    // Checks the cookie again after the request, so the Operation is not built from state fetched
    // under a different session.
    session(cookie);
    return new Operation(cookie, main, target);
  }

  static void unlink(Operation operation, NativeAccount.Signer signer) throws Exception {
    JSONObject challenge = session(operation.cookie).request(
        PATH,
        new JSONObject().put("action", "unlink-challenge").put("wallet", operation.target));
    String nonce = challenge.optString("challenge");
    String message = challenge.optString("message");
    String host = URI.create(NativeBackend.origin()).getHost();
    // The challenge must name the same main account, carry a nonce of 1 to 4096 characters, and
    // match the expected message before anything is signed.
    if (!operation.main.equals(challenge.optString("account")) || nonce.isEmpty()
        || nonce.length() > 4096 || !validMessage(
            message, host, operation.main, operation.target)) {
      throw userError("BigOne could not verify this wallet unlink request.");
    }
    // Checked again just before signing, so the key is not used if the session changed while the
    // challenge was being fetched.
    session(operation.cookie);
    byte[] signature = signer.sign(message.getBytes(StandardCharsets.UTF_8));
    try {
      if (signature.length != 64) {
        throw userError("The main wallet could not sign this unlink request.");
      }
      JSONObject result = session(operation.cookie).unlinkWallet(
          new JSONObject()
              .put("wallet", operation.target)
              .put("challenge", nonce)
              .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP)));
      // Removal counts as confirmed only if the reply is ok, names the same main account, includes
      // a wallet list, and that list no longer shows the target as a linked wallet.
      if (!result.optBoolean("ok") || !operation.main.equals(result.optString("account"))
          || result.optJSONArray("wallets") == null
          || linked(result.optJSONArray("wallets"), operation.target)) {
        throw userError("Wallet link removal could not be confirmed. Refresh your wallet list.");
      }
    } finally {
      // Wipes the signature on every path, including failures after signing.
      Arrays.fill(signature, (byte) 0);
    }
  }

  private static NativeApi.Session session(String cookie) throws Exception {
    if (cookie == null || !cookie.equals(NativeApi.currentWebSessionCookie())) {
      throw userError("Your BigOne session changed. Reopen the linked wallet from your profile.");
    }
    NativeApi.Session session = NativeApi.webSession(cookie);
    if (session == null) throw userError("Sign in to BigOne before removing a wallet link.");
    return session;
  }

  /**
   * Only entries that match the target and are not flagged main count, so the main wallet is never
   * treated as removable.
   */
  private static boolean linked(JSONArray wallets, String target) {
    if (wallets == null) return false;
    for (int index = 0; index < wallets.length(); index++) {
      JSONObject wallet = wallets.optJSONObject(index);
      if (wallet != null && target.equals(wallet.optString("wallet"))
          && !wallet.optBoolean("main")) {
        return true;
      }
    }
    return false;
  }

  static boolean validMessage(String message, String host, String main, String target) {
    if (host == null || message == null || message.length() > 1024 || !isWalletAddress(main)
        || !isWalletAddress(target) || main.equals(target)) {
      return false;
    }
    // The -1 limit keeps trailing empty strings, so a trailing newline makes ten lines and fails.
    // The nine lines are a host heading, a blank, action, account, wallet, nonce, a UTC timestamp
    // with milliseconds, a blank, and the fixed notice.
    String[] lines = message.split("\n", -1);
    return lines.length == 9
        && lines[0].equals(host + " requests removal of a linked Big One wallet.")
        && lines[1].isEmpty() && lines[2].equals("Action: unlink-wallet")
        && lines[3].equals("Account: " + main) && lines[4].equals("Wallet: " + target)
        && lines[5].matches("Nonce: [A-Za-z0-9_-]{16,128}")
        && lines[6].matches("Issued: [0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:"
            + "[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")
        && lines[7].isEmpty() && lines[8].equals(
            "This removes its account and public-profile links. "
                + "It does not delete the wallet, move funds, or erase recovery keys.");
  }

  private static boolean isWalletAddress(String value) {
    return value != null && value.matches("[1-9A-HJ-NP-Za-km-z]{32,44}");
  }

  private static NativeWalletVault.UserError userError(String message) {
    return new NativeWalletVault.UserError(message);
  }

  /**
   * Only prepare can create one; it carries the captured cookie and both addresses into unlink.
   */
  static final class Operation {
    private final String cookie;
    private final String main;
    private final String target;

    private Operation(String cookie, String main, String target) {
      this.cookie = cookie;
      this.main = main;
      this.target = target;
    }

    String mainWallet() {
      return main;
    }
  }
}
