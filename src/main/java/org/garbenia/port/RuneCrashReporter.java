/*
 * Records uncaught Java exceptions as a text report plus a pending marker file, then brings that
 * report to the user later. install() chains a default uncaught-exception handler that writes
 * last-crash.txt and last-crash-pending.flag and then hands the error to the previous handler.
 * Readers search a fixed list of app directories and take the newest report, and the marker that
 * prompts the user is managed apart from the report itself. The report, or else the tail of the
 * engine log, can be copied to the clipboard and sent to a prefilled issue page in a browser, or
 * shared as plain text.
 */
package org.garbenia.port;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Records app-layer crashes and offers a GitHub issue. */
final class RuneCrashReporter {
  /**
   * Stops a second install, which would take the first handler as previous and write each crash
   * twice.
   */
  private static boolean installed;

  static void install(Context context) {
    if (installed || context == null) return;
    installed = true;
    // The handler keeps only the application context, not the one passed in.
    final Context app = context.getApplicationContext();
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((Thread thread, Throwable error) -> {
      // A failed write is swallowed so the previous handler still receives the error.
      try { writeJavaCrash(app, thread, error); } catch (Throwable ignored) {}
      if (previous != null) previous.uncaughtException(thread, error);
    });
  }

  /**
   * Entries under the external directory are left out when it is unavailable; list order matters
   * only for ties, where reportFile keeps the first of equally new files.
   */
  private static File[] candidateDirs(Context context) {
    File ext = context.getExternalFilesDir(null);
    File files = context.getFilesDir();
    File configDir = new File(files, "config/SurrealEngine");
    return ext != null
        ? new File[] { configDir, ext, new File(ext, "Saves"), files, new File(files, "Saves"), new File(files, "SurrealEngine") }
        : new File[] { configDir, files, new File(files, "Saves"), new File(files, "SurrealEngine") };
  }

  /**
   * Returns null when no candidate directory holds a report.
   */
  static File reportFile(Context context) {
    File best = null;
    for (File dir : candidateDirs(context)) {
      if (dir == null) continue;
      File candidate = new File(dir, "last-crash.txt");
      if (candidate.isFile()) {
        // Keep the most recently modified report among the candidate directories.
        if (best == null || candidate.lastModified() > best.lastModified()) best = candidate;
      }
    }
    return best;
  }

  /** True when a directory holds both a crash report and its pending marker. */
  static boolean hasPendingCrash(Context context) {
    // Both files must be in the same directory; a marker with no report beside it does not count.
    for (File dir : candidateDirs(context)) {
      if (dir != null && new File(dir, "last-crash-pending.flag").isFile() &&
          new File(dir, "last-crash.txt").isFile()) return true;
    }
    return false;
  }

  /** Consumes only the prompt token; the unchanged dump remains readable for reporting. */
  static void clearPendingCrash(Context context) {
    for (File dir : candidateDirs(context)) {
      if (dir == null) continue;
      File pending = new File(dir, "last-crash-pending.flag");
      // Removes the marker from every candidate directory, whichever one it was written to.
      if (pending.exists()) pending.delete();
    }
  }

  static boolean hasCrashReport(Context context) { return reportFile(context) != null; }

