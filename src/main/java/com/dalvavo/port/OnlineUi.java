/*
 * Runs the network settings dialog and the online session built on it. Save checks the server,
 * stores the fields in the "network" preferences and writes or deletes the online file, whose
 * single line of host, port and room later drives update(). update() reads that line back,
 * restarts voice chat and points the presence shared by all instances at that server, room and
 * name. Presence reports reach the host through showPlayers() on the main thread. The Test button
 * probes the relay with one UDP status packet from a background thread and prints the answer in
 * the dialog.
 */
package com.dalvavo.port;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// The "Network" settings dialog and the online play session. The relay
// server, the room code and the player's name are saved in
// preferences, and the game learns about online play through the
// "mkds.sav.online" file.
final class OnlineUi
{
    /**
     * Callbacks to the owning screen: onOnline gets whether the online file has content after each
     * save, onVoice whether voice runs plus the mic flag, onPlayers the reported count and the
     * joined names.
     */
    interface Host
    {
        void onOnline(boolean on);
        void onVoice(boolean on, boolean mic);
        void onSettingsClosed();
        void onPlayers(int total, String names);
    }

    // Request code for the microphone permission.
    static final int ASK_MICROPHONE = 2;

    /**
     * Prefilled in the server field when no server has been saved yet.
     */
    private static final String DEFAULT_SERVER = "203.0.113.10";
    /**
     * Port used when the server text has no ":port" part.
     */
    private static final int RELAY_PORT = 23536;

    private final Activity mActivity;
    private final Host mHost;

    /**
     * Last value passed to update(), so Save can re-apply settings without changing whether the
     * session is active.
     */
    private boolean mActive;
    /**
     * Player line built by showPlayers(); empty while no count is known, and put above the help
     * text in the dialog.
     */
    private String mPlayersOnline = "";

    private VoiceChat mVoice;
    /**
     * Wanted microphone state; kept across voice restarts and applied to each new VoiceChat in
     * update().
     */
    private boolean mMicOn = true;

    OnlineUi(Activity activity, Host host)
    {
        mActivity = activity;
        mHost = host;
    }

    boolean isOnline()
    {
        // A missing file has length 0, so only a written, non-empty file counts as online.
        return onlineFile().length() > 0;
    }

    String playersOnline()
    {
        return mPlayersOnline;
    }

    boolean voiceRunning()
    {
        return mVoice != null;
    }

    boolean micOn()
    {
        return mMicOn;
    }

    void toggleMic()
    {
        // Flips the flag even when no voice chat runs, so the choice takes effect when update()
        // next starts one.
        mMicOn = !mMicOn;
        if (mVoice != null)
            mVoice.setMicOn(mMicOn);
        mHost.onVoice(mVoice != null, mMicOn);
    }

    // Applies the game volume saved in preferences.
    void applyVolume()
    {
        int volume = mActivity.getSharedPreferences("network", Context.MODE_PRIVATE)
                .getInt("volume", 100);
        Native.setGameVolume(volume);
    }

    // Passes the player name saved in preferences to the game.
    void applyName()
    {
        String name = mActivity.getSharedPreferences("network", Context.MODE_PRIVATE)
                .getString("name", "");
        Native.setPlayerName(name);
    }

    File onlineFile()
    {
        return new File(mActivity.getFilesDir(), "mkds.sav.online");
    }

    // "host[:port]", with the default port when omitted. Returns
    // {host, port} or null for anything that cannot be a server.
    private static String[] parseServer(String input)
    {
        // Splits at the last colon: "relay.host:9000" gives host "relay.host" and port 9000,
        // "relay.host" keeps 23536, and "relay.host:x" fails to parse and returns null.
        input = input.trim();
        int port = RELAY_PORT;
        int colon = input.lastIndexOf(':');
        if (colon >= 0)
        {
            try
            {
                port = Integer.parseInt(input.substring(colon + 1).trim());
            }
            catch (NumberFormatException e)
            {
                return null;
            }
            input = input.substring(0, colon).trim();
        }
        // Hostnames and dotted addresses only: no spaces, slashes or
        // other characters.
        if (input.isEmpty()
                || input.length() > 190
                || port < 1 || port > 65535
                || !input.matches("[A-Za-z0-9._-]+"))
            return null;
        // Any colon left in the host, as in an IPv6 literal, fails the character check above, so a
        // returned host never holds spaces or colons and the saved line splits cleanly.
        return new String[] {input, Integer.toString(port)};
    }

