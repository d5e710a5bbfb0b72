/*
 * Stand-in for the native game engine (libmkds), which is not part of this code and is not
 * rebuilt: a Robolectric shadow of Native, registered in src/test/resources/robolectric.properties.
 * It replaces the library load and keeps the last values the Java code hands to the engine, so a
 * run can print them and a test can read them. It runs no game and draws nothing.
 */
package com.dalvavo.port;

import android.view.Surface;

import java.io.File;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Native.class, isInAndroidSdk = false)
public class ShadowNative {
    public static String filesDir;
    public static int language;
    public static float wideAspect;
    public static String romPath;
    public static String savePath;
    public static int starts;
    /** When set, start answers it instead of checking the ROM path. */
    public static String error;
    public static Surface surface;
    public static int[] layout;
    public static int buttons;
    public static boolean touching;
    public static int touchX;
    public static int touchY;
    public static String playerName;
    public static int volume;
    public static Boolean paused;
    /** What isRace answers; a test or the start sets it. */
    public static boolean race;

    public static void reset() {
        filesDir = romPath = savePath = error = playerName = null;
        language = buttons = touchX = touchY = volume = starts = 0;
        wideAspect = 0;
        surface = null;
        layout = null;
        touching = race = false;
        paused = null;
    }

    public static String describe() {
        return "language=" + language + " volume=" + volume + " rom=" + romPath
                + " player=" + playerName + " aspect=" + wideAspect
                + " layout=" + Arrays.toString(layout) + " input=" + buttons
                + (touching ? " touch=" + touchX + "," + touchY : "") + " paused=" + paused
                + " race=" + race;
    }

    @Implementation
    protected static void __staticInitializer__() {
        // The native library is not loaded.
    }

    @Implementation
    protected static void init(String dir) {
        filesDir = dir;
    }

    @Implementation
    protected static void setLanguage(int id) {
        language = id;
    }

    @Implementation
    protected static void setWideAspect(float aspect) {
        wideAspect = aspect;
    }

    @Implementation
    protected static String start(String rom, String save) {
        romPath = rom;
        savePath = save;
        starts++;
        if (error != null) return error;
        File file = new File(rom);
        return file.isFile() && file.canRead() ? null : "Cannot read " + rom;
    }

    @Implementation
    protected static void setSurface(Surface s) {
        surface = s;
    }

    @Implementation
    protected static void setLayout(int topX, int topY, int topWidth, int topHeight,
            int bottomX, int bottomY, int bottomWidth, int bottomHeight) {
        layout = new int[] {topX, topY, topWidth, topHeight,
            bottomX, bottomY, bottomWidth, bottomHeight};
    }

    @Implementation
    protected static void setInput(int mask, boolean touch, int x, int y) {
        buttons = mask;
        touching = touch;
        touchX = x;
        touchY = y;
    }

    @Implementation
    protected static void setPlayerName(String name) {
        playerName = name;
    }

    @Implementation
    protected static void setGameVolume(int percent) {
        volume = percent;
    }

    @Implementation
    protected static void setPaused(boolean pause) {
        paused = pause;
    }

    @Implementation
    protected static boolean isRace() {
        return race;
    }
}
