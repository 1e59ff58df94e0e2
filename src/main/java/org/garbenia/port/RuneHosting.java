/*
 * Drives a match hosted on this device by RuneHostService and mirrors its progress for the UI.
 * start writes setup.json into a new folder under files/multiplayer/host, starts and binds the
 * service, and stores the folder name in the "multiplayer" preferences so that a recreated
 * activity can reattach in the constructor. The service reports through state.json, which poll
 * rereads at most every 500 ms; poll turns a stale heartbeat or a missing file into an error and
 * calls the listener only when something changed. Once the match is ready, player one's invitation
 * is joined automatically, and other players' invitations are handed out through invitation and
 * share.
 */
package org.garbenia.port;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONObject;

final class RuneHosting {
    interface Listener {
        void changed(String message);
        void join(File invitation);
    }

    final Activity activity;
    final Listener listener;
    final File game;
    /**
     * Folder of the current session, or null before the first start when no saved session id
     * exists; poll and readState do nothing while it is null.
     */
    File session;
    /**
     * state is either the value read from state.json or a local override. active() and ready()
     * compare it against fixed strings, so any new state name must also be handled there.
     */
    String state = "idle", message = "";
    String address = "", botMessage = "";
    boolean discoverable;
    /**
     * players stays 4 until setup.json or a config supplies a count; invitation uses it as the
     * highest player slot that can be invited.
     */
    int bots, players = 4;
    boolean autoJoin;
    /**
     * Once stopRequested is set, it makes readState keep showing "stopping" while the service
     * still reports starting or ready.
     */
    boolean hostBound, stopRequested;
    /**
     * started anchors the 15-second startup timeout in readState, and lastPoll throttles poll.
     */
    long started, lastPoll;
    /**
     * The binding carries no interface; its flags only tie the service's importance to this
     * client. A disconnect clears hostBound so that a later bindHost binds again.
     */
    private final ServiceConnection hostBinding = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {}
        @Override public void onServiceDisconnected(ComponentName name) {
            hostBound = false;
        }
    };

    RuneHosting(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        game = RuneGameFiles.gameDir(activity);
        // The saved id is used as a folder name only if it has the 36-character shape of a random
        // UUID, the same shape start creates.
        String id = activity.getSharedPreferences("multiplayer", 0).getString("host", "");
        if (id.matches("[0-9a-f-]{36}")) {
            session = new File(activity.getFilesDir(), "multiplayer/host/" + id);
            readState();
            // If setup.json is missing or unreadable, players, address and discoverable keep their
            // defaults (4, "" and false).
            try {
                JSONObject setup = new JSONObject(new String(Files.readAllBytes(new File(session, "setup.json").toPath()),
                        StandardCharsets.UTF_8));
                players = setup.getInt("players");
                address = setup.getString("address");
                discoverable = setup.optBoolean("discoverable");
            } catch (Exception ignored) {}
            // Reattach the binding only when the restored state says the host is still running.
            if (active()) bindHost();
        }
    }

    private void bindHost() {
        if (hostBound) return;
        try {
            // bindService returning false leaves hostBound false, so the next call tries again;
            // the refused connection is still unbound, as Android expects.
            hostBound = activity.bindService(new Intent(activity, RuneHostService.class), hostBinding,
                    Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT);
            if (!hostBound) activity.unbindService(hostBinding);
        } catch (Exception bindFailure) {
            // Polling still refreshes the state written by the service.
        }
    }

    private void unbindHost() {
        if (!hostBound) return;
        // The flag is cleared first, so it ends up false even when unbinding throws because the
        // connection is no longer registered.
        hostBound = false;
        try {
            activity.unbindService(hostBinding);
        } catch (IllegalArgumentException ignored) {}
    }

    boolean active() {
        return state.equals("starting") || state.equals("ready") || state.equals("stopping");
    }

    boolean ready() {
        return state.equals("ready");
    }

    ArrayList<String> addresses() {
        TreeSet<String> wifi = new TreeSet<>(), others = new TreeSet<>();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                LinkProperties properties = connectivity.getLinkProperties(network);
                if (capabilities == null || properties == null) continue;
                boolean localWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                // Wi-Fi and Ethernet addresses are listed first, VPN addresses after them.
                if (localWifi || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    for (LinkAddress address : properties.getLinkAddresses()) {
                        InetAddress value = address.getAddress();
                        if (!(value instanceof Inet4Address) || value.isLoopbackAddress()
                                || value.isLinkLocalAddress()) continue;
                        (localWifi ? wifi : others).add(value.getHostAddress());
                    }
                }
            }
        }
        ArrayList<String> result = new ArrayList<>(wifi);
        // An address that appears on both a local network and a VPN is kept only once, in the
        // Wi-Fi group.
        others.removeAll(wifi);
        result.addAll(others);
        // Loopback is always offered for offline play on this device.
        result.add("127.0.0.1");
        return result;
    }

    void start(RuneHostConfig config, String selectedAddress) {
        if (active()) throw new IllegalStateException("A match is already hosted on this device.");
        // Validation runs before anything is created, so an invalid config throws without leaving
        // a session folder behind.
        config.validate(game);
        String use = selectedAddress;
        // Discoverable matches always use loopback, whatever address was selected. A LAN address
        // must be one of the addresses currently listed.
        if (config.discoverable) {
            use = "127.0.0.1";
        } else if (use == null || use.isEmpty()) {
            use = "127.0.0.1"; // Offline / bots-only on this device.
        } else if (!use.equals("127.0.0.1") && !addresses().contains(use)) {
            throw new IllegalArgumentException("Connect to Wi-Fi or choose Offline (this device) to host with bots.");
        }
        // A random UUID name has the 36-character shape that both the constructor and
        // RuneInvitationProvider require.
        File folder = new File(activity.getFilesDir(), "multiplayer/host/" + UUID.randomUUID());
        if (!folder.mkdirs()) {
            throw new IllegalStateException("Could not create a private host session.");
        }
        try {
            JSONObject setup = new JSONObject();
            setup.put("discoverable", config.discoverable);
            setup.put("players", config.players);
            setup.put("address", use);
            setup.put("mode", config.mode);
            setup.put("maps", String.join(",", config.maps));
            // setup.json holds only what the constructor needs to restore after a restart; the
            // full config is passed to the service in the intent extras.
            Files.write(new File(folder, "setup.json").toPath(), setup.toString().getBytes(StandardCharsets.UTF_8));
            Intent intent = new Intent(activity, RuneHostService.class)
                    .putExtra("session", folder.getName())
                    .putExtra("address", use)
                    .putExtra("matchName", config.matchName)
                    .putExtra("discoverable", config.discoverable)
                    .putExtra("mode", config.mode)
                    .putExtra("players", config.players)
                    .putExtra("teams", config.teams)
                    .putExtra("arenaSize", config.arenaSize)
                    .putExtra("laws", config.laws)
                    .putExtra("physics", config.physics)
                    .putExtra("normalBloodlust", config.normalBloodlust)
                    .putExtra("bots", config.bots)
                    .putExtra("score", config.score)
                    .putExtra("minutes", config.minutes)
                    .putExtra("limbs", config.limbs)
                    .putExtra("maps", config.maps.toArray(new String[0]));
            activity.startForegroundService(intent);
            bindHost();
        } catch (Exception exception) {
            throw new IllegalStateException("Could not start hosting: " + exception.getMessage(), exception);
        }
        // Fields change only after the service has been started, so if the try block throws, the
        // previous state is left as it was.
        session = folder;
        address = use;
        discoverable = config.discoverable;
        players = config.players;
        state = "starting";
        message = "Preparing the match…";
        autoJoin = true;
        stopRequested = false;
        started = System.currentTimeMillis();
        // The constructor reads this saved id to reattach to the session later.
        activity.getSharedPreferences("multiplayer", 0).edit().putString("host", folder.getName()).apply();
        listener.changed(message);
    }

    /**
     * Meant to be called repeatedly; calls closer than 500 ms apart return at once. Snapshots
     * taken before readState let it notify the listener only on a change, passing botMessage when
     * that is non-empty and message otherwise.
     */
    void poll() {
        long now = System.currentTimeMillis();
        if (session == null || now - lastPoll < 500) {
            return;
        }
        lastPoll = now;
        String oldState = state, oldMessage = message, oldBotMessage = botMessage;
        int oldBots = bots;
        readState();
        // For a LAN host, the warning is set again on every poll because readState overwrites
        // message each time; state itself stays "ready".
        if (ready() && !discoverable && !address.equals("127.0.0.1") && !addresses().contains(address)) {
            message = "Host network disconnected. Reconnect to the same network or stop hosting.";
        }
        // Once the service reports a state that is not active, the binding is released.
        if (!active()) unbindHost();
        if (!oldState.equals(state) || !oldMessage.equals(message) || oldBots != bots || !oldBotMessage.equals(botMessage)) {
            listener.changed(botMessage.isEmpty() ? message : botMessage);
        }
        // autoJoin is set by start and cleared here, on errors and on stop, so the host joins as
        // player one only once per start.
        if (autoJoin && ready()) {
            autoJoin = false;
            listener.join(new File(session, "invitations/player1.rune-invite"));
        }
    }

    /**
     * state and message are required in state.json, and so is heartbeat while the state is active;
     * if any is missing, the catch block handles it like a file that has not been written yet.
     * Example: a heartbeat 16000 ms old while "ready" becomes "error".
     */
    private void readState() {
        if (session == null) return;
        try {
            JSONObject value = new JSONObject(new String(Files.readAllBytes(new File(session, "state.json").toPath()),
                    StandardCharsets.UTF_8));
            bots = value.optInt("bots", 0);
            botMessage = value.optString("botMessage", "");
            state = value.getString("state");
            message = value.getString("message");
            discoveryStatus = value.optString("discovery", "");
            if (active() && System.currentTimeMillis() - value.getLong("heartbeat") > 15000) {
                state = "error";
                message = "The host stopped responding. Start a new match.";
                autoJoin = false;
            }
            // The service may not have seen the stop request yet, so this keeps the local
            // "stopping" shown until the service reports another state.
            if (stopRequested && (state.equals("starting") || state.equals("ready"))) {
                state = "stopping";
                message = "Stopping the match…";
            }
        } catch (Exception waiting) {
            // An absent or partly written file counts as still starting for 15 s after start.
            // After the constructor reattaches, started is still 0, so an unreadable file there
            // becomes an error on the first read.
            if (System.currentTimeMillis() - started > 15000) {
                state = "error";
                message = "The host did not start. Try hosting again.";
                autoJoin = false;
            }
        }
    }

    /**
     * Holds the service's "discovery" field, or "" when that field is absent.
     */
    String discoveryStatus = "";

    /**
     * Does nothing when no host is active or a stop is already pending. It asks the service to
     * stop itself. If startService throws IllegalStateException, it falls back to stopService and
     * marks the match stopped locally.
     */
    void stop() {
        if (!active() || stopRequested) return;
        autoJoin = false;
        stopRequested = true;
        state = "stopping";
        message = "Stopping the match…";
        unbindHost();
        try {
            activity.startService(new Intent(activity, RuneHostService.class)
                    .setAction("org.garbenia.port.STOP_HOST"));
        } catch (IllegalStateException contextEnded) {
            activity.stopService(new Intent(activity, RuneHostService.class));
            state = "stopped";
            message = "Hosting stopped";
        }
        listener.changed(message);
    }

    /**
     * The service adds or removes the bot; the new bots count and botMessage arrive through
     * state.json on a later poll.
     */
    void changeBot(boolean add) {
        if (!ready() || stopRequested) {
            throw new IllegalStateException("Wait until your host is ready.");
        }
        activity.startService(new Intent(activity, RuneHostService.class)
                .setAction(add ? "org.garbenia.port.ADD_BOT" : "org.garbenia.port.REMOVE_BOT")
                .putExtra("session", session.getName()));
    }

    /** Joins the running host again as player one. */
    void rejoin() {
        if (ready()) listener.join(new File(session, "invitations/player1.rune-invite"));
    }

    /**
     * Invitations exist only for private matches on a LAN address. Valid slots run from 2 to
     * players, because the host is player one; for example, with 4 players, slots 2, 3 and 4 are
     * valid.
     */
    File invitation(int player) {
        if (discoverable) {
            throw new IllegalStateException("Public matches assign slots through Find games.");
        }
        if (address.equals("127.0.0.1")) {
            throw new IllegalStateException(
                    "Offline matches are for this device and bots only. Select a Wi-Fi address to invite other devices.");
        }
        if (!ready() || player < 2 || player > players) {
            throw new IllegalStateException("The match is not ready for invitations.");
        }
        File file = new File(session, "invitations/player" + player + ".rune-invite");
        if (!file.isFile()) {
            throw new IllegalStateException("This invitation is unavailable.");
        }
        return file;
    }

    void share(int player) {
        File file = invitation(player);
        Uri uri = Uri.parse("content://org.garbenia.port.invitations/"
                + session.getName() + "/" + file.getName());
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "Open Rune · player " + player)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the app chosen in the
        // chooser read the URI.
        intent.setClipData(ClipData.newRawUri("Open Rune invitation", uri));
        activity.startActivity(Intent.createChooser(intent, "Invite player " + player));
    }
}
