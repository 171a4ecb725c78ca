package fun.bigone.app;

import android.content.Context;

import java.util.List;

final class NativeWalletVault {
    NativeWalletVault(Context context) { }
    record Wallet(String address, boolean pin) {}
    static final class UserError extends Exception { UserError(String message) { super(message); } }
    static final class RemovalAuthorization {}
    record RemovalReview(String privateKey, RemovalAuthorization approval) {}
    static void wipe(byte[] value) { throw new UnsupportedOperationException(); }
    static long walletSelectionRevision() { return 0; }
    List<Wallet> wallets() { return List.of(); }
    String activeAddress() { return null; }
    void rememberActive(Wallet wallet) { throw new UnsupportedOperationException(); }
    String label(Wallet wallet) { throw new UnsupportedOperationException(); }
    void rename(Wallet wallet, String label) { throw new UnsupportedOperationException(); }
    Boolean credentialIsPin() { return null; }
    boolean isShared(Wallet wallet) { throw new UnsupportedOperationException(); }
    byte[] unlock(Wallet wallet, char[] credential) throws UserError { throw new UnsupportedOperationException(); }
    Wallet save(byte[] seed, char[] credential, boolean pin) throws UserError { throw new UnsupportedOperationException(); }
    void adopt(Wallet wallet, char[] own, char[] shared, boolean pin) throws UserError { throw new UnsupportedOperationException(); }
    void changeCredential(char[] current, char[] next, boolean targetPin) throws UserError { throw new UnsupportedOperationException(); }
    RemovalReview reviewRemoval(Wallet wallet, char[] credential, boolean revealKey, long selectedRevision) throws UserError { throw new UnsupportedOperationException(); }
    void confirmRemoval(RemovalAuthorization approval) throws UserError { throw new UnsupportedOperationException(); }
}
