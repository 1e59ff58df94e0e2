package org.garbenia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the update check rests on: which release answers it accepts, and how versions order. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /** A stable release of this repository, with the given fields replaced (null removes one). */
    private static String release(String tag, Object... replaced) throws Exception {
        JSONObject release = new JSONObject().put("tag_name", tag).put("draft", false).put("prerelease", false)
                .put("html_url", RuneUpdates.BASE + "/tag/" + tag).put("body", "Notes");
        for (int i = 0; i < replaced.length; i += 2) release.put((String) replaced[i], replaced[i + 1]);
        return release.toString();
    }

    @Test
    public void inspectRefusesAllButThisRepositorysStableRelease() throws Exception {
        assertEquals("No public stable release is available. The repository may still be private.", RuneUpdates.inspect(404, "").message);
        assertEquals("GitHub has limited update checks. Try again later.", RuneUpdates.inspect(403, "").message);
        assertEquals("GitHub has limited update checks. Try again later.", RuneUpdates.inspect(429, "").message);
        assertEquals("Could not check releases. Check your connection and try again.", RuneUpdates.inspect(302, "").message);
        String[] refused = {
            release("v9.0.0", "draft", true), release("v9.0.0", "prerelease", true), release("v9.0.0", "draft", "false"),
            release("v9.0.0", "prerelease", null), release("v9.0.0", "body", 7), release("v9.0.0", "html_url", null),
            release("v9.0.0", "html_url", "https://github.com/someone-else/open-rune/releases/tag/v9.0.0"),
            release("v9.0.0-rc.1"), release("v9.0"), release("v9.0.0", "body", "x".repeat(256 * 1024)), "<html>"};
        for (String body : refused) {
            RuneUpdates.Result result = RuneUpdates.inspect(200, body);
            assertEquals(body.substring(0, Math.min(body.length(), 200)),
                    "GitHub returned an invalid release response. Nothing was downloaded.", result.message);
            assertFalse(result.available);
            assertEquals(RuneUpdates.BASE, result.url);
        }
        // Accepted: notes may be null; control characters become spaces and long notes are cut.
        assertEquals("", RuneUpdates.inspect(200, release("v9.0.0", "body", JSONObject.NULL)).notes);
        RuneUpdates.Result notes = RuneUpdates.inspect(200, release("v9.0.0", "body", "a\u0001\tb" + "c".repeat(7000)));
        assertTrue(notes.available);
        assertEquals(6000, notes.notes.length());
        assertTrue(notes.notes.startsWith("a \tbc"));
    }

    @Test
    public void versionsOrderBySemanticPrecedenceAndRefuseMalformedTags() {
        String[] ordered = {"1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta", "1.0.0-beta.2",
            "1.0.0-beta.11", "1.0.0-rc.1", "1.0.0", "v1.0.1", "1.2.0", "1.10.0", "4294967295.0.0"};
        for (int i = 0; i < ordered.length; i++) {
            for (int j = 0; j < ordered.length; j++) {
                int order = RuneReleaseVersion.parse(ordered[i]).compareTo(RuneReleaseVersion.parse(ordered[j]));
                assertEquals(ordered[i] + " vs " + ordered[j], Integer.signum(Integer.compare(i, j)), Integer.signum(order));
            }
        }
        assertEquals(0, RuneReleaseVersion.parse("v1.2.17+build.5").compareTo(RuneReleaseVersion.parse("1.2.17")));
        for (String tag : new String[]{"", "1.2", "1.2.3.4", "01.2.3", "1.2.3-", "1.2.3-01", "1.2.3-a..b", "1.2.3+",
            "1.2.3+a+b", "1.2.3-é", "4294967296.0.0", "99999999999999999999.0.0", "1.2.3-" + "a".repeat(91)}) {
            assertThrows(tag, IllegalArgumentException.class, () -> RuneReleaseVersion.parse(tag));
        }
    }
}
