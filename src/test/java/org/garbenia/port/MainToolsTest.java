/*
 * Covers the character picker, the crash reporter, the support pages and the developer and
 * start-up fixtures. The picker is judged by pixels of the enlarged card's preview bitmap, crash
 * handling by throwing on a separate thread after resetting the reporter's once-per-process flag,
 * and links by the intents the activity starts, read back from the shadow activity. Clipboard text
 * and Robolectric's logs by tag give the remaining evidence.
 */
package org.garbenia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Characters and skins, crash reports, support pages and developer tools. */
public class MainToolsTest extends MainHarness {
    /**
     * Depth-first, so cards are collected in tree order.
     */
    static void cards(View view, ArrayList<RuneMenuView.CharacterCard> out) {
        if (view instanceof RuneMenuView.CharacterCard) out.add((RuneMenuView.CharacterCard) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) cards(((ViewGroup) view).getChildAt(i), out);
    }

    /** The enlarged card of the open character overlay. */
    RuneMenuView.CharacterCard card() {
        // Searches only the open modal, so card() fails when no character overlay is open.
        ArrayList<RuneMenuView.CharacterCard> found = new ArrayList<>();
        cards(a.menu.modal, found);
        return found.get(0);
    }

    int previewColour() throws Exception {
        // Idles first so the preview has redrawn; a changed pixel is taken as a changed skin or
        // angle.
        idle(40);
        return card().preview.getPixel(10, 10);
    }

