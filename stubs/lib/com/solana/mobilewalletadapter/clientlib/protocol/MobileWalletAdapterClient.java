/*
 * Stand-in for the Solana Mobile Wallet Adapter clientlib's protocol client: the requests the app
 * sends to the connected wallet app (StandInWallet), answered with its account and real Ed25519
 * signatures.
 */
package com.solana.mobilewalletadapter.clientlib.protocol;

import android.net.Uri;

import com.solana.mobilewalletadapter.clientlib.scenario.StandInWallet;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class MobileWalletAdapterClient {
    private final StandInWallet wallet;

    public MobileWalletAdapterClient(StandInWallet wallet) {
        this.wallet = wallet;
    }

    public static final class AuthorizedAccount {
        public final byte[] publicKey;

        AuthorizedAccount(byte[] publicKey) {
            this.publicKey = publicKey;
        }
    }

    public static final class AuthorizationResult {
        public final AuthorizedAccount[] accounts;

        AuthorizationResult(AuthorizedAccount[] accounts) {
            this.accounts = accounts;
        }
    }

    public static final class SignedMessage {
        public final byte[] message;
        public final byte[][] signatures;
        public final byte[][] addresses;

        SignedMessage(byte[] message, byte[][] signatures, byte[][] addresses) {
            this.message = message;
            this.signatures = signatures;
            this.addresses = addresses;
        }
    }

    public static final class SignMessagesResult {
        public final SignedMessage[] messages;

        SignMessagesResult(SignedMessage[] messages) {
            this.messages = messages;
        }
    }

    public static final class SignPayloadsResult {
        public final byte[][] signedPayloads;

        SignPayloadsResult(byte[][] signedPayloads) {
            this.signedPayloads = signedPayloads;
        }
    }

    /**
     * Unlike the real client, which sends these arguments to the wallet app over the association
     * session, this stub uses only identityName, records it in the wallet, and at once answers
     * with the wallet's single account, whatever the chain, auth token, features, addresses or
     * sign-in payload.
     */
    public Future<AuthorizationResult> authorize(Uri identityUri, Uri iconUri, String identityName,
            String chain, String authToken, String[] features, byte[][] addresses, Object signInPayload) {
        wallet.shownIdentity = identityName;
        return CompletableFuture.completedFuture(new AuthorizationResult(
                new AuthorizedAccount[]{new AuthorizedAccount(wallet.publicKey())}));
    }

    public Future<SignMessagesResult> signMessagesDetached(byte[][] messages, byte[][] addresses) {
        SignedMessage[] signed = new SignedMessage[messages.length];
        for (int i = 0; i < messages.length; i++) {
            if (!Arrays.equals(addresses[i], wallet.publicKey())) {
                return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown account"));
            }
            signed[i] = new SignedMessage(messages[i].clone(),
                    new byte[][]{wallet.sign(messages[i])}, new byte[][]{wallet.publicKey()});
        }
        return CompletableFuture.completedFuture(new SignMessagesResult(signed));
    }

    /** Signs each legacy transaction's message (after one empty signature slot) as its only signer. */
    public Future<SignPayloadsResult> signTransactions(byte[][] transactions) {
        byte[][] signed = new byte[transactions.length][];
        for (int i = 0; i < transactions.length; i++) {
            byte[] transaction = transactions[i].clone();
            if (transaction.length < 65 || transaction[0] != 1) {
                return CompletableFuture.failedFuture(new IllegalArgumentException("Unsupported transaction"));
            }
            byte[] signature = wallet.sign(Arrays.copyOfRange(transaction, 65, transaction.length));
            System.arraycopy(signature, 0, transaction, 1, 64);
            signed[i] = transaction;
        }
        return CompletableFuture.completedFuture(new SignPayloadsResult(signed));
    }
}
