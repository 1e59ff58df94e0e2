/*
 * Walks the settings pages and checks each change against three records: the in-memory settings,
 * the stored preferences and the last setting line the engine logged. last() reads that final log
 * line, and step() turns one row by one notch in either direction with the control that row
 * offers, so the main test steps back, checks, then steps forward again. Other tests cover
 * graphics presets, section reset, the original-visuals comparison, custom frame and refresh rates
 * limited by the display's modes, and rows that wait on a file or another setting.
 */
package org.garbenia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

/** The settings pages, presets, reset, visual comparison and custom rates. */
public class MainSettingsTest extends MainHarness {
    String last() throws Exception {
        // Trimmed first so a trailing newline leaves no empty last element.
        String[] lines = log().trim().split("\n");
        return lines[lines.length - 1];
    }

    /** One step of a row: a slider by a key press, a switch by a tap, a choice by its arrow. */
    void step(String key, boolean back) throws Exception {
        RuneSettings.Item item = a.settings.items.get(key);
        // Rows without choices are sliders, moved by left or right after taking focus; switch rows
        // are tapped by name and current label, other choice rows by their Decrease or Increase
        // arrow.
        if (item.choices == null) {
            find(item.name).requestFocusFromTouch();
            key(back ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        } else click(item.choices == RuneSettings.SWITCH ? item.name + ": " + item.label()
                : (back ? "Decrease " : "Increase ") + item.name);
        // Closes any dialog the step opened so the next click finds the page.
        if (a.menu.modal != null) a.menu.back();
    }

    @Test
    public void everyRowChangesItsSettingPersistsItAndReachesTheEngine() throws Exception {
        start();
        click("Settings");
        // Connection sits under Multiplayer, not the settings tabs, so settings is closed before
        // it.
        for (String tab : new String[]{"Video", "Audio", "Controls", "Interface", "Gameplay", "Support", "Connection"}) {
            if (tab.equals("Connection")) click("×  Close", "Multiplayer", "Connection settings");
            else click(tab.equals("Support") ? "About & support" : tab);
            for (String section : RuneMenuSections.sections(tab)) {
                click(RuneMenuSections.title(section) + ", " + RuneMenuSections.subtitle(section));
                // The combat page also has its laws value logged as setting 0, checked after one
                // Kick switch.
                if (section.equals("combat")) {
                    click("Kick, On");
                    assertEquals(0, RuneBattleLaws.campaign(a.settings) & 1);
                    assertEquals("setting 0=" + RuneBattleLaws.campaign(a.settings), last());
                }
                for (String key : RuneMenuSections.keys(section)) {
                    // Texture artwork has its own test; the sound pack row is rowsWaitForWhatTheyNeed's.
                    if (key.endsWith("Manual") || key.equals("texturePack") || key.equals("soundRemaster")) continue;
                    int before = a.settings.get(key);
                    // A backwards step must change the value, store it and send it; the forward
                    // step afterwards moves it back one notch.
                    step(key, true);
                    int value = a.settings.get(key);
                    assertNotEquals(key, before, value);
                    // snow is stored as menu.snowOverride and every other key as menu.<key>; the
                    // -1 default fails when nothing was stored.
                    assertEquals(key, value, a.prefs.getInt(key.equals("snow") ? "menu.snowOverride" : "menu." + key, -1));
                    // fps and refresh send their derived targets rather than the row's own value.
                    assertEquals(key, "setting " + id(key) + "=" + (key.equals("fps") ? a.settings.frameTarget()
                            : key.equals("refresh") ? a.settings.refreshTarget() : value), last());
                    step(key, false);
                }
                click("Back");
            }
        }
    }

    @Test
    public void presetsResetAndVisualComparison() throws Exception {
        start();
        section("Video", "display");
        // The Performance preset sets aa to 0 and taa to 1 and sends aa to the engine.
        click("Graphics preset: High (Flagship)", "Performance (Mali)");
        assertEquals(0, a.settings.get("aa"));
        assertEquals(1, a.settings.get("taa"));
        assertTrue(log().contains("setting " + id("aa") + "=0"));
        // Any change after a preset turns the preset label to Custom.
        click("Increase Anti-aliasing");
        assertTrue(shows("Graphics preset: Custom"));
        // Reset puts taa back to 0 and stores aa as 2.
        click("Reset this section", "Reset");
        assertEquals(0, a.settings.get("taa"));
        assertEquals(2, a.prefs.getInt("menu.aa", -1));
        click("Back", "Effects & weather, Selective HDR bloom, water caustics, snow & Nordic rain, gore",
                "Compare original visuals");
        assertTrue(shows("Original visual preview · saved choices retained"));
        // Comparing sends setting 3 as 1 and restoring sends it as 0.
        assertTrue(log().endsWith("setting 3=1\n"));
        click("Restore my visuals");
        assertFalse(a.settings.comparing);
        assertTrue(log().endsWith("setting 3=0\n"));
        // Changing a visual ends the comparison, in the engine too.
        click("Compare original visuals", "Decrease Bloom & color");
        assertFalse(a.settings.comparing);
        // The log must end with the comparison's 1, its end's 0, then bloom's new 0.
        assertTrue(log().endsWith("setting 3=1\nsetting 3=0\nsetting " + id("bloom") + "=0\n"));
    }

    @Test
    public void customRatesKeepToTheirRangeAndTheDisplay() throws Exception {
        // The display reports only 60 and 90 Hz modes at the test screen's 820 by 400.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 820, 400, 60f), new Display.Mode(2, 820, 400, 90f));
        start();
        section("Video", "display");
        click("Frame rate target: 120 FPS", "Custom…");
        EditText value = (EditText) find("Custom FPS target value");
        // 20 is below the accepted range of 30 to 1000, so Apply is refused with that range.
        value.setText("20");
        click("Apply");
        assertTrue(shows("Enter a whole number from 30 to 1000."));
        value.setText("90");
        click("Apply");
        assertTrue(shows("Frame rate target: Custom 90 FPS"));
        // A custom target is stored under its own menu.fpsManual key.
        assertEquals(90, a.prefs.getInt("menu.fpsManual", 0));
        assertTrue(log().endsWith("setting " + id("fps") + "=90\n"));
        click("Refresh rate: 120 Hz");
        // 144 Hz is listed but disabled, since no mode reports it; 90 Hz is enabled.
        assertFalse(find("144 Hz · Not supported").isEnabled());
        assertTrue(find("90 Hz").isEnabled());
        click("Custom…");
        value = (EditText) find("Custom refresh rate value");
        // 75 Hz is a whole number but matches no mode, so it is refused; 60 Hz is then accepted.
        value.setText("75");
        click("Apply");
        assertTrue(shows("This display does not report support for 75 Hz."));
        value.setText("60");
        click("Apply");
        assertEquals(60, a.settings.refreshTarget());
        assertTrue(log().endsWith("setting " + id("refresh") + "=60\n"));
    }

    @Test
    public void rowsWaitForWhatTheyNeed() throws Exception {
        // The sound pack lies in the game folder, here the portable one.
        assertTrue(RuneGameFiles.setPortable(RuntimeEnvironment.getApplication(), true));
        // The pack is a runtime.json under SoundPacks in the game folder; empty JSON is enough for
        // it to count as present.
        File pack = new File(RuneGameFiles.gameDir(RuntimeEnvironment.getApplication()),
                "SoundPacks/OpenRune-Layered-v1/runtime.json");
        pack.getParentFile().mkdirs();
        Files.write(pack.toPath(), "{}".getBytes());
        start();
        section("Audio", "soundEffects");
        // With the pack present, raising Sound effects sets soundRemaster to 1.
        click("Increase Sound effects");
        assertEquals(1, a.settings.get("soundRemaster"));
        // Once the file is gone the row is unavailable, and its why link names the missing pack.
        assertTrue(pack.delete());
        click("Back", "Sound effects, Optional layered remastered sound pack", "Unavailable · why?");
        assertTrue(shows("Optional sound pack is not installed. Original sounds will be used."));
        click("Video", "Lighting & shadows, Remastered lighting, ambient occlusion, dynamic shadows, TAA",
                "Decrease Lighting mode");
        assertFalse(shows("Increase Material lighting"));
        // The first match in tree order, unlike find(), which takes the top-most last.
        View why = all("Unavailable · why?").get(0);
        why.performClick();
        assertTrue(shows("Requires Remastered lighting. Your saved choice is kept."));
    }
}
