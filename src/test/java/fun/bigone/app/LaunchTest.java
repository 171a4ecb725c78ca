/*
 * Launches the app once and checks what launch sets up: the two notification channels named from
 * string resources, the web surface loading the downloads origin, the native tab labels, and an
 * update-check request under /.well-known/ on the backend. The request log is shared, so requests
 * from earlier tests do not count.
 */
package fun.bigone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;

public class LaunchTest extends StandInTest {
    @Test
    public void launchCreatesChannelsOpensTheWebSurfaceAndChecksForUpdates() {
        // This counts the earlier requests before launch, and the last line waits for the count to
        // grow past it.
        long checks = backend.seen.stream().filter(line -> line.startsWith("GET /.well-known/")).count();
        NativeHomeActivity activity = launch().get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(activity.getString(R.string.bp_channel),
                manager.getNotificationChannel(BigOneNativeApplication.BP_CHANNEL).getName());
        assertEquals(activity.getString(R.string.followed_channel),
                manager.getNotificationChannel(BigOneNativeApplication.FOLLOWED_CHANNEL).getName());
        View window = activity.getWindow().getDecorView();
        assertEquals("https://downloads.example/", shadowOf(find(window, WebView.class)).getLastLoadedUrl());
        List<String> shown = texts(window);
        assertTrue(shown.toString(), shown.containsAll(List.of("Markets", "Big Fans", "Swap", "Terminal", "Explore",
                activity.getString(R.string.app_name), activity.getString(R.string.native_wallet_mode))));
        waitFor(() -> backend.seen.stream().filter(line -> line.startsWith("GET /.well-known/")).count() > checks);
    }
}
