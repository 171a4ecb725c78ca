/*
 * J19-J24 and J32 from the start: wallet mode opened by the mode pill, the intercepted wallet link
 * or the backup reminder, through NativeWalletScreen, NativeWalletVault and the stand-ins; and the
 * rules they rest on (a wrong credential reveals nothing, a stale removal approval is refused).
 */
package fun.bigone.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import fun.bigone.standin.Accounts;
import fun.bigone.standin.Backend;
import fun.bigone.standin.Markets;

import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * Each test drives NativeHomeActivity through its real views: a helper finds a view by text, hint
 * or content description, clicks it, then idles the main looper so posted work runs before the
 * asserts. The activity is created lazily by walletMode, openLink or reminder and then reused for
 * every sheet in that test. Fields such as backend, and helpers such as launch, waitFor, withText,
 * texts, find and link, come from the superclass.
 */
public class WalletModeTest extends StandInTest {
    /**
     * The one credential typed into every unlock and protect sheet, so every wallet the tests save
     * through the vault uses it.
     */
    private static final String PIN = "123456";
    /**
     * Kept so a test can pause and resume the activity; it stays null until a helper first
     * launches it.
     */
    private ActivityController<NativeHomeActivity> controller;
    private NativeHomeActivity activity;
    /**
     * A second vault over the same application, used to seed wallets and to check what the screens
     * saved; the asserts depend on both instances seeing the same stored data.
     */
    private NativeWalletVault vault;

    @Before
    public void secureDevice() {
        // Set before the vault is constructed, so every test starts on a device that reports a
        // secure lock screen.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        vault = new NativeWalletVault(RuntimeEnvironment.getApplication());
    }

