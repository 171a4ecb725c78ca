/*
 * J11-J14 from the start: the notifications screen, reminder preferences, the system notification
 * settings button and push delivery; and the rules delivery rests on (another installation or a
 * muted kind is dropped, sign-out suspends delivery), through NativeHomeActivity, the push service
 * and the stand-ins.
 */
package fun.bigone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import fun.bigone.standin.Accounts;
import fun.bigone.standin.Backend;
import fun.bigone.standin.Notifications;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NotificationsTest extends StandInTest {
    @Before
    public void signOut() {
        // Each test starts with the native account signed out.
        NativeAccount.signOut();
    }

    @Test
    public void notificationsScreenAsksToSignInThenListsTheFollowingFeedOrItsLoadError() throws Exception {
        ActivityController<NativeHomeActivity> controller = launch();
        NativeHomeActivity activity = controller.get();
        View window = activity.getWindow().getDecorView();
        // Item 3 of the Explore menu opens the native notifications screen.
        explore(activity, 3);
        waitFor(() -> withText(window, activity.getString(R.string.native_notifications_sign_in)) != null);
        // Signed out, the screen shows the Sign in label twice.
        assertEquals(2, texts(window).stream().filter(activity.getString(R.string.native_sign_in)::equals).count());
        Accounts.Account me = webSignIn();
        Accounts.Account followed = backend.accounts.newSocialAccount("x");
        backend.notifications.follow(me.id, followed.id);
        backend.notifications.post(followed.id, "followed bought BONK");
        backend.notifications.post(backend.accounts.newSocialAccount("x").id, "stranger sold BONK");
        // Pause and resume make the screen load again and pick up the web session and the feed.
        controller.pause().resume();
        waitFor(() -> withText(window, "followed bought BONK") != null);
        // Only posts from followed accounts are listed, so the stranger's post must be missing.
        assertFalse(texts(window).contains("stranger sold BONK"));
        assertTrue(texts(window).containsAll(List.of(activity.getString(R.string.native_bigone_search),
                activity.getString(R.string.native_bigone_account), activity.getString(R.string.native_markets))));
        backend.route("GET", "/api/notifications", call -> Backend.Reply.error(503, "Feed unavailable"));
        try {
            withText(window, activity.getString(R.string.native_bigone_explore)).performClick();
            // The screen is reopened through the Explore menu's item 3 while the feed route
            // answers 503.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
            waitFor(() -> withText(window, activity.getString(R.string.native_load_error)) != null);
        } finally {
            // The real feed route is restored in finally so a failure cannot leave the 503 in
            // place for later tests.
            backend.route("GET", "/api/notifications", backend.notifications::feed);
        }
        // With the route restored, Refresh must bring the feed back.
        withText(window, activity.getString(R.string.native_refresh)).performClick();
        waitFor(() -> withText(window, "followed bought BONK") != null);
    }

    @Test
    public void savingRemindersAsksForPermissionRegistersAndLeadsBlockedNotificationsToSettings() throws Exception {
        // signIn mirrors the session natively, which is what gives the registration an account id.
        Accounts.Account me = signIn();
        NativeHomeActivity activity = launch().get();
        View window = activity.getWindow().getDecorView();
        explore(activity, 3);
        ((CheckBox) withText(window, activity.getString(R.string.native_remind_bp))).setChecked(true);
        ((CheckBox) withText(window, activity.getString(R.string.native_remind_followed))).setChecked(true);
        withText(window, activity.getString(R.string.native_save_notifications)).performClick();
        confirm();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The test grants the permission and then delivers the result to the activity itself.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> activity.getString(R.string.native_notifications_saved).equals(ShadowToast.getTextOfLatestToast()));
        // Registrations are keyed by the installation id that the activity keeps in its
        // preferences.
        Notifications.Registration registration = backend.notifications.registrations.get(installation());
        assertEquals(me.id, registration.accountId);
        assertEquals(Tasks.await(FirebaseMessaging.getInstance().getToken(), 1, TimeUnit.SECONDS), registration.token);
        assertTrue(registration.bpReminder && registration.followedReminder);

        // With notifications blocked, saving shows a toast and opens the app's notification
        // settings.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        withText(window, activity.getString(R.string.native_save_notifications)).performClick();
        assertEquals(activity.getString(R.string.native_bigone_notifications_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void systemSettingsButtonOpensTheAppsNotificationSettings() {
        NativeHomeActivity activity = launch().get();
        explore(activity, 3);
        withText(activity.getWindow().getDecorView(), activity.getString(R.string.native_system_notifications)).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void pushPostsRemindersThatOpenTheirScreenRotatesTheTokenAndAcknowledgesABonus() throws Exception {
        Accounts.Account me = signIn();
        ActivityController<NativeHomeActivity> controller = launch();
        NativeHomeActivity activity = controller.get();
        // Both reminder kinds are saved, so both the bp-claim and followed pushes are shown.
        PushRegistration.save(activity, me.id, true, true);
        String installation = installation();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        // The manifest must route the push client's MESSAGING_EVENT to PushMessagingService.
        assertEquals(PushMessagingService.class.getName(),
                activity.getPackageManager().resolveService(event, 0).serviceInfo.name);

        Notification daily = deliver(backend.notifications.push(installation, "bp-claim"), "daily-bp");
        assertEquals(BigOneNativeApplication.BP_CHANNEL, daily.getChannelId());
        // Opening the notification's content intent loads the web surface at the daily-bp
        // fragment.
        controller.newIntent(shadowOf(daily.contentIntent).getSavedIntent());
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        assertEquals(Backend.ORIGIN + "/#daily-bp", shadowOf(web).getLastLoadedUrl());
        Notification followed = deliver(backend.notifications.push(installation, "followed"), "followed");
        assertEquals(BigOneNativeApplication.FOLLOWED_CHANNEL, followed.getChannelId());
        controller.newIntent(shadowOf(followed.contentIntent).getSavedIntent());
        // The followed reminder's intent opens the native notifications screen, where the reminder
        // checkbox shows.
        assertNotNull(withText(activity.getWindow().getDecorView(), activity.getString(R.string.native_remind_followed)));

        Map<String, String> bonus = backend.notifications.push(installation, "bp-bonus");
        assertEquals(BigOneNativeApplication.BP_CHANNEL, deliver(bonus, "bp-bonus").getChannelId());
        // Delivering the bonus message must report its bonusId back to the backend.
        assertTrue(backend.notifications.receivedBonuses.contains(bonus.get("bonusId")));
        Tasks.await(FirebaseMessaging.getInstance().deleteToken(), 1, TimeUnit.SECONDS);
        String fresh = Tasks.await(FirebaseMessaging.getInstance().getToken(), 1, TimeUnit.SECONDS);
        // A fresh token passed in NEW_TOKEN replaces the token stored in the backend registration.
        start(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", fresh));
        assertEquals(fresh, backend.notifications.registrations.get(installation).token);
    }

    @Test
    public void messagesForAnotherInstallationOrAMutedKindAreDroppedAndSignOutSuspendsDelivery() throws Exception {
        Accounts.Account me = signIn();
        ActivityController<NativeHomeActivity> controller = launch();
        NativeHomeActivity activity = controller.get();
        // Followed reminders are off, so the followed kind is muted.
        PushRegistration.save(activity, me.id, true, false);
        String installation = installation();
        String stranger = UUID.randomUUID().toString();
        assertNull(deliver(Map.of("kind", "bp-claim", "installationId", stranger), "daily-bp"));
        assertNull(deliver(Map.of("kind", "followed", "installationId", installation), "followed"));
        // A tap intent that names another installation is ignored, and the web surface stays at
        // the origin root.
        controller.newIntent(new Intent(activity, NativeHomeActivity.class)
                .putExtra("destination", "bp-claim").putExtra("installationId", stranger));
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        assertEquals(Backend.ORIGIN + "/", shadowOf(web).getLastLoadedUrl());

        // The message is built while signed in, and it is delivered only after sign-out.
        Map<String, String> daily = backend.notifications.push(installation, "bp-claim");
        explore(activity, 3);
        withText(activity.getWindow().getDecorView(), activity.getString(R.string.native_bigone_account)).performClick();
        confirm();
        assertNull(deliver(daily, "daily-bp"));
    }

    /** Signs a new account in on the web page. */
    private Accounts.Account webSignIn() {
        Accounts.Account account = backend.accounts.newSocialAccount("google");
        CookieManager.getInstance().setCookie(Backend.ORIGIN, backend.accounts.signIn(account, "google", null).setCookie());
        return account;
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the confirmation posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a new account in on the web page and mirrors it natively. */
    private Accounts.Account signIn() throws Exception {
        Accounts.Account account = webSignIn();
        // Copies the web session cookie into the native account.
        NativeAccount.restoreWebSession(NativeApi.currentWebSessionCookie());
        return account;
    }

    private static String installation() {
        // Null means no installation id has been stored yet.
        return RuntimeEnvironment.getApplication().getSharedPreferences("NativeHomeActivity", 0)
                .getString("installation-id", null);
    }

    /** Hands the message to the push service as the push client does; the notification it posted under the tag, or null. */
    private static Notification deliver(Map<String, String> data, String tag) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Each data entry becomes a string extra, the way the push client carries message data.
        data.forEach(intent::putExtra);
        start(intent);
        // The notification is looked up by tag with id 0; null means nothing was posted under that
        // tag.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(tag, 0);
    }

    private static void start(Intent intent) {
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class, intent)
                .create().startCommand(0, 1).get();
        // Waiting for stopSelf treats the service's own stop as the sign that its work has
        // finished.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }
}
