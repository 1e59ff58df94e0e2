/*
 * Stand-in for Bare Kit's Worklet (to.holepunch.bare.kit), the JavaScript runtime that runs the
 * app's discovery bundle (assets/discovery.bundle) over a peer network. The build its registry
 * serves needs Android's own native library, so this plain Java has only the members RuneDiscovery
 * calls and does the bundle's part on this machine, through the files RuneDiscovery exchanges in
 * its control folder: it reads config.json (the first argument), acts on each new command.json
 * (browse; join with key and bot flag; cancel; stop) and keeps state.json fresh (phase, message,
 * key, rows, updated, joinId).
 *
 * The peer network is a folder every worklet on this machine sees (java.io.tmpdir/
 * bare-kit-discovery). A worklet whose config names a directory is a host: that directory is the
 * match's session, and it announces the match there as <key>.json under a random key of 64
 * lowercase hex digits. Browse lists the fresh announcements. Join claims a slot of the host's
 * session in <key>/slotN.json and hands out that slot's invitation as joined.rune-invite: a free
 * slot (not slot 1, not connected to the server, not claimed), or for a player, when none is free,
 * a bot's slot; the bot's worklet then reports phase "lost". A player's claim holds the slot for
 * 30 s, until the player is connected; a bot's worklet keeps its claim fresh while it lives.
 */
