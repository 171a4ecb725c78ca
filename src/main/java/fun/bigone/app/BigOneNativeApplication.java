/*
 * Starts the native backend once per process and, on Android 8.0 and later, registers the two
 * reminder notification channels whose ids other code reads from the constants below.
 */
package fun.bigone.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public final class BigOneNativeApplication extends Application {
    static final String BP_CHANNEL = "bp-reminders";
    static final String FOLLOWED_CHANNEL = "followed-reminders";

    @Override
    public void onCreate() {
        super.onCreate();
        NativeBackend.initialize(this);
        // Channels exist only from API 26, so older releases skip this block. Creating a channel
        // whose id already exists at a later launch does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(
                    BP_CHANNEL,
                    getString(R.string.bp_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel(
                    FOLLOWED_CHANNEL,
                    getString(R.string.followed_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
