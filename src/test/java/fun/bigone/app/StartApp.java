/*
 * The start command's launcher (README): starts the backend stand-in, launches NativeHomeActivity
 * from the launcher intent under Robolectric, settles the main looper, saves the window as
 * target/start-screen.png and prints the visible texts. Its name keeps it out of the test run.
 */
package fun.bigone.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StandInTest {
    @Test
    public void start() throws Exception {
        NativeHomeActivity activity = launch().get();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream output = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: target/start-screen.png");
        texts(window).forEach(text -> System.out.println("  " + text));
    }
}
