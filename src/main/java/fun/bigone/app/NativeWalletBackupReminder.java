/*
 * Polls the signed-in web session and shows a sheet asking the user to back up a wallet key held
 * here or restore one this device lacks. resume and checkSoon queue tick on the main looper, and
 * tick reschedules itself every 10 seconds. Network inspection runs on the worker executor and its
 * Candidate is applied back on the UI thread. Results are cached per cookie and local address set
 * until checkAfter. showIfReady checks SharedPreferences through NativeWalletBackupPolicy.due, so
 * one account is reminded once per session key or every three days, with one tracked sheet at a
 * time.
 */
package fun.bigone.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Raises the wallet-key reminder only after the BigOne web session is authenticated. */
final class NativeWalletBackupReminder {

    private static final long CHECK_MILLIS = 10_000;
    /**
     * A completed inspection stays cached 15 minutes (900,000 ms); an inspection that threw is
     * retried after RETRY_MILLIS, 45 seconds.
     */
    private static final long REFRESH_MILLIS = 15 * 60 * 1_000;
    private static final long RETRY_MILLIS = 45_000;

    private final Activity activity;
    private final Executor worker;
    private final BooleanSupplier bigOneVisible;
    private final Consumer<String> openWallet;
    private final NativeWalletVault vault;
    private final SharedPreferences preferences;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = this::tick;

    /**
     * resumed gates all scheduling and display.
     */
    private boolean resumed;
    /**
     * running blocks a second worker inspection while one is in flight and is changed only on the
     * UI thread.
     */
    private boolean running;
    /**
     * Cache key of the last applied inspection: the cookie and address set it used, valid until
     * the elapsedRealtime deadline checkAfter.
     */
    private String checkedCookie;
    private Set<String> checkedAddresses = Collections.emptySet();
    private long checkAfter;
    /**
     * The displayed sheet and the cookie it was raised for, both cleared by its dismiss listener.
     */
    private NativeWalletSheet shown;
    private String shownCookie;
    /**
     * Candidate awaiting display, so later ticks can show it once the window has focus without
     * inspecting again.
     */
    private Candidate pending;

    NativeWalletBackupReminder(Activity activity, Executor worker,
                               BooleanSupplier bigOneVisible,
                               Consumer<String> openWallet) {
        this.activity = activity;
        this.worker = worker;
        this.bigOneVisible = bigOneVisible;
        this.openWallet = openWallet;
        vault = new NativeWalletVault(activity);
        preferences = activity.getSharedPreferences(
                "native-wallet-backup-reminder", Context.MODE_PRIVATE);
    }

    void resume() {
        resumed = true;
        checkSoon();
    }

    void pause() {
        resumed = false;
        handler.removeCallbacks(check);
        // The dismiss listener then clears shown and shownCookie.
        if (shown != null) shown.dialog.dismiss();
    }

    void checkSoon() {
        if (!resumed) return;
        // Removing any queued tick before the 500 ms post merges repeated calls into one near
        // check and restarts the 10-second cadence.
        handler.removeCallbacks(check);
        handler.postDelayed(check, 500);
    }

    private void tick() {
        if (!resumed || activity.isFinishing() || activity.isDestroyed()) return;
        // Rescheduling before any early return keeps the loop running whatever this tick finds.
        handler.postDelayed(check, CHECK_MILLIS);
        String cookie = NativeApi.currentWebSessionCookie();
        // A sheet raised for another cookie, or for a session that has ended, is dismissed because
        // its actions belong to that session.
        if (shown != null && !Objects.equals(cookie, shownCookie)) shown.dialog.dismiss();
        // Signing out clears the cache, so the next cookie always triggers a fresh inspection.
        if (cookie == null) {
            checkedCookie = null;
            pending = null;
            return;
        }
        if (!bigOneVisible.getAsBoolean() || shown != null) return;
        Set<String> addresses = localAddresses();
        long now = SystemClock.elapsedRealtime();
        // Cache hit with the same cookie, the same local wallets and the deadline not reached:
        // only a kept candidate is retried for display.
        if (cookie.equals(checkedCookie) && addresses.equals(checkedAddresses)
                && now < checkAfter) {
            if (pending != null) showIfReady(cookie, pending);
            return;
        }
        if (running) return;
        running = true;
        pending = null;
        // Any exception leaves complete false, so the cache expires after RETRY_MILLIS rather than
        // REFRESH_MILLIS.
        worker.execute(() -> {
            Candidate result = null;
            boolean complete = false;
            try {
                result = inspect(cookie, addresses);
                complete = true;
            } catch (Exception ignored) {
            }
            boolean finished = complete;
            Candidate candidate = result;
            activity.runOnUiThread(() -> {
                running = false;
                // running is reset first so a later tick can start again; results are dropped if
                // the activity paused or the cookie changed meanwhile.
                if (!resumed || activity.isDestroyed() || activity.isFinishing()
                        || !cookie.equals(NativeApi.currentWebSessionCookie())) return;
                checkedCookie = cookie;
                checkedAddresses = addresses;
                checkAfter = SystemClock.elapsedRealtime()
                        + (finished ? REFRESH_MILLIS : RETRY_MILLIS);
                pending = candidate;
                if (candidate != null) showIfReady(cookie, candidate);
            });
        });
    }

