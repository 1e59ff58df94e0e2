/*
 * Checks the repository's latest stable release through the GitHub API and keeps the outcome for
 * display and for opening in a browser. check throttles requests and starts a background thread.
 * That thread's fetch reads the JSON under size and time limits and passes the status and body to
 * inspect, which validates the release and compares its tag with the installed version. The result
 * is published through the volatile current field, which open later reads to launch the checked
 * URL.
 */
package org.garbenia.port;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Stable-release checker that reports only the exact official release. */
final class RuneUpdates {
  static final String BASE = "https://github.com/" + OpenRuneBuild.REPOSITORY + "/releases";
  /**
   * Always replaced whole and never changed after publishing, so other threads see either the
   * pending Result or the finished one.
   */
  static volatile Result current = new Result();
  /**
   * Set by the first accepted check; after that, automatic checks are skipped for the rest of the
   * process, while manual ones ignore it.
   */
  private static boolean started;
  /**
   * Holds the elapsedRealtime of the last accepted check; zero means no check has run yet.
   */
  private static long checked;

  static String identity() {
    return "Open Rune " + OpenRuneBuild.VERSION + " (build " + OpenRuneBuild.BUILD + ")" +
      "\nNetwork " + OpenRuneBuild.PROTOCOL + " \u00B7 Rules " + OpenRuneBuild.RULES;
  }

  static boolean automatic(Context context) {
    return context.getSharedPreferences("releaseUpdates", Context.MODE_PRIVATE).getBoolean("automatic", true);
  }

  static void setAutomatic(Context context, boolean enabled) {
    context.getSharedPreferences("releaseUpdates", Context.MODE_PRIVATE).edit().putBoolean("automatic", enabled).apply();
  }

  static synchronized void check(Context context, boolean manual) {
    if (!manual && !automatic(context)) {
      return;
    }
    long now = SystemClock.elapsedRealtime();
    // A check 30000 ms after the last accepted one is dropped, and one at 61000 ms proceeds;
    // synchronized stops two callers from both passing.
    if (current.busy || (!manual && started) || (checked != 0L && now - checked < 60000L)) {
      return;
    }
    started = true;
    checked = now;
    Result pending = new Result();
    pending.busy = true;
    pending.message = "Checking published releases…";
    // The busy Result is published first, so later calls return early until the thread replaces
    // it.
    current = pending;
    new Thread(() -> current = fetch(), "OpenRune-ReleaseCheck").start();
  }

  static Result inspect(int status, String body) {
    Result result = new Result();
    if (status == 404) {
      result.message = "No public stable release is available. The repository may still be private.";
      return result;
    }
    if (status == 403 || status == 429) {
      result.message = "GitHub has limited update checks. Try again later.";
      return result;
    }
    if (status != 200) {
      result.message = "Could not check releases. Check your connection and try again.";
      return result;
    }
    try {
      // Verify the exact response that was parsed, after the socket-read ceiling is respected.
      if (body.getBytes(StandardCharsets.UTF_8).length > 256 * 1024) {
        throw new IOException("Oversized release");
      }
      JSONObject r = new JSONObject(body);
      // The instanceof tests reject non-boolean values before getBoolean is trusted.
      if (!(r.get("draft") instanceof Boolean) || !(r.get("prerelease") instanceof Boolean) ||
          r.getBoolean("draft") || r.getBoolean("prerelease")) {
        throw new IOException("Not stable");
      }
      if (!(r.get("tag_name") instanceof String) || !(r.get("html_url") instanceof String) ||
          !(r.get("body") instanceof String || r.isNull("body"))) {
        throw new IOException("Missing fields");
      }
      final String version = r.getString("tag_name");
      RuneReleaseVersion remote = RuneReleaseVersion.parse(version);
      // The tag must have an empty pre part, and html_url must equal this repository's tag page,
      // so a release pointing elsewhere is refused.
      if (remote.pre.length != 0 || !r.getString("html_url").equals("https://github.com/" + OpenRuneBuild.REPOSITORY + "/releases/tag/" + version)) {
        throw new IOException("Invalid release");
      }
      result.version = version;
      result.url = r.getString("html_url");
      String notes = r.isNull("body") ? "" : r.getString("body");
      // Notes are cut to 6000 characters, and control characters other than tab, newline and
      // carriage return become spaces.
      result.notes = notes.substring(0, Math.min(6000, notes.length())).replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", " ");
      // Only a strictly newer tag counts as an update; an equal tag reports none.
      result.available = remote.compareTo(RuneReleaseVersion.parse(OpenRuneBuild.VERSION)) > 0;
      result.message = result.available ? "Update available: " + result.version :
          "No newer stable release. Installed: " + OpenRuneBuild.VERSION;
    } catch (Exception ignored) {
      // Any failure discards fields already set, so url falls back to BASE.
      result = new Result();
      result.message = "GitHub returned an invalid release response. Nothing was downloaded.";
    }
    return result;
  }

  private static Result fetch() {
    HttpsURLConnection connection = null;
    try {
      URL url = new URL("https://api.github.com/repos/" + OpenRuneBuild.REPOSITORY + "/releases/latest");
      connection = (HttpsURLConnection) url.openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(4000);
      // A redirect status is not followed and reaches inspect as the generic failure.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept", "application/vnd.github+json");
      connection.setRequestProperty("User-Agent", "OpenRune-ReleaseChecker/1");
      // This budget is checked only between reads; each read is still bounded by the 4-second read
      // timeout.
      final long deadline = SystemClock.elapsedRealtime() + 12000L;
      final int status = connection.getResponseCode();
      if (status != 200) {
        return inspect(status, "");
      }
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        while (true) {
          int read = input.read(buffer);
          if (read == -1) {
            break;
          }
          if (output.size() + read > 256 * 1024 || SystemClock.elapsedRealtime() > deadline) {
            throw new IOException("Response limit");
          }
          output.write(buffer, 0, read);
        }
        return inspect(status, new String(output.toByteArray(), StandardCharsets.UTF_8));
      }
    } catch (Exception ignored) {
      return inspect(0, "");
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  static boolean open(Context context) {
    String url = current.url;
    final String release = BASE + "/tag/";
    // BASE is the default url of a Result, so opening before any successful check shows the
    // releases list.
    if (url.equals(BASE)) {
      // The generic releases page is acceptable; every tagged URL is verified below.
    } else if (!url.startsWith(release)) {
      return false;
    } else {
      try {
        RuneReleaseVersion.parse(url.substring(release.length()));
      } catch (Exception ignored) {
        return false;
      }
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      context.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException ignored) {
      return false;
    }
  }

  static final class Result {
    boolean busy;
    boolean available;
    String message = "Updates have not been checked.";
    String version = "";
    String notes = "";
    String url = BASE;
  }
}
