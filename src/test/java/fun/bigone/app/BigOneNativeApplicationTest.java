package fun.bigone.app;

import static org.junit.Assert.assertEquals;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BigOneNativeApplicationTest {
    @Test
    public void createsBothReminderChannels() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.bp_channel),
                manager.getNotificationChannel(BigOneNativeApplication.BP_CHANNEL).getName());
        assertEquals(app.getString(R.string.followed_channel),
                manager.getNotificationChannel(BigOneNativeApplication.FOLLOWED_CHANNEL).getName());
    }
}