    /**
     * A fresh snapshot compared by equality, so adding or removing a wallet invalidates the cache.
     */
    private Set<String> localAddresses() {
        Set<String> result = new HashSet<>();
        for (NativeWalletVault.Wallet wallet : vault.wallets()) result.add(wallet.address());
        return result;
    }

    /**
     * Returns null for no session, a non-positive start time, an account id not in 8-4-4-4-12 hex
     * form, a virtual session, or a wallet that fails isAddress. The social sign-in flag is passed
     * to select as recoveryWalletMissing, so only those sign-ins can get a RESTORE target or a
     * missingMain.
     */
    private static Candidate inspect(String cookie,
                                     Set<String> addresses) throws Exception {
        NativeApi.Session session = NativeApi.webSession(cookie);
        if (session == null) return null;
        JSONObject auth = session.request("/api/auth/session", null);
        String accountId = auth.optString("bigOneAccountId", "");
        long started = auth.optLong("started", 0);
        if (started <= 0 || !accountId.matches(
                "[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")
                || auth.optBoolean("virtual")) return null;
        String wallet = auth.optString("wallet", "");
        String signedIn = auth.optString("signedInWallet", "");
        if (!NativeWalletBackupPolicy.isAddress(wallet)) return null;
        String method = auth.optString("signInMethod", "");
        boolean social = "google".equals(method) || "x".equals(method);
        List<String> linked = new ArrayList<>();
        // With no local wallets the linked list stays empty and only RESTORE is possible.
        if (!addresses.isEmpty() && !addresses.contains(wallet)
                && !addresses.contains(signedIn)) {
            // None of the session's wallets is held locally; look through the linked wallets.
            JSONObject linkedResponse = session.request("/api/account/linked", null);
            // getJSONArray throws when the array is absent, which ends this inspection as
            // incomplete.
            JSONArray linkedWallets = linkedResponse.getJSONArray("wallets");
            // Linked wallets are used only when the response names the same account wallet and
            // account id as the session.
            if (!linkedResponse.optBoolean("ok") || linkedResponse.optBoolean("virtual")
                    || !wallet.equals(linkedResponse.optString("account"))
                    || !accountId.equals(linkedResponse.optString("bigOneAccountId"))) return null;
            for (int i = 0; i < linkedWallets.length(); i++) {
                JSONObject item = linkedWallets.optJSONObject(i);
                if (item != null) linked.add(item.optString("wallet", ""));
            }
        }
        NativeWalletBackupPolicy.Target target = NativeWalletBackupPolicy.select(
                false, social, wallet, signedIn, linked, addresses);
        if (target == null) return null;
        // Both keys are hashed. accountKey names the preference entries, and sessionKey changes
        // with started, so a new sign-in makes the reminder due again.
        return new Candidate(digest(accountId), digest(accountId + '\n' + started), target);
    }

