/*
 * Starts a headless bot game client in this service's process when the service is first bound. The
 * intent supplies a bot directory, which must lie under files/multiplayer/host, and an invitation
 * path, which must lie under the app files directory. The service then loads the native libraries
 * and runs the native entry point on its own thread with join and save arguments. The process is
 * killed when the native run returns, when startup fails, or when the service is destroyed.
 */
package org.garbenia.port;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;

public class RuneBotService extends Service {
    /**
     * Identical subclasses give fifteen distinct service class names that all share this binding
     * logic.
     */
    public static final class Bot15 extends RuneBotService {}
    public static final class Bot14 extends RuneBotService {}
    public static final class Bot13 extends RuneBotService {}
    public static final class Bot12 extends RuneBotService {}
    public static final class Bot11 extends RuneBotService {}
    public static final class Bot10 extends RuneBotService {}
    public static final class Bot9 extends RuneBotService {}
    public static final class Bot8 extends RuneBotService {}
    public static final class Bot7 extends RuneBotService {}
    public static final class Bot6 extends RuneBotService {}
    public static final class Bot5 extends RuneBotService {}
    public static final class Bot4 extends RuneBotService {}
    public static final class Bot3 extends RuneBotService {}
    public static final class Bot2 extends RuneBotService {}
    public static final class Bot1 extends RuneBotService {}
    private native static int nativeRun(String files, String botDir, String[] args);
    private boolean started;

    @Override public IBinder onBind(Intent intent) {
        // Only the first bind on an instance starts a bot; later binds get null.
        if (started) return null;
        started = true;
        String dir = intent.getStringExtra("directory"), invitation = intent.getStringExtra("invitation");
        // A missing directory extra becomes an empty path, which resolves outside the host root
        // and fails the check below.
        File bot = new File(dir == null ? "" : dir);
        try {
            File root = new File(getFilesDir(), "multiplayer/host");
            // The trailing slash requires a real child, so the root itself or a sibling such as
            // host2 fails the prefix test. A missing invitation extra makes new File throw, and
            // the catch below handles it.
            if ((!bot.getCanonicalPath().startsWith(root.getCanonicalPath() + "/")) ||
                    !new File(invitation).getCanonicalPath().startsWith(getFilesDir().getCanonicalPath() + "/"))
                throw new IllegalArgumentException("Invalid bot files");
            bot.mkdirs(); new File(bot, "saves").mkdirs();
            // A missing library throws UnsatisfiedLinkError, which is a LinkageError, so the catch
            // below turns it into a process kill.
            for (String name : new String[]{"SDL2", "openal", "SurrealVideo", "garbenia"}) System.loadLibrary(name);
            String[] args = {"--direct", "--no-desktop-menu", "--rune-net-bot", "--rune-net-seconds=0",
                    "--rune-join=" + invitation, "--save-directory=" + new File(bot, "saves"),
                    RuneGameFiles.gameDir(this).getAbsolutePath()};
            new Thread(() -> { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                nativeRun(getFilesDir().getAbsolutePath(), bot.getAbsolutePath(), args);
                // The bot ends by killing the process as soon as nativeRun returns; the returned
                // status is ignored.
                android.os.Process.killProcess(android.os.Process.myPid()); }, "RuneBot").start();
            return new Binder();
        } catch (Exception | LinkageError e) {
            Log.e("RuneBot", "Could not start bot", e);
            // The kill is posted to the main looper, so onBind still returns null before the
            // process ends.
            new Handler(Looper.getMainLooper()).post(() -> android.os.Process.killProcess(android.os.Process.myPid()));
        }
        return null;
    }

    /**
     * Destroying the service, for example after unbinding, ends the whole process, including a
     * running bot thread.
     */
    @Override public void onDestroy() { super.onDestroy(); android.os.Process.killProcess(android.os.Process.myPid()); }
}
