/*
 * Drives the game screen's ControlsView with touches, gamepad keys, joystick axes and device
 * changes, and checks what reaches the engine through ShadowNative: the screen layout, the pressed
 * button mask and the stylus position. Every test starts from Phone.game, which stores a ROM,
 * confirms a language and creates a 2400x1080 surface, so every coordinate here is in that
 * surface's pixels. Setting ShadowNative.race switches the controls to their in-race behaviour.
 */
package com.dalvavo.port;

import static com.dalvavo.port.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;

/** The game screen at 2400x1080: one layout unit is 135 px. */
@RunWith(RobolectricTestRunner.class)
public class ControlsViewTest {
    /**
     * Tap points in pixels: (A_X, A_Y) presses A, (SWAP_XY, SWAP_XY) is the swap button, (SWAP_XY,
     * SCREENS_Y) the screens button, (SWAP_XY, MIC_Y) the microphone and (NET_X, SWAP_XY) the
     * network button.
     */
    private static final float A_X = 2204, A_Y = 870, SWAP_XY = 81, NET_X = 236, MIC_Y = 236, SCREENS_Y = 391;

    private MainActivity activity;
    private ControlsView controls;

    @Before
    public void startGame() throws Exception {
        reset();
        activity = game().get();
        controls = controls(activity);
    }

    @Test
    public void screensAreLaidOutSwappedAndSingle() throws Exception {
        assertEquals(2400f / 1080f, ShadowNative.wideAspect, 1e-4);
        // The layout is two x, y, width, height groups: by default the first fills the 2400x1080
        // surface and the second is the 480x360 rectangle at x 1920, top right, since 1920 + 480 =
        // 2400.
        assertArrayEquals(new int[] {0, 0, 2400, 1080, 1920, 0, 480, 360}, ShadowNative.layout);
        tap(controls, SWAP_XY, SWAP_XY);
        // Swapping moves the first into that corner and gives the second a 1440x1080 rectangle at
        // x 480, centred because 480 + 1440 + 480 = 2400.
        assertArrayEquals(new int[] {1920, 0, 480, 360, 480, 0, 1440, 1080}, ShadowNative.layout);
        tap(controls, SWAP_XY, SCREENS_Y);
        // The screens button leaves one screen, so the first group is all zeros.
        assertArrayEquals(new int[] {0, 0, 0, 0, 480, 0, 1440, 1080}, ShadowNative.layout);
        // A new ControlsView labels its screens button "1", so the single-screen choice outlives
        // the view.
        assertEquals("1", get(get(new ControlsView(activity), "mScreens"), "label"));
        ShadowNative.race = true;
        idle(200);
        // After 200 ms in a race the first screen fills the surface again and the second is
        // hidden, whatever screens were chosen.
        assertArrayEquals(new int[] {0, 0, 2400, 1080, 0, 0, 0, 0}, ShadowNative.layout);
    }

    @Test
    public void buttonsStickAndStylusReachTheEngine() {
        touch(controls, MotionEvent.ACTION_DOWN, A_X, A_Y);
        assertEquals(Native.A, ShadowNative.buttons);
        touch(controls, MotionEvent.ACTION_UP, A_X, A_Y);
        assertEquals(0, ShadowNative.buttons);
        // left half: a stick; an axis counts past the 40.5 px deadzone and 0.45 of the other
        touch(controls, MotionEvent.ACTION_DOWN, 500, 600);
        // From (500, 600) to (600, 650) dx is 100 and dy 50; both pass 40.5, and 50 is at least
        // 0.45 × 100 = 45, so RIGHT and DOWN.
        touch(controls, MotionEvent.ACTION_MOVE, 600, 650);
        assertEquals(Native.RIGHT | Native.DOWN, ShadowNative.buttons);
        // dy 44 still passes the deadzone but is below 45, so DOWN drops out.
        touch(controls, MotionEvent.ACTION_MOVE, 600, 644);
        assertEquals(Native.RIGHT, ShadowNative.buttons);
        touch(controls, MotionEvent.ACTION_MOVE, 400, 600);
        assertEquals(Native.LEFT, ShadowNative.buttons);
        touch(controls, MotionEvent.ACTION_UP, 400, 600);
        // the touch screen, top right: 256x192, clamped
        touch(controls, MotionEvent.ACTION_DOWN, 2160, 180);
        assertTrue(ShadowNative.touching);
        assertEquals(128, ShadowNative.touchX);
        assertEquals(96, ShadowNative.touchY);
        // Off the surface, x 2500 clamps to 255 and y −10 to 0.
        touch(controls, MotionEvent.ACTION_MOVE, 2500, -10);
        assertEquals(255, ShadowNative.touchX);
        assertEquals(0, ShadowNative.touchY);
        touch(controls, MotionEvent.ACTION_UP, 2500, -10);
        assertFalse(ShadowNative.touching);
    }

