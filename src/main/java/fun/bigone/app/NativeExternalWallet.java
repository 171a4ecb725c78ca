/*
 * Signs a user in with an external Solana wallet app over a Mobile Wallet Adapter local
 * association. open launches the wallet with the association's port and session; signIn then waits
 * for it, takes exactly one 32-byte account, and gives NativeAccount a callback that has the
 * wallet sign a challenge and checks the reply. The attempt id is shared by signIn and cancel.
 */
package fun.bigone.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient;
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationIntentCreator;
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationScenario;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

final class NativeExternalWallet {
  static final int REQUEST_CODE = 253;
  private static final int WALLET_CONSENT_MS = 90_000;
  private final LocalAssociationScenario association =
      new LocalAssociationScenario(WALLET_CONSENT_MS);
  private final long attempt = NativeAccount.beginSignIn();

  void open(Activity activity) {
    Intent intent = LocalAssociationIntentCreator.createAssociationIntent(
        null, association.getPort(), association.getSession());
    activity.startActivityForResult(intent, REQUEST_CODE);
  }

  void signIn() throws Exception {
    // Waits up to 35 seconds for the wallet to connect; get throws on timeout.
    MobileWalletAdapterClient client = association.start().get(35, TimeUnit.SECONDS);
    MobileWalletAdapterClient.AuthorizationResult auth = client.authorize(
        Uri.parse("https://app.example"), Uri.parse("favicon-64.png"),
        "BigOne", "solana:mainnet", null, null, null, null)
        .get(WALLET_CONSENT_MS, TimeUnit.MILLISECONDS);
    if (auth.accounts.length != 1 || auth.accounts[0].publicKey.length != 32) {
      throw new IOException("Choose one Solana wallet account");
    }
    // Copied so later changes to the wallet's array cannot alter the address used for checking.
    byte[] address = auth.accounts[0].publicKey.clone();
    NativeAccount.signIn(attempt, NativeWalletKeys.encode(address), challenge -> {
      MobileWalletAdapterClient.SignMessagesResult signed = client.signMessagesDetached(
          new byte[][]{challenge}, new byte[][]{address}).get(WALLET_CONSENT_MS, TimeUnit.MILLISECONDS);
      if (signed.messages.length != 1) throw new IOException("Unexpected wallet response");
      var message = signed.messages[0];
      // The reply must echo the same address and challenge with exactly one signature.
      if (message.signatures.length != 1
          || message.addresses.length != 1
          || !validSignature(address, challenge, message.addresses[0], message.message, message.signatures[0])) {
        throw new IOException("Wallet did not sign the BigOne challenge");
      }
      return message.signatures[0];
    });
  }

  static boolean validSignature(
      byte[] expectedAddress, byte[] expectedMessage, byte[] address, byte[] message, byte[] signature) {
    // The signature is verified against the expected key and message, not the ones the wallet
    // returned.
    return expectedAddress.length == 32 && signature.length == 64
        && MessageDigest.isEqual(expectedAddress, address)
        && MessageDigest.isEqual(expectedMessage, message)
        && Ed25519.verify(signature, 0, expectedAddress, 0, expectedMessage, 0,
            expectedMessage.length);
  }

  void close() {
    association.close();
  }

  void cancel() {
    NativeAccount.cancelSignIn(attempt);
    close();
  }
}
