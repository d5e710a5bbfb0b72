/*
 * Runs the game's single screen. On launch it first shows any crash report left by the previous
 * run. Otherwise it makes sure a valid ROM sits in private storage, asking the user to pick one if
 * needed. It then shows a language chooser and starts the native game once per process. After
 * start, a full-screen SurfaceView is handed to Native for drawing while ControlsView floats over
 * it, and gamepad and keyboard input is folded into button bitmasks for the controls. Lifecycle
 * callbacks pause and resume the native game, toggle Wi-Fi locks and refresh voice state through
 * OnlineUi.
 */
package com.dalvavo.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Locale;

import org.lorvolin.mkds.Entry;

public class MainActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Names shown on the language screen; the name at index i belongs to the id at
     * LANGUAGE_IDS[i].
     */
    private static final String[] LANGUAGE_NAMES = {"English", "Français", "Deutsch", "Italiano", "Español"};

    /**
     * Ids passed to Native.setLanguage and stored in preferences; gameLanguage and indexOfLanguage
     * rely on these values.
     */
    private static final int[] LANGUAGE_IDS = {1, 2, 3, 4, 5};

    /**
     * Request code for the document picker, checked in onActivityResult.
     */
    private static final int PICK_ROM = 1;

    /**
     * Permission request code; a result with this code re-evaluates voice state.
     */
    private static final int ASK_MICROPHONE = 2;

    /** True once the game has been started: resuming must not start it again. */
    private static boolean sStarted;

    /** Whether the activity is currently resumed. */
    private boolean mResumed;

    /**
     * Chosen language id; stays 1 unless the language screen picks another before the first start.
     */
    private int mLanguage = 1;

    /**
     * Refresh rate later applied to the surface in surfaceCreated; 60 until preferHighRefreshRate
     * runs.
     */
    private float mRefreshRate = 60f;

    /**
     * Created lazily by holdWifi together with mWifiLock, then reused for every acquire and
     * release.
     */
    private WifiManager.MulticastLock mMulticastLock;

    private WifiManager.WifiLock mWifiLock;

    /**
     * Null until startGame builds the screen, which is why the host callbacks and input paths
     * check it.
     */
    private ControlsView mControls;

    /**
     * The host forwards online state, player list and voice state to the controls, dropping
     * updates that arrive before they exist, and restores full-screen mode when the online
     * settings close.
     */
    private final OnlineUi mOnline =
            new OnlineUi(
                    this,
                    new OnlineUi.Host() {
                        @Override
                        public void onOnline(boolean online) {
                            if (mControls != null) mControls.setOnline(online);
                        }

                        @Override
                        public void onPlayers(int count, String names) {
                            if (mControls != null) mControls.setPlayers(count, names);
                        }

                        @Override
                        public void onVoice(boolean microphone, boolean talking) {
                            if (mControls != null) mControls.setVoice(microphone, talking);
                        }

                        @Override
                        public void onSettingsClosed() {
                            hideSystemBars();
                        }
                    });

    /**
     * Non-null only while the language chooser is shown, so dispatchKeyEvent offers it keys first
     * during that time.
     */
    private LanguageScreen mLanguageScreen;

    /**
     * Gamepad presence at the last scan; updateGamepads acts only when a new scan differs from it.
     */
    private boolean mGamepad;

    /** Buttons currently held on a physical gamepad or keyboard. */
    private int mPadButtons;

    /**
     * Fixed ROM location in app-private storage; validation, copying and Native.start all use this
     * path.
     */
    private File romFile() {
        return new File(getFilesDir(), "rom.nds");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Render into the display cutout area on the short edges.
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        // Native is initialised with the files directory before this activity makes any other
        // native call.
        Native.init(getFilesDir().getAbsolutePath());
        // A crash file left by the last run replaces the normal startup with the report dialog.
        File crash = new File(getFilesDir(), "crash.txt");
        if (crash.isFile()) {
            showCrashReport(crash);
            return;
        }

        // A valid ROM from an earlier run skips the picker; otherwise a non-cancelable dialog
        // forces a pick.
        if (isValidRom(romFile())) {
            chooseLanguageThenStart();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Mario Kart DS")
                    .setMessage("Select your Mario Kart DS ROM (Europe, AMCP). It is copied into the app's private storage once.")
                    .setPositiveButton("Choose file", (d, w) -> pickRom())
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Joins the crash file and, if present, the log file into one message; a read error is
     * appended to the text instead of thrown. The crash file is deleted before the dialog opens,
     * so the recreated activity takes the normal startup path.
     */
    private void showCrashReport(File crash) {
        StringBuilder report = new StringBuilder();
        try {
            report.append(
                    new String(Files.readAllBytes(crash.toPath()), "UTF-8"));
            File log = new File(getFilesDir(), "log.txt");
            if (log.isFile()) {
                report.append("\nlog:\n")
                        .append(
                                new String(
                                        Files.readAllBytes(log.toPath()), "UTF-8"));
            }
        } catch (Exception e) {
            report.append(e);
        }
        crash.delete();
        String text = report.toString();
        new AlertDialog.Builder(this)
                .setTitle("The game crashed last time")
                .setMessage(text)
                .setPositiveButton(
                        "Copy report",
                        (d, w) -> {
                            ClipboardManager clipboard =
                                    (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            clipboard.setPrimaryClip(ClipData.newPlainText("mkds crash", text));
                            // Recreating re-runs onCreate, which now finds no crash file.
                            recreate();
                        })
                .setNegativeButton("Continue", (d, w) -> recreate())
                .setCancelable(false)
                .show();
    }

    /** Lets the user pick the ROM through the system document picker. */
    private void pickRom() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type is accepted; the file is judged by its contents after copying.
        pick.setType("*/*");
        startActivityForResult(pick, PICK_ROM);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_ROM) {
            return;
        }
        // Cancelling the picker or getting no URI closes the activity, since nothing can run
        // without a ROM.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            finish(); // nothing to play without a rom
            return;
        }
        try {
            // Overwrites any earlier copy at the fixed path; a read failure removes the partial
            // copy and offers to pick again or quit.
            copy(data.getData(), romFile());
        } catch (Exception e) {
            romFile().delete();
            showError("Cannot read the file: " + e.getMessage());
            return;
        }
        // A copied file that fails validation is removed so it is not accepted on a later launch.
        if (!isValidRom(romFile())) {
            romFile().delete();
            showError("This is not Mario Kart DS (Europe, game code AMCP).");
            return;
        }
        chooseLanguageThenStart();
    }

    /**
     * Streams the content URI into the target in 64 KiB chunks; both streams close even on
     * failure, and exceptions reach the caller.
     */
    private void copy(Uri source, File target) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(source);
                OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Accepts only a file of at least 512 bytes whose four ASCII bytes at offset 0xC equal the
     * expected game code; any I/O error counts as invalid.
     */
    private static boolean isValidRom(File file) {
        if (!file.isFile() || file.length() < 512) {
            return false;
        }
        try (RandomAccessFile rom = new RandomAccessFile(file, "r")) {
            byte[] code = new byte[4];
            rom.seek(0xC);
            rom.readFully(code);
            return new String(code, "US-ASCII").equals("AMCP"); // Europe only
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Non-cancelable, so the user must either retry the picker or quit.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Mario Kart DS")
                .setMessage(message)
                .setPositiveButton("Choose file", (d, w) -> pickRom())
                .setNegativeButton("Quit", (d, w) -> finish())
                .setCancelable(false)
                .show();
    }

    private void chooseLanguageThenStart() {
        // When the game already runs in this process, for example after the activity is recreated,
        // the chooser is skipped and only the game screen is rebuilt.
        if (sStarted) { // the game is already running
            startGame();
            return;
        }
        SharedPreferences prefs = getSharedPreferences("mkds", MODE_PRIVATE);
        // The saved choice wins; on first run the device locale supplies the default.
        int saved = prefs.getInt("language", gameLanguage());
        mLanguageScreen =
                new LanguageScreen(
                        this,
                        LANGUAGE_NAMES,
                        indexOfLanguage(saved),
                        index -> {
                            // Example: picking index 2 stores id 3, which startGame passes to
                            // Native.setLanguage.
                            mLanguage = LANGUAGE_IDS[index];
                            prefs.edit().putInt("language", mLanguage).apply();
                            // Cleared before startGame so later key events no longer go to the
                            // chooser.
                            mLanguageScreen = null;
                            startGame();
                        });
        setContentView(mLanguageScreen.view());
        hideSystemBars();
        // Passes the chooser's showUpdate as the callback for UpdateCheck.
        UpdateCheck.whenAvailable(this, mLanguageScreen::showUpdate);
    }

    /** Index of the language id in LANGUAGE_IDS, or 0 when it is not listed. */
    private static int indexOfLanguage(int language) {
        for (int i = 0; i < LANGUAGE_IDS.length; i++) {
            if (LANGUAGE_IDS[i] == language) return i;
        }
        return 0;
    }

    /**
     * Language and volume are sent before Native.start and the player name after it succeeds. On a
     * start error only a quit dialog is shown and no game view is built. Every call, including one
     * after recreation, builds a fresh surface and controls.
     */
    private void startGame() {
        if (!sStarted) {
            Native.setLanguage(mLanguage);
            mOnline.applyVolume();
            String error =
                    Native.start(
                            romFile().getAbsolutePath(),
                            new File(getFilesDir(), "mkds.sav").getAbsolutePath());
            if (error != null) {
                new AlertDialog.Builder(this)
                        .setTitle("Mario Kart DS")
                        .setMessage(error)
                        .setPositiveButton("Quit", (d, w) -> finish())
                        .setCancelable(false)
                        .show();
                return;
            }
            // Set only after a successful start, so a failed start leaves the next attempt free to
            // try again.
            sStarted = true;
            mOnline.applyName();
        }
        FrameLayout root = new FrameLayout(this);

        // The whole screen is the 3d surface; the controls float over it.
        SurfaceView surface = new SurfaceView(this);
        // This activity receives the surface callbacks, which hand the surface to Native.
        surface.getHolder().addCallback(this);

        mControls = new ControlsView(this);
        mControls.setOnNetwork(mOnline::showSettings);
        mControls.setOnline(mOnline.isOnline());
        mControls.setOnMic(mOnline::toggleMic);
        // Pushes the current voice state now that the controls exist.
        updateVoice();

        root.addView(surface);
        root.addView(mControls); // on top of the surface

        // Detect the connected gamepads from scratch.
        mGamepad = false;
        // Because mGamepad was just cleared, a connected gamepad counts as a change and switches
        // the new controls to gamepad mode; with none, the early return leaves the controls as
        // created.
        updateGamepads(false);
        setContentView(root);
        hideSystemBars();
        preferHighRefreshRate();

        // API 33 and later deliver back through this dispatcher; older versions go through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher()
                    .registerOnBackInvokedCallback(
                            android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                            this::onGameBack);
        }
    }

    /** Back in a race presses Start; elsewhere it does nothing. */
    private void onGameBack() {
        // Outside a race, or before the controls exist, back is ignored.
        if (mControls != null && Native.isRace()) mControls.pulse(Native.START);
    }

    @Override
    public void onBackPressed() {
        // Before the game starts, back keeps its default behaviour.
        if (sStarted) onGameBack();
        else super.onBackPressed();
    }

    /** Asks for the highest refresh rate available at the current resolution. */
    private void preferHighRefreshRate() {
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        Display.Mode best = current;
        // Only modes with the current physical size qualify, so the rate rises without a
        // resolution change. Example: with 60, 90 and 120 Hz modes at the current size, the 120 Hz
        // mode is chosen and 120 is stored.
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()
                    && mode.getRefreshRate() > best.getRefreshRate()) best = mode;
        }
        mRefreshRate = best.getRefreshRate();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.preferredDisplayModeId = best.getModeId();
        getWindow().setAttributes(params);
    }

    /**
     * Maps the locale's language code to a language id; any unlisted language falls back to 1.
     */
    private static int gameLanguage() {
        switch (Locale.getDefault().getLanguage()) {
            case "fr":
                return 2;
            case "de":
                return 3;
            case "it":
                return 4;
            case "es":
                return 5;
            default:
                return 1; // English
        }
    }

    /**
     * Called again whenever the content is replaced or the online settings close, because the bars
     * can reappear after a swipe.
     */
    private void hideSystemBars() {
        if (Build.VERSION.SDK_INT < 30) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            return;
        }
        WindowInsetsController insets = getWindow().getInsetsController();
        if (insets != null) {
            insets.hide(WindowInsets.Type.systemBars());
            insets.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    private void updateVoice() {
        // Voice is active only while the game has started and the activity is resumed.
        mOnline.update(sStarted && mResumed);
    }

    @Override
    public void onRequestPermissionsResult(
            int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request == ASK_MICROPHONE) {
            updateVoice();
        }
    }

    /** Holds multicast and low-latency Wi-Fi locks while the activity is in the foreground. */
    private void holdWifi(boolean enable) {
        try {
            WifiManager wifi =
                    (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifi == null) return;
            // Locks are created once and not reference-counted, so repeated acquire or release
            // calls switch them rather than stack.
            if (mMulticastLock == null) {
                mMulticastLock = wifi.createMulticastLock("mkds-local");
                mMulticastLock.setReferenceCounted(false);
                mWifiLock =
                        wifi.createWifiLock(
                                Build.VERSION.SDK_INT >= 29
                                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                                "mkds-local");
                mWifiLock.setReferenceCounted(false);
            }
            if (enable) {
                mMulticastLock.acquire();
                mWifiLock.acquire();
            } else {
                mMulticastLock.release();
                mWifiLock.release();
            }
        } catch (RuntimeException ignored) {
            // The Wi-Fi locks are optional.
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        updateVoice();
        holdWifi(true);
        // The native game is resumed only once it has started.
        if (sStarted) Native.setPaused(false);
        Entry.onGameResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        updateVoice();
        holdWifi(false);
        // Keeps the game paused while the activity is in the background.
        if (sStarted) Native.setPaused(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Match the surface to the chosen display refresh rate.
        if (Build.VERSION.SDK_INT >= 30) {
            // Needs API 30; uses the rate chosen by preferHighRefreshRate.
            holder.getSurface().setFrameRate(mRefreshRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The controls are laid out for the new size before Native gets the surface.
        mControls.layoutScreens(width, height);
        Native.setSurface(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears the surface in Native once it is destroyed.
        Native.setSurface(null);
    }

    // -----------------------------------------------------------------
    // Physical gamepads
    // -----------------------------------------------------------------

    private final InputManager.InputDeviceListener mDeviceListener =
            new InputManager.InputDeviceListener() {
                @Override
                public void onInputDeviceAdded(int id) {
                    updateGamepads(false);
                }

                @Override
                public void onInputDeviceRemoved(int id) {
                    updateGamepads(true);
                }

                @Override
                public void onInputDeviceChanged(int id) {
                    updateGamepads(false);
                }
            };

    /**
     * A device counts only if it is not virtual, reports a gamepad or joystick source, is external
     * on API 29 and later, and has an A or B button.
     */
    private static boolean isGamepad(InputDevice device) {
        if (device == null || device.isVirtual()) return false;
        int sources = device.getSources();
        if ((sources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (sources & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            return false;
        }
        // On API 29+ only external devices count.
        if (Build.VERSION.SDK_INT >= 29 && !device.isExternal()) return false;
        boolean[] buttons =
                device.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
        return buttons[0] || buttons[1];
    }

    /** Switches the controls to gamepad mode on the first gamepad input. */
    private void gamepadUsed() {
        // Switches only once, on the first input from a gamepad source.
        if (mControls != null && !mControls.isGamepadMode()) mControls.setGamepadMode(true);
    }

    /**
     * Rescans every device and acts only when gamepad presence changes. When the last gamepad goes
     * away, held pad and stick buttons are released and the controls leave gamepad mode. The
     * leaving flag is true only for removals, so a Start pulse during a race happens only on
     * disconnect.
     */
    private void updateGamepads(boolean leaving) {
        boolean any = false;
        for (int id : InputDevice.getDeviceIds()) {
            if (isGamepad(InputDevice.getDevice(id))) any = true;
        }
        if (any == mGamepad) return;
        mGamepad = any;
        if (mControls == null) return;
        if (!any) {
            // Release everything the gamepad held.
            mPadButtons = 0;
            mControls.setPadButtons(0);
            mControls.setStickButtons(0);
            // A gamepad disconnected mid-race presses Start.
            if (leaving && Native.isRace()) mControls.pulse(Native.START);
        }
        mControls.setGamepadMode(any);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A null handler delivers device events on the main thread's looper. The rescan that
        // follows catches devices that changed while the activity was stopped.
        getSystemService(InputManager.class)
                .registerInputDeviceListener(mDeviceListener, null);
        updateGamepads(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistered while stopped; onStart rescans when the activity returns.
        getSystemService(InputManager.class).unregisterInputDeviceListener(mDeviceListener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The language screen handles keys first while it is shown.
        if (mLanguageScreen != null && mLanguageScreen.onKey(event)) return true;
        // Mapped keys update the held-button mask: down sets the bit, up clears it, and the whole
        // mask is sent each time. Example: A down then B down gives 3; A up leaves 2. Unmapped
        // keys fall through to the default dispatch.
        int button = buttonFor(event.getKeyCode());
        if (button != 0 && mControls != null) {
            // Keyboard keys also drive the mask, but only gamepad or joystick sources switch the
            // controls to gamepad mode.
            if (event.isFromSource(InputDevice.SOURCE_GAMEPAD)
                    || event.isFromSource(InputDevice.SOURCE_JOYSTICK)) gamepadUsed();
            if (event.getAction() == KeyEvent.ACTION_DOWN) mPadButtons |= button;
            else if (event.getAction() == KeyEvent.ACTION_UP) mPadButtons &= ~button;
            mControls.setPadButtons(mPadButtons);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Stick and hat values are added per axis and crossed against 0.4 to set direction bits,
        // and triggers above 0.5 set L or R. Example: x at -0.6 sets LEFT, while 0.3 sets nothing.
        // The result replaces the previous stick mask, so a centred stick releases its directions.
        if (mControls != null
                && (event.getSource() & InputDevice.SOURCE_JOYSTICK)
                                == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            int buttons = 0;
            float x = event.getAxisValue(MotionEvent.AXIS_X)
                    + event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float y = event.getAxisValue(MotionEvent.AXIS_Y)
                    + event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            if (x < -0.4f) buttons |= Native.LEFT;
            if (x > 0.4f) buttons |= Native.RIGHT;
            if (y < -0.4f) buttons |= Native.UP;
            if (y > 0.4f) buttons |= Native.DOWN;
            // R2/L2 as analogs too.
            float r2 = Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_GAS));
            if (r2 > 0.5f) buttons |= Native.R;
            float l2 = Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_BRAKE));
            if (l2 > 0.5f) buttons |= Native.L;
            if (buttons != 0) gamepadUsed();
            mControls.setStickButtons(buttons);
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Maps key codes to Native button bits; L1 and L2 share L, R1 and R2 share R, and 0 means the
     * key is not handled here.
     */
    private static int buttonFor(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                return Native.A;
            case KeyEvent.KEYCODE_BUTTON_B:
                return Native.B;
            case KeyEvent.KEYCODE_BUTTON_X:
                return Native.X;
            case KeyEvent.KEYCODE_BUTTON_Y:
                return Native.Y;
            case KeyEvent.KEYCODE_DPAD_UP:
                return Native.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return Native.DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return Native.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return Native.RIGHT;
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
                return Native.L;
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_R2:
                return Native.R;
            case KeyEvent.KEYCODE_BUTTON_START:
                return Native.START;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return Native.SELECT;
            default:
                return 0;
        }
    }

}
