package com.dalvavo.port;

import static com.dalvavo.port.Phone.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.ViewGroup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Network settings, the relay test and presence, with the relay stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class OnlineUiTest {
    private Relay relay;
    private ControlsView controls;

    @Before
    public void start() throws Exception {
        reset();
        relay = new Relay(0);
    }

    @After
    public void stop() throws Exception {
        relay.close();
        reset();
    }

    /** The settings' views, in the order showSettings adds them. */
    private ViewGroup settings() {
        tap(controls, 236, 81);
        return (ViewGroup) ((ViewGroup) Shadows.shadowOf(dialog()).getView()).getChildAt(0);
    }

    private static void type(ViewGroup settings, int field, String text) {
        ((TextView) settings.getChildAt(field)).setText(text);
    }

    private static String status(ViewGroup settings) {
        return ((TextView) settings.getChildAt(7)).getText().toString();
    }

    private static String online() throws Exception {
        return new String(Files.readAllBytes(file("mkds.sav.online").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void saveChecksTheServerAndWritesTheOnlineFile() throws Exception {
        controls = controls(game().get());
        ViewGroup settings = settings();
        ((CheckBox) settings.getChildAt(0)).setChecked(true);
        type(settings, 1, "relay host");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(status(settings).startsWith("Enter the relay server's host name or address, for"));
        type(settings, 1, " 127.0.0.1 : 9000 ");
        type(settings, 2, "  My Room 2 ");
        type(settings, 3, "Ann");
        ((SeekBar) settings.getChildAt(6)).setProgress(30);
        assertEquals(30, ShadowNative.volume);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(dialog());
        assertEquals("127.0.0.1 9000 my_room_2\n", online());
        assertEquals("Ann", ShadowNative.playerName);
        assertEquals(30, ShadowNative.volume);
        assertTrue(get(controls, "mOnline"));
        // unsaved: the slider is reverted; saved again with no room: the public room
        settings = settings();
        assertEquals("My Room 2", ((TextView) settings.getChildAt(2)).getText().toString());
        ((SeekBar) settings.getChildAt(6)).setProgress(80);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(30, ShadowNative.volume);
        settings = settings();
        type(settings, 2, "");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("127.0.0.1 9000 public\n", online());
    }

    @Test
    public void testButtonAsksTheRelay() throws Exception {
        controls = controls(game().get());
        try (DatagramSocket game = new DatagramSocket()) {
            byte[] hello = new byte[16];
            VoiceCodec.relayHeader(hello, 0, VoiceCodec.roomHash("my_room"));
            game.setSoTimeout(2000);
            game.send(new DatagramPacket(hello, 16, InetAddress.getLoopbackAddress(), relay.port()));
            game.receive(new DatagramPacket(new byte[64], 64));
        }
        ViewGroup settings = settings();
        type(settings, 1, "");
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Enter the relay server's host name or address first.", status(settings));
        type(settings, 1, "127.0.0.1:" + relay.port());
        type(settings, 2, "My Room");
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(until(() -> status(settings).startsWith("The server answers in "), 5000));
        assertTrue(status(settings).contains(" ms. 1 player is in room \"my_room\" right now."));
        int closed = relay.port();
        relay.close();
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(until(() -> status(settings).equals("No answer from 127.0.0.1 on UDP port " + closed + "."), 5000));
    }

    @Test
    public void presenceShowsTheRoomsPlayersAndThenNoServer() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("network", Context.MODE_PRIVATE);
        prefs.edit().putString("name", "Ann").commit();
        write("mkds.sav.online", ("127.0.0.1 " + relay.port() + " my_room").getBytes(StandardCharsets.UTF_8));
        MainActivity activity = game().get();
        controls = controls(activity);
        AtomicReference<String[]> seen = new AtomicReference<>();
        OnlinePresence bob = new OnlinePresence("127.0.0.1", relay.port(), "my_room", "B,o\u0007b",
                (count, names) -> seen.set(count == 2 ? names : null));
        try {
            assertTrue(until(() -> Integer.valueOf(2).equals(get(controls, "mPlayers"))
                    && "Bob".equals(get(controls, "mPlayerNames")), 10000));
            assertTrue(until(() -> seen.get() != null && String.join(",", seen.get()).equals("Ann"), 5000));
            OnlineUi ui = get(activity, "mOnline");
            assertEquals("Online in your room: 2 players (you, Bob).", ui.playersOnline());
            relay.close();
            assertTrue(until(() -> Integer.valueOf(-1).equals(get(controls, "mPlayers")), 16000));
            assertEquals("The server does not answer.", ui.playersOnline());
        } finally {
            bob.stop();
        }
    }

    @Test
    public void namesLoseCommasAndControlsAndStopAt16() {
        assertEquals("Bob", OnlinePresence.cleanName(" B,o\u0007b\u007F "));
        assertEquals("abcdefghijklmnop", OnlinePresence.cleanName("abcdefghijklmnopqrs"));
    }
}