    // Room codes become a short lowercase slug with underscores for
    // whitespace; an empty code means the "public" room.
    private static String roomCode(String name)
    {
        // For example "  My   Room " becomes "my_room": runs of whitespace collapse to one
        // underscore, so the saved line stays space-separated.
        name = name.trim().toLowerCase(java.util.Locale.ROOT)
                .replaceAll("\\s+", "_");
        // Cut at 20 characters after the replacement, so a long name loses its tail.
        if (name.length() > 20)
            name = name.substring(0, 20);
        return name.isEmpty() ? "public" : name;
    }

    /**
     * Writes "host port room" to the online file, or deletes the file when server is null; a
     * failed write also deletes it, so a partial file never counts as online.
     */
    private void writeOnline(String[] server, String room)
    {
        File file = onlineFile();
        if (server == null)
        {
            file.delete();
        }
        else
        {
            // One line: host, port and room code.
            try (OutputStream out = new FileOutputStream(file))
            {
                out.write((server[0] + " " + server[1] + " " + room + "\n").getBytes("UTF-8"));
            }
            catch (Exception e)
            {
                file.delete();
            }
        }
        // Reports the file's real state rather than the request, so a failed write tells the host
        // that online play is off.
        mHost.onOnline(onlineFile().length() > 0);
    }

