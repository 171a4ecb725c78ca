/*
 * Stand-in for the backend's wallet activity read (GET /api/wallet/activity?address=A): the
 * transactions the ledger recorded for that address, newest first, as the ledger keeps them
 * (signature, slot, blockTime, status, kind, counterparty, feeLamports, changes).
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
    }
}
