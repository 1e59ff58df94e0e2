/*
 * Runs a discovery worklet and exchanges JSON files with it through a private control folder. The
 * constructor writes config.json and starts the bundle, command() replaces command.json, and a
 * main-looper poll copies state.json into the phase, message, key and rows fields every 250 ms.
 * Callers read those fields when Listener.changed() fires, and receive a finished join through
 * Listener.joined(). close() sends a final stop and terminates the worklet two seconds later, off
 * the main thread.
 */
package org.garbenia.port;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import to.holepunch.bare.kit.Worklet;

final class RuneDiscovery {
  interface Listener {
    void changed();

    void joined(File invite, String key);
  }

  boolean closed;
  /**
   * Set locally by command(), then overwritten by each poll that finds state.json.
   */
  String phase = "ready";
  String message = "Ready";
  String key = "";
  JSONArray rows = new JSONArray();
  private final Context context;
  private final File control;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Listener listener;
  private Worklet worklet;
  /**
   * Pre-incremented, so the first command carries id 1 and each later one a higher id.
   */
  private long commandId;
  /**
   * Highest joinId already reported, so polls that keep seeing the same joined state call joined()
   * only once.
   */
  private long joinedId;
  private String lastFingerprint = "";

  RuneDiscovery(Context context, File session, String hostName, Listener listener) throws Exception {
    this.context = context;
    this.listener = listener;
    // A random folder per instance keeps concurrent discoveries apart, such as one per
    // public-match bot and the player's own.
    control = new File(context.getFilesDir(), "multiplayer/discovery/" + UUID.randomUUID());
    if (!control.mkdirs()) throw new IOException("Could not prepare game discovery.");
    JSONObject config = new JSONObject();
    config.put("control", control.getAbsolutePath());
    if (session != null) {
      config.put("directory", session.getAbsolutePath());
      config.put("name", hostName);
    }
    RuneDiscovery.write(new File(control, "config.json"), config.toString().getBytes(StandardCharsets.UTF_8));
    Worklet.Options options = new Worklet.Options().memoryLimit(64 * 1024 * 1024);
    worklet = new Worklet(options);
    try (InputStream bundle = context.getAssets().open("discovery.bundle")) {
      worklet.start("/discovery.bundle", bundle, new String[] { new File(control, "config.json").getAbsolutePath() });
    }
    // state.json may not exist yet; the poll skips it until it appears.
    handler.post(poll);
  }

  boolean busy() {
    return phase.equals("searching") || phase.equals("joining");
  }

  void command(String action, String code) {
    command(action, code, false);
  }

  void command(String action, String code, boolean asObserver) {
    if (closed) return;
    try {
      JSONObject command = new JSONObject();
      command.put("id", ++commandId);
      command.put("action", action);
      if (code != null) command.put("key", code);
      if (asObserver) command.put("bot", true);
      RuneDiscovery.write(new File(control, "command.json"), command.toString().getBytes(StandardCharsets.UTF_8));
      // Local state changes only after the write succeeds, so a failed write ends in the error
      // branch instead.
      if (action.equals("browse")) {
        rows = new JSONArray();
        phase = "searching";
        message = "Searching for games…";
      }
      if (action.equals("join")) {
        phase = "joining";
        message = "Connecting to the host…";
      }
      listener.changed();
    } catch (Exception e) {
      phase = "error";
      message = "Could not contact discovery.";
      listener.changed();
    }
  }

  void close() {
    if (closed) return;
    // Sent before closed is set, because command() ignores calls once closed.
    command("stop", null);
    closed = true;
    handler.removeCallbacks(poll);
    Worklet old = worklet;
    worklet = null;
    // The two-second delay lets the worklet act on stop before terminate() runs on its own thread.
    handler.postDelayed(() -> new Thread(() -> { try { old.terminate(); } catch (Exception ignored) {} }, "DiscoveryClose").start(), 2000);
  }

  private final Runnable poll = new Runnable() {
    @Override
    public void run() {
      if (closed) return;
      try {
        File state = new File(control, "state.json");
        if (state.isFile()) {
          long size = state.length();
          // A file over 64 KiB is refused before reading and becomes an error state.
          if (size > 64 * 1024) throw new IOException("Discovery response is too large.");
          JSONObject current = new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8));
          phase = current.optString("phase", "error");
          message = current.optString("message", "");
          key = current.optString("key", "");
          rows = current.optJSONArray("rows");
          if (rows == null) {
            rows = new JSONArray();
          }
          // If updated is more than 10 s old, or missing so optLong gives 0, the phase becomes
          // error whatever the file says.
          if (System.currentTimeMillis() - current.optLong("updated") > 10_000) {
            phase = "error";
            message = "Discovery stopped responding. Close this page and retry.";
          }
          long nextJoin = current.optLong("joinId");
          if (phase.equals("joined") && nextJoin > joinedId) {
            joinedId = nextJoin;
            File invite = new File(control, "joined.rune-invite");
            // The result is unused. An exception here lands in the catch, so joined() is not
            // called, and because joinedId is already raised, that join is not retried.
            RuneInvitation.normalize(Files.readAllBytes(invite.toPath()));
            listener.joined(invite, key);
          }
          // key is left out, so a change of key alone does not call changed().
          String fingerprint = phase + message + rows.toString();
          if (!fingerprint.equals(lastFingerprint)) {
            lastFingerprint = fingerprint;
            listener.changed();
          }
        }
      } catch (Exception e) {
        phase = "error";
        message = e.getMessage();
        listener.changed();
      }
      handler.postDelayed(this, 250);
    }
  };

  /**
   * AtomicFile writes a temporary file and renames it on finishWrite, so a reader sees the old or
   * the new contents, never a partial write.
   */
  private static void write(File destination, byte[] bytes) throws IOException {
    AtomicFile file = new AtomicFile(destination);
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(bytes);
      file.finishWrite(output);
    } catch (IOException e) {
      if (output != null) file.failWrite(output);
      throw e;
    }
  }
}
