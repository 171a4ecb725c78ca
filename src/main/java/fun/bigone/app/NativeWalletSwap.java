package fun.bigone.app;

import android.app.Activity;

import java.util.concurrent.Executor;

final class NativeWalletSwap {
    static void show(Activity activity, Executor reads, NativeWalletVault.Wallet wallet, NativeWalletPortfolio.Snapshot portfolio) { throw new UnsupportedOperationException(); }
    static void showFromBigOne(Activity activity, Executor work, NativeWalletVault.Wallet wallet, String inputMint, String outputMint, String amount, int slippageBps) { throw new UnsupportedOperationException(); }
}
