/*
 * The wallet store's rules that the wallet jobs rest on, called as the wallet screens call them:
 * credential checks on unlock, the shared credential for further wallets, resealing on a
 * credential change, single-use removal approvals tied to the selection, and the PIN rules.
 */
package fun.bigone.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.util.Base64;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeWalletVaultTest {
    /**
     * Each test gets fresh fields, so first and second are two newly created seeds.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final byte[] first = NativeWalletKeys.create();
    private final byte[] second = NativeWalletKeys.create();
    private NativeWalletVault vault;

    @Before
    public void secureDevice() {
        // The device is marked secure before the vault is built, because PIN credentials need a
        // screen lock.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        vault = new NativeWalletVault(app);
    }

    @Test
    public void unlockRefusesAWrongCredentialAndReturnsTheSeedOfItsAddress() throws Exception {
        // false saves a password, not a PIN, which credentialIsPin reports below as FALSE.
        final var wallet = vault.save(first, "correct horse".toCharArray(), false);
        // A new vault instance lists the wallet, which shows the list is read back from storage.
        assertEquals(List.of(new NativeWalletVault.Wallet(NativeWalletKeys.address(first), false)),
                new NativeWalletVault(app).wallets());
        assertEquals(Boolean.FALSE, vault.credentialIsPin());
        final var stored = app.getSharedPreferences("native-wallet-vault", Context.MODE_PRIVATE).getAll().toString();
        // The seed's Base64 form must appear nowhere in the stored preferences.
        assertFalse(stored.contains(Base64.encodeToString(first, Base64.NO_WRAP)));
        refused("The wallet password is incorrect.", () -> vault.unlock(wallet, "wrong horse".toCharArray()));
        assertArrayEquals(first, new NativeWalletVault(app).unlock(wallet, "correct horse".toCharArray()));
    }

    @Test
    public void furtherWalletsUseTheSharedCredential() throws Exception {
        final var wallet = vault.save(first, "123456".toCharArray(), true);
        // Every wallet shares one credential, so a second wallet saved under a different PIN is
        // refused.
        refused("The Wallet PIN is incorrect.", () -> vault.save(second, "654321".toCharArray(), true));
        // Saving the same seed again is refused even with the right PIN.
        refused("This wallet is already saved on this device.", () -> vault.save(first, "123456".toCharArray(), true));
        final var added = vault.save(second, "123456".toCharArray(), true);
        assertEquals(List.of(wallet, added), vault.wallets());
        assertTrue(vault.isShared(added));
        assertArrayEquals(second, vault.unlock(added, "123456".toCharArray()));
    }

    @Test
    public void changeCredentialResealsSoOnlyTheNewOneUnlocks() throws Exception {
        final var wallet = vault.save(first, "old password".toCharArray(), false);
        final var added = vault.save(second, "old password".toCharArray(), false);
        // The first argument must be the current credential. A wrong one is refused and nothing
        // changes, which is why the old password still works on the next line.
        refused("The wallet password is incorrect.",
                () -> vault.changeCredential("new password".toCharArray(), "246810".toCharArray(), true));
        vault.changeCredential("old password".toCharArray(), "246810".toCharArray(), true);
        assertEquals(Boolean.TRUE, vault.credentialIsPin());
        // After the switch to a PIN, a password-shaped value fails the six-digit format rule
        // before any comparison is made.
        refused("Enter a six-digit Wallet PIN.", () -> vault.unlock(wallet, "old password".toCharArray()));
        refused("The Wallet PIN is incorrect.", () -> vault.unlock(wallet, "135790".toCharArray()));
        assertArrayEquals(first, vault.unlock(wallet, "246810".toCharArray()));
        assertArrayEquals(second, vault.unlock(added, "246810".toCharArray()));
    }

    @Test
    public void aRemovalApprovalWorksOnceAndNotAfterTheSelectionMoves() throws Exception {
        final var pin = "123456".toCharArray();
        final var wallet = vault.save(first, pin, true);
        final var kept = vault.save(second, pin, true);
        vault.rememberActive(wallet);
        // The selection revision is captured before review; reviewing does not change it, as the
        // next assertions check.
        final var revision = NativeWalletVault.walletSelectionRevision();
        // true asks for the private key in the review, while false yields a null privateKey.
        final var review = vault.reviewRemoval(wallet, pin, true, revision);
        assertEquals(NativeWalletKeys.exportKey(first), review.privateKey());
        assertEquals(revision, NativeWalletVault.walletSelectionRevision());
        vault.confirmRemoval(review.approval());
        assertEquals(List.of(kept), vault.wallets());
        // Removing the active wallet leaves no active address.
        assertNull(vault.activeAddress());
        final var stale = "This removal approval is no longer valid. Review the wallet again.";
        refused(stale, () -> vault.confirmRemoval(review.approval()));
        // The removal moved the revision, so a review against the old value is refused.
        refused("The wallet selection changed. Review the wallet again.",
                () -> vault.reviewRemoval(kept, pin, false, revision));

        final var next = vault.reviewRemoval(kept, pin, false, NativeWalletVault.walletSelectionRevision());
        assertNull(next.privateKey());
        // Moving the selection invalidates next's approval even though it was never used.
        vault.rememberActive(kept);
        refused(stale, () -> vault.confirmRemoval(next.approval()));
        assertEquals(List.of(kept), vault.wallets());
    }

    @Test
    public void aPinNeedsSixDigitsAndAScreenLock() {
        // Both five digits and six characters with a letter break the six-digit rule.
        refused("Enter a six-digit Wallet PIN.", () -> vault.save(first, "12345".toCharArray(), true));
        refused("Enter a six-digit Wallet PIN.", () -> vault.save(first, "12345a".toCharArray(), true));
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        refused("Set an Android screen lock to use a Wallet PIN.", () -> vault.save(first, "123456".toCharArray(), true));
        assertTrue(vault.wallets().isEmpty());
        // After the refusals no wallet is saved, and credentialIsPin answers null while no
        // credential exists.
        assertNull(vault.credentialIsPin());
    }

    private static void refused(String message, ThrowingRunnable call) {
        // refused checks the exact UserError message, not just the exception type.
        assertEquals(message, assertThrows(NativeWalletVault.UserError.class, call).getMessage());
    }
}