package to.holepunch.bare.kit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class Worklet {
    public static class Options {
        int memoryLimit;

        public Options memoryLimit(int limit) {
            memoryLimit = limit;
            return this;
        }
    }

    static final File PEERS = new File(System.getProperty("java.io.tmpdir"), "bare-kit-discovery");
    static final String[] MODES = {"Deathmatch", "Team Deathmatch", "Arena", "HeadBall"};

    private File control, session;
    private String name = "", phase = "ready", message = "Ready", key = "";
    private JSONArray rows = new JSONArray();
    private long handled, joinId;
    /** The claim this worklet holds as a bot, watched for a player taking it. */
    private File claim;
    private volatile boolean running;
    private Thread thread;

    public Worklet(Options options) {}

    public void start(String filename, InputStream source, String[] arguments) throws IOException {
        // The runtime reads the whole bundle before it runs; this stand-in has nothing to run in it.
        byte[] buffer = new byte[8192];
        while (source.read(buffer) >= 0) {}
        try {
            JSONObject config = new JSONObject(read(new File(arguments[0])));
            control = new File(config.getString("control"));
            if (config.has("directory")) {
                session = new File(config.getString("directory"));
                name = config.optString("name");
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                StringBuilder hex = new StringBuilder();
                for (byte value : random) hex.append(String.format("%02x", value & 0xff));
                key = hex.toString();
                phase = "starting";
                message = "Preparing the public listing…";
            }
        } catch (Exception e) {
            throw new IOException("Discovery could not read its configuration.", e);
        }
        running = true;
        thread = new Thread(this::run, "BareWorklet");
        thread.setDaemon(true);
        thread.start();
    }

    public void terminate() {
        running = false;
        Thread old = thread;
        if (old != null && old != Thread.currentThread()) {
            try { old.join(2000); } catch (InterruptedException ignored) {}
        }
    }

    private void run() {
        try {
            while (running) {
                try {
                    File file = new File(control, "command.json");
                    JSONObject command = file.isFile() ? new JSONObject(read(file)) : null;
                    if (command != null && command.optLong("id") > handled) {
                        handled = command.optLong("id");
                        act(command);
                    }
                    if (session != null && running) announce();
                    if (claim != null) watchClaim();
                } catch (Exception e) {
                    phase = "error";
                    message = String.valueOf(e.getMessage());
                }
                writeState();
                try { Thread.sleep(200); } catch (InterruptedException ignored) {}
            }
        } finally {
            leave();
        }
    }

    private void act(JSONObject command) throws Exception {
        switch (command.optString("action")) {
            case "browse":
                rows = new JSONArray();
                File[] listed = PEERS.listFiles();
                for (File file : listed == null ? new File[0] : listed) {
                    if (!file.getName().endsWith(".json")) continue;
                    JSONObject row = announcement(file.getName().replace(".json", ""));
                    if (row != null && !row.getString("key").equals(key)) {
                        row.remove("session");
                        rows.put(row);
                    }
                }
                phase = "ready";
                message = rows.length() == 0 ? "No public games found yet." : rows.length() == 1 ? "1 game found." : rows.length() + " games found.";
                break;
            case "join":
                join(command.optString("key"), command.optBoolean("bot"), command.optLong("id"));
                break;
            case "cancel":
                phase = "ready";
                message = "Cancelled.";
                break;
            case "stop":
                running = false;
                phase = "stopped";
                message = "Discovery stopped.";
                break;
            default:
                break;
        }
    }

    /** A fresh announcement, or null when the key is unknown or its host went quiet. */
    private static JSONObject announcement(String key) {
        try {
            JSONObject row = new JSONObject(read(new File(PEERS, key + ".json")));
            return System.currentTimeMillis() - row.getLong("updated") > 10_000 ? null : row;
        } catch (Exception e) {
            return null;
        }
    }

    private void join(String target, boolean bot, long id) throws Exception {
        JSONObject match = target.matches("[0-9a-f]{64}") ? announcement(target) : null;
        if (match == null) {
            phase = "error";
            message = "That game is no longer listed.";
            return;
        }
        File host = new File(match.getString("session")), claims = new File(PEERS, target);
        int capacity = match.getInt("capacity"), slot = 0;
        claims.mkdirs();
        File lock = new File(PEERS, target + ".lock");
        synchronized (Worklet.class) {
            try (FileChannel channel = FileChannel.open(lock.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                    FileLock ignored = channel.lock()) {
                HashSet<Integer> bots = new HashSet<>(), taken = occupied(host, claims, capacity, bots);
                for (int free = 2; free <= capacity && slot == 0; free++) if (!taken.contains(free)) slot = free;
                // A player takes the newest bot's slot when no slot is free.
                for (int held = capacity; slot == 0 && !bot && held > 1; held--) if (bots.contains(held)) slot = held;
                if (slot == 0) {
                    phase = "error";
                    message = "The game is full.";
                    return;
                }
                File file = new File(claims, "slot" + slot + ".json");
                write(file, new JSONObject().put("control", control.getAbsolutePath()).put("bot", bot)
                        .put("updated", System.currentTimeMillis()).toString());
                if (bot) claim = file;
            }
        }
        write(new File(control, "joined.rune-invite"), read(new File(host, "invitations/player" + slot + ".rune-invite")));
        key = target;
        joinId = id;
        phase = "joined";
        message = "Joined " + match.optString("name") + " as player " + slot + ".";
    }

    /** Slots in use: 1, those the server lists as connected and the live claims; bots gets those of bots. */
    private static HashSet<Integer> occupied(File host, File claims, int capacity, HashSet<Integer> bots) {
        HashSet<Integer> slots = new HashSet<>();
        slots.add(1);
        try {
            JSONArray connected = new JSONObject(read(new File(host, "invitations/discovery-status.json"))).getJSONArray("occupied");
            for (int i = 0; i < connected.length(); i++) slots.add(connected.getInt(i));
        } catch (Exception ignored) {}
        for (int slot = 2; slot <= capacity; slot++) {
            try {
                JSONObject claim = new JSONObject(read(new File(claims, "slot" + slot + ".json")));
                long age = System.currentTimeMillis() - claim.getLong("updated");
                boolean bot = claim.optBoolean("bot");
                if (age > (bot ? 10_000 : 30_000)) continue;
                slots.add(slot);
                if (bot) bots.add(slot);
            } catch (Exception ignored) {}
        }
        return slots;
    }

    /** Keeps this bot's claim fresh, or reports "lost" once a player has taken it. */
    private void watchClaim() throws Exception {
        synchronized (Worklet.class) {
            JSONObject current = claim.isFile() ? new JSONObject(read(claim)) : null;
            if (current != null && current.optString("control").equals(control.getAbsolutePath())) {
                write(claim, current.put("updated", System.currentTimeMillis()).toString());
                return;
            }
        }
        claim = null;
        phase = "lost";
        message = "A joining player took this bot's slot.";
    }

    /** Lists the hosted match once the server's invitations exist, and renews the listing. */
    private void announce() throws Exception {
        File first = new File(session, "invitations/player1.rune-invite");
        if (!first.isFile()) return;
        String[] invite = read(first).trim().split("\\s+");
        int capacity = Integer.parseInt(invite[8]), mode = Integer.parseInt(invite[9]);
        File claims = new File(PEERS, key);
        HashSet<Integer> bots = new HashSet<>();
        int players = occupied(session, claims, capacity, bots).size();
        PEERS.mkdirs();
        write(new File(PEERS, key + ".json"), new JSONObject().put("key", key).put("name", name)
                .put("mode", mode >= 1 && mode <= 4 ? MODES[mode - 1] : "")
                .put("map", invite[3]).put("players", players).put("capacity", capacity)
                .put("available", capacity - players + bots.size())
                .put("session", session.getAbsolutePath()).put("updated", System.currentTimeMillis()).toString());
        phase = "announced";
        message = "Listed in Find games · " + players + " / " + capacity + " players · host identity " + key;
    }

    /** Withdraws this worklet's listing or its bot claim when it ends. */
    private void leave() {
        if (session != null) {
            new File(PEERS, key + ".json").delete();
            File[] claims = new File(PEERS, key).listFiles();
            for (File file : claims == null ? new File[0] : claims) file.delete();
            new File(PEERS, key).delete();
            new File(PEERS, key + ".lock").delete();
        }
        if (claim != null) {
            synchronized (Worklet.class) {
                try {
                    if (new JSONObject(read(claim)).optString("control").equals(control.getAbsolutePath())) claim.delete();
                } catch (Exception ignored) {}
            }
        }
        writeState();
    }

    private void writeState() {
        try {
            write(new File(control, "state.json"), new JSONObject().put("phase", phase).put("message", message)
                    .put("key", key).put("rows", rows).put("updated", System.currentTimeMillis())
                    .put("joinId", joinId).toString());
        } catch (Exception ignored) {}
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        File temporary = new File(file.getPath() + ".tmp");
        Files.write(temporary.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
