/*
 * Stand-in for the relay server, a game's server that is not part of this code: a small working
 * UDP relay with the rooms and message types that OnlineUi, OnlinePresence and VoiceChat use.
 * Run it alone with `java stubs/com/dalvavo/port/Relay.java [port]` (default 23536), or start it
 * in-process with new Relay(0) on a free port.
 *
 * Every message starts with the 16-byte little-endian relay header (see VoiceCodec); rooms are
 * keyed by the hash at @12. HELLO (0) joins the room and is answered with the roster, a type 0
 * header and a u16 at @16 with the number of other peers; BROADCAST (2) goes unchanged to every
 * other peer of the room; STATUS (5) is answered like HELLO with the room's whole head count; BYE
 * (6) leaves. A peer not heard for 10 s is dropped.
 */
package com.dalvavo.port;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public final class Relay implements Closeable {
    private static final int MAGIC = 0x52444B4D;
    private static final long PEER_MS = 10_000;

    private final DatagramSocket mSocket;
    /** Room hash to peer address to when it was last heard. */
    private final Map<Integer, Map<SocketAddress, Long>> mRooms = new HashMap<>();

    public Relay(int port) throws SocketException {
        mSocket = new DatagramSocket(port);
        new Thread(this::run, "relay").start();
    }

    public int port() {
        return mSocket.getLocalPort();
    }

    @Override
    public void close() {
        mSocket.close();
    }

    private void run() {
        byte[] buf = new byte[2048];
        while (!mSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                mSocket.receive(packet);
                if (packet.getLength() >= 16 && get32(buf, 0) == MAGIC) {
                    handle(packet, buf[5], get32(buf, 12));
                }
            } catch (Exception e) {
                // closed, or a send that failed: the next packet goes on
            }
        }
    }

    private void handle(DatagramPacket packet, int type, int hash) throws Exception {
        long now = System.currentTimeMillis();
        SocketAddress from = packet.getSocketAddress();
        Map<SocketAddress, Long> room = mRooms.computeIfAbsent(hash, h -> new HashMap<>());
        room.values().removeIf(heard -> now - heard > PEER_MS);
        if (type == 0) {
            room.put(from, now);
            reply(from, hash, room.size() - 1);
        } else if (type == 2) {
            for (SocketAddress peer : room.keySet()) {
                if (!peer.equals(from)) {
                    mSocket.send(new DatagramPacket(
                            packet.getData(), packet.getLength(), peer));
                }
            }
        } else if (type == 5) {
            reply(from, hash, room.size());
        } else if (type == 6) {
            room.remove(from);
        }
    }

    private void reply(SocketAddress to, int hash, int count) throws Exception {
        byte[] roster = new byte[18];
        put32(roster, 0, MAGIC);
        roster[4] = 1;
        put32(roster, 12, hash);
        roster[16] = (byte) count;
        roster[17] = (byte) (count >> 8);
        mSocket.send(new DatagramPacket(roster, roster.length, to));
    }

    // VoiceCodec's header helpers, repeated so that this file runs alone.
    private static int get32(byte[] buf, int offset) {
        return buf[offset] & 0xFF | (buf[offset + 1] & 0xFF) << 8
                | (buf[offset + 2] & 0xFF) << 16 | buf[offset + 3] << 24;
    }

    private static void put32(byte[] buf, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) (value >> 8 * i);
        }
    }

    public static void main(String[] args) throws Exception {
        Relay relay = new Relay(args.length > 0 ? Integer.parseInt(args[0]) : 23536);
        System.out.println("Relay listening on UDP port " + relay.port());
    }
}
