/*
 * Stand-in for the Solana Mobile Wallet Adapter clientlib's local association scenario, which no
 * registry here serves. A scenario waits on its port until the wallet app (StandInWallet, which
 * plays the external wallet) answers the association intent, then hands back a client connected
 * to that wallet. close() ends the wait.
 */
package com.solana.mobilewalletadapter.clientlib.scenario;

import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class LocalAssociationScenario {
    static final Map<Integer, LocalAssociationScenario> OPEN = new ConcurrentHashMap<>();

    public static final class Session {
        final String association;

        Session(String association) {
            this.association = association;
        }
    }

    private final int port;
    private final Session session;
    final CompletableFuture<MobileWalletAdapterClient> client = new CompletableFuture<>();

    public LocalAssociationScenario(int clientTimeoutMs) {
        SecureRandom random = new SecureRandom();
        byte[] association = new byte[32];
        random.nextBytes(association);
        session = new Session(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(association));
        int chosen;
        do {
            chosen = 49152 + random.nextInt(16383);
        } while (OPEN.putIfAbsent(chosen, this) != null);
        port = chosen;
    }

    public int getPort() {
        return port;
    }

    public Session getSession() {
        return session;
    }

    public Future<MobileWalletAdapterClient> start() {
        return client;
    }

    public void close() {
        OPEN.remove(port, this);
        client.cancel(false);
    }
}