    private void showIfReady(String cookie, Candidate candidate) {
        // Every condition is checked again because time passes between inspection and display. An
        // unchanged local wallet set is required because the target was chosen from it.
        if (!resumed || !bigOneVisible.getAsBoolean() || !activity.hasWindowFocus()
                || shown != null
                || !cookie.equals(NativeApi.currentWebSessionCookie())
                || !checkedAddresses.equals(localAddresses())) return;
        long now = System.currentTimeMillis();
        String previous = preferences.getString("session:" + candidate.accountKey(), "");
        long last = preferences.getLong("shown:" + candidate.accountKey(), 0);
        if (!NativeWalletBackupPolicy.due(candidate.sessionKey(), previous, last, now)) {
            // Dropping the candidate stops cache-hit ticks from retrying it until the next
            // inspection.
            pending = null;
            return;
        }
        NativeWalletBackupPolicy.Target target = candidate.target();
        boolean backup = target.kind() == NativeWalletBackupPolicy.Kind.BACKUP;
        NativeWalletSheet sheet = new NativeWalletSheet(
                activity,
                backup ? "Back up your wallet" : "Your wallet key is on another device");
        NativeWalletSheet.warning(
                sheet.content, sheet.theme,
                backup ? "Keep a private backup" : "Restore access on this device",
                backup
                        ? "Anyone with your private key can move your funds.\n"
                        + "Store a copy securely offline, separate from this device.\n"
                        + "BigOne cannot recover the key if every copy is lost."
                        : "This device has your account sign-in but lacks the wallet key.\n"
                        + "Approve a copy from a device that holds the key, or import your "
                        + "saved private key.");
        if (backup) button(sheet, "Open wallet backup", true,
                () -> openIfCurrent(sheet, cookie, "backup:" + target.address()));
        // BACKUP shows its missing main wallet, if any; RESTORE shows its own address, which
        // select only returns when it passed isAddress.
        String missingWallet = backup ? target.missingMain() : target.address();
        if (missingWallet != null) {
            sheet.content.addView(sheet.theme.text(
                    (backup ? "Main wallet missing on this device\n" : "Wallet to restore\n")
                            + missingWallet, 13, sheet.theme.muted, false));
            sheet.content.addView(sheet.theme.text(
                    "1. Sign in to the same BigOne account on both devices and start a copy "
                            + "request here.\n"
                            + "2. In BigOne Wallet mode on the device that already holds the "
                            + "key, match the pairing code and approve the copy.\n"
                            + "3. Save the wallet here with this device’s Wallet PIN or "
                            + "password.", 14, sheet.theme.text, false));
            // Copying is the primary action only for RESTORE, which has no backup button.
            button(sheet, "Copy from another device", !backup,
                    () -> openIfCurrent(sheet, cookie, "receive-copy:" + missingWallet));
            button(sheet, "Import this wallet’s private key", false,
                    () -> openIfCurrent(sheet, cookie, "restore:" + missingWallet));
        }
        button(sheet, "Later", false, () -> sheet.dialog.dismiss());
        // Only the sheet still being tracked clears state, so an older sheet's late dismissal
        // cannot clear a newer one.
        sheet.dialog.setOnDismissListener(dialog -> {
            if (shown == sheet) {
                shown = null;
                shownCookie = null;
            }
        });
        shown = sheet;
        shownCookie = cookie;
        pending = null;
        sheet.show();
        // Recording the time and session key right after showing makes due false for this session
        // key for three days.
        preferences.edit()
                .putString("session:" + candidate.accountKey(), candidate.sessionKey())
                .putLong("shown:" + candidate.accountKey(), now).apply();
    }

    /**
     * Dismisses first, then opens the route only if the app is resumed and visible and the session
     * that raised the sheet is still current.
     */
    private void openIfCurrent(NativeWalletSheet sheet, String cookie, String routeMode) {
        sheet.dialog.dismiss();
        if (resumed && bigOneVisible.getAsBoolean()
                && cookie.equals(NativeApi.currentWebSessionCookie())) {
            openWallet.accept(routeMode);
        }
    }

    /**
     * Buttons fill the width with an 8 dp top margin and stack in the order they are added.
     * Primary ones use a fixed fill with surface-colored text and no outline.
     */
    private Button button(NativeWalletSheet sheet, String label, boolean primary,
                          Runnable action) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(primary ? sheet.theme.surface : sheet.theme.text);
        button.setMinHeight(sheet.theme.dp(48));
        sheet.theme.feedback(
                button,
                primary ? sheet.theme.yellow : sheet.theme.panel,
                14,
                primary ? 0 : sheet.theme.line);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = sheet.theme.dp(8);
        sheet.content.addView(button, layout);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * SHA-256 of the UTF-8 bytes in URL-safe Base64 without padding or wrapping gives a
     * 43-character key for preference names.
     */
    private static String digest(String value) throws Exception {
        byte[] result = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(result, Base64.URL_SAFE | Base64.NO_PADDING
                | Base64.NO_WRAP);
    }

    /**
     * accountKey and sessionKey are digests made in inspect; target is the select result shown for
     * them.
     */
    private record Candidate(String accountKey, String sessionKey,
                             NativeWalletBackupPolicy.Target target) {
    }
}