    @Test
    public void ownAndHiddenButtonsNeverReachTheEngine() throws Exception {
        // Swap, screens and network belong to the controls, so none of them may press a console
        // button.
        for (float[] own : new float[][] {{SWAP_XY, SWAP_XY}, {SWAP_XY, SCREENS_Y}, {NET_X, SWAP_XY}}) {
            touch(controls, MotionEvent.ACTION_DOWN, own[0], own[1]);
            assertEquals(0, ShadowNative.buttons);
            touch(controls, MotionEvent.ACTION_UP, own[0], own[1]);
        }
        // The network button's tap left its settings dialog open; it is dismissed before the next
        // taps.
        assertNotNull(dialog());
        dialog().dismiss();
        OnlineUi online = get(activity, "mOnline");
        tap(controls, SWAP_XY, MIC_Y);
        assertTrue(online.micOn());
        // In a race the network button is hidden, so the same tap opens nothing.
        ShadowNative.race = true;
        tap(controls, NET_X, SWAP_XY);
        assertNull(dialog());
    }

    @Test
    public void gamepadKeysAndAxesSetButtonsAndGamepadMode() {
        // A key from a gamepad source presses A and also switches the controls to gamepad mode.
        KeyEvent a = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        activity.dispatchKeyEvent(a);
        assertEquals(Native.A, ShadowNative.buttons);
        assertTrue(controls.isGamepadMode());
        activity.dispatchKeyEvent(KeyEvent.changeAction(a, KeyEvent.ACTION_UP));
        assertEquals(0, ShadowNative.buttons);
        // X at −0.6 gives LEFT, at 0.3 nothing, and the right trigger at 0.8 gives R.
        stick(MotionEvent.AXIS_X, -0.6f);
        assertEquals(Native.LEFT, ShadowNative.buttons);
        stick(MotionEvent.AXIS_X, 0.3f);
        assertEquals(0, ShadowNative.buttons);
        stick(MotionEvent.AXIS_RTRIGGER, 0.8f);
        assertEquals(Native.R, ShadowNative.buttons);
        stick(MotionEvent.AXIS_RTRIGGER, 0);
        // A touch in the middle of the screen switches back out of gamepad mode.
        tap(controls, 1300, 700);
        assertFalse(controls.isGamepadMode());
    }

    @Test
    public void lastGamepadRemovedInARacePulsesStart() throws Exception {
        // Registers an external gamepad with the InputManager shadow, then reports it to the
        // activity's own listener as the system would.
        InputManager input = activity.getSystemService(InputManager.class);
        shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD).build());
        shadowOf(input).addInputDeviceKeys(7, new int[] {KeyEvent.KEYCODE_BUTTON_A});
        InputManager.InputDeviceListener listener = get(activity, "mDeviceListener");
        listener.onInputDeviceAdded(7);
        assertTrue(controls.isGamepadMode());
        // Removing the last gamepad during a race presses START, and 120 ms of looper time later
        // releases it.
        ShadowNative.race = true;
        shadowOf(input).removeInputDevice(7);
        listener.onInputDeviceRemoved(7);
        assertFalse(controls.isGamepadMode());
        assertEquals(Native.START, ShadowNative.buttons);
        idle(120);
        assertEquals(0, ShadowNative.buttons);
    }

    /**
     * Builds a one-pointer joystick event holding only the given axis value and sends it through
     * the activity's generic motion path, not the view's touch path.
     */
    private void stick(int axis, float value) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(axis, value);
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 1, 0,
                InputDevice.SOURCE_JOYSTICK, 0));
    }
}
