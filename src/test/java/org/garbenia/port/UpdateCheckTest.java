package org.garbenia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Support → Updates on the game screen checks the release service's stand-in
 * (stubs/release), run as its own process on loopback. This JVM reaches it under the code's fixed
 * address through the standard https.proxyHost/https.proxyPort settings, and trusts its
 * keytool-made certificate through javax.net.ssl.trustStore (surefire's argLine in the pom).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** The first shown view, depth first, whose text or description the predicate wants; a clickable one if asked. */
    static View shown(View view, Predicate<String> wanted, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if ((view.isClickable() || !clickable) && (view instanceof TextView && wanted.test(((TextView) view).getText().toString())
                || view.getContentDescription() != null && wanted.test(view.getContentDescription().toString()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), wanted, clickable);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the control named exactly so, or a settings row by its title. */
    static void click(Activity activity, String name) {
        View control = shown(activity.getWindow().getDecorView(), text -> text.equals(name) || text.startsWith(name + ", "), true);
        assertNotNull(name, control);
        control.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the last check to end, checks now and returns the page's status. */
    private static String check(Activity activity) throws Exception {
        for (int i = 0; i < 200 && RuneUpdates.current.busy; i++) Thread.sleep(50);
        // Checks are throttled to one a minute; the last one may stem from an earlier test's clock.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        click(activity, "Check for updates");
        for (int i = 0; i < 200 && RuneUpdates.current.busy; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View status = shown(activity.getWindow().getDecorView(), text -> text.equals(RuneUpdates.current.message), false);
        assertNotNull(RuneUpdates.current.message, status);
        return RuneUpdates.current.message;
    }

    private static void release(File file, String tag) throws Exception {
        Files.write(file.toPath(), ("{\"tag_name\":\"" + tag + "\",\"html_url\":\"https://github.com/" + OpenRuneBuild.REPOSITORY
                + "/releases/tag/" + tag + "\",\"draft\":false,\"prerelease\":false,\"body\":\"Placeholder notes for " + tag + "\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void checkReportsANewerReleaseOpensItsPageAndReportsNoneForTheInstalledOne() throws Exception {
        File release = temp.newFile("latest.json");
        release(release, "v1.2.18");
        Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.keyStore=target/release/service.p12", "-Djavax.net.ssl.keyStorePassword=openrune",
                "-cp", "target/release", "ReleaseService", release.getPath(), OpenRuneBuild.REPOSITORY)
                .redirectErrorStream(true).start();
        try {
            String listening = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
            System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
            System.setProperty("https.proxyPort", listening.substring("port ".length()));
            // The game screen draws every frame: frames come as the clock moves, not all at once.
            ShadowChoreographer.setPaused(true);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            click(activity, "Settings");
            click(activity, "About & support");
            click(activity, "Updates");

            assertEquals("Update available: v1.2.18", check(activity));
            assertNotNull(shown(activity.getWindow().getDecorView(), text -> text.equals("Placeholder notes for v1.2.18"), false));
            click(activity, "View update & downloads");
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://github.com/" + OpenRuneBuild.REPOSITORY + "/releases/tag/v1.2.18", page.getDataString());

            release(release, "v" + OpenRuneBuild.VERSION);
            assertEquals("No newer stable release. Installed: " + OpenRuneBuild.VERSION, check(activity));
            // With the service gone, the check ends in its own offline message.
            service.destroy();
            service.waitFor();
            assertEquals("Could not check releases. Check your connection and try again.", check(activity));
        } finally {
            service.destroy();
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
