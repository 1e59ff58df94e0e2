/*
 * Drives a RuneTouchView with synthetic touchscreen MotionEvents and checks what it reports to a
 * recording Host, either as a self-test or as scheduled gesture fixtures. run() builds the view at
 * a fixed 2520×1680 size and turns button-relative ratios into screen points with point(). It
 * feeds timed single- and multi-finger sequences through eventAt() and, after each step, checks
 * the Sink's held keys, stick and camera values. The first failed check throws and is logged as
 * FAIL; if none fails, a PASS line is logged. bloodlust() and slam() queue gesture steps on the
 * view with postDelayed, and icons() renders a set of buttons at three sizes into PNG files in app
 * storage.
 */
package org.garbenia.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

/**
 * Static helpers only. Steps queued with postDelayed run after the calling method has returned, in
 * order of their delays, so their failures surface later rather than inside the caller.
 */
final class RuneTouchProbe {
    /**
     * Records the Host callbacks so checks can read the latest state directly; it keeps no history
     * except the jump counter.
     */
    static final class Sink implements RuneTouchView.Host {
        /**
         * Key codes currently held. A set, so a repeated press of the same code is stored once and
         * one release clears it.
         */
        final HashSet<Integer> keys = new HashSet<>();
        float moveX;
        float moveY;
        /**
         * Filled by touchCamera, not touchLook, which is ignored; the look and camera checks below
         * therefore read camera output.
         */
        float lookX;
        float lookY;
        /**
         * Counts only transitions of SPACE from released to held. A SPACE press arriving while
         * SPACE is already held adds nothing, so a camera jump while the Jump button is down
         * leaves the count unchanged.
         */
        int jumpPresses;
        @Override public void touchKey(int code, boolean held) {
            if (held) {
                // HashSet.add returns false for a code already present, which is what keeps
                // duplicate presses out of jumpPresses.
                if (keys.add(code) && code == KeyEvent.KEYCODE_SPACE) jumpPresses++;
            } else keys.remove(code);
        }
        @Override public void touchMove(float x, float y) { moveX = x; moveY = y; }
        @Override public void touchLook(float x, float y) {}
        @Override public void touchCamera(float x, float y) { lookX = x; lookY = y; }
        @Override public void closeTouchEditor() {}
        @Override public void touchMenu() {}
    }

    /**
     * Throws rather than returning, so the first failed check ends run() and lands in its catch
     * block.
     */
    static void check(boolean condition, String failure) {
        if (!condition) throw new AssertionError(failure);
    }

    /**
     * Returns an absolute point inside a button: the ratios are offsets from its centre in
     * fractions of its size. With left 100, width 200 and xRatio 0.3, x = 100 + 200 × 0.8 = 260.
     * It reads the current layout bounds, so the view must already be measured and laid out.
     */
    static float[] point(RuneTouchView view, int identity, float xRatio, float yRatio) {
        RuneTouchView.Control button = view.buttons[identity];
        return new float[] {
                button.getLeft() + button.getWidth() * (0.5f + xRatio),
                button.getTop() + button.getHeight() * (0.5f + yRatio)
        };
    }

    /**
     * Stamps the event with the current uptime. Use eventAt where gaps between events must be
     * exact.
     */
    static void event(
            RuneTouchView view, int action, int[] pointerIds, float[]... positions) {
        eventAt(view, SystemClock.uptimeMillis(), action, pointerIds, positions);
    }

