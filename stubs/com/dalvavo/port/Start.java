/*
 * The start: plays the phone's part around MainActivity under Robolectric, and no more. It
 * launches the activity, answers the document picker with -Drom=<file> when given, presses the
 * keys named in -Dkeys=<KEY,KEY> (key code names without KEYCODE_, as on a gamepad), and once the
 * game screen is up creates its surface at a phone's size. It prints the dialog shown and the
 * engine stand-in's last values, and writes the window to target/start.png.
 *
 *   mvn -q test -Dtest=Start -Drom=rom.nds -Dkeys=BUTTON_A
 */
package com.dalvavo.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
public class Start {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String rom = System.getProperty("rom", "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!rom.isEmpty() && dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            System.out.println("Picker: " + pick.getAction());
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(rom).getAbsoluteFile())));
        }
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.isEmpty()) continue;
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim());
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 2400, 1080);
        View content = activity.findViewById(android.R.id.content);
        SurfaceView surface = findSurface(content);
        if (surface != null) createSurface(activity, surface.getWidth(), surface.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + "\n  "
                    + shadowOf((AlertDialog) dialog).getMessage());
        }
        System.out.println("Screen: " + (surface != null ? "game"
                : content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0
                ? ((ViewGroup) content).getChildAt(0).getClass().getSimpleName() : "none"));
        System.out.println("Engine: " + ShadowNative.describe());
        Bitmap picture = Bitmap.createBitmap(2400, 1080, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
    }

    /** The system's part: a surface for the game screen, created and sized. */
    static void createSurface(MainActivity activity, int width, int height) {
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            private final Surface mSurface =
                    ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).getSurface();

            @Override
            public Surface getSurface() {
                return mSurface;
            }
        };
        // On a device the system calls these callbacks once the SurfaceView's surface exists and
        // has its size. Here they are called directly, in the same order, with a surface from an
        // ImageReader.
        activity.surfaceCreated(holder);
        activity.surfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
    }

    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) return (SurfaceView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            SurfaceView found = findSurface(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