    @Test
    public void walletListShowsTheActiveWalletSwitchesCopiesAndReceives() throws Exception {
        // With no saved wallet, the first launch shows the empty state and its three ways to add
        // one.
        View window = walletMode();
        assertTrue(texts(window).containsAll(List.of("Your Solana wallet", "Create wallet", "Import wallet",
                "Copy from another device")));
        // Leaves wallet mode so that the next walletMode call reopens it and lists the two wallets
        // saved below.
        activity.onBackPressed();
        // Saved through the vault, the first wallet stays active until the switch sheet is used,
        // as the short-address check below shows.
        NativeWalletVault.Wallet first = vault.save(NativeWalletKeys.create(), PIN.toCharArray(), true);
        vault.rename(first, "Main");
        NativeWalletVault.Wallet second = vault.save(NativeWalletKeys.create(), PIN.toCharArray(), true);
        window = walletMode();
        assertNotNull(withText(window, "Main"));
        assertNotNull(withText(window, NativeWalletPortfolio.shortAddress(first.address())));
        // The switch control's description carries the full active address, while the header shows
        // only the short form.
        described(window, "Switch wallet, current address " + first.address());
        // The first wallet was renamed, so this row is expected to belong to the second wallet, as
        // the next assert checks.
        tap(sheet(), "Solana wallet");
        assertEquals(second.address(), vault.activeAddress());
        assertNotNull(withText(window, NativeWalletPortfolio.shortAddress(second.address())));
        described(window, "Copy wallet address");
        assertEquals(second.address(), clip());
        assertEquals("Wallet address copied.", ShadowToast.getTextOfLatestToast());
        // The Receive sheet shows the full address, and Share address wraps a plain send intent in
        // a chooser.
        tap(window, "↓  Receive");
        assertNotNull(withText(sheet(), second.address()));
        tap(sheet(), "Share address");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The typed getParcelableExtra overload needs API 33 or later.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(second.address(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void createSetsUpANewPinAndSavesTheWallet() throws Exception {
        View window = walletMode();
        tap(window, "Create wallet");
        View sheet = sheet();
        // Picks the six-digit kind, which gives the sheet its Wallet PIN and Confirm Wallet PIN
        // fields.
        tap(sheet, "Six-digit PIN");
        field(sheet, "Wallet PIN").setText(PIN);
        field(sheet, "Confirm Wallet PIN").setText(PIN);
        Button save = button(sheet, "Create wallet");
        // Matching PINs are not enough; the button stays disabled until the checkbox is ticked.
        assertFalse(save.isEnabled());
        find(sheet, CheckBox.class).setChecked(true);
        tap(sheet, "Create wallet");
        // Taken right after the tap; the vault is read only once this dialog has closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> !dialog.isShowing());
        NativeWalletVault.Wallet wallet = vault.wallets().get(0);
        assertTrue(wallet.pin());
        // Unlocking with the PIN returns the seed, and its address matches, so the saved wallet
        // really is sealed by that PIN.
        assertEquals(wallet.address(), NativeWalletKeys.address(vault.unlock(wallet, PIN.toCharArray())));
        assertNotNull(withText(window, NativeWalletPortfolio.shortAddress(wallet.address())));
    }

    @Test
    public void importTakesABase58KeyWithANewPassword() throws Exception {
        byte[] seed = NativeWalletKeys.create();
        // The #import fragment on the wallet link makes the app open the import sheet directly.
        View window = openLink("/app/native-wallet#import");
        View sheet = sheet();
        assertNotNull(withText(sheet, "Import wallet"));
        field(sheet, "Solana private key").setText(NativeWalletKeys.exportKey(seed));
        // A password instead of a PIN, so the saved wallet reports pin() as false.
        field(sheet, "Wallet password").setText("correct horse");
        field(sheet, "Confirm wallet password").setText("correct horse");
        find(sheet, CheckBox.class).setChecked(true);
        tap(sheet, "Import wallet");
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> !dialog.isShowing());
        NativeWalletVault.Wallet wallet = vault.wallets().get(0);
        assertEquals(NativeWalletKeys.address(seed), wallet.address());
        assertFalse(wallet.pin());
        assertNotNull(withText(window, NativeWalletPortfolio.shortAddress(wallet.address())));
    }

    @Test
    public void portfolioShowsLedgerBalancesHidesThemAndListsActivity() throws Exception {
        NativeWalletVault.Wallet wallet = vault.save(NativeWalletKeys.create(), PIN.toCharArray(), true);
        String frog = Markets.address("mint FROG");
        // The asserts below expect 1_500_000 base units to show as 1.5 FROG.
        backend.ledger.mintTo(wallet.address(), frog, 1_500_000);
        byte[] sender = NativeWalletKeys.create();
        // 5_000_000_000 lamports is 5 SOL at 1e9 lamports per SOL, enough to cover the transfer
        // and its fee.
        backend.ledger.fund(NativeWalletKeys.address(sender), 5_000_000_000L);
        // 2_500_000_000 lamports arrive as 2.5 SOL; the returned signature is checked later in the
        // activity detail.
        String signature = send(sender, wallet.address(), 2_500_000_000L);
        View window = walletMode();
        waitFor(() -> withText(window, "2.5 SOL") != null);
        assertTrue(texts(window).containsAll(List.of("Solana", "SOL", "2.5",
                NativeBigOneViews.price(2.5 * backend.markets.priceUsd(Markets.SOL)), "Frog Coin", "FROG", "1.5",
                NativeBigOneViews.price(1.5 * backend.markets.priceUsd(frog)))));
        // 0.5 SOL more; after Refresh balances, 2.5 + 0.5 must show as "3 SOL".
        backend.ledger.fund(wallet.address(), 500_000_000L);
        described(window, "Refresh balances");
        waitFor(() -> withText(window, "3 SOL") != null);
        described(window, "Wallet settings");
        tap(sheet(), "Preferences");
        ((Switch) describedView(sheet(), "Show portfolio balances")).setChecked(false);
        waitFor(() -> withText(window, "•••• SOL") != null);
        assertFalse(texts(window).contains("1.5"));
        ShadowDialog.getLatestDialog().dismiss();

        tap(window, "Activity");
        // The activity list is filled asynchronously, so the row is awaited by its prefix.
        waitFor(() -> startingWith(window, "Received · ") != null);
        tap(window, startingWith(window, "Received · "));
        // The detail lists the sender, the 0.000005 SOL fee (5000 lamports), the amount and the
        // signature.
        assertTrue(texts(sheet()).containsAll(List.of("Received", "Confirmed", NativeWalletKeys.address(sender),
                "0.000005 SOL", "2.5", signature)));
    }

    @Test
    public void preferencesPersistClearRecipientsAndRename() throws Exception {
        NativeWalletVault.Wallet wallet = vault.save(NativeWalletKeys.create(), PIN.toCharArray(), true);
        // The recipients file is keyed by wallet address.
        SharedPreferences recipients = RuntimeEnvironment.getApplication()
                .getSharedPreferences("wallet-transfer-recipients", 0);
        // commit writes synchronously, so the entry exists before the screen opens.
        recipients.edit().putString(wallet.address(), NativeWalletKeys.address(NativeWalletKeys.create())).commit();
        View window = walletMode();
        described(window, "Wallet settings");
        tap(sheet(), "Preferences");
        for (String toggle : List.of("Show portfolio balances", "Show recent recipients")) {
            ((Switch) describedView(sheet(), toggle)).setChecked(false);
        }
        tap(sheet(), "Clear recent recipients");
        // Clearing removes only this wallet's key from the file, which is what this assert checks.
        assertFalse(recipients.contains(wallet.address()));
        assertEquals("Recent recipients cleared.", ShadowToast.getTextOfLatestToast());
        tap(sheet(), "Wallet name");
        field(sheet(), "Wallet name").setText("Savings");
        tap(sheet(), "Save name");
        assertNotNull(withText(window, "Savings"));
        ShadowDialog.getLatestDialog().dismiss();
        // Reopening wallet mode rebuilds the sheets, so the switches below are read back from
        // storage rather than from views kept in memory.
        described(walletMode(), "Wallet settings");
        tap(sheet(), "Preferences");
        for (String toggle : List.of("Show portfolio balances", "Show recent recipients")) {
            assertFalse(((Switch) describedView(sheet(), toggle)).isChecked());
        }
    }

    @Test
    public void securityShowsTheKeyForNinetySecondsBacksUpAndRemovesWallets() throws Exception {
        byte[] seed = NativeWalletKeys.create();
        NativeWalletVault.Wallet first = vault.save(seed, PIN.toCharArray(), true);
        // A second wallet means the first removal leaves one behind, and the second removal
        // empties the vault.
        vault.save(NativeWalletKeys.create(), PIN.toCharArray(), true);
        View window = walletMode();
        View settings = security(window);
        tap(settings, "Show private key");
        View review = sheet();
        String key = NativeWalletKeys.exportKey(seed);
        unlock(review, PIN, "Show private key");
        waitFor(() -> withText(review, key) != null);
        // After 90 seconds of looper time, the key is hidden and the sheet asks for the credential
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertNull(withText(review, key));
        assertNotNull(withText(review, "Verification expired. Enter your wallet credential again."));
        unlock(review, PIN, "Show private key");
        waitFor(() -> withText(review, key) != null);
        // Pausing the activity also hides a revealed key, before the timer runs out.
        controller.pause();
        assertNull(withText(review, key));
        controller.resume();
        ShadowDialog.getLatestDialog().dismiss();

        tap(settings, "Back up or restore wallet");
        assertNotNull(withText(sheet(), "Anyone with your private key can move your funds."));
        // From the backup sheet, Show private key opens a warning sheet first, not the key itself.
        tap(sheet(), "Show private key");
        assertNotNull(withText(sheet(), "Keep your private key secret"));
        ShadowDialog.getLatestDialog().dismiss();

        tap(settings, "Remove wallet from this device");
        View removal = sheet();
        unlock(removal, PIN, "Show private key");
        waitFor(() -> withText(removal, key) != null);
        // Removal is confirmed only after a successful unlock on the same sheet.
        tap(removal, "Confirm removal");
        assertFalse(vault.wallets().contains(first));
        described(window, "Wallet settings");
        tap(sheet(), "Remove wallet from this device");
        View quiet = sheet();
        // This button approves the removal without revealing the key, then offers Confirm removal.
        unlock(quiet, PIN, "Continue without showing key");
        waitFor(() -> withText(quiet, "Confirm removal") != null);
        tap(quiet, "Confirm removal");
        assertTrue(vault.wallets().isEmpty());
        // With no wallet left, the empty state returns.
        assertNotNull(withText(window, "Your Solana wallet"));
    }

    @Test
    public void securityChangesAndSwitchesTheCredentialAndOpensScreenLockSettings() throws Exception {
        byte[] seed = NativeWalletKeys.create();
        NativeWalletVault.Wallet wallet = vault.save(seed, PIN.toCharArray(), true);
        View window = walletMode();
        security(window);
        // The row opens the system security settings rather than a sheet inside the app.
        tap(sheet(), "Android screen lock");
        assertEquals(Settings.ACTION_SECURITY_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // The first kind is "Wallet PIN", so the new fields are "New Wallet PIN" and "Confirm
        // Wallet PIN".
        protect(window, "Change Wallet PIN", "Current Wallet PIN", PIN, "Wallet PIN", "654321");
        assertArrayEquals(seed, vault.unlock(wallet, "654321".toCharArray()));
        protect(window, "Switch to password", "Current Wallet PIN", "654321", "wallet password", "hunter2");
        // credentialIsPin takes no wallet, so the switch applies across the vault.
        assertEquals(Boolean.FALSE, vault.credentialIsPin());
        protect(window, "Switch to PIN", "Current wallet password", "hunter2", "Wallet PIN", PIN);
        assertEquals(Boolean.TRUE, vault.credentialIsPin());
        // After PIN, password and back to PIN, the same seed still unlocks with the original PIN.
        assertArrayEquals(seed, vault.unlock(wallet, PIN.toCharArray()));
    }

    @Test
    public void aWrongCredentialRevealsNothingAndAStaleRemovalApprovalIsRefused() throws Exception {
        byte[] seed = NativeWalletKeys.create();
        vault.save(seed, PIN.toCharArray(), true);
        NativeWalletVault.Wallet other = vault.save(NativeWalletKeys.create(), PIN.toCharArray(), true);
        described(walletMode(), "Wallet settings");
        tap(sheet(), "Remove wallet from this device");
        View review = sheet();
        // A wrong PIN yields only an error: no key and no Confirm removal button.
        unlock(review, "000000", "Show private key");
        waitFor(() -> withText(review, "The Wallet PIN is incorrect.") != null);
        assertNull(withText(review, NativeWalletKeys.exportKey(seed)));
        assertNull(withText(review, "Confirm removal"));
        unlock(review, PIN, "Continue without showing key");
        waitFor(() -> withText(review, "Confirm removal") != null);
        // Making another wallet active after approval leaves the approval stale, so the confirm
        // tap removes nothing and the button goes away.
        vault.rememberActive(other);
        tap(review, "Confirm removal");
        assertEquals(2, vault.wallets().size());
        assertNull(withText(review, "Confirm removal"));
    }

    @Test
    public void backupReminderShowsOnceAndItsButtonsOpenWalletMode() throws Exception {
        byte[] main = NativeWalletKeys.create();
        String mainAddress = NativeWalletKeys.address(main);
        NativeWalletVault.Wallet held = vault.save(NativeWalletKeys.create(), PIN.toCharArray(), true);
        // The account's main wallet is missing from the vault while one linked wallet is held,
        // which is what makes the reminder appear.
        Accounts.Account account = backend.accounts.newSocialAccount("google");
        account.mainWallet = mainAddress;
        account.linkedWallets.add(held.address());
        View sheet = reminder(account);
        // The reminder line joins its title and the missing address with a newline.
        assertTrue(texts(sheet).contains("Main wallet missing on this device\n" + mainAddress));
        tap(sheet, "Open wallet backup");
        assertNotNull(withText(activity.getWindow().getDecorView(), activity.getString(R.string.native_wallet_mode)));
        assertNotNull(button(sheet(), "Show private key"));
        Dialog backup = ShadowDialog.getLatestDialog();
        // Closes the backup sheet opened by the reminder button.
        activity.onBackPressed();
        // Counts linked-account reads so far, so that a later read shows a new check ran.
        long reads = backend.seen.stream().filter(line -> line.startsWith("GET /api/account/linked")).count();
        // Advances 15 minutes, then keeps stepping 10 seconds at a time until a new linked read is
        // seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return backend.seen.stream().filter(line -> line.startsWith("GET /api/account/linked")).count() > reads;
        });
        // Waits one real second so any sheet that this read triggers has time to appear.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        // The backup sheet is still the latest dialog, so the reminder did not show a second time.
        assertEquals(backup, ShadowDialog.getLatestDialog());

        tap(reminder(account), "Copy from another device");
        waitFor(() -> withText(sheet(), "Create copy request") != null && withText(sheet(), mainAddress) != null);
        activity.onBackPressed();
        tap(reminder(account), "Import this wallet’s private key");
        View restore = sheet();
        assertNotNull(withText(restore, mainAddress));
        // A fresh random key belongs to another address, so the restore sheet refuses it with the
        // mismatch message.
        field(restore, "Solana private key").setText(NativeWalletKeys.exportKey(NativeWalletKeys.create()));
        field(restore, "Wallet PIN").setText(PIN);
        find(restore, CheckBox.class).setChecked(true);
        tap(restore, "Import wallet");
        waitFor(() -> withText(restore,
                "This private key belongs to a different wallet. Enter the key for the address shown.") != null);
        StringBuilder array = new StringBuilder();
        // Writes the keypair as a JSON-style array of unsigned values; & 0xff turns byte -1 into
        // 255.
        for (byte value : NativeWalletKeys.keypairBytes(main)) array.append(array.length() == 0 ? "[" : ",").append(value & 0xff);
        field(restore, "Solana private key").setText(array.append("]"));
        field(restore, "Wallet PIN").setText(PIN);
        tap(restore, "Import wallet");
        // The restored wallet is added after the one already held, so it is found at index 1.
        waitFor(() -> vault.wallets().size() == 2);
        assertEquals(mainAddress, vault.wallets().get(1).address());
    }

    /**
     * Signs the account in again in the web view, as its page would, and returns the backup
     * reminder the web screen then shows.
     */
    private View reminder(Accounts.Account account) {
        // Puts the fresh session cookie for the origin into the web view's cookie store.
        CookieManager.getInstance().setCookie(Backend.ORIGIN, backend.accounts.signIn(account, "google", null).setCookie());
        if (activity == null) {
            activity = (controller = launch()).get();
            // Focus is given only on first launch; later calls reuse the focused activity.
            focus(activity.getWindow().getDecorView());
        }
        // The earlier dialog is remembered so the wait below needs a new sheet that is showing.
        Dialog before = ShadowDialog.getLatestDialog();
        // Advances 500 ms of looper time so that delayed work can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return sheet();
    }

    /** Gives the window focus, as Android does for the window on top. */
    private static void focus(View window) {
        ((ShadowViewRootImpl) Shadow.extract(window.getViewRootImpl())).callWindowFocusChanged(true);
        // Runs the work that the focus change posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Wallet settings and its Security page. */
    private static View security(View window) {
        // Both steps open a sheet, so each sheet is read right after its tap.
        described(window, "Wallet settings");
        tap(sheet(), "Security");
        return sheet();
    }

    /** Focuses the key review sheet, enters the credential, acknowledges and presses the button. */
    private static void unlock(View sheet, String credential, String action) {
        focus(sheet);
        // The unlock sheet's field has the hint Wallet PIN, and the passwords in these tests are
        // typed into it too.
        field(sheet, "Wallet PIN").setText(credential);
        find(sheet, CheckBox.class).setChecked(true);
        tap(sheet, action);
    }

    /** Runs a Security row that changes the shared credential, from the current to the next one. */
    private static void protect(View window, String row, String currentHint, String current, String kind, String next) {
        security(window);
        tap(sheet(), row);
        // The credential sheet opened by the row; its hints depend on the current and new kinds.
        View sheet = sheet();
        field(sheet, currentHint).setText(current);
        // The hints come from the kind, for example "wallet password" gives "New wallet password".
        field(sheet, "New " + kind).setText(next);
        field(sheet, "Confirm " + kind).setText(next);
        find(sheet, CheckBox.class).setChecked(true);
        tap(sheet, "Save wallet protection");
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> !dialog.isShowing());
        // Success is confirmed only by the toast, after the sheet has closed.
        assertEquals("Wallet protection updated.", ShadowToast.getTextOfLatestToast());
    }

    /** Opens wallet mode from the web surface's mode pill, launching the activity first if needed. */
    private View walletMode() {
        if (activity == null) activity = (controller = launch()).get();
        View window = activity.getWindow().getDecorView();
        // With Markets not shown, another screen covers the web surface, so back is pressed first.
        if (withText(window, "Markets") == null) activity.onBackPressed();
        tap(activity.getWindow().getDecorView(), activity.getString(R.string.native_wallet_mode));
        // Fetched again after the tap, rather than reusing the earlier reference.
        return activity.getWindow().getDecorView();
    }

    /** Taps a same-origin link in the web surface, launching the activity first if needed. */
    private View openLink(String path) {
        if (activity == null) activity = (controller = launch()).get();
        // Prefixing the origin keeps the link on the same origin, so the web surface hands it to
        // the app.
        link(find(activity.getWindow().getDecorView(), WebView.class), Backend.ORIGIN + path, true);
        return activity.getWindow().getDecorView();
    }

    private static View sheet() {
        // This is the most recent dialog, so callers read it right after the action that opens a
        // sheet.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private String clip() {
        // Reads the text of the first item in the primary clip.
        return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Clicks the button with the text, else the tappable row around the text. */
    private static void tap(View root, String text) {
        // An exact button match wins over any other view with the same text.
        View view = button(root, text);
        if (view == null) view = withText(root, text);
        // The text is used as the failure message.
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        // Clicks the nearest clickable ancestor, such as a row whose label alone is not clickable.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String startingWith(View root, String prefix) {
        // Null when no text has the prefix, which is what the waits poll for.
        return texts(root).stream().filter(text -> text.startsWith(prefix)).findFirst().orElse(null);
    }

    /** Sends lamports from the seed's address to another on the stand-in's ledger, as another wallet app would. */
    private static String send(byte[] from, String to, long lamports) throws Exception {
        // Gets a current blockhash from the RPC, which the transfer message needs.
        String blockhash = ((JSONObject) NativeApi.rpc("getLatestBlockhash", new JSONArray()))
                .getJSONObject("value").getString("blockhash");
        byte[] message = NativeSolTransfer.message(NativeWalletKeys.decodeAddress(NativeWalletKeys.address(from)),
                NativeWalletKeys.decodeAddress(to), NativeWalletKeys.decodeAddress(blockhash), lamports);
        // The signature and message are packed into wire form and base64-encoded for
        // sendTransaction.
        String wire = Base64.getEncoder().encodeToString(NativeSolTransfer.wire(NativeWalletKeys.sign(from, message), message));
        // The RPC result is the signature string returned to the test.
        return (String) NativeApi.rpc("sendTransaction", new JSONArray().put(wire).put(new JSONObject().put("encoding", "base64")));
    }

    private static Button button(View root, String text) {
        // contentEquals needs an exact match on the button's text.
        return first(root, Button.class, button -> text.contentEquals(button.getText()));
    }

    private static void described(View root, String description) {
        describedView(root, description).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View describedView(View root, String description) {
        // A view without a description becomes the string "null", so it never matches a real
        // description.
        View found = first(root, View.class, view -> description.contentEquals(String.valueOf(view.getContentDescription())));
        assertNotNull(description, found);
        return found;
    }

    private static EditText field(View root, String hint) {
        EditText found = first(root, EditText.class, edit -> hint.contentEquals(String.valueOf(edit.getHint())));
        assertNotNull(hint, found);
        return found;
    }

    /** The first shown view of the type under the root that passes the test, depth first, or null. */
    private static <T extends View> T first(View view, Class<T> type, Predicate<T> test) {
        // A view that is not VISIBLE is skipped with its whole subtree, so hidden copies of a
        // label never match.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        // Only a ViewGroup has children to search; each child is searched in order, and the first
        // hit returns.
        for (int index = 0; view instanceof ViewGroup group && index < group.getChildCount(); index++) {
            T found = first(group.getChildAt(index), type, test);
            if (found != null) return found;
        }
        return null;
    }
}
