/*
 * Stand-in for the Solana Mobile Wallet Adapter clientlib's association intent builder: a VIEW
 * intent for the solana-wallet association URI that names the local port and session.
 */
package com.solana.mobilewalletadapter.clientlib.scenario;

import android.content.Intent;
import android.net.Uri;

public final class LocalAssociationIntentCreator {
    private LocalAssociationIntentCreator() {}

    public static Intent createAssociationIntent(
            Uri endpointPrefix, int port, LocalAssociationScenario.Session session) {
        Uri base = endpointPrefix != null ? endpointPrefix : Uri.parse("solana-wallet:/");
        Uri uri = base.buildUpon().appendPath("v1").appendPath("associate").appendPath("local")
                .appendQueryParameter("association", session.association)
                .appendQueryParameter("port", Integer.toString(port))
                .build();
        return new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
    }
}
