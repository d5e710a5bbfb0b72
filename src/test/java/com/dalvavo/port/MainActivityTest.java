/*
 * Launches MainActivity from a clean process state and follows its start-up paths: a leftover
 * crash report, the ROM picker and its checks, the language screen, engine errors, and the game's
 * start, pause, resume and back key. Files are placed in the app's files directory with
 * Phone.write, and the engine is observed through ShadowNative, which records the calls it
 * receives. The last test covers once-per-process work: the toast and the update request counted
 * by Phone's loopback server.
 */
package com.dalvavo.port;

import static com.dalvavo.port.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void fresh() throws Exception {
        // Clears the statics that would otherwise carry a started game, a shown toast or a running
        // update check from one test into the next.
        reset();
    }

    @Test
    public void crashReportShowsBothFilesAndCopiesThem() throws Exception {
        // crash.txt and log.txt exist before launch, as an earlier crashed run would leave them.
        write("crash.txt", "boom".getBytes(StandardCharsets.UTF_8));
        write("log.txt", "trace".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = launch().get();
        AlertDialog report = dialog();
        // The dialog joins the crash text, a "log:" line and the log, and crash.txt is already
        // deleted so the report appears only once.
        assertEquals("boom\nlog:\ntrace", message(report));
        assertFalse(file("crash.txt").exists());
        click(report, AlertDialog.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The positive button copies exactly the dialog's text to the clipboard.
        assertEquals("boom\nlog:\ntrace", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // recreated into the normal start: the ROM dialog
        assertTrue(message(dialog()).startsWith("Select your"));
    }

    @Test
    public void romPickerCopiesChecksAndRefusesWrongFiles() throws Exception {
        MainActivity activity = launch().get();
        // The positive button of the first dialog opens the document picker.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // A ROM whose four bytes at 0xC read "AMCE" is refused and never copied to rom.nds.
        Uri wrong = Uri.fromFile(write("other.nds", rom("AMCE")));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(wrong));
        assertTrue(message(dialog()).startsWith("This is not"));
        assertFalse(file("rom.nds").exists());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // This stream yields a full 1024-byte ROM with a good code and then fails, so a read error
        // in the middle of the copy must also leave no rom.nds.
        Uri broken = Uri.parse("content://picked/broken.nds");
        shadowOf(activity.getContentResolver()).registerInputStream(broken, new SequenceInputStream(
                new ByteArrayInputStream(rom("AMCP")), new InputStream() {
                    public int read() throws IOException { throw new IOException("gone"); }
                }));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(broken));
        assertTrue(message(dialog()).startsWith("Cannot read"));
        assertFalse(file("rom.nds").exists());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Only an "AMCP" ROM read to the end is copied, and the language screen follows.
        Uri right = Uri.fromFile(write("picked.nds", rom("AMCP")));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(right));
        assertTrue(file("rom.nds").isFile());
        assertNotNull(get(activity, "mLanguageScreen"));
        // Cancelling the picker finishes the activity.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedRomSkipsThePicker() throws Exception {
        // With rom.nds already stored the activity goes straight to the language screen with no
        // dialog.
        write("rom.nds", rom("AMCP"));
        MainActivity activity = launch().get();
        assertNull(dialog());
        assertNotNull(get(activity, "mLanguageScreen"));
    }

    @Test
    public void systemBarsHideBelowApi30() throws Exception {
        write("rom.nds", rom("AMCP"));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is forced to 29 and restored in finally; otherwise
        // later tests would run at the wrong API level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            View decor = launch().get().getWindow().getDecorView();
            // Below API 30 the navigation bar is hidden through the older system UI flags on the
            // decor view.
            assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void languageChoiceIsStoredAndReachesTheEngine() throws Exception {
        write("rom.nds", rom("AMCP"));
        MainActivity activity = launch().get();
        // Bar index i is language i + 1: down from the first bar selects 2, which A stores under
        // "language" and hands to the engine once the looper has run.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_BUTTON_A);
        idle(200);
        assertEquals(2, activity.getSharedPreferences("mkds", Context.MODE_PRIVATE).getInt("language", 0));
        assertEquals(2, ShadowNative.language);
    }

    @Test
    public void savedLanguageIsPreselectedAndUpWraps() throws Exception {
        write("rom.nds", rom("AMCP"));
        MainActivity activity = launch().get();
        // The saved 2 counts only from the next launch; from 2, up gives 1 and a second up wraps
        // to the last choice, 5.
        activity.getSharedPreferences("mkds", Context.MODE_PRIVATE).edit().putInt("language", 2).commit();
        activity = launch().get();
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_ENTER);
        idle(200);
        assertEquals(5, ShadowNative.language);
    }

    @Test
    public void localeLanguageIsPreselectedAndATapChooses() throws Exception {
        write("rom.nds", rom("AMCP"));
        Locale locale = Locale.getDefault();
        // A German default locale preselects 3 and START confirms it; the locale is restored even
        // if the launch fails.
        Locale.setDefault(Locale.GERMAN);
        try {
            key(launch().get(), KeyEvent.KEYCODE_BUTTON_START);
        } finally {
            Locale.setDefault(locale);
        }
        idle(200);
        assertEquals(3, ShadowNative.language);
        // A second reset so the next launch builds a new language screen.
        reset();
        View screen = ((LanguageScreen) get(launch().get(), "mLanguageScreen")).view();
        // Drawing lays out mBars, so their rectangles exist before the tap.
        draw(screen);
        // Bar 3 is language 4.
        RectF italiano = ((RectF[]) get(screen, "mBars"))[3];
        tap(screen, italiano.centerX(), italiano.centerY());
        idle(200);
        assertEquals(4, ShadowNative.language);
    }

    @Test
    public void engineErrorGivesTheQuitDialogAndNoGame() throws Exception {
        // The error is raised by the engine's start; the activity shows it in a dialog and adds no
        // game view group.
        ShadowNative.error = "No game here";
        MainActivity activity = game().get();
        assertEquals("No game here", message(dialog()));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertFalse(content.getChildAt(0) instanceof ViewGroup);
    }

    @Test
    public void gameStartsOnceWithVolumeAndPlayerName() throws Exception {
        // Volume and player name come from the "network" preferences and reach the engine at
        // start.
        RuntimeEnvironment.getApplication().getSharedPreferences("network", Context.MODE_PRIVATE).edit().putString("name", "Ann").putInt("volume", 40).commit();
        MainActivity activity = game().get();
        assertEquals(file("rom.nds").getPath(), ShadowNative.romPath);
        assertEquals(40, ShadowNative.volume);
        assertEquals("Ann", ShadowNative.playerName);
        // The game's root group holds the SurfaceView first; Phone.controls takes the ControlsView
        // that follows it.
        assertTrue(((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(0) instanceof SurfaceView);
        // A second launch builds the controls again but the engine starts only once, since
        // sStarted is static.
        assertNotNull(controls(launch().get()));
        assertEquals(1, ShadowNative.starts);
    }

    @Test
    public void backPulsesStartOnlyInARace() throws Exception {
        MainActivity activity = game().get();
        // Outside a race back does nothing: no button is pressed and the activity stays.
        activity.onBackPressed();
        assertEquals(0, ShadowNative.buttons);
        assertFalse(activity.isFinishing());
        ShadowNative.race = true;
        activity.onBackPressed();
        assertEquals(Native.START, ShadowNative.buttons);
        // The START pulse is released within 120 ms of looper time.
        idle(120);
        assertEquals(0, ShadowNative.buttons);
    }

    @Test
    public void pauseAndResumeReachTheEngineOnceStarted() throws Exception {
        write("rom.nds", rom("AMCP"));
        // Pausing on the language screen, before any start, sends nothing to the engine.
        launch().pause();
        assertNull(ShadowNative.paused);
        // An online file and voice turned on make the game hold the multicast lock and run voice.
        write("mkds.sav.online", "127.0.0.1 9 room".getBytes(StandardCharsets.UTF_8));
        RuntimeEnvironment.getApplication().getSharedPreferences("network", Context.MODE_PRIVATE)
                .edit().putBoolean("voice", true).commit();
        ActivityController<MainActivity> game = game();
        OnlineUi online = get(game.get(), "mOnline");
        WifiManager.MulticastLock multicast = get(game.get(), "mMulticastLock");
        assertTrue(multicast.isHeld() && online.voiceRunning());
        // Pause releases both and pauses the engine; resume takes both back.
        game.pause();
        assertTrue(ShadowNative.paused);
        assertFalse(multicast.isHeld() || online.voiceRunning());
        game.resume();
        assertFalse(ShadowNative.paused);
        assertTrue(multicast.isHeld() && online.voiceRunning());
        // A last pause lets voice and the lock go before the test ends.
        game.pause();
    }

    @Test
    public void portSiteToastOncePerProcessAndOneUpdateCheck() throws Exception {
        ActivityController<MainActivity> controller = launch();
        // The toast appears at launch; the pause and resume after it do not show it again.
        assertEquals("PORTSITE.EXAMPLE", ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        assertEquals(1, ShadowToast.shownToastCount());
        // The update check reaches the loopback server once within 5 s, and the extra 200 ms show
        // that no second request follows.
        assertTrue(until(() -> Integer.getInteger("release.asked") == 1, 5000));
        Thread.sleep(200);
        assertEquals(1, (int) Integer.getInteger("release.asked"));
    }
}
