/*
 * Checks the rules that hosting and joining depend on, each without a running match. One test
 * feeds RuneHostConfig a fake game folder and checks how it filters maps by mode, clamps
 * out-of-range settings and refuses configurations with exact messages. Another checks that
 * RuneInvitation.normalize accepts two well-formed invitations and rejects each malformed variant
 * with an IOException. The last drives RuneHostBots by rewriting the host's discovery-status file
 * between ticks. It then checks which bot service is started, when it is started, and with which
 * invitation.
 */
package org.garbenia.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules hosting and joining rest on: host config, invitation shapes and the bots' slot choice. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerRulesTest {
    /**
     * A version-5 invitation with CRLF line endings: a header line, then one line of 13
     * space-separated tokens. The bad variants below each change one piece of it.
     */
    private static final String INVITE = "OPEN-RUNE-INVITE-5\r\n127.0.0.1 7777 DM-Hall 3 42 "
            + "0123456789abcdef0123456789abcdef " + "ab".repeat(32) + " 4 2 3 1 0 16383\r\n";

    /**
     * Each name becomes a one-byte file under files/game/Maps, and the game folder (the parent of
     * Maps) is returned. mkdirs simply returns false when the folder exists, so tests can call
     * this repeatedly.
     */
    private static File game(String... maps) throws IOException {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game/Maps");
        folder.mkdirs();
        for (String map : maps) Files.write(new File(folder, map).toPath(), new byte[1]);
        return folder.getParentFile();
    }

    /**
     * validate must throw IllegalArgumentException with exactly this message. If it returns
     * normally, fail throws an AssertionError, which this catch does not intercept, so the test
     * fails.
     */
    private static void refused(RuneHostConfig config, File game, String message) {
        try {
            config.validate(game);
            fail(message);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    /**
     * Only .run files whose prefix matches the mode count as available. The extension match
     * ignores case, so AR-Pit.RUN counts, while DM-Old.txt and XX-Odd.run never do.
     */
    @Test public void hostConfigKeepsToTheModeAndRefusesWhatCantBeHosted() throws Exception {
        File game = game("DM-Hall.run", "AR-Pit.RUN", "HB-Field.run", "DM-Old.txt", "XX-Odd.run");
        RuneHostConfig config = new RuneHostConfig();
        assertEquals(Arrays.asList("DM-Hall"), config.available(game));
        config.mode = "arena";
        assertEquals(Arrays.asList("AR-Pit"), config.available(game));
        config.mode = "tag";
        config.maps.addAll(Arrays.asList("DM-Hall", "AR-Pit", "DM-Gone"));
        config.bots = 9;
        config.teams = 7;
        config.arenaSize = 0;
        // normalize maps the unknown mode "tag" back to dm and drops maps that are missing or
        // belong to another mode. It clamps bots 9 to 3, teams 7 to 4 and arenaSize 0 to 1.
        config.normalize(game);
        assertEquals("dm", config.mode);
        assertEquals("Deathmatch", config.name());
        assertEquals(Arrays.asList("DM-Hall"), config.maps);
        assertEquals(3, config.bots);
        assertEquals(4, config.teams);
        assertEquals(1, config.arenaSize);
        config.normalize(null); // no game files: nothing to host, but no exception
        assertTrue(config.maps.isEmpty());

        // From here the config is valid, and each step breaks exactly one rule so that the
        // expected message is checked in isolation.
        config.maps.add("DM-Hall");
        config.validate(game);
        config.matchName = "Ünïcode";
        refused(config, game, "Use 1–48 simple letters, numbers or symbols for the match name.");
        config.matchName = "Friday";
        config.mode = "headball";
        refused(config, game, "DM-Hall is not available for HeadBall.");
        config.maps.clear();
        refused(config, game, "Choose at least one map.");
        config.maps.add("HB-Field");
        config.bots = 4;
        // HB-Field is a valid HeadBall map, so the only fault left is the four starting bots.
        refused(config, game, "Starting bots must leave a player slot for you.");
        config.bots = 0;
        // Both limits at zero is refused; either one alone is not checked here.
        config.score = 0;
        config.minutes = 0;
        refused(config, game, "Set a score limit or a time limit.");
    }

    @Test public void invitationShapes() throws Exception {
        byte[] normal = RuneInvitation.normalize(INVITE.getBytes(StandardCharsets.UTF_8));
        assertEquals(INVITE.replace("\r\n", "\n").trim() + "\n", new String(normal, StandardCharsets.UTF_8));
        // Version 1 has eight tokens and implies two players.
        RuneInvitation.normalize(("OPEN-RUNE-INVITE-1\n10.0.0.2 7777 AR-Pit 2 1 " + "0".repeat(32) + " " + "f".repeat(64))
                .getBytes(StandardCharsets.UTF_8));
        // Each variant must be rejected with an IOException carrying one of two messages. The last
        // variant is refused for its size, so its message begins "Invitation is too large".
        for (String bad : new String[] {
                INVITE.replace("5\r\n", "5 "),               // header not on its own line
                INVITE.replace("INVITE-5", "INVITE-4"),      // version 4 wants 13 tokens
                INVITE.replace("127.0.0.1", "0.0.0.0"),
                INVITE.replace("127.0.0.1", "224.0.0.1"),
                INVITE.replace("127.0.0.1", "127.0.0."),
                INVITE.replace("DM-Hall", "CTF-Hall"),
                INVITE.replace(" 3 42 ", " 5 42 "),          // slot above the player count
                INVITE.replace(" 1 0 16383", " 1 2 16383"),  // limbs is 0 or 1
                INVITE + " ".repeat(1024)}) {
            // An accepted variant reaches fail, whose AssertionError escapes the IOException
            // catch.
            try {
                RuneInvitation.normalize(bad.getBytes(StandardCharsets.UTF_8));
                fail(bad);
            } catch (IOException expected) {
                assertTrue(expected.getMessage().startsWith("Invitation is too large")
                        || expected.getMessage().equals("Choose a valid Open Rune invitation from the host."));
            }
        }
    }

    /**
     * The test writes discovery-status.json itself. Each tick reads it: "updated" is a millisecond
     * timestamp and "occupied" lists the connected slots.
     */
    @Test public void botsTakeTheHighestFreeSlotAndWaitForAFreshStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File session = new File(app.getFilesDir(), "multiplayer/host/0b9c1b4e-6f6c-4c43-8d43-6b9a1c0f2e11");
        File status = new File(session, "invitations/discovery-status.json");
        status.getParentFile().mkdirs();
        RuneHostBots bots = new RuneHostBots(app, session, 4, 2, false);
        bots.tick("");
        assertEquals("Waiting for host player slots…", bots.message);
        // A status written 6 seconds ago is treated as stale, so no bot starts.
        Files.write(status.toPath(), ("{\"updated\":" + (System.currentTimeMillis() - 6000) + ",\"occupied\":[4]}").getBytes());
        bots.tick("");
        assertNull(shadowOf(app).getNextStartedService()); // a stale status starts nobody
        // With slot 4 occupied and the status fresh, the first bot takes slot 3, the highest free
        // one, through player3's invitation.
        Files.write(status.toPath(), ("{\"updated\":" + System.currentTimeMillis() + ",\"occupied\":[4]}").getBytes());
        bots.tick("");
        Intent bot = shadowOf(app).getNextStartedService();
        assertEquals(RuneBotService.Bot1.class.getName(), bot.getComponent().getClassName());
        assertEquals(new File(session, "invitations/player3.rune-invite").getAbsolutePath(), bot.getStringExtra("invitation"));
        bots.tick(""); // the first bot is still joining, so the second waits
        assertNull(shadowOf(app).getNextStartedService());
        bots.add();
        bots.add(); // one running and two queued already fill the three slots beside the host's
        assertEquals("The player limit includes you and the bots.", bots.message);
        // Slot 2 is now connected too: with 1, 3 (the first bot) and 4 taken the queue is dropped.
        Files.write(status.toPath(), ("{\"updated\":" + System.currentTimeMillis() + ",\"occupied\":[2,4]}").getBytes());
        // Writing the join marker into the bot's own host.log is what the next tick reads as "Bot
        // joined."
        Files.write(new File(bot.getStringExtra("directory"), "host.log").toPath(), "OPEN_RUNE_BOT_JOINED\n".getBytes());
        bots.tick("");
        assertEquals("Bot joined.", bots.message);
        bots.tick("");
        // Slots 1, 2, 3 and 4 are all taken, so the two queued bots are dropped and only the
        // joined one is counted.
        assertEquals("Match is full. Wait for a free slot or host with a higher player limit.", bots.message);
        assertEquals(1, bots.count());
        bots.close();
    }
}
