/*
 * Runs voice chat end to end over an in-process UDP relay on a free port. A fake microphone feeds
 * a 440 Hz tone to the activity's recorder, and a second VoiceChat in the same room listens.
 * Speaker counts the non-silent blocks that the listener plays. Two shadows make this run in real
 * time: RealClock gives SystemClock wall-clock time and real sleeps, so the voice threads pace
 * themselves, and Speaker replaces AudioTrack's native write. Once enough loud blocks arrive,
 * tapping MIC must stop them.
 */
package com.dalvavo.port;

import static com.dalvavo.port.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** Peer A records through MainActivity's OnlineUi; peer B, a listener, plays what it hears. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VoiceChatTest.RealClock.class, VoiceChatTest.Speaker.class})
public class VoiceChatTest {
    /** A phone's clock for the voice threads: Robolectric's sleep only moves a fake clock. */
    @Implements(SystemClock.class)
    public static class RealClock extends ShadowPausedSystemClock {
        /**
         * Uses the monotonic nanoTime in milliseconds, so time moves while threads sleep for real.
         */
        @Implementation
        protected static long elapsedRealtime() {
            return System.nanoTime() / 1_000_000;
        }

        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which the sleep cleared, so a thread being stopped
                // still sees it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Counts played blocks that are not silent. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Static and atomic because the playback thread writes it while the test thread reads and
         * resets it.
         */
        static final AtomicInteger loud = new AtomicInteger();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            for (int i = offset; i < offset + size; i++) {
                // The tone peaks at 4000, and silence stays near 0, so one sample above 1000 marks
                // the whole block as loud. The break counts each block at most once.
                if (Math.abs(data[i]) > 1000) {
                    loud.incrementAndGet();
                    break;
                }
            }
            // Reports the whole block as written, as a real track would.
            return size;
        }
    }

    @Test
    public void speechReachesTheOtherPeerUntilMicGoesOff() throws Exception {
        reset();
        // Without this grant the activity may not record at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A one-element array is a sample counter the lambda can change, so the sine wave stays
        // continuous from one read to the next.
        int[] clock = new int[1];
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] pcm, int offset, int size, boolean blocking) {
                // At 16000 samples per second, 16 samples take 1 ms, so a 320-sample read sleeps
                // 20 ms and recording runs at real speed.
                SystemClock.sleep(size / 16);
                for (int i = offset; i < offset + size; i++) {
                    pcm[i] = (short) (4000 * Math.sin(clock[0]++ * 2 * Math.PI * 440 / 16000));
                }
                return size;
            }
        });
        try (Relay relay = new Relay(0)) {
            // Online settings the game reads: relay address, port and room name, separated by
            // spaces.
            write("mkds.sav.online", ("127.0.0.1 " + relay.port() + " my_room").getBytes(StandardCharsets.UTF_8));
            // Turns voice on before the launch; commit writes it synchronously, so the game sees
            // it at start.
            RuntimeEnvironment.getApplication().getSharedPreferences("network", Context.MODE_PRIVATE)
                    .edit().putBoolean("voice", true).commit();
            ActivityController<MainActivity> game = game();
            VoiceChat listener = new VoiceChat("127.0.0.1", relay.port(), "my_room", false);
            try {
                // More than 5 loud blocks within 10 s shows that speech crosses the relay to the
                // listener.
                assertTrue(until(() -> Speaker.loud.get() > 5, 10000));
                ControlsView controls = controls(game.get());
                tap(controls, 81, 236); // MIC
                assertFalse(get(controls, "mMicOn"));
                // The 500 ms wait lets blocks already in flight play out before the count is
                // cleared. The following second must then bring no loud block.
                Thread.sleep(500);
                Speaker.loud.set(0);
                Thread.sleep(1000);
                assertEquals(0, Speaker.loud.get());
            } finally {
                // These run before try-with-resources closes the relay, so both peers stop while
                // the relay still answers.
                listener.stop();
                game.pause();
            }
        }
    }
}