    /**
     * Each call stops any voice chat and rebuilds it from the online file and preferences, then
     * points the shared presence at the same server.
     */
    void update(boolean active)
    {
        mActive = active;
        if (mVoice != null)
        {
            mVoice.stop();
            mVoice = null;
        }
        String[] server = null;
        if (active)
        {
            try
            {
                // A missing or unreadable file throws and is swallowed, leaving server null so
                // presence and voice stay off.
                String saved = new String(java.nio.file.Files.readAllBytes(onlineFile().toPath()),
                        "UTF-8").trim();
                if (!saved.isEmpty())
                    server = saved.split(" ");
            }
            catch (Exception e)
            {
            }
        }
        updatePresence(active, server != null && server.length == 3 ? server : null);
        if (server != null && server.length == 3)
        {
            SharedPreferences prefs =
                    mActivity.getSharedPreferences("network", Context.MODE_PRIVATE);
            if (prefs.getBoolean("voice", false))
            {
                // The permission result is handed to VoiceChat; voice starts whether or not it was
                // granted.
                boolean mic = mActivity.checkSelfPermission(
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                mVoice = new VoiceChat(
                        server[0], Integer.parseInt(server[1]), server[2], mic);
                mVoice.setMicOn(mMicOn);
            }
        }
        // Always reports, so the host also learns when voice was stopped and not restarted.
        mHost.onVoice(mVoice != null, mMicOn);
    }

    // The room's players as last reported by the presence.
    private static String[] sNames = new String[0];
    private static int sPlayers;

    // The presence is shared by all instances. When its owner leaves,
    // it stays for PRESENCE_LINGER_MS before it stops, so entering
    // again soon after keeps it running.
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final long PRESENCE_LINGER_MS = 8000;
    /**
     * Host, port, room and name of the running presence; empty when none runs, so any real key
     * differs from it and forces a start.
     */
    private static String sPresenceKey = "";
    private static OnlinePresence sPresence;
    /**
     * Instance whose active update() last claimed the presence; only it receives player reports
     * and only it schedules the delayed stop.
     */
    private static OnlineUi sOwner;
    /**
     * One fixed Runnable, so removeCallbacks can cancel a stop posted earlier.
     */
    private static final Runnable sStopPresence = OnlineUi::stopPresence;

    /**
     * Also resets the count and names, so the next showPlayers() gives an empty line until a new
     * report arrives.
     */
    private static void stopPresence()
    {
        if (sPresence != null)
            sPresence.stop();
        sPresence = null;
        sPresenceKey = "";
        sPlayers = 0;
        sNames = new String[0];
    }

    private void updatePresence(boolean active, String[] server)
    {
        if (!active)
        {
            // An inactive call from an instance that is not the owner leaves the presence running.
            if (sOwner == this)
            {
                sOwner = null;
                // Removing first keeps a single pending stop, so the linger restarts from this
                // exit.
                sHandler.removeCallbacks(sStopPresence);
                sHandler.postDelayed(sStopPresence, PRESENCE_LINGER_MS);
            }
            return;
        }
        // Cancels a pending stop, so entering again within 8000 ms reuses the running presence
        // when the key is unchanged.
        sHandler.removeCallbacks(sStopPresence);
        sOwner = this;
        SharedPreferences prefs =
                mActivity.getSharedPreferences("network", Context.MODE_PRIVATE);
        String name = prefs.getString("name", "");
        // With no server the key is empty; a running presence is then stopped and nothing replaces
        // it.
        String key = server == null ? "" : server[0] + " " + server[1] + " " + server[2]
                + " " + name;
        if (!key.equals(sPresenceKey))
        {
            // A changed server, port, room or name replaces the presence outright.
            stopPresence();
            sPresenceKey = key;
            if (server != null)
            {
                // The one-element array lets the callback name the presence it belongs to, which
                // is not yet assigned when the lambda is created.
                final OnlinePresence[] self = new OnlinePresence[1];
                sPresence = self[0] = new OnlinePresence(
                        server[0], Integer.parseInt(server[1]), server[2], name,
                        (players, names) ->
                        {
                            // Reports are moved to the main thread, where the static presence
                            // state is read and written.
                            sHandler.post(() ->
                            {
                                // Drops late reports from a presence that has since been replaced
                                // or stopped.
                                if (sPresence != self[0])
                                    return;
                                sPlayers = players;
                                sNames = names;
                                OnlineUi owner = sOwner;
                                if (owner != null)
                                    owner.showPlayers();
                            });
                        });
            }
        }
        // Shows the current report at once, so a new owner reuses the count already known.
        showPlayers();
    }

    private void showPlayers()
    {
        int total = sPlayers;
        String names = String.join(", ", sNames);
        String text = "";
        // Zero gives an empty line. Names are compared with total - 1, so the list is read as the
        // other players: total 3 with one name gives "3 players (you, N and others without a
        // name).", with two names no suffix, with no names just "3 players.".
        if (total != 0)
        {
            if (total < 0)
                text = "The server does not answer.";
            else if (total == 1)
                text = "Online in your room: only you.";
            else
                text = "Online in your room: " + total + " players"
                        + (names.isEmpty() ? "."
                        : " (you, " + names
                        + (sNames.length < total - 1 ? " and others without a name" : "")
                        + ").");
        }
        mPlayersOnline = text;
        // The host gets the raw count and joined names every time, including 0 and negative
        // counts.
        mHost.onPlayers(total, names);
    }

    /**
     * Builds the dialog from saved preferences; nothing is stored until Save, except that the
     * volume slider sets the game volume live until the dialog closes.
     */
    void showSettings()
    {
        SharedPreferences prefs =
                mActivity.getSharedPreferences("network", Context.MODE_PRIVATE);
        float density = mActivity.getResources().getDisplayMetrics().density;

        LinearLayout column = new LinearLayout(mActivity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding((int) (20 * density), (int) (10 * density),
                (int) (20 * density), 0);

        CheckBox enable = new CheckBox(mActivity);
        enable.setText("Play online (Multi-Card Play over the internet)");
        enable.setChecked(isOnline());
        EditText server = new EditText(mActivity);
        server.setHint("Relay server (host or host:port)");
        server.setSingleLine(true);
        server.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        server.setText(prefs.getString("server", DEFAULT_SERVER));
        EditText room = new EditText(mActivity);
        room.setHint("Room code (the same for every player)");
        room.setSingleLine(true);
        room.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        room.setText(prefs.getString("room", ""));
        EditText name = new EditText(mActivity);
        name.setHint("Your name (online list; first 10 letters in races)");
        name.setSingleLine(true);
        // Length is capped at 16 while typing; on Save the text also passes through
        // OnlinePresence.cleanName.
        name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
        name.setText(prefs.getString("name", ""));
        TextView status = new TextView(mActivity);
        status.setText((mPlayersOnline.isEmpty() ? "" : mPlayersOnline + "\n\n")
                + "Off: players are found on the local Wi-Fi network. "
                + "On: players who enter the same server and room code find each other "
                + "in Multiplayer → Multi-Card Play. Changes apply the next time "
                + "you enter the multiplayer menu.");
        status.setPadding(0, (int) (10 * density), 0, 0);
        CheckBox voice = new CheckBox(mActivity);
        voice.setText("Voice chat with the room (MIC turns the microphone on and off; "
                + "headphones avoid echo)");
        voice.setChecked(prefs.getBoolean("voice", false));

        column.addView(enable);
        column.addView(server);
        column.addView(room);
        column.addView(name);
        column.addView(voice);
        int volume = prefs.getInt("volume", 100);
        TextView volumeLabel = new TextView(mActivity);
        volumeLabel.setText("Game volume: " + volume + "%");
        volumeLabel.setPadding(0, (int) (10 * density), 0, 0);
        android.widget.SeekBar volumeBar = new android.widget.SeekBar(mActivity);
        volumeBar.setMax(100);
        volumeBar.setProgress(volume);
        // The slider applies live.
        volumeBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(android.widget.SeekBar bar, int value, boolean user)
            {
                volumeLabel.setText("Game volume: " + value + "%");
                Native.setGameVolume(value);
            }
            public void onStartTrackingTouch(android.widget.SeekBar bar)
            {
            }
            public void onStopTrackingTouch(android.widget.SeekBar bar)
            {
            }
        });
        column.addView(volumeLabel);
        column.addView(volumeBar);
        column.addView(status);
        ScrollView scroll = new ScrollView(mActivity);
        scroll.addView(column);

        // Buttons get null listeners here and real ones after show(), so Save and Test can keep
        // the dialog open; listeners given to the builder would close it on every click.
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle("Network")
                .setView(scroll)
                .setPositiveButton("Save", null)
                .setNeutralButton("Test", null)
                .setNegativeButton("Cancel", null)
                .create();
        // Runs on every close, Save included; Save commits before dismissing, so here it reads the
        // new volume after Save and the old one after Cancel.
        dialog.setOnDismissListener(unused ->
        {
            // Restores the saved volume, reverting unsaved slider
            // changes.
            Native.setGameVolume(prefs.getInt("volume", 100));
            mHost.onSettingsClosed();
        });
        dialog.show();
        // getButton only returns the buttons once the dialog is shown, which is why the listeners
        // are set after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok ->
        {
            String[] parsed = parseServer(server.getText().toString());
            // A bad server only blocks Save while online play is ticked; with it off, whatever
            // text is there is saved.
            if (enable.isChecked() && parsed == null)
            {
                status.setText("Enter the relay server's host name or address, "
                        + "for example relay.example.org or 203.0.113.5:23536.");
                return;
            }
            // commit() writes at once, so the dismiss listener and update() below already read the
            // new values.
            prefs.edit()
                    .putString("server", server.getText().toString().trim())
                    .putString("room", room.getText().toString().trim())
                    .putString("name", OnlinePresence.cleanName(name.getText().toString()))
                    .putBoolean("voice", voice.isChecked())
                    .putInt("volume", volumeBar.getProgress())
                    .commit();
            // Unticking online play deletes the file; the room text is turned into a code by
            // roomCode() before it is written.
            writeOnline(enable.isChecked() ? parsed : null,
                    roomCode(room.getText().toString()));
            Native.setPlayerName(prefs.getString("name", ""));

            dialog.dismiss();
            // The permission is asked for only when voice will be used online; the request carries
            // ASK_MICROPHONE as its request code.
            if (enable.isChecked() && voice.isChecked()
                    && mActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED)
            {
                mActivity.requestPermissions(
                        new String[] {Manifest.permission.RECORD_AUDIO}, ASK_MICROPHONE);
            }
            // Re-applies the new file and preferences at once, keeping the current active state.
            update(mActive);
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(test ->
        {
            String[] parsed = parseServer(server.getText().toString());
            // Test needs a server that parses even when online play is off.
            if (parsed == null)
            {
                status.setText("Enter the relay server's host name or address first.");
                return;
            }
            String code = roomCode(room.getText().toString());
            status.setText("Asking " + parsed[0] + "…");
            // The probe runs off the main thread, since Android forbids network I/O there, and
            // takes about 2.8 seconds when nothing answers.
            new Thread(() ->
            {
                String result = testRelay(parsed[0], Integer.parseInt(parsed[1]), code);
                mActivity.runOnUiThread(() ->
                {
                    // The dialog may have closed during the probe; the result is then dropped.
                    if (dialog.isShowing())
                        status.setText(result);
                });
            }).start();
        });
    }

    // Sends the relay's status request (cmd 5) for the room's FNV-1a
    // hash and reports the round-trip time and the players in the room.
    private static String testRelay(String host, int port, String room)
    {
        // FNV-1a, 32-bit: start at the offset basis, then for each UTF-8 byte XOR it in and
        // multiply by the prime, wrapping in int.
        int hash = 0x811C9DC5;
        try
        {
            // b & 0xFF keeps bytes above 127 from sign-extending before the XOR.
            for (byte b : room.getBytes("UTF-8"))
                hash = (hash ^ (b & 0xFF)) * 0x01000193;
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            return e.toString();
        }
        // 16 bytes, little-endian: magic at 0, byte 1 at 4, command 5 at 5, zero short at 6, zero
        // int at 8 and the room hash at 12.
        ByteBuffer packet = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(VoiceChat.RELAY_MAGIC).put((byte) 1).put((byte) 5).putShort((short) 0)
                .putInt(0).putInt(hash);
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket())
        {
            java.net.InetAddress address = null;
            // Keeps the last IPv4 address in the resolver's list; a host with no IPv4 address gets
            // a message instead.
            for (java.net.InetAddress candidate : java.net.InetAddress.getAllByName(host))
                if (candidate instanceof java.net.Inet4Address)
                    address = candidate;
            if (address == null)
                return host + " has no IPv4 address.";
            // Four tries of 700 ms each; every try resends and restarts the clock, so the reported
            // time covers that try only.
            socket.setSoTimeout(700);
            byte[] reply = new byte[64];
            for (int attempt = 0; attempt < 4; attempt++)
            {
                long sent = System.nanoTime();
                socket.send(new java.net.DatagramPacket(
                        packet.array(), 16, address, port));
                java.net.DatagramPacket got = new java.net.DatagramPacket(reply, reply.length);
                try
                {
                    socket.receive(got);
                }
                catch (java.net.SocketTimeoutException e)
                {
                    continue;
                }
                ByteBuffer answer = ByteBuffer.wrap(
                        reply, 0, got.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                // A reply counts only with at least 18 bytes, the magic at 0 and 0 at offset 5;
                // anything else falls through to the next try.
                if (got.getLength() >= 18 && answer.getInt(0) == VoiceChat.RELAY_MAGIC
                        && answer.get(5) == 0)
                {
                    // Integer division truncates, so 40.9 ms is reported as 40 and gets no
                    // warning.
                    long millis = (System.nanoTime() - sent) / 1_000_000;
                    // The player count is the unsigned short at offset 16.
                    int players = answer.getShort(16) & 0xFFFF;
                    return "The server answers in " + millis + " ms. "
                            + (players == 0 ? "Nobody is" : players == 1 ? "1 player is"
                            : players + " players are") + " in room \"" + room + "\" right now."
                            + (millis > 40
                            ? " Races run in step with every player: with this delay expect "
                            + "slow motion unless the phones reach each other directly." : "");
                }
            }
            return "No answer from " + host + " on UDP port " + port + ".";
        }
        catch (java.net.UnknownHostException e)
        {
            return "Cannot find " + host + ".";
        }
        catch (Exception e)
        {
            return "Cannot reach the server: " + e.getMessage();
        }
    }
}