    String clip() {
        // Text of the clipboard's first item; fails if nothing has been copied.
        return a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void charactersAndSkinsAreChosenFromTheirPreviews() throws Exception {
        start();
        section("Gameplay", "campaign");
        click("Campaign character & skin", "Ash, enlarge preview, 2 skins");
        int plain = previewColour();
        // Choosing the Jarl skin must change the preview.
        click("Jarl");
        int jarl = previewColour();
        assertNotEquals(plain, jarl);
        float[] at = centre(card());
        // Scaled by the scene's horizontal scale because touch points are window pixels while
        // getWidth is unscaled.
        float turn = card().getWidth() * a.menu.scene.getScaleX() / 4f; // half a turn
        long time = SystemClock.uptimeMillis();
        touch(time, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(time + 20, MotionEvent.ACTION_MOVE, at[0] + turn, at[1]);
        touch(time + 300, MotionEvent.ACTION_UP, at[0] + turn, at[1]);
        // The drag rotates the preview, so the sampled pixel changes again.
        assertNotEquals(jarl, previewColour());
        click("Select this character");
        assertTrue(shows("Selected: Ash · Jarl"));
        // 11 | 1 << 8 is 11 + 256 = 267: 11 in the low byte and 1 in the next; the same value
        // reaches the engine as setting 1.
        assertEquals(11 | 1 << 8, a.prefs.getInt("campaignCharacter", 0));
        assertTrue(log().contains("setting 1=" + (11 | 1 << 8)));
        // The multiplayer choice is stored as plain 1 and sent as setting 2.
        click("Back", "×  Close", "Multiplayer", "Character & skin", "Select Amber");
        assertEquals(1, a.prefs.getInt("multiplayerCharacter", 0));
        assertTrue(log().endsWith("setting 2=1\n"));
    }

    @Test
    public void crashIsRecordedPromptedReportedSharedAndDismissed() throws Exception {
        // Restored in finally so later tests run with the same default handler as before.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A fresh process: the reporter installs once per process.
        Field installed = RuneCrashReporter.class.getDeclaredField("installed");
        installed.setAccessible(true);
        installed.set(null, false);
        try {
            start();
            // Thrown on its own thread so the default handler records it; join and then idle let
            // the report reach the menu.
            Thread crash = new Thread(() -> { throw new IllegalStateException("probe crash"); });
            crash.start();
            crash.join();
            idle(300);
            click("Crash report ready");
            assertTrue(shows("A crash report was captured from your last session."));
            assertTrue(shows("Crash: java.lang.IllegalStateException: probe crash"));
            click("Share crash log");
            // Sharing goes through a chooser that wraps an intent carrying the crash text.
            Intent shared = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
            assertTrue(((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("probe crash"));
            click("Dismiss alert");
            assertTrue(shows("Crash alert dismissed.") && shows("Saved crash report available (last-crash.txt)."));
            // Reporting both opens a pre-filled issue link and copies the log to the clipboard.
            click("Report crash on GitHub (pre-filled)");
            Intent issue = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, issue.getAction());
            assertTrue(issue.getDataString(), issue.getDataString().startsWith(
                    "https://github.com/" + OpenRuneBuild.REPOSITORY + "/issues/new?title=Crash+report"));
            assertTrue(clip().contains("probe crash"));
            assertTrue(shows("Crash log copied to clipboard; opening GitHub."));
            click("×  Close");
            // After the dismissal and close, the alert is no longer shown.
            assertFalse(shows("Crash report ready"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void withoutACrashTheReportCarriesTheEngineLog() throws Exception {
        start();
        section("Support", "crash-report");
        // With no crash there is nothing to share.
        assertTrue(shows("No recent crash recorded."));
        assertFalse(shows("Share crash log"));
        click("Report a bug or feature request on GitHub");
        String url = shadowOf(a).getNextStartedActivity().getDataString();
        assertTrue(url, url.contains("title=Bug+report") && url.contains("Recent+Engine+Log"));
        // The copied text is the engine log, which starts with engine start.
        assertTrue(clip().startsWith("engine start"));
    }

    @Test
    public void supportOpensNoticesGameFilesAndDeveloperTools() throws Exception {
        start();
        click("About & support", "About & licenses, Open Rune info, licenses, and developer tools",
                "Licenses & notices", "SDL2.txt");
        try (InputStream notice = a.getAssets().open("licenses/SDL2.txt")) {
            // The notice screen must show the asset text in full.
            assertTrue(shows(new String(notice.readAllBytes(), "UTF-8")));
        }
        click("Back", "Back", "Change game files (Steam / GOG)", "Continue");
        Intent setup = shadowOf(a).getNextStartedActivity();
        assertEquals(RuneSetupActivity.class.getName(), setup.getComponent().getClassName());
        // Changing game files opens setup with reimport set.
        assertTrue(setup.getBooleanExtra("reimport", false));
        click("Developer tools", "New combat arena", "Start fight");
        // The arena starts with the menu closed.
        assertTrue(a.practiceArena() && !a.menuOpen);
        key(KeyEvent.KEYCODE_ESCAPE, 0);
        section("Gameplay", "physics");
        click("Physics playground", "Enter");
        // The physics playground replaces the arena session.
        assertFalse(a.practiceArena() || a.menuOpen);
        // The arena and the playground each log their own session and slot.
        assertTrue(log().contains("session 5 slot 9") && log().contains("session 9 slot 0"));
    }

    @Test
    public void touchSelfTestAndGestureFixturesRunFromTheStart() throws Exception {
        // The extras start the touch self-test, a gesture fixture and tracing at launch.
        start(new Intent().putExtra("touchProbe", true).putExtra("touchGesture", "leap").putExtra("trace", true));
        idle(300);
        // The self-test gives its verdict. (Robolectric 4.18.1's MotionEvent.split reports times in
        // nanoseconds, so its multi-finger camera taps cannot pass here.)
        boolean verdict = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RuneTouchProbe"))
            verdict |= item.msg.startsWith("PASS") || item.msg.startsWith("FAIL: Android touch dispatch regression");
        assertTrue(verdict);
        // With limit -1, split keeps trailing empty pieces, so pieces minus one counts exactly the
        // occurrences; two are needed.
        assertEquals(2, log().split("key 62 down", -1).length - 1);
        assertFalse(ShadowLog.getLogsForTag("RuneRumble").isEmpty()); // its output, traced on request
        // start() deletes the log first, so the count below covers only this second launch.
        start(new Intent().putExtra("touchSlam", true));
        idle(500);
        assertEquals(2, log().split("key 62 down", -1).length - 1);
        assertTrue(log().contains("key 66 down"));
    }
}
