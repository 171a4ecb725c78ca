/*
 * J28-J31 from the start: the connection button and "Verify wallet for BigOne", linking a saved,
 * a newly created or a social account's default wallet, removing a link with the main wallet's
 * signature, and copying a wallet between two devices; and the rules they rest on (a wallet of
 * another account is not linked; a wrong comparison code, an expired offer and a signature from
 * another wallet are refused), through NativeHomeActivity and the stand-ins.
 */
package fun.bigone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import fun.bigone.standin.Accounts;
import fun.bigone.standin.Backend;

import java.io.IOException;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WalletLinkTest extends StandInTest {
    /**
     * The credential every helper here saves wallets with and types into unlock dialogs and
     * creation forms.
     */
    private static final String PASSWORD = "open sesame";
    private NativeWalletVault vault;
    private NativeHomeActivity activity;
    private WebView web;

    @Before
    public void signOut() {
        // NativeAccount is used through static calls, so its session is cleared before each test.
        NativeAccount.signOut();
        vault = new NativeWalletVault(RuntimeEnvironment.getApplication());
    }

    @Test
    public void verifyingTheWalletForBigOneConnectsIt() {
        NativeWalletVault.Wallet wallet = save(NativeWalletKeys.create());
        // Opening the wallet page while no account is signed in shows the connect button checked
        // below.
        View window = start("/app/native-wallet");
        assertNotNull(withText(window, "Connect to BigOne"));
        // The overflow button has no text label, so tap finds it by its content description.
        tap(window, "⋮");
        tap(sheet(), "Verify wallet for BigOne");
        // Signing in unlocks the saved wallet, so the credential dialog carries the sign-in title.
        unlock("Sign in to BigOne");
        waitFor(() -> NativeApi.currentWebSessionCookie() != null);
        assertEquals(backend.accounts.accountOfWallet(wallet.address()).id, NativeAccount.accountId());
        open("/app/native-wallet");
        // The page is opened again, so the connected state is read on a fresh visit after sign-in.
        waitFor(() -> withText(window(), "Wallet connected to BigOne") != null);
    }

    @Test
    public void aSecondSavedWalletAndANewlyCreatedOneAreLinked() {
        byte[] main = NativeWalletKeys.create();
        save(main);
        NativeWalletVault.Wallet second = save(NativeWalletKeys.create());
        // The account is signed in with the main wallet; linked wallets are the ones besides it.
        Accounts.Account account = webSignIn(main);
        // Making the second wallet active means the settings below act on it rather than on the
        // main wallet.
        vault.rememberActive(second);
        // Settings drawn into the shown accounts sheet: the host's clock stands still, so a new
        // sheet's first frame would come after the link state that took real time to read.
        tap(start("/app/native-wallet"), "Wallet accounts");
        tap(sheet(), "Wallet settings");
        View settings = sheet();
        // The link option appears only after the link state has been read from the backend.
        waitFor(() -> withText(settings, "Link to this BigOne account") != null);
        tap(settings, "Link to this BigOne account");
        unlock("Link to this BigOne account");
        waitFor(() -> withText(settings, "Linked to this BigOne account") != null);
        // Only the second wallet is listed as linked; the main wallet is not counted among the
        // linked wallets.
        assertEquals(List.of(second.address()), account.linkedWallets);

        open("/app/native-wallet#create-and-link");
        View sheet = sheet();
        field(sheet, "Wallet password").setText(PASSWORD);
        find(sheet, CheckBox.class).setChecked(true);
        tap(sheet, "Create and link wallet");
        waitFor(() -> "Wallet saved and linked.".equals(ShadowToast.getTextOfLatestToast()));
        // The vault then holds main, second and the new wallet in that order, so index 2 is the
        // new wallet, and it becomes the account's second link.
        assertEquals(vault.wallets().get(2).address(), account.linkedWallets.get(1));
    }

    @Test
    public void aSocialAccountGetsItsDefaultWalletAndTheWebViewReloads() {
        Accounts.Account account = backend.accounts.newSocialAccount("google");
        // The Google session exists only as a web cookie; nothing native is signed in yet.
        setWebCookie(backend.accounts.signIn(account, "google", null).setCookie());
        start("/app/native-wallet#default");
        // Counted after start, so the reloads the launch itself causes are not mistaken for the
        // one that follows wallet creation.
        int reloads = shadowOf(web).getReloadInvocations();
        waitFor(() -> showing("Create default wallet"));
        View sheet = sheet();
        field(sheet, "Wallet password").setText(PASSWORD);
        field(sheet, "Confirm wallet password").setText(PASSWORD);
        find(sheet, CheckBox.class).setChecked(true);
        tap(sheet, "Create default wallet");
        waitFor(() -> shadowOf(web).getReloadInvocations() > reloads);
        // The first wallet saved in the vault becomes the account's main wallet.
        assertEquals(vault.wallets().get(0).address(), account.mainWallet);
        assertEquals(account.id, NativeAccount.accountId());
    }

    @Test
    public void unlinkingIsApprovedWithTheMainWalletAndRemovesTheLink() {
        byte[] main = NativeWalletKeys.create();
        save(main);
        Accounts.Account account = webSignIn(main);
        String linked = NativeWalletKeys.address(NativeWalletKeys.create());
        account.linkedWallets.add(linked);
        // The address to unlink is carried in the fragment of the link.
        start("/app/native-wallet-unlink#" + linked);
        // The credential unlocks the main wallet, whose signature approves the removal.
        unlock("Remove account link");
        waitFor(() -> account.linkedWallets.isEmpty());
    }

    @Test
    public void aWalletIsCopiedFromTheOtherDeviceWithTheSameAddress() throws Exception {
        // The approving device: a vault and a session of its own, on the same account.
        NativeWalletVault otherVault = new NativeWalletVault(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            // Suffixing the preference name gives the second vault its own storage inside the same
            // application, standing for the other device.
            @Override public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences(name + "-other-device", mode);
            }
        });
        byte[] seed = NativeWalletKeys.create();
        NativeWalletVault.Wallet wallet = otherVault.save(seed, "other device".toCharArray(), false);
        // Two sign-ins with the same wallet give two sessions on one account: the first for the
        // approving device, the second for this one.
        String otherCookie = signInAs(seed);
        String cookie = signInAs(seed);
        setWebCookie(cookie);
        tap(start("/app/native-wallet"), "Copy from another device");
        // The option label puts the address on a second line, so the whole two-line text is
        // matched.
        waitFor(() -> showing("Main wallet\n" + wallet.address()));
        tap(sheet(), "Main wallet\n" + wallet.address());
        tap(sheet(), "Create request");
        waitFor(() -> showing("Request ready"));
        List<String> shown = texts(sheet());
        String requestCode = shown.get(shown.indexOf("Request code") + 1);
        // The comparison code is shown grouped with spaces; they are removed so it can be compared
        // with the offer's code.
        String comparison = shown.get(shown.indexOf("Comparison code") + 1).replace(" ", "");

        // The approving device's calls are made with its own session cookie in place.
        setWebCookie(otherCookie);
        NativeWalletCopy.Peer peer = NativeWalletCopy.Peer.open();
        NativeWalletCopy.Offer offer = NativeWalletCopy.inspect(peer, requestCode);
        // The code the other device sees must equal the one shown here, which is the check a user
        // makes by eye.
        assertEquals(comparison, offer.code());
        // The approval is made with the seed unlocked from the other device's vault under its own
        // password.
        NativeWalletCopy.approve(peer, offer, otherVault.unlock(wallet, "other device".toCharArray()), () -> {});

        // Back on this device's session before polling for the approval.
        setWebCookie(cookie);
        tap(sheet(), "Check for approval");
        waitFor(() -> showing("Save copied wallet"));
        field(sheet(), "Wallet password").setText(PASSWORD);
        field(sheet(), "Confirm wallet password").setText(PASSWORD);
        tap(sheet(), "Save wallet on this device");
        waitFor(() -> showing("Wallet copied"));
        assertEquals(wallet.address(), vault.wallets().get(0).address());
        // Unlocking the saved copy with the new password yields a seed that derives the original
        // address, so the key itself was copied.
        assertEquals(wallet.address(), NativeWalletKeys.address(vault.unlock(vault.wallets().get(0), PASSWORD.toCharArray())));
    }

    @Test
    public void aWrongComparisonCodeAnExpiredOfferAndASignatureFromAnotherWalletAreRefused() throws Exception {
        byte[] seed = NativeWalletKeys.create();
        NativeWalletVault.Wallet wallet = save(seed);
        webSignIn(seed);
        View window = start("/app/native-wallet");
        // The receiving device runs the same classes over the same stand-in.
        NativeWalletCopy.Peer peer = NativeWalletCopy.Peer.open();
        // A copy request is made for this device's own wallet, and this device then approves it
        // through the app.
        NativeWalletCopy.Recipient recipient = NativeWalletCopy.request(peer, wallet.address());
        tap(window, "⋮");
        tap(sheet(), "Copy wallet between devices");
        tap(sheet(), "Approve on this device");
        field(sheet(), "Request code").setText(recipient.offer().id());
        tap(sheet(), "Review request");
        waitFor(() -> showing("Review wallet copy"));
        // Only the first character is changed: a code starting with 9 gets a 0, any other gets a
        // 9, so the typed code always differs from the real one.
        String wrong = recipient.offer().code().charAt(0) == '9' ? "0" : "9";
        field(sheet(), "Comparison code from your other device").setText(wrong + recipient.offer().code().substring(1));
        find(sheet(), NativeWalletCredentialInput.class).setText(PASSWORD);
        tap(sheet(), "Unlock and approve copy");
        assertNotNull(withText(sheet(), "Enter the matching comparison code and your wallet PIN or password."));
        // With the approval refused, the requester has nothing to fetch.
        assertNull(recipient.fetch(peer));

        backend.walletCopy.offers.get(recipient.offer().id()).expiresAt = Instant.now().minusSeconds(1);
        IOException expired = assertThrows(IOException.class, () -> NativeWalletCopy.inspect(peer, recipient.offer().id()));
        assertEquals("This wallet copy request expired. Start a new request.", expired.getMessage());

        NativeWalletCopy.Recipient next = NativeWalletCopy.request(peer, wallet.address());
        // The packet is sealed with the wallet's real seed, but its signature below comes from an
        // unrelated new key.
        NativeWalletCopy.Packet sealed = NativeWalletCopy.sealPacket(next.offer(), seed);
        byte[] forged = NativeWalletKeys.sign(NativeWalletKeys.create(),
                next.offer().signedPacket(sealed.senderPublic(), sealed.iv(), sealed.ciphertext()));
        // The forged packet is relayed straight to the approve call, skipping the app's own
        // approval flow.
        peer.relay("approve", new NativeWalletCopy.Packet(sealed.senderPublic(), sealed.iv(), sealed.ciphertext(),
                Base64.getUrlEncoder().withoutPadding().encodeToString(forged)).jsonBody().put("id", next.offer().id()));
        // The requester fetches the packet, but decrypting it checks the signature against the
        // original wallet and refuses it.
        IOException refused = assertThrows(IOException.class, () -> next.decrypt(next.fetch(peer)));
        assertEquals("The original wallet did not sign this copy.", refused.getMessage());
    }

    @Test
    public void aWalletOfAnotherAccountIsNotLinked() throws Exception {
        byte[] taken = NativeWalletKeys.create();
        // Signing in with this wallet creates an account of its own; signInAs then signs out
        // again, leaving that account behind.
        signInAs(taken);
        // The session now belongs to a second account, created with another new wallet.
        webSignIn(NativeWalletKeys.create());
        NativeWalletAccountLink.Operation operation = NativeWalletAccountLink.prepare(NativeWalletKeys.address(taken));
        NativeWalletVault.UserError refused = assertThrows(NativeWalletVault.UserError.class,
                () -> NativeWalletAccountLink.link(operation, message -> NativeWalletKeys.sign(taken, message)));
        assertEquals("This wallet belongs to a different BigOne account.", refused.getMessage());
    }

    /**
     * Wraps the checked UserError in an AssertionError, so tests and lambdas can save wallets
     * without declaring it.
     */
    private NativeWalletVault.Wallet save(byte[] seed) {
        try {
            return vault.save(seed, PASSWORD.toCharArray(), false);
        } catch (NativeWalletVault.UserError error) {
            throw new AssertionError(error);
        }
    }

    /** Signs in with the wallet as its sign-in page would and returns the session cookie. */
    private static String signInAs(byte[] seed) {
        try {
            NativeAccount.signIn(NativeWalletKeys.address(seed), message -> NativeWalletKeys.sign(seed, message));
        } catch (Exception error) {
            throw new AssertionError(error);
        }
        // The cookie is read before sign-out clears it, so the session survives only in the
        // returned value and the native account ends signed out.
        String cookie = NativeAccount.webSessionCookie();
        NativeAccount.signOut();
        return cookie;
    }

    /** The web page's own sign-in with the wallet: its account, with the cookie in the web view. */
    private Accounts.Account webSignIn(byte[] seed) {
        setWebCookie(signInAs(seed));
        return backend.accounts.accountOfWallet(NativeWalletKeys.address(seed));
    }

    private static void setWebCookie(String cookie) {
        // Only the name=value part before the first ';' is kept and Path=/ is added, so the cookie
        // applies to every page path; for example "sid=abc; HttpOnly" becomes "sid=abc; Path=/".
        CookieManager.getInstance().setCookie(Backend.ORIGIN, cookie.split(";")[0] + "; Path=/");
    }

    /** Launches the app and taps a link to the path in its web surface. */
    private View start(String path) {
        // Each call launches a new activity and replaces the fields, so window and open then act
        // on the newest launch.
        activity = launch().get();
        web = find(window(), WebView.class);
        open(path);
        return window();
    }

    private View window() {
        return activity.getWindow().getDecorView();
    }

    private void open(String path) {
        link(web, Backend.ORIGIN + path, true);
    }

    /** Enters the password in the credential dialog with this title, acknowledges and confirms. */
    private static void unlock(String title) {
        // Waits until an alert dialog exists and shows the expected title, so a dialog left from
        // an earlier step is not filled in.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(title));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), NativeWalletCredentialInput.class).setText(PASSWORD);
        find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close, so the next step does not start while the unlock is still
        // in progress.
        waitFor(() -> !dialog.isShowing());
    }

    private static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Whether the latest dialog shows the text. */
    private static boolean showing(String text) {
        // Checks for a dialog first, because sheet reads the latest dialog's window and no dialog
        // may exist yet.
        return ShadowDialog.getLatestDialog() != null && withText(sheet(), text) != null;
    }

    /** Clicks the first clickable view that shows or is described by the text. */
    private static void tap(View root, String text) {
        // The views are searched top down, so a clickable container whose children show the text
        // is chosen before a clickable child inside it; a view without a description yields the
        // text "null", which never matches a real label.
        View target = match(root, view -> view.hasOnClickListeners()
                && (withText(view, text) != null || text.equals(String.valueOf(view.getContentDescription()))));
        // The failure message lists the texts under the root, showing what was on screen when the
        // target was missing.
        assertNotNull(text + " in " + texts(root), target);
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText field(View root, String hint) {
        // Fields are found by their hint, since more than one EditText can be on a sheet.
        return (EditText) match(root, view -> view instanceof EditText edit && hint.contentEquals(edit.getHint()));
    }

    private static View match(View view, Predicate<View> test) {
        // A hidden view is skipped together with everything below it, as in find and withText.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (test.test(view)) return view;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = match(group.getChildAt(index), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