    /**
     * pointerIds sets pointer order: entry i becomes pointer index i with the position
     * positions[i]. positions needs at least as many entries as pointerIds. Pointer-index bits in
     * action refer to this order, not to the ids.
     */
    static void eventAt(
            RuneTouchView view, long time, int action, int[] pointerIds, float[]... positions) {
        MotionEvent.PointerProperties[] properties =
                new MotionEvent.PointerProperties[pointerIds.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerIds.length];
        for (int i = 0; i < pointerIds.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointerIds[i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = positions[i][0];
            coords[i].y = positions[i][1];
            coords[i].pressure = 1;
            coords[i].size = 0.1f;
        }
        // Down time equals event time, so every event in a sequence carries its own time as down
        // time. All pointers are fingers from the touchscreen source at pressure 1.
        MotionEvent motion = MotionEvent.obtain(time, time, action, pointerIds.length, properties,
                coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        try {
            // A false return from dispatchTouchEvent counts as a failure, so every event the probe
            // sends must be consumed.
            check(view.dispatchTouchEvent(motion), "Dispatch did not consume " + action);
        } finally {
            // Recycled in finally so the pooled event is returned even when the check throws.
            motion.recycle();
        }
    }

    static void bloodlust(RuneTouchView view, String gesture) {
        if (!view.shown || view.editing) {
            throw new AssertionError("Bloodlust test requires visible controls");
        }
        // Runs the leap gesture now and again at 5 s and 10 s. The early return skips the log line
        // below, but each nested call logs its own leap.
        if (gesture.equals("leap-repeat")) {
            bloodlust(view, "leap");
            view.postDelayed(() -> bloodlust(view, "leap"), 5000);
            view.postDelayed(() -> bloodlust(view, "leap"), 10000);
            return;
        }
        if (gesture.equals("leap")) {
            // Two quick taps on button 6: down at 0 ms, up at 40, down at 160, up at 200.
            float[] point = point(view, RuneTouchLayout.JUMP, 0, 0);
            event(view, MotionEvent.ACTION_DOWN, new int[] {0}, point);
            view.postDelayed(() -> event(
                    view, MotionEvent.ACTION_UP, new int[] {0}, point), 40);
            view.postDelayed(() -> event(
                    view, MotionEvent.ACTION_DOWN, new int[] {0}, point), 160);
            view.postDelayed(() -> event(
                    view, MotionEvent.ACTION_UP, new int[] {0}, point), 200);
        } else if (gesture.equals("charge")) {
            // Finger 0 holds button 3. A second finger touches button 4 at 150 ms and lifts at 230
            // ms, and finger 0 lifts at 900 ms.
            float[] block = point(view, RuneTouchLayout.BLOCK, 0, 0);
            float[] attack = point(view, RuneTouchLayout.ATTACK, 0, 0);
            event(view, MotionEvent.ACTION_DOWN, new int[] {0}, block);
            view.postDelayed(() -> event(view,
                    MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    new int[] {0, 1}, block, attack), 150);
            view.postDelayed(() -> event(view,
                    MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    new int[] {0, 1}, block, attack), 230);
            view.postDelayed(() -> event(
                    view, MotionEvent.ACTION_UP, new int[] {0}, block), 900);
        } else {
            throw new AssertionError("Unknown bloodlust gesture");
        }
        // Logged as soon as the steps are queued, before most of them have been dispatched.
        Log.i("RuneTouchProbe", "BLOODLUST_TOUCH_DISPATCH " + gesture);
    }

    static void slam(RuneTouchView view) {
        // Remembered so the controls are hidden again at the end only if this call was the one
        // that showed them.
        boolean wasShown = view.shown;
        if (view.editing) {
            throw new AssertionError("Slam touch fixture cannot edit controls");
        }
        if (!wasShown) view.configure(true, true);
        // The taps start 100 ms after this call, so a view that has just been shown gets that time
        // before point() reads its button bounds.
        view.postDelayed(() -> slamVisible(view, wasShown), 100);
    }

    private static void slamVisible(RuneTouchView view, boolean wasShown) {
        // Two taps on button 6 at 0–40 and 160–200 ms, then one tap on button 4 at 290–340 ms.
        float[] jump = point(view, RuneTouchLayout.JUMP, 0, 0);
        float[] attack = point(view, RuneTouchLayout.ATTACK, 0, 0);
        event(view, MotionEvent.ACTION_DOWN, new int[] {0}, jump);
        view.postDelayed(() -> event(
                view, MotionEvent.ACTION_UP, new int[] {0}, jump), 40);
        view.postDelayed(() -> event(
                view, MotionEvent.ACTION_DOWN, new int[] {0}, jump), 160);
        view.postDelayed(() -> event(
                view, MotionEvent.ACTION_UP, new int[] {0}, jump), 200);
        view.postDelayed(() -> event(
                view, MotionEvent.ACTION_DOWN, new int[] {0}, attack), 290);
        view.postDelayed(() -> event(
                view, MotionEvent.ACTION_UP, new int[] {0}, attack), 340);
        // Cleanup at 1 s, after the last tap has ended: release() is called, then the original
        // hidden state is restored.
        view.postDelayed(() -> {
            view.release();
            if (!wasShown) view.configure(false, true);
        }, 1000);
        Log.i("RuneTouchProbe", "SLAM_TOUCH_DISPATCH jump-jump-attack");
    }

    static void icons(Context context, RuneTouchView view) throws IOException {
        // Buttons drawn into the sheet, in order, left to right and then top to bottom.
        int[] ids = {RuneTouchLayout.USE, RuneTouchLayout.BLOCK, RuneTouchLayout.ATTACK, RuneTouchLayout.KICK,
                RuneTouchLayout.JUMP, RuneTouchLayout.THROW, RuneTouchLayout.DIVE, RuneTouchLayout.POWER};
        float[] scales = {0.5f, 1.0f, 2.0f};
        for (int scaleIndex = 0; scaleIndex < scales.length; scaleIndex++) {
            float scale = scales[scaleIndex];
            // Every layout item takes the same size. After the loop the items keep the last scale,
            // 2.0.
            for (RuneTouchLayout.Item item : view.layout.items) item.size = scale;
            int width = View.MeasureSpec.makeMeasureSpec(2520, View.MeasureSpec.EXACTLY);
            int height = View.MeasureSpec.makeMeasureSpec(1680, View.MeasureSpec.EXACTLY);
            // arrange() runs before the measure and layout pass here because the view already has
            // its size from earlier passes.
            view.arrange();
            view.measure(width, height);
            view.layout(0, 0, 2520, 1680);
            Bitmap bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xff303438);
            for (int index = 0; index < ids.length; index++) {
                RuneTouchView.Control button = view.buttons[ids[index]];
                canvas.save();
                // Four 200 px cells per row with a 20 px margin: index 5 is column 1, row 1,
                // translated to (220, 220). Eight ids fill both rows of the 800×400 bitmap.
                canvas.translate(20 + index % 4 * 200, 20 + index / 4 * 200);
                // Scales the longer side of the button to 160 px, so a 320×200 button is drawn at
                // 0.5 and fits its cell with 40 px to spare.
                float fit = 160f / Math.max(button.getWidth(), button.getHeight());
                canvas.scale(fit, fit);
                button.draw(canvas);
                canvas.restore();
            }
            // Named by percent, giving touch-icons-50.png, touch-icons-100.png and
            // touch-icons-200.png; an existing file of the same name is overwritten.
            File output = new File(
                    context.getFilesDir(), "touch-icons-" + Math.round(scale * 100) + ".png");
            try (FileOutputStream file = new FileOutputStream(output)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            // Freed only after the stream has closed; if compress or the stream throws, the
            // exception leaves the method before this line.
            bitmap.recycle();
        }
    }

    /**
     * Every failure, including any exception from the view itself, is caught below and logged
     * rather than rethrown, so the caller never sees it.
     */
    static void run(Context context, SharedPreferences preferences) {
        try {
            Sink sink = new Sink();
            RuneTouchView view = new RuneTouchView(context, preferences, sink);
            // A fresh layout keeps the checks from depending on whatever the preferences hold.
            view.layout = new RuneTouchLayout();
            int width = View.MeasureSpec.makeMeasureSpec(2520, View.MeasureSpec.EXACTLY);
            int height = View.MeasureSpec.makeMeasureSpec(1680, View.MeasureSpec.EXACTLY);
            // arrange() sits between two identical passes at 2520×1680. It therefore runs on a
            // view that already has its size, and the bounds read by point() come from the second
            // pass.
            view.measure(width, height);
            view.layout(0, 0, 2520, 1680);
            view.arrange();
            view.measure(width, height);
            view.layout(0, 0, 2520, 1680);

            // Thirty percent above the stick's centre. The first check expects this to give moveY
            // above 0.5.
            float[] move = point(view, RuneTouchLayout.MOVE, 0, -0.3f);
            float[] look = point(view, RuneTouchLayout.CAMERA, 0.3f, 0);
            float[] attack = point(view, RuneTouchLayout.ATTACK, 0, 0);
            event(view, MotionEvent.ACTION_DOWN, new int[] {0}, move);
            // Pointer index 1, id 1, touches the camera control while id 0 stays on the stick.
            event(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                  new int[] {0, 1}, move, look);
            // Pointer index 2 (attack) goes down with the other two still held.
            event(view, MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                  new int[] {0, 1, 2}, move, look, attack);
            check(sink.moveY > 0.5f && sink.lookX > 0.5f && sink.keys.contains(KeyEvent.KEYCODE_ENTER),
                  "Move/look/attack did not coexist");

            // No index bits means pointer index 0, the stick finger, lifts. Camera and attack must
            // stay active.
            event(view, MotionEvent.ACTION_POINTER_UP, new int[] {0, 1, 2}, move, look, attack);
            check(sink.moveX == 0 && sink.moveY == 0 && sink.lookX > 0.5f
                  && sink.keys.contains(KeyEvent.KEYCODE_ENTER),
                  "Independent movement release failed");
            // Index 1 of {1, 2} is id 2, so the attack finger lifts. The camera finger, id 1,
            // remains.
            event(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                  new int[] {1, 2}, look, attack);
            check(sink.keys.isEmpty() && sink.lookX > 0.5f, "Action release cleared camera");
            // A cancel must clear the camera as well as an up would.
            event(view, MotionEvent.ACTION_CANCEL, new int[] {1}, look);
            check(sink.lookX == 0 && sink.lookY == 0, "Cancel left camera held");

            float[] camera = point(view, RuneTouchLayout.CAMERA, 0, 0);
            float[] cameraDrag = point(view, RuneTouchLayout.CAMERA, 0.32f, 0);
            float[] jump = point(view, RuneTouchLayout.JUMP, 0, 0);
            // Explicit times starting 1 s past now keep each gap in this sequence exact and place
            // it after every event already sent with the real uptime.
            long cameraTime = SystemClock.uptimeMillis() + 1_000;
            eventAt(view, cameraTime, MotionEvent.ACTION_DOWN, new int[] {0}, camera);
            // A tap lasting 40 ms followed by a second tap 80 ms after the first up is the case
            // that must jump.
            eventAt(view, cameraTime + 40, MotionEvent.ACTION_UP, new int[] {0}, camera);
            check(!sink.keys.contains(KeyEvent.KEYCODE_SPACE), "Single camera tap jumped");
            eventAt(view, cameraTime + 120, MotionEvent.ACTION_DOWN, new int[] {0}, camera);
            eventAt(view, cameraTime + 160, MotionEvent.ACTION_UP, new int[] {0}, camera);
            check(sink.keys.contains(KeyEvent.KEYCODE_SPACE) && sink.jumpPresses == 1,
                  "Center double tap did not jump once");
            // Ends the jump pulse directly instead of waiting for it to run on its own.
            view.finishCameraJump.run();
            check(!sink.keys.contains(KeyEvent.KEYCODE_SPACE), "Camera jump pulse stuck");
            eventAt(view, cameraTime + 300, MotionEvent.ACTION_DOWN, new int[] {0}, camera);
            // A drag during the first tap disqualifies it, so the clean tap at 440–480 ms must not
            // complete a double tap.
            eventAt(view, cameraTime + 340,
                    MotionEvent.ACTION_MOVE, new int[] {0}, cameraDrag);
            eventAt(view, cameraTime + 380, MotionEvent.ACTION_UP, new int[] {0}, camera);
            eventAt(view, cameraTime + 440, MotionEvent.ACTION_DOWN, new int[] {0}, camera);
            eventAt(view, cameraTime + 480, MotionEvent.ACTION_UP, new int[] {0}, camera);
            check(sink.jumpPresses == 1, "Camera drag completed a double tap");
            view.release();
            // Both taps land at 0.32 of the width right of centre, off the centre spot, so no jump
            // may follow.
            eventAt(view, cameraTime + 600, MotionEvent.ACTION_DOWN, new int[] {0}, cameraDrag);
            eventAt(view, cameraTime + 640, MotionEvent.ACTION_UP, new int[] {0}, cameraDrag);
            eventAt(view, cameraTime + 700, MotionEvent.ACTION_DOWN, new int[] {0}, cameraDrag);
            eventAt(view, cameraTime + 740, MotionEvent.ACTION_UP, new int[] {0}, cameraDrag);
            check(sink.jumpPresses == 1, "Off-center camera taps jumped");
            eventAt(view, cameraTime + 800, MotionEvent.ACTION_DOWN, new int[] {0}, camera);
            // A 300 ms hold is too long to count as the first tap.
            eventAt(view, cameraTime + 1_100, MotionEvent.ACTION_UP, new int[] {0}, camera);
            eventAt(view, cameraTime + 1_160, MotionEvent.ACTION_DOWN, new int[] {0}, camera);
            eventAt(view, cameraTime + 1_200, MotionEvent.ACTION_UP, new int[] {0}, camera);
            check(sink.jumpPresses == 1, "Long press completed a double tap");
            view.release();
            eventAt(view, cameraTime + 1_300, MotionEvent.ACTION_DOWN, new int[] {0}, camera);
            eventAt(view, cameraTime + 1_340, MotionEvent.ACTION_UP, new int[] {0}, camera);
            // 460 ms between the first up and the second down is too slow to count.
            eventAt(view, cameraTime + 1_800, MotionEvent.ACTION_DOWN, new int[] {0}, camera);
            eventAt(view, cameraTime + 1_840, MotionEvent.ACTION_UP, new int[] {0}, camera);
            check(sink.jumpPresses == 1, "Slow camera taps jumped");
            view.release();
            eventAt(view, cameraTime + 1_900, MotionEvent.ACTION_DOWN, new int[] {0}, camera);
            // A cancelled first tap must not pair with the next one.
            eventAt(view, cameraTime + 1_940, MotionEvent.ACTION_CANCEL, new int[] {0}, camera);
            eventAt(view, cameraTime + 2_000, MotionEvent.ACTION_DOWN, new int[] {0}, camera);
            eventAt(view, cameraTime + 2_040, MotionEvent.ACTION_UP, new int[] {0}, camera);
            check(sink.jumpPresses == 1, "Cancelled camera tap jumped");
            view.release();

            // The analog stick must survive a camera double tap on another finger,
            // and a finished camera jump must not release a held Jump button.
            eventAt(view, cameraTime + 2_100, MotionEvent.ACTION_DOWN, new int[] {0}, move);
            // The stick stays held on id 0 while id 1 double-taps the camera. The count reaches 2
            // and moveY must be unaffected.
            eventAt(view, cameraTime + 2_140,
                    MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    new int[] {0, 1}, move, camera);
            eventAt(view, cameraTime + 2_180,
                    MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    new int[] {0, 1}, move, camera);
            eventAt(view, cameraTime + 2_240,
                    MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    new int[] {0, 1}, move, camera);
            eventAt(view, cameraTime + 2_280,
                    MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    new int[] {0, 1}, move, camera);
            check(sink.moveY > 0.5f && sink.keys.contains(KeyEvent.KEYCODE_SPACE)
                    && sink.jumpPresses == 2, "Camera jump interrupted left stick");
            view.finishCameraJump.run();
            eventAt(view, cameraTime + 2_320, MotionEvent.ACTION_UP, new int[] {0}, move);

            view.release();
            // Holding Jump adds SPACE and brings the count to 3. The camera double tap then finds
            // SPACE already held, so the count stays at 3.
            eventAt(view, cameraTime + 2_400, MotionEvent.ACTION_DOWN, new int[] {0}, jump);
            eventAt(view, cameraTime + 2_440,
                    MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    new int[] {0, 1}, jump, camera);
            eventAt(view, cameraTime + 2_480,
                    MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    new int[] {0, 1}, jump, camera);
            eventAt(view, cameraTime + 2_540,
                    MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    new int[] {0, 1}, jump, camera);
            eventAt(view, cameraTime + 2_580,
                    MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    new int[] {0, 1}, jump, camera);
            // Ending the camera pulse while the Jump button is still down must leave SPACE held.
            view.finishCameraJump.run();
            check(sink.keys.contains(KeyEvent.KEYCODE_SPACE),
                    "Camera pulse released held Jump button");
            eventAt(view, cameraTime + 2_620, MotionEvent.ACTION_UP, new int[] {0}, jump);
            check(sink.keys.isEmpty(), "Shared jump release stuck");
            view.release();

            // Hiding the controls must forget tap history and release a held camera jump.
            eventAt(view, cameraTime + 2_700, MotionEvent.ACTION_DOWN, new int[] {0}, camera);
            eventAt(view, cameraTime + 2_740, MotionEvent.ACTION_UP, new int[] {0}, camera);
            // Hide and show between two taps; the second tap must be treated as a first tap.
            view.configure(false, true);
            view.configure(true, true);
            // Snapshot, because the count now depends on the cases above.
            int jumpPresses = sink.jumpPresses;
            eventAt(view, cameraTime + 2_800, MotionEvent.ACTION_DOWN, new int[] {0}, camera);
            eventAt(view, cameraTime + 2_840, MotionEvent.ACTION_UP, new int[] {0}, camera);
            check(sink.jumpPresses == jumpPresses, "Hidden tap history survived");
            // 60 ms after the previous up, so this pair does complete a double tap, and the
            // resulting SPACE is still held when the controls are hidden.
            eventAt(view, cameraTime + 2_900, MotionEvent.ACTION_DOWN, new int[] {0}, camera);
            eventAt(view, cameraTime + 2_940, MotionEvent.ACTION_UP, new int[] {0}, camera);
            check(sink.keys.contains(KeyEvent.KEYCODE_SPACE), "Final camera pulse missing");
            view.configure(false, true);
            check(sink.keys.isEmpty() && !view.cameraJumpHeld,
                    "Hide left camera jump held");
            view.configure(true, true);
            view.release();

            event(view, MotionEvent.ACTION_DOWN, new int[] {0}, attack);
            // Both fingers press the same attack control, which reports as ENTER.
            event(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    new int[] {0, 1}, attack, attack);
            // No index bits means id 0 lifts first. The action must stay held for id 1.
            event(view, MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, attack, attack);
            check(sink.keys.contains(KeyEvent.KEYCODE_ENTER),
                    "First finger release cleared second finger");
            event(view, MotionEvent.ACTION_UP, new int[] {1}, attack);
            check(sink.keys.isEmpty(), "Last finger release stuck");

            // Crouch / Dive must stay held until its last finger lifts, and must
            // release on cancel and on hiding.
            float[] crouch = point(view, RuneTouchLayout.DIVE, 0, 0);
            event(view, MotionEvent.ACTION_DOWN, new int[] {0}, crouch);
            check(sink.keys.contains(KeyEvent.KEYCODE_C), "Crouch / Dive press missing");
            event(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    new int[] {0, 1}, crouch, crouch);
            event(view, MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, crouch, crouch);
            check(sink.keys.contains(KeyEvent.KEYCODE_C),
                    "Crouch released before final finger");
            event(view, MotionEvent.ACTION_UP, new int[] {1}, crouch);
            check(!sink.keys.contains(KeyEvent.KEYCODE_C), "Crouch / Dive release stuck");
            event(view, MotionEvent.ACTION_DOWN, new int[] {0}, crouch);
            event(view, MotionEvent.ACTION_CANCEL, new int[] {0}, crouch);
            check(sink.keys.isEmpty(), "Crouch / Dive cancel stuck");
            event(view, MotionEvent.ACTION_DOWN, new int[] {0}, crouch);
            view.configure(false, true);
            check(sink.keys.isEmpty(), "Hidden crouch remained held");
            view.configure(true, true);

            // Rune Power holds E only while it is touched.
            float[] runePower = point(view, RuneTouchLayout.POWER, 0, 0);
            event(view, MotionEvent.ACTION_DOWN, new int[] {0}, runePower);
            check(sink.keys.contains(KeyEvent.KEYCODE_E), "Rune Power touch did not press E");
            event(view, MotionEvent.ACTION_UP, new int[] {0}, runePower);
            check(sink.keys.isEmpty(), "Rune Power touch remained held");

            // Hiding the controls must not strand the game-owned input state.
            event(view, MotionEvent.ACTION_DOWN, new int[] {0}, move);
            event(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                  new int[] {0, 1}, move, look);
            event(view, MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                  new int[] {0, 1, 2}, move, look, attack);
            view.configure(false, true);
            check(sink.moveX == 0 && sink.moveY == 0 && sink.lookX == 0
                  && sink.lookY == 0 && sink.keys.isEmpty(),
                  "Connection/hide did not release all inputs");
            // Checks indexes 0–11. Only button 1 stays visible while hidden; every other one is
            // GONE.
            for (int index = 0; index < RuneTouchLayout.COUNT; index++) {
                check(view.buttons[index].getVisibility()
                      == (index == RuneTouchLayout.MENU ? View.VISIBLE : View.GONE),
                      "Hidden gameplay controls or Menu visibility failed");
            }

            // Bloodlust readiness must show only the inputs that are available.
            view.setBloodlustMoves(3);
            check(!view.bloodlustCue(RuneTouchLayout.JUMP) && !view.bloodlustCue(RuneTouchLayout.BLOCK)
                  && !view.bloodlustCue(RuneTouchLayout.ATTACK),
                  "Hidden controls flashed");
            view.configure(true, true);
            // 1 lights only button 6; 3 lights 6, 3 and 4; 0 lights none.
            view.setBloodlustMoves(1);
            check(view.bloodlustCue(RuneTouchLayout.JUMP) && !view.bloodlustCue(RuneTouchLayout.BLOCK)
                  && !view.bloodlustCue(RuneTouchLayout.ATTACK),
                  "Leap-only cue");
            view.setBloodlustMoves(3);
            check(view.bloodlustCue(RuneTouchLayout.JUMP) && view.bloodlustCue(RuneTouchLayout.BLOCK)
                  && view.bloodlustCue(RuneTouchLayout.ATTACK),
                  "Shield combo cue");
            view.setBloodlustMoves(0);
            check(!view.bloodlustCue(RuneTouchLayout.JUMP) && !view.bloodlustCue(RuneTouchLayout.BLOCK)
                  && !view.bloodlustCue(RuneTouchLayout.ATTACK),
                  "Unavailable cue");

            // Showing the controls again must restore every control.
            for (RuneTouchView.Control button : view.buttons) {
                check(button.getVisibility() == View.VISIBLE, "Disconnect did not restore control");
            }
            view.release();

            // The PNG export runs only after every check has passed, and it writes into the same
            // view the checks used.
            icons(context, view);
            Log.i("RuneTouchProbe", "PASS: camera-center jump/drag/timing/shared-release, "
                  + "icons exported,  crouch/dive press/hold/release/cancel/hide, simultaneous "
                  + "sticks/attack, independent "
                  + "release, cancel, two fingers per action, hide releases inputs, Menu retained, disconnect restores controls");
        } catch (Throwable error) {
            Log.e("RuneTouchProbe", "FAIL: Android touch dispatch regression", error);
        }
    }
}
