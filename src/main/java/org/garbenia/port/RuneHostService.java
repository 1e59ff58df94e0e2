/*
 * Runs a match hosted on this device as a foreground service. RuneHosting starts it with the
 * session folder's name and the match settings as extras and binds it with no interface. The
 * engine's dedicated server runs on its own thread through nativeServe, with the session folder
 * and the settings as arguments; it writes the session's invitations and discovery-status.json.
 * The service owns the match's bots and, for a public match, the discovery that announces it, and
 * every second renews state.json, which RuneHosting polls: state, message, heartbeat, bots,
 * botMessage and discovery. STOP_HOST ends the match; ADD_BOT and REMOVE_BOT change its bots.
 */
package org.garbenia.port;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.json.JSONObject;

public class RuneHostService extends Service {
    /** Runs the dedicated server until nativeStop is called with the same session path. */
    private native static int nativeServe(String files, String session, String[] args);
    private native static void nativeStop(String session);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private File session;
    private RuneHostBots bots;
    private RuneDiscovery discovery;
    private Thread server;
    private String state = "idle", message = "";
    private int players;

    @Override public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("org.garbenia.port.STOP_HOST".equals(action)) {
            stop();
            stopSelf();
        } else if ("org.garbenia.port.ADD_BOT".equals(action) || "org.garbenia.port.REMOVE_BOT".equals(action)) {
            // A request for another session than the running one is ignored.
            if (bots != null && session.getName().equals(intent.getStringExtra("session"))) {
                if (action.endsWith("ADD_BOT")) bots.add(); else bots.remove();
                write();
            }
        } else if (intent != null && session == null) {
            start(intent);
        }
        return START_NOT_STICKY;
    }

    private void start(Intent intent) {
        String id = intent.getStringExtra("session"), name = intent.getStringExtra("matchName");
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(
                new NotificationChannel("host", "Hosted match", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "host")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("Hosting " + name)
                .setContentText("Your match keeps running while Open Rune is open.")
                .setOngoing(true).build());
        session = new File(getFilesDir(), "multiplayer/host/" + id);
        players = intent.getIntExtra("players", 4);
        state = "starting";
        message = "Preparing the match…";
        boolean discoverable = intent.getBooleanExtra("discoverable", false);
        try {
            if (id == null || !id.matches("[0-9a-f-]{36}") || !session.isDirectory()) {
                throw new IOException("the match folder is missing");
            }
            String[] maps = intent.getStringArrayExtra("maps");
            String[] args = {"--direct", "--no-desktop-menu", "--rune-net-server",
                    "--rune-net-address=" + intent.getStringExtra("address"),
                    "--rune-net-name=" + name,
                    "--rune-net-players=" + players,
                    "--rune-net-mode=" + (Arrays.asList(RuneHostConfig.MODES).indexOf(intent.getStringExtra("mode")) + 1),
                    "--rune-net-teams=" + intent.getIntExtra("teams", 2),
                    "--rune-net-arena-size=" + intent.getIntExtra("arenaSize", 1),
                    "--rune-net-laws=" + intent.getIntExtra("laws", 0),
                    "--rune-net-physics=" + intent.getIntExtra("physics", 1),
                    "--rune-net-bloodlust=" + (intent.getBooleanExtra("normalBloodlust", false) ? 1 : 0),
                    "--rune-net-score=" + intent.getIntExtra("score", 0),
                    "--rune-net-minutes=" + intent.getIntExtra("minutes", 0),
                    "--rune-net-limbs=" + (intent.getBooleanExtra("limbs", false) ? 1 : 0),
                    "--rune-net-maps=" + String.join(",", maps == null ? new String[0] : maps),
                    "--save-directory=" + new File(session, "saves"),
                    RuneGameFiles.gameDir(this).getAbsolutePath()};
            for (String library : new String[]{"SDL2", "openal", "SurrealVideo", "garbenia"}) System.loadLibrary(library);
            String files = getFilesDir().getAbsolutePath(), folder = session.getAbsolutePath();
            server = new Thread(() -> {
                int status = nativeServe(files, folder, args);
                handler.post(() -> ended(status));
            }, "RuneHost");
            server.start();
            bots = new RuneHostBots(this, session, players, intent.getIntExtra("bots", 0), discoverable);
            if (discoverable) {
                discovery = new RuneDiscovery(this, session, name, new RuneDiscovery.Listener() {
                    @Override public void changed() {
                        write();
                    }

                    @Override public void joined(File invite, String key) {}
                });
            }
        } catch (Exception | LinkageError e) {
            fail("Could not start the match: " + e.getMessage());
            return;
        }
        handler.post(beat);
    }

    private boolean active() {
        return state.equals("starting") || state.equals("ready");
    }

    /** Renews state.json every second while the match runs, and ticks the bots. */
    private final Runnable beat = new Runnable() {
        @Override public void run() {
            if (!active()) return;
            // The server writes player1 to playerN in order, so the last one marks them all.
            if (state.equals("starting") && new File(session, "invitations/player" + players + ".rune-invite").isFile()) {
                state = "ready";
                message = "Match ready";
            }
            bots.tick(discovery == null ? "" : discovery.key);
            write();
            handler.postDelayed(this, 1000);
        }
    };

    /** Called on the main thread when the server's thread returns. */
    private void ended(int status) {
        server = null;
        if (active()) fail("The match server stopped (" + status + ").");
    }

    private void fail(String reason) {
        close();
        state = "error";
        message = reason;
        write();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void stop() {
        if (!active()) return;
        state = "stopping";
        message = "Stopping the match…";
        write();
        close();
        state = "stopped";
        message = "Hosting stopped";
        write();
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /** Closes the bots and the discovery and ends the server, waiting up to 3 s for it. */
    private void close() {
        handler.removeCallbacks(beat);
        if (bots != null) bots.close();
        if (discovery != null) discovery.close();
        Thread running = server;
        server = null;
        if (running != null) {
            nativeStop(session.getAbsolutePath());
            try {
                running.join(3000);
            } catch (InterruptedException ignored) {}
        }
    }

    private void write() {
        if (session == null) return;
        try {
            JSONObject value = new JSONObject()
                    .put("state", state)
                    .put("message", message)
                    .put("heartbeat", System.currentTimeMillis())
                    .put("bots", bots == null ? 0 : bots.count())
                    // A bot's last word would hide the end of the match in RuneHosting's listener.
                    .put("botMessage", bots == null || !active() ? "" : bots.message)
                    .put("discovery", discovery == null ? "" : discovery.message);
            // Written beside and renamed, so RuneHosting never reads a partial file.
            File temporary = new File(session, "state.json.tmp");
            Files.write(temporary.toPath(), value.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), new File(session, "state.json").toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {
            // The next beat writes again; a host that can't write shows as not responding.
        }
    }

    @Override public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
