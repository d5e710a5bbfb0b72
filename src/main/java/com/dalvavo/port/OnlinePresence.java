package com.dalvavo.port;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * Head count and player names for a room, kept on a second DatagramSocket in
 * its own relay room (hash = VoiceCodec.roomHash(room + "/online")).
 *
 * A HELLO (header only) is sent every HELLO_MS together with a NAME packet:
 * 16-byte relay header + magic + this peer's id + the cleaned name:
 *
 *   @16 u32 NAME_MAGIC   @20 u32 peer id   @24.. UTF-8 name
 *
 * A BYE is sent when the loop ends.  Ids are random per session.
 */
final class OnlinePresence {
    interface Listener {
        /** Fires when the head count or the name list changes. */
        void onPlayers(int count, String[] names);
    }

    static final int NAME_LENGTH = 16;

    private static final int NAME_MAGIC = 0x4E444B4D;
    private static final int HELLO_MS = 3000;           // re-hello = keep-alive
    private static final int SILENT_MS = 10_000;        // no roster reply -> count unknown (-1)

    private final String mHost;
    private final int mPort;
    private final int mId;
    private final String mName;
    private final Listener mListener;
    private volatile boolean mRunning = true;
    private volatile DatagramSocket mSocket;

    private static final int NAME_MS = 10_000;          // a peer's name is dropped after this silence

    /** Latest name seen from each other peer id: trimmed name + when heard. */
    private static final class Other {
        String name;
        long heardMs;
    }

