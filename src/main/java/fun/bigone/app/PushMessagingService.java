/*
 * Receives this device's Firebase pushes. A new registration token is rotated to the backend
 * through PushRegistration.rotate. A message names its kind ("bp-claim", "bp-bonus" or "followed")
 * and the installation it was sent to; PushRegistration.deliver drops it unless that installation
 * is the accepted one for the kind, and otherwise posts the kind's reminder on its channel, under
 * the tag PushRegistration cancels and id 0, opening NativeHomeActivity with the destination and
 * installation extras it checks. A bonus is then acknowledged with its bonus and lease ids.
 */
package fun.bigone.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PushRegistration.rotate(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String kind = data.get("kind");
        String installation = data.get("installationId");
        String tag = "bp-claim".equals(kind) ? "daily-bp"
            : "bp-bonus".equals(kind) || "followed".equals(kind) ? kind : null;
        if (tag == null) {
            return;
        }
        PushRegistration.deliver(this, kind, installation, () -> post(kind, installation, tag));
        if ("bp-bonus".equals(kind)) {
            PushRegistration.receiveBonus(this, installation, data.get("bonusId"), data.get("leaseId"));
        }
    }

    private void post(String kind, String installation, String tag) {
        boolean followed = "followed".equals(kind);
        boolean bonus = "bp-bonus".equals(kind);
        String channel = followed
            ? BigOneNativeApplication.FOLLOWED_CHANNEL : BigOneNativeApplication.BP_CHANNEL;
        Intent open = new Intent(this, NativeHomeActivity.class)
            .putExtra("destination", kind)
            .putExtra("installationId", installation)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // One request code per tag, so the three reminders keep their own extras.
        PendingIntent content = PendingIntent.getActivity(this, tag.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, channel) : new Notification.Builder(this);
        getSystemService(NotificationManager.class).notify(tag, 0, builder
            .setSmallIcon(R.drawable.bigone_mark)
            .setContentTitle(getString(followed ? R.string.followed_ready_title
                : bonus ? R.string.bp_bonus_title : R.string.bp_ready_title))
            .setContentText(getString(followed ? R.string.followed_ready_body
                : bonus ? R.string.bp_bonus_body : R.string.bp_ready_body))
            .setContentIntent(content)
            .setAutoCancel(true)
            .build());
    }
}
