/*
 * Streams voice over UDP through a relay server, using threads started from the constructor's
 * "voice" thread. That thread resolves the host to an IPv4 address and opens the socket. It then
 * becomes the receiver, which validates relay broadcasts, decodes them and queues each block in a
 * per-speaker jitter buffer. A send thread captures microphone blocks, gates out silence, and
 * encodes and broadcasts them with periodic hellos. A play thread mixes the next block of every
 * active speaker into an AudioTrack. The receive and play threads share only the speaker map,
 * guarded by locking on it; stop() ends every loop through mRunning and the socket.
 */
package com.dalvavo.port;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * Voice chat between the players sharing one relay room. Blocks are encoded and decoded by
 * {@link VoiceCodec} and sent over a separate relay room keyed by {@code "<room>/voice"}. Each
 * instance speaks under its own random id, which is what the receiver keys its per-speaker jitter
 * buffer on.
 */
final class VoiceChat {

    /**
     * Relay headers are 16 bytes; receiveLoop reads the magic at offset 0, the message type at
     * byte 5 and the room hash at offset 12.
     */
    private static final int RELAY_HEADER = 16;
    private static final int RELAY_HELLO = 0;
    private static final int RELAY_BROADCAST = 2;
    static final int RELAY_MAGIC = 1380207437;
    private static final int RATE = 16000;              // sample rate in Hz
    static final int BLOCK = 320;                       // samples per block (20 ms)
    static final int PACKET = 174;                      // encoded block size in bytes
    /**
     * When a speaker's queue grows past 12 blocks (240 ms), it is cut back to the newest
     * START_DEPTH blocks to bound latency.
     */
    private static final int MAX_DEPTH = 12;
    private static final int START_DEPTH = 3;           // blocks to prebuffer before playing
    private static final int HELLO_MS = 2_000;
    private static final int SPEAKER_IDLE_MS = 10_000;  // a speaker silent this long leaves the mix
    private static final int HANG_FRAMES = 20;          // ~400 ms of send-gate hangover
    /**
     * RMS amplitude, in 16-bit sample units, at or above which a block counts as speech and
     * re-arms the send gate.
     */
    private static final double SPEECH_RMS = 350;

    private final String mHost;
    private final int mPort;
    private final String mRoom;
    private final boolean mCanRecord;

    /**
     * Carried in every encoded packet; receiveLoop drops packets bearing its own id.
     */
    private final int mId = new Random().nextInt() | 1; // odd, so never 0
    /**
     * Jitter buffers keyed by remote speaker id, filled by receiveLoop and drained by mix on
     * another thread, so every access locks on this map.
     */
    private final HashMap<Integer, Speaker> mSpeakers = new HashMap<>();

    private InetAddress mServer;
    private int mRoomHash;
    /**
     * Volatile because stop() reads and closes it from another thread while run() may still be
     * assigning it.
     */
    private volatile DatagramSocket mSocket;
    private volatile boolean mRunning = true;
    private volatile boolean mMicOn = true;

    /**
     * Returns at once; DNS lookup, socket setup and audio all happen on the started thread, so the
     * caller never blocks on them.
     */
    VoiceChat(String host, int port, String room, boolean canRecord) {
        mHost = host;
        mPort = port;
        mRoom = room;
        mCanRecord = canRecord;
        new Thread(this::run, "voice").start();
    }

    void setMicOn(boolean on) {
        mMicOn = on;
    }