    /**
     * A name as it goes on the wire: control characters and commas stripped
     * (the name list is joined on ','), at most NAME_LENGTH characters, trimmed.
     */
    static String cleanName(String raw) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length() && sb.length() < NAME_LENGTH; i++) {
            char c = raw.charAt(i);
            if (c >= ' ' && c != 0x7F && c != ',') sb.append(c);
        }
        return sb.toString().trim();
    }

    OnlinePresence(String host, int port, String room, String name, Listener listener) {
        mHost = host;
        mPort = port;
        mRoom = room;
        mId = new Random().nextInt();
        mName = cleanName(name);
        mListener = listener;
        new Thread(this::run, "online-presence").start();
    }

    void stop() {
        mRunning = false;              // the loop sends BYE and closes its own socket on exit
    }

    private void run() {
        final int hash = VoiceCodec.roomHash(mRoom + "/online");
        InetAddress server = null;
        DatagramSocket socket = null;
        byte[] hello = new byte[16];
        VoiceCodec.relayHeader(hello, 0, hash);
        byte[] me = mName.getBytes(StandardCharsets.UTF_8);
        byte[] nameMsg = new byte[24 + me.length];
        VoiceCodec.relayHeader(nameMsg, 2, hash);
        VoiceCodec.put32(nameMsg, 16, NAME_MAGIC);
        VoiceCodec.put32(nameMsg, 20, mId);
        System.arraycopy(me, 0, nameMsg, 24, me.length);
        byte[] buf = new byte[256];
        HashMap<Integer, Other> others = new HashMap<>();
        // Starting the silence clock at launch keeps the count from turning -1 during the first
        // SILENT_MS without a roster reply.
        long lastSeenMs = System.nanoTime() / 1_000_000L;
        // -2 means nothing has been reported yet; the listener is not called until a roster
        // arrives or silence sets -1.
        int lastCount = -2;
        String lastNames = "";
        while (mRunning) {
            // A pass with no roster reply keeps the previous count.
            int count = lastCount;
            // Resolve the host and open the socket once; any failure waits
            // HELLO_MS before the next attempt.
            try {
                if (server == null) {
                    InetAddress resolved = null;
                    for (InetAddress a : InetAddress.getAllByName(mHost)) {
                        // The last IPv4 address wins; a host with no IPv4 address throws, and
                        // resolution is retried after HELLO_MS.
                        if (a instanceof Inet4Address) resolved = a;
                    }
                    if (resolved == null) throw new UnknownHostException(mHost);
                    server = resolved;
                    socket = new DatagramSocket();
                    mSocket = socket;
                    // A 500 ms timeout lets receive wake up to check mRunning and the hello
                    // deadline.
                    socket.setSoTimeout(500);
                }
                socket.send(new DatagramPacket(hello, hello.length, server, mPort));
                // With an empty name, only HELLO goes out, so other peers never list this one.
                if (me.length > 0) {
                    socket.send(new DatagramPacket(nameMsg, nameMsg.length, server, mPort));
                }
                // Drain replies until the next hello is due.
                long deadline = System.nanoTime() / 1_000_000L + HELLO_MS;
                while (mRunning && System.nanoTime() / 1_000_000L < deadline) {
                    DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(pkt);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    int len = pkt.getLength();
                    // Replies shorter than 18 bytes cannot hold the roster u16; replies from
                    // another address or room are dropped.
                    if (len < 18 || !pkt.getAddress().equals(server)
                            || VoiceCodec.get32(buf, 0) != VoiceChat.RELAY_MAGIC
                            || VoiceCodec.get32(buf, 12) != hash) {
                        continue;
                    }
                    if (buf[5] == 0) {
                        // Room roster: u16 at @16, plus one for this peer.
                        count = (buf[16] & 0xFF | (buf[17] & 0xFF) << 8) + 1;
                        lastSeenMs = System.nanoTime() / 1_000_000L;
                    } else if (buf[5] == 2 && len > 24
                            && VoiceCodec.get32(buf, 16) == NAME_MAGIC) {
                        int id = VoiceCodec.get32(buf, 20);
                        String name = cleanName(new String(buf, 24, len - 24, StandardCharsets.UTF_8));
                        // Our own echo is skipped; another peer drawing the same random id is
                        // skipped too.
                        if (id != mId && !name.isEmpty()) {
                            Other o = others.get(id);
                            if (o == null) {
                                // New ids are capped at 64 and dropped until expiry frees a slot;
                                // known ids still update.
                                if (others.size() >= 64) continue;
                                others.put(id, o = new Other());
                            }
                            o.name = name;
                            o.heardMs = System.nanoTime() / 1_000_000L;
                        }
                    }
                }
            } catch (Exception e) {
                // Once the socket is open, server is no longer null, so a failed send retries on
                // the same socket without resolving again.
                if (!mRunning) break;
                try {
                    Thread.sleep(HELLO_MS);
                } catch (InterruptedException ex) {
                    // An interrupt ends the loop; BYE is still sent if the socket was opened.
                    break;
                }
            }
            if (System.nanoTime() / 1_000_000L - lastSeenMs > SILENT_MS) {
                count = -1;
            }
            long nowMs = System.nanoTime() / 1_000_000L;
            ArrayList<String> names = new ArrayList<>();
            Iterator<Other> it = others.values().iterator();
            while (it.hasNext()) {
                Other o = it.next();
                // At HELLO_MS = 3000, a name survives about three missed NAME packets.
                if (nowMs - o.heardMs > NAME_MS) it.remove();
                else names.add(o.name);
            }
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);   // stable lines across identical polls
            String nameList = String.join(",", names);                // comma-free by cleanName()
            // No callback fires after stop(); onPlayers runs on this thread.
            if ((count != lastCount || !nameList.equals(lastNames)) && count != -2 && mRunning) {
                mListener.onPlayers(count, names.toArray(new String[0]));
                lastCount = count;
                lastNames = nameList;
            }
        }
        // BYE is best-effort; send errors are ignored, and the socket is closed either way.
        if (socket != null) {
            try {
                byte[] bye = new byte[16];
                VoiceCodec.relayHeader(bye, 6, hash);
                socket.send(new DatagramPacket(bye, bye.length, server, mPort));
            } catch (Exception ignored) {
            }
            socket.close();
        }
    }

    private final String mRoom;
}
