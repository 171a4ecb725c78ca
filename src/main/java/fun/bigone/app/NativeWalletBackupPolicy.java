/*
 * Pure decision rules for the wallet-key reminder: select picks a locally held wallet to back up
 * or a missing one to restore, and due decides whether a reminder may show again. No state is
 * kept; callers pass every input.
 */
package fun.bigone.app;

import java.util.Set;

final class NativeWalletBackupPolicy {

    /**
     * Three days in milliseconds (259,200,000), the minimum gap between reminders under one
     * session key.
     */
    static final long REPEAT_MILLIS = 3L * 24 * 60 * 60 * 1000;

    private NativeWalletBackupPolicy() {
    }

    enum Kind {
        BACKUP, RESTORE
    }

    record Target(Kind kind, String address, String missingMain) {
    }

    /**
     * Priority order is the recovery wallet, then the account wallet, then each linked wallet in
     * iteration order; the first one held locally becomes BACKUP, carrying the recovery wallet as
     * missingMain only when it is flagged missing. With no local match, a flagged recovery wallet
     * yields RESTORE, otherwise null.
     */
    static Target select(boolean sessionDeclined, boolean recoveryWalletMissing,
                         String recoveryWallet, String accountWallet,
                         Iterable<String> linkedWallets, Set<String> localAddresses) {
        if (sessionDeclined || !isAddress(recoveryWallet)) return null;
        if (localAddresses.contains(recoveryWallet)) {
            return new Target(Kind.BACKUP, recoveryWallet, null);
        }
        String missing = recoveryWalletMissing ? recoveryWallet : null;
        if (isAddress(accountWallet) && localAddresses.contains(accountWallet)) {
            return new Target(Kind.BACKUP, accountWallet, missing);
        }
        for (String wallet : linkedWallets) {
            if (isAddress(wallet) && localAddresses.contains(wallet)) {
                return new Target(Kind.BACKUP, wallet, missing);
            }
        }
        if (recoveryWalletMissing) {
            return new Target(Kind.RESTORE, recoveryWallet, null);
        }
        return null;
    }

    static boolean due(String currentSessionKey, String reminderSessionKey,
                       long lastDisplayedMillis, long nowMillis) {
        // A different session key or no recorded display (zero or negative) is always due;
        // otherwise last 1,000 and now 259,201,000 is exactly the interval and due, while a now
        // earlier than last is not.
        if (!currentSessionKey.equals(reminderSessionKey)
                || lastDisplayedMillis <= 0) return true;
        return nowMillis >= lastDisplayedMillis
                && nowMillis - lastDisplayedMillis >= REPEAT_MILLIS;
    }

    static boolean isAddress(String value) {
        // matches needs the whole string to be 32 to 44 characters from the listed set.
        return value != null
                && value.matches("[1-9A-HJ-NP-Za-km-z]{32,44}");
    }
}
