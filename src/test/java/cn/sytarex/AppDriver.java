package cn.sytarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.sytarex.service.AbsCallback;
import cn.sytarex.service.ServiceCaller;
import stubserver.StubServer;

/** Does the device's part in tests: runs the main looper and the clock, follows started screens. */
public final class AppDriver {
    private static StubServer sServer;
    private static Runnable sStopServer;

    private AppDriver() {
    }

    /**
     * The stubs/ backend on the app's fixed host, started once per Robolectric sandbox. Each sandbox
     * has its own copy of the server class, so the server of another sandbox (found through the system
     * properties, shared by all class loaders) is stopped first to free the fixed port.
     */
    public static synchronized StubServer server() {
        Object running = System.getProperties().get(StubServer.class.getName());
        if (sServer == null || running != sStopServer) {
            if (running instanceof Runnable) {
                ((Runnable) running).run();
            }
            try {
                sServer = StubServer.start(StubServer.PORT);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            sStopServer = sServer::stop;
            System.getProperties().put(StubServer.class.getName(), sStopServer);
        }
        return sServer;
    }

    /** Lets the app run (main looper, clock and its background threads) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** The next activity that the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Launches the screen that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the app to start a screen, then launches it. */
    public static Activity followNext(long millis) {
        final Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = nextStarted()) != null, millis)) {
            return null;
        }
        return launch(next[0]);
    }

    /** The app's service caller, once the app's service is bound. */
    public static ServiceCaller caller() {
        ServiceCaller[] c = new ServiceCaller[1];
        ServiceCaller.call(new AbsCallback() {
            @Override
            public void onServiceReady() {
                c[0] = mCaller;
            }
        });
        if (!waitFor(() -> c[0] != null, 5000)) {
            throw new AssertionError("the app's service did not bind");
        }
        return c[0];
    }

    /** The visible text view under the view that shows the text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /**
     * A finger's pull-down on a SwipeRefreshLayout. Robolectric ends the spinner's view animation
     * without View.onAnimationEnd, where the widget reports the refresh: the device's part, done here.
     */
    public static void pull(View swipe) {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The texts of all visible text views under the view, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    public static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
