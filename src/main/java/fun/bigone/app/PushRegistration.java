/*
 * Keeps this device's push-notification registration in shared preferences and in step with the
 * signed-in account. The stored owner, installation id, rotation key, last token and two reminder
 * flags describe one registration. The retirement flag marks it for teardown and, while set,
 * blocks every delivery until retirePending deletes the Firebase token and clears all keys. save
 * registers preferences with the backend, reconcile and rotate refresh the token, and deliver
 * gates incoming messages by kind and installation. Methods that change the registration are
 * static synchronized, while the DELIVERY lock orders deliveries against suspension.
 */
package fun.bigone.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PushRegistration {
    private static final String INSTALLATION = "installation-id";
    private static final String ROTATION = "rotation-key";
    private static final String TOKEN = "registered-token";
    private static final String OWNER = "notification-account";
    private static final String BP = "bp-reminders";
    private static final String FOLLOWED = "followed-reminders";
    private static final String RETIREMENT = "notification-retirement";
    private static final String TOKEN_PATTERN = "[A-Za-z0-9_:.-]{32,4096}";
    private static final String ROTATION_PATTERN = "[A-Za-z0-9_-]{43}";
    /**
     * Held by deliver, by suspend and by save's local update. An accepted action therefore
     * finishes before its notifications are cancelled, and no action starts once the retirement
     * flag is set.
     */
    private static final Object DELIVERY = new Object();

    private PushRegistration() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("NativeHomeActivity", Context.MODE_PRIVATE);
    }

    static boolean bp(Context context, String accountId) {
        SharedPreferences preferences = preferences(context);
        return owns(preferences, accountId) && preferences.getBoolean(BP, false);
    }

    static boolean followed(Context context, String accountId) {
        SharedPreferences preferences = preferences(context);
        return owns(preferences, accountId) && preferences.getBoolean(FOLLOWED, false);
    }

    /**
     * False while retirement is pending, so a suspended registration stops counting as owned by
     * any account.
     */
    private static boolean owns(SharedPreferences preferences, String accountId) {
        return accountId != null
            && !preferences.getBoolean(RETIREMENT, false)
            && accountId.equals(preferences.getString(OWNER, null));
    }

    static String currentInstallation(Context context, String kind) {
        SharedPreferences preferences = preferences(context);
        // Because && binds tighter than ||, the last two lines reject a kind unless it is a BP
        // kind with BP on, or "followed" with FOLLOWED on. For example, take kind "followed" with
        // only BP on. The BP group is true because the kind is not a BP kind. The followed group
        // is true because FOLLOWED is off. So null is returned.
        if (preferences.getBoolean(RETIREMENT, false)
            || preferences.getString(OWNER, null) == null
            || preferences.getString(ROTATION, null) == null
            || (!"bp-claim".equals(kind) && !"bp-bonus".equals(kind) || !preferences.getBoolean(BP, false))
                && (!"followed".equals(kind) || !preferences.getBoolean(FOLLOWED, false))) {
            return null;
        }
        return preferences.getString(INSTALLATION, null);
    }

    static boolean accepts(Context context, String kind, String authenticatedInstallation) {
        String current = currentInstallation(context, kind);
        return current != null && current.equals(authenticatedInstallation);
    }

    static void deliver(
        Context context, String kind, String authenticatedInstallation, Runnable action) {
        // The check and the action share the lock, so suspend cannot retire the registration
        // between them.
        synchronized (DELIVERY) {
            if (accepts(context, kind, authenticatedInstallation)) {
                action.run();
            }
        }
    }

    static void suspend(Context context, String accountId) {
        SharedPreferences preferences = preferences(context);
        String owner = preferences.getString(OWNER, null);
        // A null accountId suspends whoever owns the registration, while a different account
        // leaves it alone.
        if (owner == null || accountId != null && !accountId.equals(owner)) {
            return;
        }
        synchronized (DELIVERY) {
            // apply changes the in-memory value at once, so deliveries see the flag immediately
            // even though the disk write happens later.
            preferences.edit().putBoolean(RETIREMENT, true).apply();
            cancelMutedNotifications(context, false, false);
        }
    }

    /**
     * Cancels the shown notifications of each kind passed as false, using tag and id 0; passing
     * false for both cancels all three tags.
     */
    private static void cancelMutedNotifications(
        Context context, boolean bp, boolean followed) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        if (!bp) {
            manager.cancel("daily-bp", 0);
            manager.cancel("bp-bonus", 0);
        }
        if (!followed) {
            manager.cancel("followed", 0);
        }
    }

    static synchronized void reconcile(Context context, String accountId) {
        SharedPreferences preferences = preferences(context);
        String owner = preferences.getString(OWNER, null);
        // A different signed-in account first retires the previous owner's registration.
        if (accountId != null && owner != null && !accountId.equals(owner)) {
            suspend(context, owner);
        }
        // Failures are swallowed. Because the retirement flag survives a failed retirePending, the
        // next reconcile retries it.
        try {
            retirePending(preferences);
            // clear removes ROTATION, so a registration that was just retired is not rotated.
            if (preferences.contains(ROTATION)) {
                rotateCurrent(context);
            }
        } catch (Exception ignored) {
        }
    }

    private static void retirePending(SharedPreferences preferences) throws Exception {
        if (!preferences.getBoolean(RETIREMENT, false)) {
            return;
        }
        // Keys are cleared only after the token is deleted. A timeout or failure throws before
        // clear and leaves the flag set.
        Tasks.await(FirebaseMessaging.getInstance().deleteToken(), 12, TimeUnit.SECONDS);
        clear(preferences);
    }

    private static void clear(SharedPreferences preferences) throws IOException {
        // commit writes synchronously, so a failed write surfaces here as an exception instead of
        // being lost.
        if (!preferences.edit()
            .remove(OWNER)
            .remove(INSTALLATION)
            .remove(ROTATION)
            .remove(TOKEN)
            .remove(BP)
            .remove(FOLLOWED)
            .remove(RETIREMENT)
            .commit()) {
            throw new IOException("Could not save notification settings on this device.");
        }
    }

    static synchronized void save(
        Context context, String accountId, boolean bp, boolean followed) throws Exception {
        requireAccount(accountId);
        SharedPreferences preferences = preferences(context);
        String owner = preferences.getString(OWNER, null);
        if (owner != null && !owner.equals(accountId)) {
            suspend(context, owner);
        }
        // retirePending can block for up to 12 seconds, so the account is checked again right
        // after it.
        retirePending(preferences);
        requireAccount(accountId);
        String installation = preferences.getString(INSTALLATION, null);
        boolean enabled = bp || followed;
        synchronized (DELIVERY) {
            // Reminders are only switched off locally before the server call; switching them on
            // waits for the server's answer below. Notifications of muted kinds are cancelled at
            // once.
            if (owns(preferences, accountId)) {
                SharedPreferences.Editor editor = preferences.edit();
                if (!bp) {
                    editor.putBoolean(BP, false);
                }
                if (!followed) {
                    editor.putBoolean(FOLLOWED, false);
                }
                editor.apply();
                cancelMutedNotifications(context, bp, followed);
            }
        }
        // With nothing enabled and no installation there is no registration to update.
        if (!enabled && installation == null) {
            return;
        }
        if (enabled && !canDisplay(context)) {
            throw new IOException("Android notifications are disabled.");
        }
        // The new id is committed together with its owner before the network call, so a retry
        // reuses the same id.
        if (installation == null) {
            installation = UUID.randomUUID().toString();
            if (!preferences.edit()
                .putString(INSTALLATION, installation)
                .putString(OWNER, accountId)
                .commit()) {
                throw new IOException("Could not save this installation on the device.");
            }
        }
        // No token is sent when every reminder is off.
        String token = enabled ? firebaseToken() : null;
        requireAccount(accountId);
        JSONObject preferencesDocument = new JSONObject()
            .put("installationId", installation)
            .put("enabled", enabled)
            .put("bpReminder", bp)
            .put("followedReminder", followed)
            .put("bpBonusSupported", true)
            .put("token", token);
        JSONObject registration = NativeAccount.registerNotifications(
            accountId, preferencesDocument);
        // Disabling tears the registration down locally: suspend blocks deliveries, and clear then
        // removes every key, including the flag.
        if (!enabled) {
            suspend(context, accountId);
            clear(preferences);
            return;
        }
        String rotation = registration.optString("rotation", null);
        if (rotation == null || !rotation.matches(ROTATION_PATTERN)) {
            throw new IOException("Invalid notification registration.");
        }
        // If the account changed or retirement was requested while the request ran, the new server
        // registration is marked for retirement under this owner and torn down instead of saved.
        if (!accountId.equals(NativeAccount.accountId())
            || preferences.getBoolean(RETIREMENT, false)) {
            preferences.edit().putString(OWNER, accountId).putBoolean(RETIREMENT, true).commit();
            retirePending(preferences);
            throw new IOException("BigOne account changed.");
        }
        if (!preferences.edit()
            .putString(INSTALLATION, installation)
            .putString(OWNER, accountId)
            .putString(ROTATION, rotation)
            .putString(TOKEN, token)
            .putBoolean(BP, bp)
            .putBoolean(FOLLOWED, followed)
            .commit()) {
            // If the final save fails, the registration is marked for retirement so a later
            // reconcile removes it.
            preferences.edit().putString(OWNER, accountId).putBoolean(RETIREMENT, true).apply();
            throw new IOException("Could not save notification settings on this device.");
        }
        // Covers an account switch that happens during the final commit.
        if (!accountId.equals(NativeAccount.accountId())) {
            suspend(context, accountId);
        }
    }

    static boolean receiveBonus(
        Context context, String installation, String bonusId, String leaseId) {
        if (!accepts(context, "bp-bonus", installation)
            || bonusId == null
            || leaseId == null) {
            return false;
        }
        // Only an accepted bp-bonus installation gets here. The stored rotation key is sent as the
        // credential for the bonus request, and any failure reports false.
        String rotation = preferences(context).getString(ROTATION, null);
        if (rotation == null || !rotation.matches(ROTATION_PATTERN)) {
            return false;
        }
        try {
            return NativeApi.receiveBonus(rotation, new JSONObject()
                .put("installationId", installation)
                .put("bonusId", bonusId)
                .put("leaseId", leaseId));
        } catch (Exception failure) {
            return false;
        }
    }

    static boolean canDisplay(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled();
    }

    private static void requireAccount(String accountId) throws IOException {
        if (accountId == null || !accountId.equals(NativeAccount.accountId())) {
            throw new IOException("BigOne account changed.");
        }
    }

    private static String firebaseToken() throws Exception {
        // Waits at most 12 seconds, and the token must have the same shape that TOKEN_PATTERN
        // describes.
        String token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 12, TimeUnit.SECONDS);
        if (token == null || !token.matches(TOKEN_PATTERN)) {
            throw new IOException("Invalid Firebase registration.");
        }
        return token;
    }

    /**
     * The token passed in is only checked for shape; rotateCurrent fetches the current token
     * itself.
     */
    static synchronized void rotate(Context context, String token) {
        if (token == null || !token.matches(TOKEN_PATTERN)) {
            return;
        }
        try {
            rotateCurrent(context);
        } catch (Exception ignored) {
        }
    }

    private static void rotateCurrent(Context context) throws Exception {
        SharedPreferences preferences = preferences(context);
        String installation = preferences.getString(INSTALLATION, null);
        String rotation = preferences.getString(ROTATION, null);
        // Rotates only a live registration with at least one reminder on, an installation, a
        // well-formed rotation key and notifications the device can display.
        if (!canDisplay(context)
            || preferences.getBoolean(RETIREMENT, false)
            || preferences.getString(OWNER, null) == null
            || !preferences.getBoolean(BP, false) && !preferences.getBoolean(FOLLOWED, false)
            || installation == null
            || rotation == null
            || !rotation.matches(ROTATION_PATTERN)) {
            return;
        }
        String current = firebaseToken();
        // Retirement is checked again because fetching the token can take seconds. A token equal
        // to the stored one needs no request.
        if (preferences.getBoolean(RETIREMENT, false) || current.equals(preferences.getString(TOKEN, null))) {
            return;
        }
        NativeApi.rotateRegistration(rotation, new JSONObject()
            .put("installationId", installation)
            .put("token", current));
        // The registration may have been retired or rotated while the request was in flight.
        if (!preferences.getBoolean(RETIREMENT, false) && rotation.equals(preferences.getString(ROTATION, null))) {
            preferences.edit().putString(TOKEN, current).apply();
        }
    }
}
