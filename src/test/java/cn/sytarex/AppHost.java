package cn.sytarex;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): does the host's part only. Starts the stubs/ server, launches the launcher
 * activity, lets the main looper run, follows the screens the app opens, prints each screen's texts
 * and writes a screenshot of each under target/start/. Not part of the test run (run with -Dtest=AppHost).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        AppDriver.server();
        Activity activity = Robolectric.buildActivity(TourActivity.class).setup().get();
        for (int i = 0; activity != null && i < 3; i++) {
            AppDriver.waitFor(() -> false, 2000);
            System.out.println("== " + activity.getClass().getName());
            System.out.println(AppDriver.texts(activity.getWindow().getDecorView()));
            File png = new File("target/start/" + i + "-" + activity.getClass().getSimpleName() + ".png");
            AppDriver.screenshot(activity, png);
            System.out.println("screenshot: " + png);
            Intent next = AppDriver.nextStarted();
            activity = next == null ? null : AppDriver.launch(next);
        }
    }
}
