/*
 * Helpers the Robolectric tests share: a loopback HTTP server that answers the app's HTTPS release
 * requests, a reset of every static the app keeps between activities, files in the app's files
 * directory, synthetic ROMs, launching, key and touch events, looper control, dialog access and
 * reflective field access. The server and URL handler live for the whole JVM, while reset must run
 * before each test so that no static leaks from one test into the next. Tests that wait on other
 * threads use until, which runs the main looper while it polls.
 */
package com.dalvavo.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.lorvolin.mkds.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The phone's part in the tests: files, statics, keys, touches and the release server. */
final class Phone {
    static {
        // The release server: LATEST goes to a loopback server answering System property
        // "release" (404 when empty), for the whole JVM, whichever sandbox set it up.
        try {
            // Port 0 lets the system pick a free port; each request is counted in the
            // "release.asked" property, which tests read back.
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                System.setProperty("release.asked",
                        String.valueOf(Integer.getInteger("release.asked", 0) + 1));
                byte[] body = System.getProperty("release", "").getBytes(StandardCharsets.UTF_8);
                // An empty body is answered 404 with length −1, meaning no body; otherwise 200
                // with the exact length.
                exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            int port = server.getAddress().getPort();
            // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
            // second call, hence the catch of Throwable; returning null for other protocols leaves
            // them their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null
                    : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws java.io.IOException {
                            // Each https URL is opened as plain http to the loopback server,
                            // keeping its path and query.
                            return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                        }
                    });
        } catch (Throwable alreadySet) {
            // another sandbox of this JVM did it
        }
    }

    /** Each test starts as a new process would. */
    static void reset() throws Exception {
        // Clears the engine's recorded calls and flags first.
        ShadowNative.reset();
        set(MainActivity.class, "sStarted", false);
        set(Entry.class, "toastShown", false);
        set(Entry.class, "bannerStarted", false);
        // UpdateCheck's flags and cached results, so each test asks the release server afresh.
        for (String name : new String[] {"sStarted", "sDone"}) set(UpdateCheck.class, name, false);
        for (String name : new String[] {"sVersion", "sUrl", "sListener"}) set(UpdateCheck.class, name, null);
        // stopPresence is private and static, hence reflection and a null target; it stops
        // presence left running by an earlier test before sOwner is cleared.
        Method stop = OnlineUi.class.getDeclaredMethod("stopPresence");
        stop.setAccessible(true);
        stop.invoke(null);
        set(OnlineUi.class, "sOwner", null);
        // An empty "release" makes the server answer 404, and the request count starts from 0.
        System.setProperty("release", "");
        System.setProperty("release.asked", "0");
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    static File write(String name, byte[] data) throws Exception {
        File file = file(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /**
     * 1024 zero bytes with the four-character code at offset 0xC, where the picker checks it, for
     * example rom("AMCP").
     */
    static byte[] rom(String code) {
        byte[] rom = new byte[1024];
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, rom, 0xC, 4);
        return rom;
    }

    static ActivityController<MainActivity> launch() {
        // setup takes the activity through create, start, resume and into the visible state.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A stored ROM, the first language and a surface: the game screen at 2400x1080. */
    static ActivityController<MainActivity> game() throws Exception {
        write("rom.nds", rom("AMCP"));
        ActivityController<MainActivity> controller = launch();
        // A confirms the preselected language, and 200 ms of looper time lets the start run.
        key(controller.get(), KeyEvent.KEYCODE_BUTTON_A);
        idle(200);
        // When the engine did not start, as with ShadowNative.error set, no surface is made.
        if (Phone.<Boolean>get(MainActivity.class, "sStarted")) {
            Start.createSurface(controller.get(), 2400, 1080);
        }
        return controller;
    }

    static ControlsView controls(Activity activity) {
        // The content's first child is the game root, whose first child is the SurfaceView and
        // second the ControlsView.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ControlsView) root.getChildAt(1);
    }

    static void key(Activity activity, int code) {
        // A down and an up, so each call is one whole key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // idle(0) runs what the touch posted to the main looper without moving its clock.
        idle(0);
    }

    /** Draws the view once, so that it lays out what it hit-tests. */
    static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis, running every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits in real time for other threads, running the main looper meanwhile. */
    static boolean until(BooleanSupplier done, long millis) throws InterruptedException {
        // A wall-clock deadline; the looper is idled between checks so that callbacks posted by
        // other threads are delivered.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            idle(0);
        }
        return true;
    }

    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so tests can check that a dialog has closed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void click(AlertDialog dialog, int button) {
        // Idles after the click so its posted work has run when this returns.
        dialog.getButton(button).performClick();
        idle(0);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        // A Class owner means a static field, read with a null target.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            // An AssertionError makes a wrong field name fail the test.
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        // Static fields only, since the target is null.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private Phone() {}
}
