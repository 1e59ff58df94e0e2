/*
 * Exercises the menu screens around play: title, pause, load and death. Tests click labelled views
 * and send Escape or Enter, then check the menu's screen name, whether it is open, save files in
 * the game folder's Save directory and the session and slot lines of the engine log. kill() needs
 * a campaign or arena already running and ends on the death screen.
 */
package org.garbenia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The title and pause menus of the game screen. */
public class MainMenuTest extends MainHarness {
    /**
     * Save directory inside the game folder; its parent also holds the System folder written
     * below.
     */
    File saves() { return new File(RuneGameFiles.gameDir(RuntimeEnvironment.getApplication()), "Save"); }

    void kill() throws Exception {
        idle(50);
        // At most ten strikes, stopping as soon as the activity reports death.
        for (int i = 0; i < 10 && !a.dead(); i++) key(KeyEvent.KEYCODE_ENTER, 0);
        idle(50);
        assertEquals("death", a.menu.screen);
    }

    @Test
    public void titleAndPauseMenusPlaySaveLoadAndQuit() throws Exception {
        File system = new File(saves().getParentFile(), "System");
        system.mkdirs();
        // A Default.ini naming a local map, so the pause menu and the load log show that map.
        Files.write(new File(system, "Default.ini").toPath(), "[URL]\nLocalMap=DarkForest.run\n".getBytes());
        start();
        assertEquals("title", a.menu.screen);
        assertTrue(shows("Multiplayer") && shows("Quit"));
        // The Kick law is switched before beginning, and the logged laws value must match it.
        click("New campaign", "Kick, On", "Begin campaign", "Begin");
        assertFalse(a.menuOpen);
        // The campaign starts under the laws just chosen.
        assertTrue(log().contains("setting 0=" + RuneBattleLaws.campaign(a.settings) + "\nsession 1 slot 9"));
        // After that one switch, bit 0 of the campaign laws value is clear.
        assertEquals(0, RuneBattleLaws.campaign(a.settings) & 1);
        key(KeyEvent.KEYCODE_ESCAPE, 0);
        assertTrue(shows("Paused") && shows("Dark Forest"));
        click("Save game", "Save to Quick save");
        assertFalse(a.menuOpen);
        // Quick save writes the slot 9 file.
        assertTrue(new File(saves(), "Save9.sav").isFile());
        key(KeyEvent.KEYCODE_ESCAPE, 0);
        click("Load game");
        // An empty manual slot cannot be loaded.
        assertFalse(find("Load Manual save 1").isEnabled());
        click("Load Quick save", "Load");
        assertFalse(a.menuOpen);
        assertTrue(log().contains("loaded slot 9 map DarkForest.run"));
        // Return to title from a loaded game, then Continue resumes and closes the menu.
        click("Menu", "Return to title", "Continue");
        assertFalse(a.menuOpen);
        key(KeyEvent.KEYCODE_ESCAPE, 0);
        // The second Quit confirms, finishing the activity.
        click("Return to title", "Quit", "Quit");
        assertTrue(a.isFinishing());
    }

    @Test
    public void deathOffersTheCheckpoint() throws Exception {
        start();
        campaign();
        kill();
        assertTrue(shows("You have fallen"));
        // Escape does not leave the death screen.
        key(KeyEvent.KEYCODE_ESCAPE, 0);
        assertEquals("death", a.menu.screen);
        click("Retry checkpoint");
        assertFalse(a.menuOpen || a.dead());
        assertTrue(log().contains("session 4 slot 10"));
    }

    @Test
    public void deathScreenFollowsTheSession() throws Exception {
        start();
        campaign();
        // Deleting the slot 10 save before death leaves Retry disabled, with a message.
        assertTrue(new File(saves(), "Save10.sav").delete());
        kill();
        assertFalse(find("Retry checkpoint").isEnabled());
        assertTrue(shows("No checkpoint is available. Load a saved game or return to the title."));
        click("Return to title", "About & support", "About & licenses, Open Rune info, licenses, and developer tools",
                "Developer tools", "New combat arena", "Start fight");
        // In the arena the death screen offers a restart instead, which logs session 8 on slot 10.
        assertTrue(a.practiceArena());
        kill();
        click("Restart fight");
        assertFalse(a.menuOpen || a.dead());
        assertTrue(log().contains("session 8 slot 10"));
    }

    @Test
    public void menuStaysWhenNothingCanContinueOrTheEngineRefuses() throws Exception {
        start();
        // Escape on the title screen keeps the menu open, as nothing is running.
        key(KeyEvent.KEYCODE_ESCAPE, 0);
        assertEquals("title", a.menu.screen);
        assertTrue(a.menuOpen);
        saves().mkdirs();
        // A save file in the folder makes Continue open the load screen rather than resume.
        Files.write(new File(saves(), "Save3.sav").toPath(), "broken".getBytes());
        click("Continue");
        assertEquals("load", a.menu.screen);
        // The engine refuses the load, so the menu stays open with its message.
        click("Load Manual save 4", "Load");
        assertTrue(a.menuOpen);
        assertTrue(shows("The world is still loading. Try again in a moment."));
    }
}
