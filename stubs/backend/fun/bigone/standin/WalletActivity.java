/*
 * Stand-in for the backend's wallet activity read (GET /api/wallet/activity?address=A): the
 * transactions the ledger recorded for that address, newest first, as the ledger keeps them
 * (signature, slot, blockTime, status, kind, counterparty, feeLamports, changes). Until the
 * account-link area answers it, it also answers the session account's linked wallets
 * (GET /api/account/linked) as far as the backup reminder reads them.
 */
package fun.bigone.standin;

import fun.bigone.standin.Backend.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WalletActivity {
    WalletActivity(Backend backend) {
        backend.route("GET", "/api/wallet/activity", call -> {
            String address = call.query.getOrDefault("address", "");
            if (!address.matches("[1-9A-HJ-NP-Za-km-z]{32,44}")) return Reply.error(400, "Invalid address");
            return Reply.json(new JSONObject().put("ok", true)
                    .put("transactions", new JSONArray(backend.ledger.activity(address))));
        });
        backend.route("GET", "/api/account/linked", call -> {
            Accounts.Session session = backend.accounts.session(call.sessionCookie());
            if (session == null) return Reply.error(401, "Sign in first");
            Accounts.Account account = session.account;
            JSONArray wallets = new JSONArray();
            for (String wallet : account.linkedWallets) wallets.put(new JSONObject().put("wallet", wallet));
            return Reply.json(new JSONObject().put("ok", true).put("virtual", account.mainWallet == null)
                    .put("account", account.mainWallet == null ? JSONObject.NULL : account.mainWallet)
                    .put("bigOneAccountId", account.id).put("wallets", wallets));
        });
    }
}
