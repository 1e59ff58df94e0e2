/*
 * Manages bot players for a hosted match, each bound as an Android service with its own folder
 * under the session. add() and remove() only adjust a queue. tick() is called repeatedly with the
 * current match key: it checks running bots for joining, errors and timeouts, and starts at most
 * one queued bot once none is still joining. A private match gives a bot the host's invitation
 * file for a free slot. In a public match the bot joins through its own RuneDiscovery as an
 * observer.
 */
package org.garbenia.port;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RuneHostBots implements AutoCloseable {
  private final Context context;
  private final File session;
  private final int capacity;
  private final boolean publicMatch;
  private final ArrayList<Bot> bots = new ArrayList<>();
  /**
   * Indexed by component: the elapsedRealtime at which that component's bot was closed, or zero if
   * never used.
   */
  private final long[] retired = new long[15];
  /**
   * Bots requested but not started yet; they count against the limit like running bots.
   */
  private int queued;
  private boolean closed;
  String message = "";

  RuneHostBots(Context context, File session, int capacity, int queued, boolean publicMatch) {
    this.context = context;
    this.session = session;
    this.capacity = capacity;
    this.publicMatch = publicMatch;
    this.queued = queued;
  }

  int count() {
    return queued + bots.size();
  }

  void add() {
    if (closed) return;
    // capacity includes the host, so with capacity 4 at most three bots can be queued or running.
    if (count() >= capacity - 1) {
      message = "The player limit includes you and the bots.";
      return;
    }
    queued++;
    message = "Adding a bot…";
  }

  void remove() {
    // Queued bots go before running ones, and running bots go newest first.
    if (queued > 0) queued--;
    else if (!bots.isEmpty()) bots.remove(bots.size() - 1).close();
    else {
      message = "No bots to remove.";
      return;
    }
    message = "Bot removed. Its player slot may take a moment to become available.";
  }

  /**
   * Acts only while the bot is still listed, so a repeated failure or a late service callback for
   * a closed bot leaves the message unchanged.
   */
  private void fail(Bot bot, String reason) {
    if (bots.remove(bot)) {
      bot.close();
      message = reason;
    }
  }

  void tick(String currentKey) {
    if (closed) return;
    boolean starting = false;
    for (Bot bot : new ArrayList<>(bots)) {
      if (bot.discovery != null && bot.discovery.phase.equals("lost")) {
        fail(bot, "A bot made room for a joining player.");
        continue;
      }
      if (!bot.joined) {
        try {
          if (bot.discovery != null && bot.discovery.phase.equals("error")) {
            fail(bot, "Bot connection failed: " + bot.discovery.message);
            starting = true;
            continue;
          }
          // Only the last 64 KiB of host.log are searched for the joined marker, so a long log is
          // never read in full.
          if (bot.bound) {
            File log = new File(bot.root, "host.log");
            if (log.isFile()) {
              try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
                long offset = Math.max(0, file.length() - 65_536);
                file.seek(offset);
                byte[] bytes = new byte[(int) (file.length() - offset)];
                file.readFully(bytes);
                if (new String(bytes, StandardCharsets.UTF_8).contains("OPEN_RUNE_BOT_JOINED")) {
                  bot.joined = true;
                  message = "Bot joined.";
                }
              }
            }
          }
          if (!bot.joined && SystemClock.elapsedRealtime() - bot.began > 60_000)
            fail(bot, "A bot timed out joining. Check capacity and try again.");
        } catch (IOException e) {
          fail(bot, "Could not read bot status.");
        }
        // A bot that is still joining, or one that just failed to connect, keeps another bot from
        // starting on this tick.
        starting = true;
      }
    }
    // A public match also waits until a key is known, because the bot joins by that key.
    if (queued == 0 || starting || publicMatch && currentKey.isEmpty()) return;
    try {
      JSONObject status =
          new JSONObject(
              new String(
                  Files.readAllBytes(
                      new File(session, "invitations/discovery-status.json").toPath()),
                  StandardCharsets.UTF_8));
      // A status older than 5 s is skipped without a message; a missing or malformed file reaches
      // the outer catch.
      if (System.currentTimeMillis() - status.getLong("updated") > 5_000) return;
      HashSet<Integer> occupied = new HashSet<>();
      occupied.add(1);
      JSONArray slots = status.getJSONArray("occupied");
      for (int index = 0; index < slots.length(); index++) occupied.add(slots.getInt(index));
      for (Bot bot : bots) if (bot.slot > 0) occupied.add(bot.slot);
      // Searches down from capacity past slot 1, listed slots and bot slots; with capacity 4 and
      // occupied [4], slot 3 is chosen.
      int slot = capacity;
      while (slot > 1 && occupied.contains(slot)) slot--;
      // With no free slot the whole queue is emptied rather than left waiting.
      if (slot <= 1) {
        queued = 0;
        message = "Match is full. Wait for a free slot or host with a higher player limit.";
        return;
      }
      HashSet<String> processes = new HashSet<>();
      List<ActivityManager.RunningAppProcessInfo> running =
          ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
              .getRunningAppProcesses();
      if (running != null) for (ActivityManager.RunningAppProcessInfo process : running)
        processes.add(process.processName);
      // A retired component stays reserved until its grace period has passed and its process has exited.
      int component = -1;
      // Index i pairs with service class Bot(i+1) and process suffix multiplayer_bot(i+1); if all
      // fifteen are busy, the queue stays and a later tick retries.
      for (int index = 0; index < 15; index++) {
        int current = index;
        boolean busy = bots.stream()
          .anyMatch(bot -> bot.component == current)
          || retired[index] != 0
              && (SystemClock.elapsedRealtime() - retired[index] <= 3_000
                  || processes.contains(
                      context.getPackageName() + ":multiplayer_bot" + (index + 1)));
        if (!busy) {
          component = index;
          break;
        }
      }
      if (component < 0) return;
      // Listed before starting, so any failure below can remove it through fail().
      queued--;
      Bot bot = new Bot(component);
      bots.add(bot);
      try {
        if (publicMatch) {
          // Fires when this bot's own discovery joins; the invite's fifth whitespace-separated
          // field becomes its slot before binding.
          bot.discovery = new RuneDiscovery(context, null, "", new RuneDiscovery.Listener() {
                  @Override
                  public void changed() {}

                  @Override
                  public void joined(File invite, String key) {
                    if (bot.removed || closed) return;
                    try {
                      String[] parts =
                          new String(
                                  Files.readAllBytes(invite.toPath()), StandardCharsets.UTF_8)
                              .trim()
                              .split("\\s+");
                      bot.slot = Integer.parseInt(parts[4]);
                      bot.bind(invite);
                    } catch (Exception e) {
                      fail(bot, "Could not start bot: " + e.getMessage());
                    }
                  }
                });
          bot.discovery.command("join", currentKey, true);
        } else {
          bot.slot = slot;
          bot.bind(new File(session, "invitations/player" + slot + ".rune-invite"));
        }
      } catch (Exception | LinkageError e) {
        fail(bot, "Could not start bot: " + e.getMessage());
      }
    } catch (Exception e) {
      message = "Waiting for host player slots…";
    }
  }

  @Override
  public void close() {
    // Later tick, add and bind calls, and pending discovery joins, check closed and do nothing.
    closed = true;
    queued = 0;
    for (Bot bot : bots) bot.close();
    bots.clear();
  }

  /**
   * Each bot is its own ServiceConnection, so every callback that signals loss removes it through
   * fail().
   */
  private final class Bot implements ServiceConnection {
    final int component;
    final File root;
    final long began = SystemClock.elapsedRealtime();
    RuneDiscovery discovery;
    boolean bound;
    boolean joined;
    boolean removed;
    int slot;

    Bot(int component) {
      this.component = component;
      root = new File(session, "bots/" + UUID.randomUUID());
      root.mkdirs();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {}

    @Override
    public void onServiceDisconnected(ComponentName name) {
      fail(this, "A bot disconnected. Add another when a slot becomes available.");
    }

    @Override
    public void onBindingDied(ComponentName name) {
      fail(this, "A bot stopped. Add another when a slot becomes available.");
    }

    @Override
    public void onNullBinding(ComponentName name) {
      fail(this, "The bot could not start.");
    }

    void bind(File invitation) throws Exception {
      if (removed || closed) return;
      Class<?> service = Class.forName("org.garbenia.port.RuneBotService$Bot" + (component + 1));
      Intent intent =
          new Intent(context, service)
              .putExtra("directory", root.getAbsolutePath())
              .putExtra("invitation", invitation.getAbsolutePath());
      // bound is set even when bindService refuses, since Android expects the unbind either way;
      // the exception then removes the bot.
      bound = true;
      if (!context.bindService(intent, this,
          Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT))
        throw new IOException("Android could not start a bot process.");
    }

    void close() {
      // removed is set first, and bind() and the discovery joined callback both check it.
      if (removed) return;
      removed = true;
      if (discovery != null) discovery.close();
      if (bound) {
        try { context.unbindService(this); } catch (IllegalArgumentException ignored) {}
        bound = false;
      }
      // Starts this component's reuse grace period.
      retired[component] = SystemClock.elapsedRealtime();
    }
  }
}
