/*
 * Drives play input through the activity: touch on the overlay's buttons, key events and joystick
 * motion from virtual controllers registered with the shadow InputManager, and vibration read back
 * from the shadow vibrator. Each test starts MainActivity through the harness, usually begins a
 * campaign, injects input with the helpers here, then checks the engine log text, the menu screen,
 * view positions or saved preferences. The helpers act on the harness's activity field, so they
 * work only after start(). Gestures carry uptime-based timestamps so the activity sees ordered
 * down, move and up events.
 */
package org.garbenia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.os.VibratorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

/** Touch controls, HUD, game controller and rumble in play, with their editors. */
public class MainInputTest extends MainHarness {
    /**
     * Device ids for the virtual controllers; key() treats device 0 as the keyboard, so these must
     * stay non-zero to be sent with a gamepad source.
     */
    static final int PAD = 7, PAD2 = 8;

    /**
     * Only registers the device with the shadow InputManager and does not tell the activity, so a
     * test that adds a pad after start also calls onInputDeviceAdded itself.
     */
    static void pad(int id) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(
                new InputDevice.Builder().setId(id).setName("Pad " + id)
                        .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
    }

    /**
     * One joystick move with a single pointer whose only set axis is the given one, so every other
     * axis reads zero; the device id lets the activity tell which controller moved.
     */
    void stick(int device, int axis, float value) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(axis, value);
        // The trailing arguments give meta and button states 0, precisions 1 and 1, the device id,
        // edge flags 0, a joystick source and flags 0.
        a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords,
                0, 0, 1, 1, device, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    /** A drag through the activity from one window point by dx, dy. */
    void drag(float[] at, float dx, float dy) throws Exception {
        // Times start at the current uptime and step by 30 ms so down, move and up arrive in
        // order; the single move jumps straight to the end point.
        long time = SystemClock.uptimeMillis();
        touch(time, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(time + 30, MotionEvent.ACTION_MOVE, at[0] + dx, at[1] + dy);
        touch(time + 60, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy);
        // Lets the engine thread and the main looper handle the gesture before the caller reads
        // the log.
        idle(20);
    }

    /**
     * Window-coordinate centre of an overlay button, indexed by the RuneTouchLayout constants.
     */
    float[] control(int id) { return centre(a.touch.buttons[id]); }

    @Test
    public void touchControlsPlayTheGame() throws Exception {
        // Stored before start so the activity reads them at launch; the look values asserted below
        // depend on them.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putInt("menu.sensitivity", 4).putInt("menu.invert", 1).apply();
        start();
        campaign();
        float[] attack = control(RuneTouchLayout.ATTACK), move = control(RuneTouchLayout.MOVE);
        long time = SystemClock.uptimeMillis();
        // A tap on Attack, down and up 50 ms apart.
        touch(time, MotionEvent.ACTION_DOWN, attack[0], attack[1]);
        touch(time + 50, MotionEvent.ACTION_UP, attack[0], attack[1]);
        // Presses a quarter of the first overlay button's height above the Move centre and
        // releases without moving; the log must show a small move and then an exact zero move.
        drag(new float[]{move[0], move[1] - a.touch.buttons[0].getHeight() / 4f}, 0, 0);
        int[] look = new int[2];
        a.touch.buttons[RuneTouchLayout.LOOK].getLocationInWindow(look);
        // Drags 20 by 5 pixels from just inside the Look pad's corner; the asserted look of 40,-10
        // is twice the drag with the vertical sign reversed.
        drag(new float[]{look[0] + 10, look[1] + 10}, 20, 5);
        // Event times come out as +1000, +1040, +1120 and +1160 ms: the i / 2 term adds a 40 ms
        // gap between the first tap's up and the second tap's down.
        for (int i = 0; i < 4; i++) // a double tap on the Move stick's centre
            touch(time + 1000 + i * 40 + i / 2 * 40, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, move[0], move[1]);
        // Read once after all gestures; each check below looks for an ordered sequence inside it.
        String log = log();
        assertTrue(log, log.contains("key 66 down\nstrike attack") && log.contains("key 66 up"));
        // The pattern needs a move with x between -0.099 and 0.099 and y of at least 0.1, followed
        // somewhere later by an exact zero move.
        assertTrue(log, log.matches("(?s).*move -?0\\.0\\d\\d,0\\.[1-9].*move 0\\.000,0\\.000.*"));
        assertTrue(log, log.contains("look 40.000,-10.000") && log.contains("target lock"));
        float[] menu = control(RuneTouchLayout.MENU);
        // The overlay's Menu button alone opens the pause screen, with no key press.
        touch(time + 2000, MotionEvent.ACTION_DOWN, menu[0], menu[1]);
        touch(time + 2050, MotionEvent.ACTION_UP, menu[0], menu[1]);
        assertEquals("pause", a.menu.screen);
        assertTrue(a.menuOpen && a.menu.isShown());
    }

    @Test
    public void touchEditorKeepsOnlyWhatIsDone() throws Exception {
        start();
        section("Controls", "touch");
        click("Edit touch controls");
        // Editing hides the menu so the whole overlay can be dragged.
        assertTrue(a.touch.editing && !a.menu.isShown());
        View attack = a.touch.buttons[RuneTouchLayout.ATTACK];
        int left = attack.getLeft();
        drag(control(RuneTouchLayout.ATTACK), -120, -40);
        assertNotEquals(left, attack.getLeft());
        click("Cancel");
        assertTrue(a.menu.isShown() && !a.touch.editing);
        assertEquals(left, attack.getLeft());
        // Cancel must not write the layout key at all, not just put the old position back.
        assertFalse(a.prefs.contains("touchLayout.attack.x"));
        click("Edit touch controls");
        drag(control(RuneTouchLayout.ATTACK), -120, -40);
        click("Done");
        assertNotEquals(left, attack.getLeft());
        // The -1 default makes the check fail when no x was stored, since a stored x must be
        // non-negative.
        assertTrue(a.prefs.getFloat("touchLayout.attack.x", -1) >= 0 && a.menu.isShown());
    }

    @Test
    public void touchOverlayFollowsItsSettingTheLawsAndGamepads() throws Exception {
        start();
        section("Controls", "touch");
        // Tapping the switch labelled On turns the overlay off; Move is then gone while Menu stays
        // visible.
        click("Touch controls: On");
        assertEquals(View.GONE, a.touch.buttons[RuneTouchLayout.MOVE].getVisibility());
        assertEquals(View.VISIBLE, a.touch.buttons[RuneTouchLayout.MENU].getVisibility());
        click("Touch controls: Off", "Gameplay", "Laws of Battle, Kick, shield bash, dual-wield, and combat rules");
        View kick = a.touch.buttons[RuneTouchLayout.KICK];
        // Kick is pressed on the view itself, not through the activity, and left held; switching
        // the Kick law from On then disables the button, and the log must still show its key going
        // down and later up.
        kick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, kick.getWidth() / 2f, kick.getHeight() / 2f, 0));
        click("Kick, On");
        assertTrue(a.touch.shown);
        assertFalse(kick.isEnabled());
        assertTrue(log(), log().matches("(?s).*key 34 down.*key 34 up.*"));
        // A pad arriving after start, with its callback, hides the overlay.
        pad(PAD);
        a.controller.onInputDeviceAdded(PAD);
        assertFalse(a.touch.shown);
    }

    @Test
    public void hudShowsTheEngineAndItsEditorSavesTheLayout() throws Exception {
        start();
        campaign();
        // A strike, so the HUD has an exchange to describe.
        key(KeyEvent.KEYCODE_ENTER, 0);
        // Waits up to 100 rounds of 20 ms for the frame counter text, since the description ends
        // with it.
        for (int i = 0; i < 100 && !a.hud.fpsText.endsWith("FPS"); i++) idle(20);
        String said = a.hud.canvas.getContentDescription().toString();
        // The canvas's content description reads the HUD's values as one sentence, so it is
        // matched whole apart from the FPS number.
        assertTrue(said, said.matches("Health: 75 / 100\\. Bloodlust: 10 / 100\\. You strike · opponent at 66%\\. \\d+ FPS"));
        key(KeyEvent.KEYCODE_ESCAPE, 0);
        click("Save game", "Save to Quick save");
        idle(20);
        // The save result reaches the HUD as its toast text.
        assertEquals("Game saved", a.hud.toast);
        key(KeyEvent.KEYCODE_ESCAPE, 0);
        section("Interface", "hud");
        click("Edit HUD layout");
        assertTrue(a.hud.editing && !a.menu.isShown() && !a.touch.isShown());
        // HUD bounds are in HUD units; scaling the centre by unit() and adding the view's window
        // offset gives the window point to drag from.
        RectF health = a.hud.bounds(0);
        float unit = a.hud.unit();
        int[] at = new int[2];
        a.hud.getLocationInWindow(at);
        drag(new float[]{at[0] + health.centerX() * unit, at[1] + health.centerY() * unit}, 60, 30);
        click("Save layout");
        assertTrue(a.prefs.getFloat("hud.health.x", -1) > 0.02f);
        // Saving the layout brings back both the menu and the overlay and leaves edit mode.
        assertTrue(a.menu.isShown() && a.touch.isShown() && !a.hud.editing);
    }

    @Test
    public void hudFollowsItsStyleAndCounter() throws Exception {
        start();
        campaign();
        key(KeyEvent.KEYCODE_ESCAPE, 0);
        section("Interface", "hud");
        // One style step down and Show FPS switched off from On hide elements 0 and 6; switching
        // FPS back on shows element 6 again.
        click("Decrease HUD style", "Show FPS: On");
        // Lets the HUD redraw before its visibility is read.
        idle(40);
        assertFalse(a.hud.visible(0));
        assertFalse(a.hud.visible(6));
        click("Show FPS: Off");
        idle(40);
        assertTrue(a.hud.visible(6));
    }

    @Test
    public void controllerPlaysAndDrivesTheMenus() throws Exception {
        // Registered before start, so the activity finds a controller at launch and hides the
        // overlay.
        pad(PAD);
        start();
        assertFalse(a.touch.shown);
        // Moves focus down with the pad at most six times until New campaign holds it; A then
        // opens the laws screen and B goes back.
        for (int i = 0; i < 6 && !(a.menu.findFocus() instanceof TextView
                && ((TextView) a.menu.findFocus()).getText().toString().equals("New campaign")); i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN, PAD);
        key(KeyEvent.KEYCODE_BUTTON_A, PAD);
        assertEquals("newLaws", a.menu.screen);
        key(KeyEvent.KEYCODE_BUTTON_B, PAD);
        section("Controls", "gamepad");
        // The gamepad page lists the controller by the name given in pad().
        assertTrue(shows("Pad 7"));
        click("×  Close");
        campaign();
        // X and a full right tilt in play: the log must show the strike and a move with x exactly
        // 1.
        key(KeyEvent.KEYCODE_BUTTON_X, PAD);
        stick(PAD, MotionEvent.AXIS_X, 1);
        assertTrue(log().contains("key 66 down\nstrike attack"));
        assertTrue(log().contains("move 1.000,"));
        key(KeyEvent.KEYCODE_BUTTON_START, PAD);
        assertEquals("pause", a.menu.screen);
        View focus = a.menu.findFocus();
        // Once paused, the same stick moves menu focus instead of the player.
        stick(PAD, MotionEvent.AXIS_Y, 1);
        assertNotEquals(focus, a.menu.findFocus());
    }

    @Test
    public void onlyTheActiveControllerPlaysUntilItLeaves() throws Exception {
        pad(PAD);
        pad(PAD2);
        start();
        campaign();
        // Only the down of X is sent from pad 7, leaving it held so its release can be checked
        // when the device leaves.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 0, 0, PAD, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        // Pad 8's Y is ignored while pad 7 is the active controller.
        key(KeyEvent.KEYCODE_BUTTON_Y, PAD2);
        assertFalse(log().contains("key 113"));
        // The device is removed from the InputManager and the callback is called; the held X must
        // then be released in the log.
        shadowOf(a.getSystemService(InputManager.class)).removeInputDevice(PAD);
        a.controller.onInputDeviceRemoved(PAD);
        assertTrue(log().contains("key 66 up"));
        // With pad 7 gone, pad 8 now plays.
        key(KeyEvent.KEYCODE_BUTTON_Y, PAD2);
        assertTrue(log().contains("key 113 down"));
        // Pad 8 is still connected, so the overlay stays hidden.
        assertFalse(a.touch.shown);
    }

    @Test
    public void rumbleTestsReportsAndFollowsStrikes() throws Exception {
        start();
        ShadowVibrator vibrator = shadowOf(a.getSystemService(VibratorManager.class).getDefaultVibrator());
        section("Controls", "vibration");
        // With no pad present the status names the device's own vibrator.
        assertTrue(shows(a.rumbleStatus()) && a.rumbleStatus().startsWith("Device vibration"));
        click("Test vibration");
        // The test pulse lasts 400 ms.
        assertEquals(400, vibrator.getMilliseconds());
        click("×  Close");
        campaign();
        // Gives the new campaign time before the strike.
        idle(400);
        key(KeyEvent.KEYCODE_ENTER, 0);
        idle(40);
        // Either pulse length is accepted for a strike.
        assertTrue(vibrator.getMilliseconds() == 90 || vibrator.getMilliseconds() == 60);
    }

    @Test
    public void rumbleStatusFollowsItsSettings() throws Exception {
        start();
        section("Controls", "vibration");
        // Switching rumble off shows its off status; switching it back on and raising the output
        // one step shows that no supported output exists.
        click("Rumble: On");
        assertTrue(shows("Rumble is off"));
        click("Rumble: Off", "Increase Vibration output");
        assertTrue(shows("No supported vibration output"));
    }
}