    /**
     * Closing the socket wakes a receive blocked in receiveLoop, which then sees mRunning false
     * and exits; the send and play loops leave on their next check of the flag.
     */
    void stop() {
        mRunning = false;
        DatagramSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    private void run() {
        try {
            // When the host has several IPv4 addresses, the last one returned is kept; IPv6
            // addresses are skipped.
            for (InetAddress address : InetAddress.getAllByName(mHost)) {
                if (address instanceof Inet4Address) {
                    mServer = address;
                }
            }
            if (mServer == null) {
                return;
            }
            mRoomHash = VoiceCodec.roomHash(mRoom + "/voice");
            mSocket = new DatagramSocket();
            // The 500 ms timeout bounds how long receiveLoop can block before it rechecks
            // mRunning.
            mSocket.setSoTimeout(500);
        } catch (Exception e) {
            return; // no voice is fine: the game never waits on it
        }
        // stop() may have run before mSocket was assigned and found nothing to close; this check
        // closes the socket and starts no loops.
        if (!mRunning) {
            mSocket.close();
            return;
        }
        // mServer, mRoomHash and mSocket are written before these starts, so Thread.start makes
        // them visible to the new threads.
        new Thread(this::sendLoop, "voice-send").start();
        new Thread(this::playLoop, "voice-play").start();
        receiveLoop(); // this thread owns the socket close
    }

    /** The full relay message, header included. */
    private void send(byte[] buffer, int length) {
        try {
            mSocket.send(new DatagramPacket(buffer, length, mServer, mPort));
        } catch (Exception e) {
            // dropped: the next block tries again
        }
    }

    /**
     * Captures 20 ms blocks and broadcasts those the voice gate lets through; without a working
     * recorder it still sends hellos, so this instance keeps receiving as a listener.
     */
    private void sendLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        AudioRecord recorder = null;
        AcousticEchoCanceler aec = null;
        NoiseSuppressor ns = null;
        if (mCanRecord) {
            try {
                // The buffer is at least BLOCK * 8 bytes, that is 1280 samples or four blocks, so
                // short scheduling delays do not overrun capture.
                int minimum = AudioRecord.getMinBufferSize(RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, BLOCK * 8));
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    recorder.release();
                    recorder = null;
                } else {
                    // These effects are best-effort: their absence is ordinary.
                    if (AcousticEchoCanceler.isAvailable()) {
                        aec = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                        if (aec != null) {
                            aec.setEnabled(true);
                        }
                    }
                    if (NoiseSuppressor.isAvailable()) {
                        ns = NoiseSuppressor.create(recorder.getAudioSessionId());
                        if (ns != null) {
                            ns.setEnabled(true);
                        }
                    }
                    recorder.startRecording();
                }
            } catch (RuntimeException e) {
                // Effects created before the failure attach to the recorder's session and are
                // released along with it.
                if (aec != null) {
                    aec.release();
                }
                if (ns != null) {
                    ns.release();
                }
                if (recorder != null) {
                    recorder.release();
                }
                recorder = null; // recording unavailable: stay a listener
            }
        }
        VoiceCodec codec = new VoiceCodec();
        short[] capture = new short[BLOCK];
        byte[] message = new byte[RELAY_HEADER + PACKET];
        byte[] payload = new byte[PACKET];
        byte[] hello = new byte[RELAY_HEADER];
        // Both headers are written once; only the payload part of message changes per block.
        VoiceCodec.relayHeader(hello, RELAY_HELLO, mRoomHash);
        VoiceCodec.relayHeader(message, RELAY_BROADCAST, mRoomHash);
        int sequence = 0;
        int hang = 0;
        long lastHelloMs = 0;
        while (mRunning) {
            long now = SystemClock.elapsedRealtime();
            // lastHelloMs starts at 0, so the first iteration sends a hello at once.
            if (now - lastHelloMs >= HELLO_MS) {
                // Periodic hello registers us with the relay room.
                send(hello, RELAY_HEADER);
                lastHelloMs = now;
            }
            if (recorder == null) {
                SystemClock.sleep(100);
                continue;
            }
            int filled = 0;
            // read may return fewer samples than asked, so the block is filled in parts; a zero or
            // negative result abandons it.
            while (filled < BLOCK && mRunning) {
                int read = recorder.read(capture, filled, BLOCK - filled);
                if (read <= 0) {
                    break;
                }
                filled += read;
            }
            if (filled < BLOCK) {
                // After a short or failed read, waits one block's time, 320 * 1000 / 16000 = 20
                // ms, before trying again.
                SystemClock.sleep(BLOCK * 1000L / RATE);
                continue;
            }
            // The block is still read while muted, so the recorder's buffer keeps draining.
            if (!mMicOn) {
                hang = 0; // muted: no hangover carries over when the mic comes back
                continue;
            }
            double energy = 0;
            for (short sample : capture) {
                energy += (double) sample * sample;
            }
            // Gate example: a speech block sets hang to 20 and is sent; following quiet blocks
            // count it down to 19, 18, ..., 1 and are sent, so 19 quiet blocks (about 380 ms)
            // trail each burst before the gate closes.
            if (Math.sqrt(energy / BLOCK) >= SPEECH_RMS) {
                hang = HANG_FRAMES;
            } else if (hang > 0) {
                hang--;
            }
            if (hang == 0) {
                continue; // silence is never sent
            }
            // Only the low 16 bits of the counter go into the packet; receivers compare them
            // wrap-aware.
            codec.encode(capture, mId, sequence & 0xffff, payload);
            System.arraycopy(payload, 0, message, RELAY_HEADER, PACKET);
            send(message, RELAY_HEADER + PACKET);
            sequence++;
        }
        // Effects are released before the recorder whose session they attach to.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // ignored: the recorder is released below
            }
            if (aec != null) {
                aec.release();
            }
            if (ns != null) {
                ns.release();
            }
            recorder.release();
        }
    }

    private void receiveLoop() {
        // Reused for every datagram; decoded audio is copied out into a fresh array before the
        // next receive.
        byte[] buffer = new byte[1500];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        while (mRunning) {
            int length;
            try {
                // receive shrinks the packet length to the last datagram's size, so it is reset to
                // the full buffer before each call.
                datagram.setLength(buffer.length);
                mSocket.receive(datagram);
                length = datagram.getLength();
            } catch (SocketTimeoutException e) {
                continue;
            } catch (Exception e) {
                if (!mRunning) {
                    break;
                }
                SystemClock.sleep(200);
                continue;
            }
            // Accepts only broadcasts from the relay's address and port that carry the relay magic
            // and this room's voice hash.
            if (!datagram.getAddress().equals(mServer) || datagram.getPort() != mPort
                    || length < RELAY_HEADER || VoiceCodec.get32(buffer, 0) != RELAY_MAGIC
                    || buffer[5] != RELAY_BROADCAST
                    || VoiceCodec.get32(buffer, 12) != mRoomHash) {
                continue;
            }
            length -= RELAY_HEADER;
            if (!VoiceCodec.valid(buffer, RELAY_HEADER, length)) {
                continue;
            }
            int speaker = VoiceCodec.speaker(buffer, RELAY_HEADER);
            int sequence = VoiceCodec.sequence(buffer, RELAY_HEADER);
            if (speaker == mId) {
                continue; // never play back our own voice
            }
            // A fresh array each time, because the queue holds a reference to it until mix plays
            // it.
            short[] pcm = new short[BLOCK];
            VoiceCodec.decode(buffer, RELAY_HEADER, pcm);
            long now = SystemClock.elapsedRealtime();
            synchronized (mSpeakers) {
                Speaker state = mSpeakers.get(speaker);
                if (state == null) {
                    // Blocks from a seventeenth unknown speaker are dropped until mix removes an
                    // idle one.
                    if (mSpeakers.size() >= 16) {
                        continue; // cap on tracked speakers
                    }
                    state = new Speaker();
                    mSpeakers.put(speaker, state);
                }
                // Per-speaker wrap-aware ordering: late or duplicate blocks are dropped, while a
                // large jump backwards is taken as a restart.
                short order = (short) (sequence - state.sequence);
                if (state.sequence < 0 || order > 0 || order <= -50) {
                    state.sequence = sequence;
                    state.heardMs = now;
                    state.frames.add(pcm);
                    // Example: a 13th queued block exceeds MAX_DEPTH, so the ten oldest are
                    // dropped and the newest three remain.
                    if (state.frames.size() > MAX_DEPTH) {
                        while (state.frames.size() > START_DEPTH) {
                            state.frames.poll();
                        }
                    }
                }
            }
        }
        mSocket.close();
    }

    /** Sums the active speakers' next blocks; false means nobody is talking. */
    private boolean mix(int[] sum, short[] out) {
        // sum is int so adding several 16-bit frames cannot overflow before clamping.
        Arrays.fill(sum, 0);
        long now = SystemClock.elapsedRealtime();
        boolean any = false;
        synchronized (mSpeakers) {
            Iterator<Speaker> speakers = mSpeakers.values().iterator();
            while (speakers.hasNext()) {
                Speaker state = speakers.next();
                // A speaker not heard for over 10 s leaves the map, which also frees a slot under
                // the 16-speaker cap.
                if (now - state.heardMs > SPEAKER_IDLE_MS) {
                    speakers.remove();
                    continue;
                }
                // Re-prebuffer after an underrun so a dropout does not become a stutter.
                if (state.waiting && (state.frames.size() >= START_DEPTH
                        || (!state.frames.isEmpty() && now - state.heardMs > 100))) {
                    state.waiting = false;
                }
                if (state.waiting) {
                    continue;
                }
                short[] frame = state.frames.poll();
                // An empty queue is an underrun: the speaker waits for a fresh prebuffer instead
                // of playing blocks one by one as they trickle in.
                if (frame == null) {
                    state.waiting = true;
                    continue;
                }
                for (int i = 0; i < sum.length; i++) {
                    sum[i] += frame[i];
                }
                any = true;
            }
        }
        if (!any) {
            return false;
        }
        // Clamping example: 30000 + 10000 = 40000 becomes 32767 rather than wrapping to a negative
        // sample.
        for (int i = 0; i < out.length; i++) {
            int value = sum[i];
            out[i] = (short) (value > Short.MAX_VALUE ? Short.MAX_VALUE
                    : value < Short.MIN_VALUE ? Short.MIN_VALUE : value);
        }
        return true;
    }

    /**
     * Pulls mixed blocks as fast as the track accepts them; a streaming write blocks while the
     * track buffer is full, which paces the loop at the sample rate.
     */
    private void playLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        AudioTrack track;
        try {
            int minimum = AudioTrack.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(minimum, BLOCK * 8))
                    .setTransferMode(AudioTrack.MODE_STREAM).build();
            track.play();
        } catch (RuntimeException e) {
            return; // can not hear: chat degrades to send-only
        }
        int[] sum = new int[BLOCK];
        short[] out = new short[BLOCK];
        while (mRunning) {
            if (mix(sum, out)) {
                track.write(out, 0, out.length);
            } else {
                // With nobody talking, polls again after 10 ms, half a block's time.
                SystemClock.sleep(10);
            }
        }
        try {
            track.stop();
        } catch (RuntimeException e) {
            // ignored: the track is released below
        }
        track.release();
    }

    /**
     * Per-speaker jitter state: frames is the FIFO of decoded blocks, heardMs the time of the last
     * accepted block, waiting whether playback is paused to prebuffer, and sequence the last
     * accepted 16-bit sequence, or -1 before the first.
     */
    private static final class Speaker {
        final ArrayDeque<short[]> frames = new ArrayDeque<>();
        long heardMs;
        boolean waiting = true;
        int sequence = -1;
    }
}
