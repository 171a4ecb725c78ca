/*
 * Stand-in for the external Solana wallet app on the other end of the Mobile Wallet Adapter. It
 * holds an Ed25519 key pair of its own, answers an association intent by connecting to the
 * scenario on the intent's port, authorizes its one account and signs for real.
 */
package com.solana.mobilewalletadapter.clientlib.scenario;

import android.content.Intent;
import android.net.Uri;

import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient;

import java.security.SecureRandom;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

public final class StandInWallet {
    private final byte[] seed = new byte[Ed25519.SECRET_KEY_SIZE];
    private final byte[] publicKey = new byte[Ed25519.PUBLIC_KEY_SIZE];
    /** The app name the wallet showed the user in its last authorization prompt. */
    public volatile String shownIdentity;

    public StandInWallet() {
        new SecureRandom().nextBytes(seed);
        Ed25519.generatePublicKey(seed, 0, publicKey, 0);
    }

    public byte[] publicKey() {
        return publicKey.clone();
    }

    /** Answers an association intent as the wallet app would; false when no scenario waits. */
    public boolean answer(Intent intent) {
        Uri uri = intent.getData();
        String port = uri == null ? null : uri.getQueryParameter("port");
        LocalAssociationScenario scenario = port == null ? null : LocalAssociationScenario.OPEN.get(Integer.parseInt(port));
        if (scenario == null || !scenario.getSession().association.equals(uri.getQueryParameter("association"))) {
            return false;
        }
        return scenario.client.complete(new MobileWalletAdapterClient(this));
    }

    public byte[] sign(byte[] message) {
        byte[] signature = new byte[Ed25519.SIGNATURE_SIZE];
        Ed25519.sign(seed, 0, message, 0, message.length, signature, 0);
        return signature;
    }
}
