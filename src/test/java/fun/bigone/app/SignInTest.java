/*
 * J6-J10 from the start: sign-in with a saved wallet, an external wallet, X or Google; the account
 * dialog; the web session mirror; and the rules they rest on (refused signatures and nonces,
 * refused callbacks), through NativeHomeActivity and the stand-ins.
 */
package fun.bigone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.solana.mobilewalletadapter.clientlib.scenario.StandInWallet;

import fun.bigone.standin.Accounts;
import fun.bigone.standin.Backend;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends StandInTest {
    /**
     * Clears the static NativeAccount session before each test so no sign-in carries over from an
     * earlier test.
     */
    @Before
    public void signOut() {
        NativeAccount.signOut();
    }

    @Test
    public void savedWalletSignsInAndHandsTheSessionToTheWebView() throws Exception {
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        // The last argument false saves the wallet under a password rather than a PIN, matching
        // the credential typed into the unlock dialog below.
        String address = new NativeWalletVault(RuntimeEnvironment.getApplication())
                .save(seed, "open sesame".toCharArray(), false).address();
        NativeHomeActivity activity = launch().get();
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        // The reload count is taken before sign-in, because the rise in this count is the only
        // signal the test uses that the session reached the web view.
        int reloads = shadowOf(web).getReloadInvocations();
        open(activity, "/app/native-settings");
        // Menu positions are fixed: the sixth settings item, then the first item of the dialog it
        // opens, which leads to the unlock dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
        find(unlock.getWindow().getDecorView(), NativeWalletCredentialInput.class).setText("open sesame");
        find(unlock.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        press(unlock, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(web).getReloadInvocations() > reloads);
        assertEquals(backend.accounts.accountOfWallet(address).id, NativeAccount.accountId());
        // The native session and the cookie the web surface sends must be the same value.
        assertEquals(NativeAccount.webSessionCookie(), NativeApi.currentWebSessionCookie());
    }

    @Test
    public void externalWalletSignsInAfterConsentAndCanBeCancelledOrBeMissing() {
        NativeHomeActivity activity = launch().get();
        // With activity checking on, Robolectric fails to start an intent that no installed
        // activity resolves, so the app takes its missing-wallet path and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open(activity, "/app/native-settings");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.native_external_wallet_missing), ShadowToast.getTextOfLatestToast());
        // Turned off again so the later association intents are recorded without needing an
        // activity that handles them.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // Menu item 3 of the settings menu, the one that leads to the screen with the sign-in
        // button.
        explore(activity, 3);
        View window = activity.getWindow().getDecorView();
        withText(window, activity.getString(R.string.native_sign_in)).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The association intent is taken and kept unanswered while the user cancels in the app.
        Intent cancelled = shadowOf(activity).getNextStartedActivityForResult().intent;
        withText(activity.getWindow().getDecorView(), activity.getString(R.string.native_external_wallet_cancel)).performClick();
        assertFalse(new StandInWallet().answer(cancelled));

        withText(activity.getWindow().getDecorView(), activity.getString(R.string.native_sign_in)).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent association = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The second attempt is a Mobile Wallet Adapter association, recognisable by its
        // solana-wallet scheme.
        assertEquals("solana-wallet", association.getData().getScheme());
        StandInWallet wallet = new StandInWallet();
        assertTrue(wallet.answer(association));
        waitFor(() -> activity.getString(R.string.native_external_wallet_done).equals(ShadowToast.getTextOfLatestToast()));
        Accounts.Account account = backend.accounts.accountOfWallet(NativeWalletKeys.encode(wallet.publicKey()));
        assertEquals(account.id, NativeAccount.accountId());
        // The identity the app presents to the wallet is checked as the wallet recorded it.
        assertEquals("BigOne", wallet.shownIdentity);
    }

    @Test
    public void socialSignInAcceptsTheCallbackAndLeadsToTheDefaultWallet() throws Exception {
        ActivityController<NativeHomeActivity> controller = launch();
        NativeHomeActivity activity = controller.get();
        // The fragment selects the X provider; the link makes the app open the provider's page in
        // a browser, which browse follows.
        open(activity, "/app/native-social-sign-in#x");
        // The callback is built as a browser would send it, with the browsable category, so that
        // manifest resolution can be checked.
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(browse(activity))).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo handler = activity.getPackageManager().resolveActivity(callback, 0).activityInfo;
        assertEquals(NativeHomeActivity.class.getName(), handler.name);
        // Single-task launch mode means the callback reaches the running instance through
        // newIntent instead of starting a new activity.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, handler.launchMode);
        controller.newIntent(callback);
        waitFor(() -> NativeAccount.accountId() != null);
        Accounts.Session session = backend.accounts.session(NativeApi.currentWebSessionCookie());
        assertEquals(NativeAccount.accountId(), session.account.id);
        assertEquals("x", session.method);
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Create your BigOne wallet"));
        // find returns null for a missing or hidden view, so a null here shows the web surface is
        // no longer shown behind the wallet prompt.
        assertNull(find(activity.getWindow().getDecorView(), WebView.class));
    }

    @Test
    public void accountDialogCopiesTheIdAndSignsOut() throws Exception {
        Accounts.Account account = backend.accounts.newSocialAccount("google");
        Accounts.Session session = backend.accounts.signIn(account, "google", null);
        CookieManager.getInstance().setCookie(Backend.ORIGIN, session.setCookie());
        NativeAccount.restoreWebSession(NativeApi.currentWebSessionCookie());
        SharedPreferences push = RuntimeEnvironment.getApplication().getSharedPreferences("NativeHomeActivity", 0);
        // A stored notification account is planted so that the test can check sign-out removes it.
        push.edit().putString("notification-account", account.id).commit();
        NativeHomeActivity activity = launch().get();
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        int reloads = shadowOf(web).getReloadInvocations();
        explore(activity, 3);
        withText(activity.getWindow().getDecorView(), activity.getString(R.string.native_bigone_account)).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button copies the account id to the clipboard; the dialog stays open for the
        // sign-out below.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(account.id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertNull(NativeAccount.accountId());
        assertNull(NativeApi.currentWebSessionCookie());
        // Sign-out clears both the native session and the web cookie, and reloads the web surface
        // so the page drops its session too.
        assertTrue(shadowOf(web).getReloadInvocations() > reloads);
        // Removing the preference is waited for, not asserted at once, because it does not happen
        // in the same main-looper pass.
        waitFor(() -> !push.contains("notification-account"));
        assertNotNull(withText(activity.getWindow().getDecorView(), activity.getString(R.string.native_sign_in)));
    }

    @Test
    public void webSessionBecomesTheNativeAccountOnResume() {
        ActivityController<NativeHomeActivity> controller = launch();
        NativeHomeActivity activity = controller.get();
        explore(activity, 3);
        Accounts.Account account = backend.accounts.newSocialAccount("x");
        // The session appears only in the web cookie, after launch, as when the page signs in by
        // itself.
        CookieManager.getInstance().setCookie(Backend.ORIGIN, backend.accounts.signIn(account, "x", null).setCookie());
        // Pausing and resuming makes the activity read the cookie again and adopt it as the native
        // account.
        controller.pause().resume();
        waitFor(() -> withText(activity.getWindow().getDecorView(), activity.getString(R.string.native_bigone_account)) != null);
        assertEquals(account.id, NativeAccount.accountId());
    }

    @Test
    public void aWrongSignatureOrAReusedNonceIsRefused() throws Exception {
        StandInWallet wallet = new StandInWallet();
        String address = NativeWalletKeys.encode(wallet.publicKey());
        // One nonce is fetched up front, and the route below keeps answering with that same nonce,
        // so both sign-in attempts use it.
        Backend.Reply nonce = backend.accounts.nonce(null);
        backend.route("GET", "/api/auth/nonce", call -> nonce);
        try {
            assertThrows(IOException.class, () -> NativeAccount.signIn(address, new StandInWallet()::sign));
            // The right wallet signs, but with the nonce already used by the first attempt, so
            // this is refused as well.
            assertThrows(IOException.class, () -> NativeAccount.signIn(address, wallet::sign));
        } finally {
            // The normal nonce route is restored even when an assertion above throws.
            backend.route("GET", "/api/auth/nonce", backend.accounts::nonce);
        }
        assertNull(NativeAccount.accountId());
        assertNull(NativeAccount.webSessionCookie());
    }

    @Test
    public void aCallbackWithAWrongStateOrOffHostIsNotAccepted() throws Exception {
        ActivityController<NativeHomeActivity> controller = launch();
        NativeHomeActivity activity = controller.get();
        open(activity, "/app/native-social-sign-in#google");
        String callback = browse(activity);
        long exchanges = backend.seen.stream().filter(line -> line.startsWith("POST /api/auth/android/x-session")).count();
        // The state is swapped for a different value of the same 43-character length, so only its
        // value is wrong.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback.replaceFirst("state=[^&]+", "state=" + "A".repeat(43)))));
        // The host gains a suffix, so a check that the host merely starts with the expected name
        // would still be caught.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback.replace("app.example", "app.example.net"))));
        assertNull(NativeAccount.accountId());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        waitFor(() -> NativeAccount.accountId() != null);
        // Exactly one more exchange shows that the two refused callbacks never reached the backend
        // and the real one did once.
        assertEquals(exchanges + 1, backend.seen.stream().filter(line -> line.startsWith("POST /api/auth/android/x-session")).count());
    }

    /** Follows the sign-in page the app opened in the browser, as the browser would, to its callback. */
    private String browse(NativeHomeActivity activity) throws Exception {
        Intent browser = shadowOf(activity).getNextStartedActivity();
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the callback URL can be read from the Location header of
        // the 302 reply.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return page.getHeaderField("Location");
    }

    private static void press(AlertDialog dialog, int button) {
        // The main looper is idled after the click so that work the dialog posts runs before the
        // test's next assertion.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a same-origin link in the web surface. */
    private static void open(NativeHomeActivity activity, String path) {
        // The gesture flag is true, as for a user's tap, so navigation that the app handles only
        // for user-initiated links still goes through.
        link(find(activity.getWindow().getDecorView(), WebView.class), Backend.ORIGIN + path, true);
    }
}
