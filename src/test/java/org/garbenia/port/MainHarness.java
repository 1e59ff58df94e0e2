package org.garbenia.port;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * What the Main*Test classes share: MainActivity started directly (the launcher's game-file check
 * is never passed), the screen's views found by their text and the engine stand-in's log read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land")
public abstract class MainHarness {
    MainActivity a;

    MainActivity start(Intent intent) throws Exception {
        // The startup update check has its own test; switched off as a player can, it stays off the network.
        RuneUpdates.setAutomatic(RuntimeEnvironment.getApplication(), false);
        // Frames come as the clock advances: the game's frame loop never ends by itself.
        ShadowChoreographer.setPaused(true);
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "native-run.log").delete();
        a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Ready once this start's engine has begun its log (an earlier start's world may still answer).
        File log = new File(a.getFilesDir(), "native-run.log");
        for (int i = 0; i < 500 && !(log.isFile() && a.ready()); i++) Thread.sleep(10);
        assertTrue(a.ready());
        idle(40);
        return a;
    }

    MainActivity start() throws Exception { return start(new Intent()); }

    /** Real time for the engine's thread, then the main looper's clock in small steps. */
    static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        for (long step = 0; step < millis; step += 5) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    /** Views of the window showing this text or description, top-most last. */
    ArrayList<View> all(String text) {
        ArrayList<View> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), text, out);
        return out;
    }

    static void collect(View view, String text, ArrayList<View> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)
                || text.contentEquals(String.valueOf(view.getContentDescription()))) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, out);
    }

    View find(String text) {
        ArrayList<View> found = all(text);
        assertTrue(text, !found.isEmpty());
        return found.get(found.size() - 1);
    }

    boolean shows(String text) { return !all(text).isEmpty(); }

    void click(String... texts) throws Exception {
        for (String text : texts) {
            View view = find(text);
            assertTrue(text, view.isEnabled());
            view.performClick();
            idle(20);
        }
    }

    /** Opens a settings section from the title or pause menu. */
    void section(String tab, String section) throws Exception {
        click("Settings");
        if (!tab.equals("Video")) click(tab.equals("Support") ? "About & support" : tab);
        click(RuneMenuSections.title(section) + ", " + RuneMenuSections.subtitle(section));
    }

    void key(int code, int device) throws Exception {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            a.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, device, 0, 0,
                    device == 0 ? InputDevice.SOURCE_KEYBOARD : InputDevice.SOURCE_GAMEPAD));
        idle(20);
    }

    /** A touchscreen event at window coordinates, through the activity. */
    void touch(long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        a.dispatchTouchEvent(event);
        event.recycle();
    }

    static float[] centre(View view) {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        return new float[]{shown.exactCenterX(), shown.exactCenterY()};
    }

    String log() throws Exception {
        return new String(Files.readAllBytes(new File(a.getFilesDir(), "native-run.log").toPath()));
    }

    /** The engine's id of a settings item. */
    int id(String key) {
        return MainActivity.ITEMS + new ArrayList<>(a.settings.items.keySet()).indexOf(key);
    }

    /** Starts a new campaign from the title menu. */
    void campaign() throws Exception {
        click("New campaign", "Begin campaign", "Begin");
    }
}
