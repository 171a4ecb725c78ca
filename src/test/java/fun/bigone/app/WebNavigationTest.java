/*
 * Jobs J2 to J5 from the launcher: the phone navigation and web history, the intercepted
 * same-origin links, the Explore menu, and the mode pill with back. The test plays the page by
 * calling the surface's WebViewClient callbacks, and the system by reading the started intents.
 */
package fun.bigone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import fun.bigone.standin.Backend;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Checks how the home activity routes navigation between its web page and its native screens
 * without a real page. Tests act as the page by calling the WebView client's callbacks and link().
 * They observe the activity through started intents, toasts, dialogs and the last evaluated
 * JavaScript. The current native screen is read from the "screen" entry the activity writes when
 * it saves its state. explore opens the Explore menu through the settings link and picks an item
 * by index, the same way in every test.
 */
public class WebNavigationTest extends StandInTest {
    private static final String ORIGIN = Backend.ORIGIN;

    private static View window(NativeHomeActivity activity) {
        return activity.getWindow().getDecorView();
    }

    private static void tap(NativeHomeActivity activity, String text) {
        TextView view = withText(window(activity), text);
        ((View) (view.isClickable() ? view : view.getParent())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(NativeHomeActivity activity) {
        // Takes the next intent the application started, so each call sees a fresh one, or null
        // when nothing followed.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tabsHistoryExternalLinksBackAndRecreation() {
        ActivityController<NativeHomeActivity> controller = launch();
        NativeHomeActivity activity = controller.get();
        WebView web = find(window(activity), WebView.class);
        ShadowWebView page = shadowOf(web);
        String[] labels = {"Markets", "Big Fans", "Swap", "Terminal"};
        String[] paths = {"/", "/fans", "/swap", "/terminal"};
        // Tapping from last to first makes Markets' "/" the final load, so it cannot be mistaken
        // for the URL left over from launch.
        for (int index = labels.length - 1; index >= 0; index--) {
            tap(activity, labels[index]);
            assertEquals(ORIGIN + paths[index], page.getLastLoadedUrl());
        }
        tap(activity, "Explore");
        // On the web side, Explore is dispatched as a page event, not loaded as a URL.
        assertEquals("window.dispatchEvent(new Event('bigone:native-explore'))", page.getLastEvaluatedJavascript());
        WebViewClient client = page.getWebViewClient();
        // A history update to a nested fans URL, including a query and fragment, still selects Big
        // Fans; the selection is held by the label's parent.
        client.doUpdateVisitedHistory(web, ORIGIN + "/fans/profile?tab=1#top", false);
        assertTrue(((View) withText(window(activity), "Big Fans").getParent()).isSelected());
        assertFalse(((View) withText(window(activity), "Markets").getParent()).isSelected());
        // A same-origin link returns false, so the WebView loads it itself, and no activity is
        // started.
        assertFalse(link(web, ORIGIN + "/fans", true));
        assertNull(started(activity));
        // An external link is taken from the WebView and handed to a VIEW intent carrying the same
        // URL.
        assertTrue(link(web, "https://example.org/news", true));
        Intent view = started(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());
        assertTrue(link(web, "intent://scan#Intent;end", true));
        assertNull(started(activity));
        // With page history available, back goes back in the page and the activity stays open.
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        tap(activity, activity.getString(R.string.native_wallet_mode));
        NativeHomeActivity recreated = controller.recreate().get();
        // Wallet mode survives recreation; its label is the first text in the new window.
        assertEquals(activity.getString(R.string.native_wallet_mode), texts(window(recreated)).get(0));
        // The first back leaves wallet mode for the web home. The second back finishes the
        // activity, because the recreated page reports no history.
        recreated.onBackPressed();
        assertTrue(texts(window(recreated)).contains("Explore"));
        recreated.onBackPressed();
        assertTrue(recreated.isFinishing());
    }

    @Test
    public void interceptedLinksRunTheirNativeActions() throws Exception {
        NativeHomeActivity activity = launch().get();
        WebView web = find(window(activity), WebView.class);
        String wallet = ORIGIN + "/app/native-wallet";
        // The #create and #import fragments switch to wallet mode and open the matching sheet.
        for (String[] sheet : new String[][] {{"#create", "Create wallet"}, {"#import", "Import wallet"}}) {
            assertTrue(link(web, wallet + sheet[0], false));
            assertEquals(activity.getString(R.string.native_wallet_mode), texts(window(activity)).get(0));
            assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(sheet[1]));
        }
        link(web, wallet + "#default", false);
        toast("Sign in with Google or X and check your linked wallets.");
        // With false as the last argument, import-and-link and a zero-amount swap link add no
        // toast, as the unchanged count shows.
        int toasts = ShadowToast.shownToastCount();
        link(web, wallet + "#import-and-link", false);
        link(web, ORIGIN + "/app/native-wallet-swap?amount=0", false);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // With true, the same two links do react: one asks for a BigOne sign-in, and the other
        // rejects amount 0.
        link(web, wallet + "#import-and-link", true);
        toast("Sign in to BigOne before linking a wallet.");
        link(web, ORIGIN + "/app/native-wallet-swap?amount=0", true);
        toast("Review the swap amount and try again.");
        link(web, ORIGIN + "/app/native-wallet-unlink#So11111111111111111111111111111111111111112", false);
        toast("Open the linked wallet in BigOne and try again.");
        assertTrue(link(web, ORIGIN + "/app/native-social-sign-in#google", false));
        // Social sign-in starts the android-sign-in page, with the fragment's provider as a query
        // parameter. Clearing the query lets the rest of the URL be compared.
        Uri signIn = started(activity).getData();
        assertEquals(ORIGIN + "/app/android-sign-in", signIn.buildUpon().clearQuery().toString());
        assertEquals("google", signIn.getQueryParameter("provider"));
        // The account-link fragment's id becomes a link_account query on the profile manage page,
        // and an intent is started only with true.
        assertTrue(link(web, ORIGIN + "/app/native-account-link#0f0e0d0c-0b0a-4908-8706-050403020100", false));
        assertNull(started(activity));
        assertTrue(link(web, ORIGIN + "/app/native-account-link#0f0e0d0c-0b0a-4908-8706-050403020100", true));
        assertEquals(ORIGIN + "/fans/profile/manage?link_account=0f0e0d0c-0b0a-4908-8706-050403020100#account",
                started(activity).getDataString());
        assertTrue(link(web, ORIGIN + "/app/native-settings", false));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.native_bigone_explore)));
        // Saved wallets reach the page as the SHA-256 of their address. %064x zero-pads the digest
        // to 64 hex digits, so a digest starting with zero bytes keeps its leading zeros.
        String address = new NativeWalletVault(activity)
                .save(NativeWalletKeys.create(), "correct horse".toCharArray(), false).address();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(address.getBytes(StandardCharsets.UTF_8));
        String tag = String.format("%064x", new BigInteger(1, digest));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Even with a wallet saved, a finished /fans page gets an empty list. The root page gets
        // the wallet's tag plus an event announcing it.
        client.onPageFinished(web, ORIGIN + "/fans");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window.bigOneNativeWallets=[];"));
        client.onPageFinished(web, ORIGIN + "/");
        assertEquals("window.bigOneNativeWallets=[\"" + tag + "\"];window.dispatchEvent(new Event('bigone:native-wallets'));",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void exploreMenuItems() throws Exception {
        ActivityController<NativeHomeActivity> controller = launch();
        NativeHomeActivity activity = controller.get();
        WebView web = find(window(activity), WebView.class);
        String[] screens = {"notifications", "community", "markets"};
        // Items 3, 1 and 0 open notifications, community and markets. While notifications shows,
        // the window holds no page WebView; community and markets show the same instance again.
        int[] items = {3, 1, 0};
        for (int index = 0; index < items.length; index++) {
            explore(web, items[index]);
            assertEquals(screens[index], screen(controller));
            assertEquals(index > 0, find(window(activity), WebView.class) == web);
        }
        // Item 2 loads the rewards page in the existing WebView.
        explore(web, 2);
        assertEquals(ORIGIN + "/rewards", shadowOf(web).getLastLoadedUrl());
        // Counts earlier update checks, the requests under /.well-known/, so the wait below can
        // detect a new one.
        long checks = backend.seen.stream().filter(line -> line.startsWith("GET /.well-known/")).count();
        // The launch's automatic check may still hold the updater; the manual one starts once it is free.
        waitFor(() -> {
            explore(web, 4);
            return "Checking for a BigOne update…".equals(ShadowToast.getTextOfLatestToast());
        });
        waitFor(() -> backend.seen.stream().filter(line -> line.startsWith("GET /.well-known/")).count() > checks);
        // Item 6 asks for consent in an alert before doing anything.
        explore(web, 6);
        assertEquals(activity.getString(R.string.native_external_wallet_consent),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Item 5 goes to the wallets screen when nothing is saved; once a wallet is saved, it
        // first asks which saved wallet to use.
        explore(web, 5);
        assertEquals("wallets", screen(controller));
        new NativeWalletVault(activity).save(NativeWalletKeys.create(), "correct horse".toCharArray(), false);
        explore(web, 5);
        assertEquals(activity.getString(R.string.native_saved_wallet_choice),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void modePillAndBackFromNativeScreens() {
        ActivityController<NativeHomeActivity> controller = launch();
        NativeHomeActivity activity = controller.get();
        WebView web = find(window(activity), WebView.class);
        // The page reports /terminal, so the return from wallet mode can be checked to reselect
        // that tab.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, ORIGIN + "/terminal", false);
        tap(activity, activity.getString(R.string.native_wallet_mode));
        // Wallet mode removes the WebView, and the app-name pill brings back the same instance
        // with its page.
        assertNull(find(window(activity), WebView.class));
        tap(activity, activity.getString(R.string.app_name));
        assertSame(web, find(window(activity), WebView.class));
        assertTrue(((View) withText(window(activity), "Terminal").getParent()).isSelected());
        explore(web, 3);
        // Back from the notifications screen returns to markets, with the WebView back in the
        // window.
        activity.onBackPressed();
        assertEquals("markets", screen(controller));
        assertSame(web, find(window(activity), WebView.class));
    }

    private static void explore(WebView web, int item) {
        // Reopens the menu through the settings link each time, then idles so the chosen item's
        // action has run before the caller asserts.
        link(web, ORIGIN + "/app/native-settings", false);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String screen(ActivityController<NativeHomeActivity> controller) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        return state.getString("screen");
    }

    private static void toast(String text) {
        // Waits because some toasts are posted after background work finishes.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
