/*
 * Declares the button bit flags and the native calls that set up, feed input to, pause and query
 * the game, plus a separate set of XR calls. The library loads when the class initialises, which
 * the first static method call triggers.
 */
package com.dalvavo.port;

import android.app.Activity;
import android.view.Surface;

/** JNI bridge to the native game library. */
final class Native {
    /**
     * One bit per button, so simultaneous presses are ORed together; for example A with START is
     * 9.
     */
    static final int A = 1 << 0, B = 1 << 1, SELECT = 1 << 2, START = 1 << 3;
    static final int RIGHT = 1 << 4, LEFT = 1 << 5, UP = 1 << 6, DOWN = 1 << 7;
    static final int R = 1 << 8, L = 1 << 9, X = 1 << 10, Y = 1 << 11;

    static {
        System.loadLibrary("mkds");
    }

    static native void init(String filesDir);
    static native void setLanguage(int language);
    static native void setWideAspect(float aspect);

    /** Null when everything is ready; a user-facing message otherwise. */
    static native String start(String romPath, String savePath);

    static native void setSurface(Surface surface);
    static native void setLayout(
            int topX, int topY, int topWidth, int topHeight,
            int bottomX, int bottomY, int bottomWidth, int bottomHeight);

    /**
     * buttons is a mask built from the flags above.
     */
    static native void setInput(int buttons, boolean touching, int touchX, int touchY);
    static native void setPlayerName(String name);
    static native void setGameVolume(int percent);
    static native void setPaused(boolean paused);

    /**
     * Lets the activity send Start on back or on gamepad loss only during a race.
     */
    static native boolean isRace();

    // --- XR runtime -----------------------------------------------------

    static final int XR_STATUS_WIDTH = 880;
    static final int XR_STATUS_HEIGHT = 120;

    static native void xrStart(Activity activity);
    static native void xrStop();
    static native int xrState();
    static native void xrSetStatus(int[] pixels);
    static native String xrError();
    static native int xrSettingsRequests();
    static native int xrMicToggles();

    private Native() {}
}