  static String readCrashReport(Context context) {
    File file = reportFile(context);
    // An empty string means no report, which every caller treats as nothing to show.
    if (file == null || !file.isFile()) return "";
    StringBuilder out = new StringBuilder();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(
        new FileInputStream(file), StandardCharsets.UTF_8))) {
      String line;
      while ((line = r.readLine()) != null) out.append(line).append('\n');
    } catch (Throwable ignored) {}
    return out.toString();
  }

  static String summaryLine(Context context) {
    String report = readCrashReport(context);
    if (report.isEmpty()) return "No crash report recorded yet.";
    // Returns the first line starting with Crash:, the line writeJavaCrash writes after the
    // header.
    for (String line : report.split("\n")) {
      if (line.startsWith("Crash:")) return line;
    }
    return "Crash report saved at last-crash.txt";
  }

  /**
   * Writes to the external files directory when available, else to internal files; both are
   * candidate directories, so the fresh report outranks older ones by modification time.
   */
  private static void writeJavaCrash(Context context, Thread thread, Throwable error) {
    File dir = context.getExternalFilesDir(null);
    if (dir == null) dir = context.getFilesDir();
    if (dir == null) return;
    dir.mkdirs();
    StringWriter traceText = new StringWriter();
    error.printStackTrace(new PrintWriter(traceText));
    StringBuilder report = new StringBuilder();
    report.append("Open Rune Crash Report (Android UI/Java)\n");
    report.append("========================================\n");
    report.append("Version: ").append(RuneUpdates.identity()).append('\n');
    report.append("Device: ").append(Build.MANUFACTURER).append(' ')
          .append(Build.MODEL).append(" (Android ").append(Build.VERSION.RELEASE)
          .append(" / API ").append(Build.VERSION.SDK_INT).append(")\n");
    report.append("Thread: ").append(thread != null ? thread.getName() : "unknown").append('\n');
    report.append("Crash: ").append(error.getClass().getName()).append(": ")
          .append(error.getMessage() != null ? error.getMessage() : "").append("\n\n");
    report.append("Stack trace:\n").append(traceText.toString());
    // The report overwrites any earlier one; the marker is written separately afterwards, so a
    // marker can exist without a report, which hasPendingCrash ignores.
    try (FileOutputStream out = new FileOutputStream(new File(dir, "last-crash.txt"))) {
      out.write(report.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Throwable ignored) {}
    try (FileOutputStream marker = new FileOutputStream(
        new File(dir, "last-crash-pending.flag"))) {
      marker.write("1\n".getBytes(StandardCharsets.UTF_8));
    } catch (Throwable ignored) {}
  }

  /**
   * Best-effort GitHub issue opening. Returns true if a browser intent was
   * dispatched (it will have succeeded as an Intent but may still fail
   * downstream).
   */
  static boolean openGitHubIssue(Context context) {
    // Opening the issue counts as answering the crash prompt, so the marker is cleared first, even
    // if the browser then fails to start.
    clearPendingCrash(context);
    String report = readCrashReport(context);
    boolean hasCrash = !report.isEmpty();
    String logContent = "";
    if (!hasCrash) {
      File logFile = new File(context.getFilesDir(), "native-run.log");
      if (logFile.isFile() && logFile.length() > 0) {
        try {
          byte[] b = Files.readAllBytes(logFile.toPath());
          // Takes at most the last 1500 bytes of the log; for a 4000-byte log, start is 2500.
          int start = Math.max(0, b.length - 1500);
          logContent = new String(b, start, b.length - start, StandardCharsets.UTF_8).trim();
        } catch (Throwable ignored) {}
      }
    }

    // Copy the report or log to the clipboard as fallback
    if (hasCrash || !logContent.isEmpty()) {
      // The clipboard gets the full text because the issue body below is cut to 1500 characters.
      try {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
          clipboard.setPrimaryClip(ClipData.newPlainText("Open Rune Crash Report", hasCrash ? report : logContent));
        }
      } catch (Throwable ignored) {}
    }

    String title = (hasCrash ? "Crash report: " : "Bug report: ") + RuneUpdates.identity() + " on Android";
    StringBuilder body = new StringBuilder();
    body.append("## Environment\n");
    body.append("- **Open Rune:** ").append(RuneUpdates.identity()).append('\n');
    body.append("- **Device:** ").append(Build.MANUFACTURER).append(' ')
        .append(Build.MODEL).append(" (Android ").append(Build.VERSION.RELEASE)
        .append(" / API ").append(Build.VERSION.SDK_INT).append(")\n\n");
    body.append("## What happened?\n");
    body.append("(Describe what you were doing right before the issue or crash.)\n\n");
    if (hasCrash) {
      // Reports longer than 1500 characters are cut in the body, with a note pointing to the
      // clipboard copy.
      String displayReport = report.length() > 1500
          ? report.substring(0, 1500) + "\n... (truncated; full report copied to clipboard)\n"
          : report;
      body.append("## Crash Report (`last-crash.txt`)\n");
      body.append("```\n").append(displayReport).append("\n```\n");
    } else if (!logContent.isEmpty()) {
      body.append("## Recent Engine Log (`native-run.log`)\n");
      body.append("```\n").append(logContent).append("\n```\n");
    }
    try {
      // URLEncoder applies form encoding, so spaces in the title and body become plus signs.
      String url = "https://github.com/" + OpenRuneBuild.REPOSITORY + "/issues/new"
          + "?title=" + URLEncoder.encode(title, "UTF-8")
          + "&body=" + URLEncoder.encode(body.toString(), "UTF-8");
      Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // NEW_TASK lets the browser start from a context that is not an activity.
      view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(view);
      return true;
    } catch (Throwable ignored) { return false; }
  }

  /** Shares the saved report as plain text through a chooser. */
  static boolean shareCrashLog(Context context) {
    String report = readCrashReport(context);
    // With no saved report, returns false without showing a chooser.
    if (report.isEmpty()) return false;
    try {
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("text/plain");
      send.putExtra(Intent.EXTRA_SUBJECT, "Open Rune Crash Report (" + RuneUpdates.identity() + ")");
      send.putExtra(Intent.EXTRA_TEXT, report);
      Intent chooser = Intent.createChooser(send, "Share Open Rune crash report");
      // NEW_TASK lets the chooser start from a context that is not an activity.
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(chooser);
      return true;
    } catch (Throwable ignored) { return false; }
  }
}
