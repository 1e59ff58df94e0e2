/*
 * Draws twelve on-screen touch controls over the game and provides an in-place editor for their
 * position, size and opacity. In play mode each Control turns its fingers into Host calls.
 * Controls 0 and 10 are sticks that send move and camera vectors, control 9 sends look drags, and
 * control 1 opens the menu. The rest hold a key from CODES, merged through publishKey so each code
 * is reported down once and up once. In edit mode this view takes touches, keys and gamepad
 * motion, then picks, moves or resizes controls in a working copy of the layout; begin copies the
 * saved layout and finish either saves or drops the copy. Positions are kept in virtual units of
 * unit() pixels each, and arrange turns them into pixel layout params after every refresh or size
 * change.
 */
package org.garbenia.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashSet;

final class RuneTouchView extends FrameLayout {
    /**
     * Receives every output of the overlay; calls arrive on the UI thread from the touch handlers,
     * the editor buttons and the posted runnables.
     */
    interface Host {
        void touchKey(int code, boolean down);
        void touchLook(float dx, float dy);
        void touchMove(float x, float y);
        void touchCamera(float x, float y);
        void touchMenu();
        void closeTouchEditor();
    }

    static final int GOLD = 0xFFD3AF70;
    static final int IVORY = 0xFFEEE8DB;

    /**
     * Indexed by control id; a 0 entry means the control sends no key, and publishKey returns at
     * once for 0, so ids 0, 1, 9 and 10 never publish keys.
     */
    static final int[] CODES = {
            0, 0, KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_CTRL_RIGHT,
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_C, 0, 0,
            KeyEvent.KEYCODE_E};

    final SharedPreferences prefs;
    final Host host;
    /**
     * Indexed by control id; id order is also the top-down order pick searches, with the look area
     * 9 handled last.
     */
    final Control[] buttons = new Control[RuneTouchLayout.COUNT];
    RuneTouchLayout saved;
    RuneTouchLayout layout;
    boolean shown = true;
    boolean kick = true;
    boolean editing;
    /**
     * Index of the control the editor acts on; begin resets it to 4, and the arrow buttons and
     * shoulder buttons wrap it within 0..11.
     */
    int selected = RuneTouchLayout.ATTACK;
    boolean grabbing;
    boolean resizing;
    /**
     * Grab snapshot taken by pick, in virtual units; drag always measures from these values rather
     * than from the last move, so errors do not build up over a long drag.
     */
    float startX;
    float startY;
    float startLeft;
    float startTop;
    float startW;
    float startH;
    float startSize;
    final FrameLayout inspector;
    final TextView selectedLabel;
    final TextView sizeLabel;
    final SeekBar sizeSlider;
    final TextView opacityLabel;
    final SeekBar opacitySlider;
    final Button panelToggle;
    /**
     * Set while refresh pushes values into the sliders, so the change listeners ignore those
     * writes.
     */
    boolean updating;
    /**
     * Which corner is being pulled during a resize: -1 for left or top, +1 for right or bottom.
     */
    int cornerX = 1;
    int cornerY = 1;
    /**
     * Gamepad cursor position in virtual units, moved by the stick through cursorTick and by the
     * d-pad in key.
     */
    float cursorX = 800;
    float cursorY = 450;
    /**
     * Dead-zoned stick deflection in -1..1, written by motion and read by cursorTick.
     */
    float axisX;
    float axisY;
    long lastTime;
    boolean controllerCursor;
    boolean cameraJumpHeld;
    /**
     * Bit mask of cues: bit 1 marks control 6, bit 2 marks controls 3 and 4.
     */
    int bloodlustMoves;
    /**
     * Ends a camera-jump tap; publishKey then reports space up unless control 6 is still held.
     */
    final Runnable finishCameraJump = () -> {
        cameraJumpHeld = false;
        publishKey(KeyEvent.KEYCODE_SPACE);
    };
    /**
     * Key codes currently reported down to the host; add and remove on this set keep every down
     * paired with exactly one up.
     */
    final HashSet<Integer> publishedKeys = new HashSet<>();
    /**
     * The single finger the editor follows; other fingers are ignored until it lifts.
     */
    int editPointer = MotionEvent.INVALID_POINTER_ID;
    /**
     * Moves the cursor at 650 units per second times the axis value, with dt capped at 0.05 s so a
     * stall moves it at most 32.5 units. For example, axis 1 over a 16 ms frame moves 10.4 units.
     * It reposts itself only while an axis is nonzero, and stops once editing ends.
     */
    final Runnable cursorTick = new Runnable() {
        public void run() {
            if (!editing) return;
            long now = SystemClock.uptimeMillis();
            float dt = Math.min(.05f, (now - lastTime) / 1000f);
            lastTime = now;
            cursorX = RuneTouchLayout.clamp(cursorX + axisX * 650f * dt, 0, vw());
            cursorY = RuneTouchLayout.clamp(cursorY + axisY * 650f * dt, 0, vh());
            drag(cursorX, cursorY);
            invalidate();
            if (axisX != 0 || axisY != 0) postOnAnimation(this);
        }
    };

    RuneTouchView(Context c, SharedPreferences p, Host h) {
        super(c);
        prefs = p;
        host = h;
        saved = layout = RuneTouchLayout.load(p);
        // Splitting sends each finger to the control it landed on, so a stick and several key
        // controls can be held at the same time.
        setMotionEventSplittingEnabled(true);
        // Lets a child draw outside its own bounds, which the inspector does when arrange scales
        // it by a unit() above 1.
        setClipChildren(false);
        setFocusableInTouchMode(true);
        setDefaultFocusHighlightEnabled(false);
        // Control 9 is added first so it is lowest in z-order; controls over it get the touches
        // where they overlap.
        buttons[RuneTouchLayout.LOOK] = new Control(c, RuneTouchLayout.LOOK);
        addView(buttons[RuneTouchLayout.LOOK]);
        for (int i = 0; i < RuneTouchLayout.COUNT; i++)
            if (i != RuneTouchLayout.LOOK) {
                buttons[i] = new Control(c, i);
                addView(buttons[i]);
            }
        inspector = new FrameLayout(c);
        inspector.setBackground(new RuneMenuView.Iron(false, true));
        // The inspector and its children keep a fixed 540 by 354 design size; arrange scales the
        // whole panel by unit() instead of resizing its children.
        addView(inspector, new LayoutParams(540, 354));
        text("Edit touch controls", 18, 8, 504, 40, 27);
        text("Drag to move · pull a corner to resize", 18, 47, 504, 30, 18);
        selectedLabel = text("", 18, 83, 504, 32, 22);
        sizeLabel = text("", 22, 122, 150, 34, 20);
        sizeSlider = slider("Selected control size", 168, 120, 346, 50, 150);
        opacityLabel = text("", 22, 172, 150, 34, 20);
        opacitySlider = slider("Selected control opacity",
                168, 170, 346, 50, 80);
        sizeSlider.setOnSeekBarChangeListener(listener(true));
        opacitySlider.setOnSeekBarChangeListener(listener(false));
        button("Reset layout", 18, 229, 170, 48,
                () -> {
                    layout = new RuneTouchLayout();
                    refresh();
                });
        button("Cancel", 196, 229, 150, 48, () -> finish(false));
        button("Done", 354, 229, 168, 48, () -> finish(true));
        // Adding 12 before subtracting keeps the value positive, so 0 wraps to 11.
        button("‹ Control", 18, 291, 170, 44, () ->
                select((selected + RuneTouchLayout.COUNT - 1) % RuneTouchLayout.COUNT));
        button("Control ›", 196, 291, 170, 44, () ->
                select((selected + 1) % RuneTouchLayout.COUNT));
        // Shown only while the inspector is hidden, to bring it back.
        panelToggle = new Button(c);
        panelToggle.setText("Show editor");
        panelToggle.setAllCaps(false);
        panelToggle.setPadding(0, 0, 0, 0);
        panelToggle.setMinHeight(0);
        panelToggle.setMinimumHeight(0);
        panelToggle.setIncludeFontPadding(false);
        panelToggle.setTextColor(IVORY);
        panelToggle.setBackground(new RuneMenuView.Iron(false, true));
        panelToggle.setOnClickListener(v -> {
            inspector.setVisibility(VISIBLE);
            panelToggle.setVisibility(GONE);
        });
        addView(panelToggle);
        panelToggle.setVisibility(GONE);
        inspector.setVisibility(GONE);
        button("Hide", 374, 291, 148, 44, () -> {
            inspector.setVisibility(GONE);
            panelToggle.setVisibility(VISIBLE);
        });
        // Any size change alters unit(), vw() and vh(), so every control must be placed again.
        addOnLayoutChangeListener((v, a, b, c2, d, e, f, g, h2) -> arrange());
        refresh();
    }

    /**
     * Recomputes from scratch whether the code should be down: held by any Control using it, or
     * space during a camera jump. The host hears only changes. For example, if control 6 still
     * holds space when finishCameraJump runs, space stays down until control 6 releases.
     */
    void publishKey(int code) {
        if (code == 0) return;
        boolean down = code == KeyEvent.KEYCODE_SPACE && cameraJumpHeld;
        for (Control button : buttons)
            if (button != null && button.keyHeld && CODES[button.id] == code)
                down = true;
        if (down) {
            if (publishedKeys.add(code)) host.touchKey(code, true);
        } else if (publishedKeys.remove(code)) {
            host.touchKey(code, false);
        }
    }

    /**
     * Sends a short space press; a repeat call within 80 ms restarts the timer, so space stays
     * down until 80 ms after the last call.
     */
    void cameraJump() {
        if (editing || !shown) return;
        cameraJumpHeld = true;
        publishKey(KeyEvent.KEYCODE_SPACE);
        removeCallbacks(finishCameraJump);
        postDelayed(finishCameraJump, 80L);
    }

    void setBloodlustMoves(int moves) {
        // OR of old and new bits, so a cue turning on or off both repaint. For example, old 1 and
        // new 2 give 3, which repaints controls 6, 3 and 4.
        int changed = bloodlustMoves | moves;
        bloodlustMoves = moves;
        if ((changed & 1) != 0)
            buttons[RuneTouchLayout.JUMP].invalidate();
        if ((changed & 2) != 0) {
            buttons[RuneTouchLayout.BLOCK].invalidate();
            buttons[RuneTouchLayout.ATTACK].invalidate();
        }
    }

    /**
     * && binds tighter than ||, so this reads: not editing, shown, and either id 6 with bit 1 or
     * id 3 or 4 with bit 2.
     */
    boolean bloodlustCue(int id) {
        return !editing && shown && (id == RuneTouchLayout.JUMP && (bloodlustMoves & 1) != 0
                || (id == RuneTouchLayout.BLOCK || id == RuneTouchLayout.ATTACK)
                && (bloodlustMoves & 2) != 0);
    }

    /**
     * Sizes and positions are in inspector design pixels; the scale set in arrange adapts them to
     * the screen.
     */
    TextView text(String s, int x, int y, int w, int h, int size) {
        TextView v = new TextView(getContext());
        v.setText(s);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        v.setTextColor(IVORY);
        v.setTypeface(RuneMenuView.BODY_FONT);
        v.setGravity(Gravity.CENTER);
        place(inspector, v, x, y, w, h);
        return v;
    }

    void place(FrameLayout p, android.view.View v,
               int x, int y, int w, int h) {
        LayoutParams l = new LayoutParams(w, h);
        l.leftMargin = x;
        l.topMargin = y;
        p.addView(v, l);
    }

    Button button(String s, int x, int y, int w, int h,
                  Runnable action) {
        Button b = new Button(getContext());
        b.setText(s);
        b.setAllCaps(false);
        b.setTextColor(IVORY);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        b.setPadding(2, 0, 2, 0);
        b.setBackground(new RuneMenuView.Iron(false, false));
        b.setOnClickListener(v -> action.run());
        place(inspector, b, x, y, w, h);
        return b;
    }

    SeekBar slider(String description, int x, int y, int w, int h, int max) {
        SeekBar s = new SeekBar(getContext());
        s.setMax(max);
        s.setContentDescription(description);
        s.setProgressTintList(ColorStateList.valueOf(GOLD));
        s.setThumbTintList(ColorStateList.valueOf(GOLD));
        place(inspector, s, x, y, w, h);
        return s;
    }

    /**
     * Progress is offset from the stored value: size progress 0..150 maps to 0.5..2.0, and opacity
     * 0..80 maps to 0.2..1.0. For example, progress 50 on the size slider gives size 1.0.
     */
    SeekBar.OnSeekBarChangeListener listener(boolean size) {
        return new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress,
                                          boolean user) {
                if (!user || updating) return;
                if (size) layout.items[selected].size = (progress + 50) / 100f;
                else layout.items[selected].opacity = (progress + 20) / 100f;
                refresh();
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {
            }
        };
    }

    /**
     * Pixels per virtual unit, the smaller of width/1600 and height/1080, floored at 0.1 so vw and
     * vh never divide by zero. For example, a 2400x1080 view gives min(1.5, 1.0) = 1, so vw = 2400
     * and vh = 1080.
     */
    float unit() {
        return Math.max(.1f, Math.min(getWidth() / 1600f,
                getHeight() / 1080f));
    }

    float vh() {
        return getHeight() / unit();
    }

    float vw() {
        return getWidth() / unit();
    }

    void arrange() {
        // Before the first layout the size is 0, and nothing can be placed yet.
        if (getWidth() == 0 || getHeight() == 0) return;
        float u = unit();
        for (int i = 0; i < RuneTouchLayout.COUNT; i++) {
            // Each control's pixel box is its base WIDTH/HEIGHT times the layout scale times
            // unit(), with the margins converted from virtual left and top.
            float s = layout.scale(i, vw(), vh());
            LayoutParams l = new LayoutParams(
                    Math.round(RuneTouchLayout.WIDTH[i] * s * u),
                    Math.round(RuneTouchLayout.HEIGHT[i] * s * u));
            l.leftMargin = Math.round(layout.left(i, vw(), vh()) * u);
            l.topMargin = Math.round(layout.top(i, vw(), vh()) * u);
            buttons[i].setLayoutParams(l);
            buttons[i].invalidate();
        }
        // With the pivot at the origin, scaling grows the panel right and down from its
        // translation. The translation centres the scaled 540-unit width and puts the panel 100
        // units down.
        inspector.setPivotX(0);
        inspector.setPivotY(0);
        inspector.setScaleX(u);
        inspector.setScaleY(u);
        inspector.setTranslationX((getWidth() - 540f * u) / 2f);
        inspector.setTranslationY(100f * u);
        LayoutParams l = new LayoutParams(
                Math.round(190f * u), Math.round(52f * u));
        l.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        l.topMargin = Math.round(140f * u);
        panelToggle.setLayoutParams(l);
        panelToggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * u);
    }

    /**
     * Hiding the overlay releases held controls first, and losing the kick releases the Kick
     * control, so the host gets the key-ups and zero stick values before the controls stop taking
     * touches.
     */
    void configure(boolean overlay, boolean kickAvailable) {
        if (shown && !overlay) release();
        if (kick && !kickAvailable) buttons[RuneTouchLayout.KICK].release();
        shown = overlay;
        kick = kickAvailable;
        refresh();
    }

    /**
     * Changes the saved layout for every control except 1 and persists it; while editing, the
     * working copy keeps its own opacities.
     */
    void globalOpacity(float value) {
        for (int i = 0; i < RuneTouchLayout.COUNT; i++)
            if (i != RuneTouchLayout.MENU) saved.items[i].opacity = value;
        saved.save(prefs);
        if (!editing) layout = saved;
        refresh();
    }

    void refresh() {
        updating = true;
        // Slider positions are the inverse of the listener mapping; updating keeps those writes
        // from echoing back.
        selectedLabel.setText("Selected: " + RuneTouchLayout.NAMES[selected]);
        sizeLabel.setText("Size  " + Math.round(layout.items[selected].size * 100) + "%");
        opacityLabel.setText("Opacity  " + Math.round(layout.items[selected].opacity * 100) + "%");
        sizeSlider.setProgress(Math.round(layout.items[selected].size * 100) - 50);
        opacitySlider.setProgress(Math.round(layout.items[selected].opacity * 100) - 20);
        updating = false;
        for (int i = 0; i < RuneTouchLayout.COUNT; i++) {
            // The menu control 1 stays visible even when the overlay is hidden; all controls show
            // in the editor.
            buttons[i].setVisibility(editing || shown
                    || i == RuneTouchLayout.MENU ? VISIBLE : GONE);
            // Control 5 is disabled and dimmed while kicking is unavailable,
            // except in the editor.
            buttons[i].setEnabled(editing || i != RuneTouchLayout.KICK || kick);
            // The editor draws every control at full opacity so faint ones can still be found.
            buttons[i].setAlpha(editing ? 1f
                    : layout.items[i].opacity * (i == RuneTouchLayout.KICK && !kick
                    ? .4f : 1f));
        }
        arrange();
        invalidate();
    }

    /**
     * Releases first because Controls ignore touches while editing, so a key held now would never
     * get its up. Edits go to a copy, which leaves saved untouched for Cancel.
     */
    void begin() {
        release();
        layout = saved.copy();
        editing = true;
        grabbing = false;
        controllerCursor = false;
        inspector.setVisibility(VISIBLE);
        panelToggle.setVisibility(GONE);
        setVisibility(VISIBLE);
        select(RuneTouchLayout.ATTACK);
        requestFocus();
    }

    /**
     * Done stores a copy as saved, so the two objects never share state; after either path, layout
     * points back at saved.
     */
    void finish(boolean keep) {
        release();
        if (keep) {
            saved = layout.copy();
            saved.save(prefs);
        }
        layout = saved;
        editing = false;
        inspector.setVisibility(GONE);
        panelToggle.setVisibility(GONE);
        refresh();
        host.closeTouchEditor();
    }

    void select(int index) {
        selected = index;
        refresh();
    }

    /**
     * The camera hold is cleared before the controls release, so the final publishKey for space
     * can report it up. Stopping the tick and zeroing the axes halts any cursor motion.
     */
    void release() {
        removeCallbacks(finishCameraJump);
        cameraJumpHeld = false;
        for (Control button : buttons)
            if (button != null) button.release();
        publishKey(KeyEvent.KEYCODE_SPACE);
        axisX = axisY = 0;
        grabbing = false;
        removeCallbacks(cursorTick);
    }

    /**
     * Takes virtual-unit coordinates. A resize starts only when the point is within 22 units of
     * both a vertical and a horizontal edge of the selected control, that is, near one of its
     * corners. Otherwise the controls are searched from 11 down with the look area last, so it is
     * chosen only when nothing else contains the point. Returns false if nothing was hit.
     */
    boolean pick(float x, float y) {
        Control c = buttons[selected];
        float u = unit();
        float l = c.getLeft() / u, t = c.getTop() / u;
        float r = c.getRight() / u, b = c.getBottom() / u;
        float threshold = 22;
        resizing = (Math.abs(x - l) < threshold || Math.abs(x - r) < threshold)
                && (Math.abs(y - t) < threshold || Math.abs(y - b) < threshold);
        if (!resizing) {
            int picked = -1;
            for (int i = 11; i >= 0; i--)
                if (i != RuneTouchLayout.LOOK
                        && buttons[i].getLeft() / u <= x
                        && buttons[i].getRight() / u >= x
                        && buttons[i].getTop() / u <= y
                        && buttons[i].getBottom() / u >= y) {
                    picked = i;
                    break;
                }
            Control lookArea = buttons[RuneTouchLayout.LOOK];
            if (picked < 0 && lookArea.getLeft() / u <= x && lookArea.getRight() / u >= x
                    && lookArea.getTop() / u <= y && lookArea.getBottom() / u >= y)
                picked = RuneTouchLayout.LOOK;
            if (picked < 0) return false;
            select(picked);
        } else {
            // The nearer edge on each axis decides which corner is pulled.
            cornerX = Math.abs(x - l) < Math.abs(x - r) ? -1 : 1;
            cornerY = Math.abs(y - t) < Math.abs(y - b) ? -1 : 1;
        }
        // select may have changed the selection, so the snapshot is taken from the newly selected
        // control.
        c = buttons[selected];
        startX = x;
        startY = y;
        startLeft = c.getLeft() / u;
        startTop = c.getTop() / u;
        startW = c.getWidth() / u;
        startH = c.getHeight() / u;
        startSize = layout.items[selected].size;
        grabbing = true;
        return true;
    }

    /**
     * In a resize, the drag is projected onto the control's diagonal (width, height), signed by
     * the corner, and divided by the squared diagonal. A drag of exactly one base diagonal adds
     * 1.0 to size. For example, with a 100x100 base at the bottom-right corner, a drag of +50,+50
     * gives (5000+5000)/20000 = 0.5. For left or top corners, the origin shifts by the old size
     * minus the new, so the opposite edge stays put.
     */
    void drag(float x, float y) {
        if (!grabbing) return;
        if (resizing) {
            float width = RuneTouchLayout.WIDTH[selected];
            float height = RuneTouchLayout.HEIGHT[selected];
            float growth = ((x - startX) * cornerX * width +
                    (y - startY) * cornerY * height) /
                    (width * width + height * height);
            layout.items[selected].size = RuneTouchLayout.clamp(
                    startSize + growth, .5f, 2f);
            float s = layout.scale(selected, vw(), vh());
            layout.move(selected,
                    startLeft + (cornerX < 0 ? startW - width * s : 0),
                    startTop + (cornerY < 0 ? startH - height * s : 0),
                    vw(), vh());
        } else {
            layout.move(selected, startLeft + x - startX,
                    startTop + y - startY, vw(), vh());
        }
        refresh();
    }

    /**
     * In the editor, a down outside the inspector and its toggle is taken from the controls, so
     * the rest of that gesture comes to this view's onTouchEvent. The inspector's hit box uses its
     * translation and scaled size, because its layout bounds stay at the unscaled 540 by 354.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!editing) return false;
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
        float x = e.getX(), y = e.getY();
        boolean insideInspector = inspector.getVisibility() == VISIBLE
                && x >= inspector.getTranslationX()
                && x <= inspector.getTranslationX() + 540f * unit()
                && y >= inspector.getTranslationY()
                && y <= inspector.getTranslationY() + 354f * unit();
        boolean insidePanelToggle = panelToggle.getVisibility() == VISIBLE
                && x >= panelToggle.getLeft() && x <= panelToggle.getRight()
                && y >= panelToggle.getTop() && y <= panelToggle.getBottom();
        return !insideInspector && !insidePanelToggle;
    }

    /**
     * Returns true in the editor so the whole gesture stays here; coordinates are divided by
     * unit() into virtual units.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!editing) return false;
        controllerCursor = false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                editPointer = e.getPointerId(0);
                pick(e.getX() / unit(), e.getY() / unit());
                break;
            case MotionEvent.ACTION_MOVE:
                int index = e.findPointerIndex(editPointer);
                if (index >= 0)
                    drag(e.getX(index) / unit(), e.getY(index) / unit());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When the lifted finger is the tracked one, this falls through into the up case
                // and ends the grab.
                if (e.getPointerId(e.getActionIndex()) != editPointer) break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                grabbing = false;
                editPointer = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Dims the game and draws a 50-unit grid behind the controls; the cursor ring is drawn
        // after them, and only while the last input came from a controller.
        if (editing) {
            canvas.drawColor(0x44000000);
            Paint guide = new Paint();
            guide.setColor(0x12D3AF70);
            float spacing = unit() * 50f;
            for (float x = 0; x < getWidth(); x += spacing)
                canvas.drawLine(x, 0, x, getHeight(), guide);
            for (float y = 0; y < getHeight(); y += spacing)
                canvas.drawLine(0, y, getWidth(), y, guide);
        }
        super.dispatchDraw(canvas);
        if (editing && controllerCursor) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            ring.setColor(IVORY);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(unit() * 2f);
            canvas.drawCircle(cursorX * unit(), cursorY * unit(),
                    unit() * 10f, ring);
        }
    }

    /**
     * Returns true for every key, so the editor consumes all of them. A or thumb-left clicks the
     * inspector at the cursor, otherwise it picks; releasing ends the grab. D-pad steps are 12
     * units and act on repeats too, since only down is checked.
     */
    boolean key(KeyEvent e) {
        int k = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        if (k == KeyEvent.KEYCODE_BUTTON_A || k == KeyEvent.KEYCODE_BUTTON_THUMBL) {
            controllerCursor = true;
            if (down && e.getRepeatCount() == 0) {
                float touchX = cursorX * unit(), touchY = cursorY * unit();
                if (!clickPanel(touchX, touchY)) pick(cursorX, cursorY);
            } else if (!down) grabbing = false;
            return true;
        }
        if (k == KeyEvent.KEYCODE_BUTTON_B || k == KeyEvent.KEYCODE_ESCAPE
                || k == KeyEvent.KEYCODE_BACK) {
            if (down && e.getRepeatCount() == 0) finish(false);
            return true;
        }
        if (k == KeyEvent.KEYCODE_BUTTON_START) {
            if (down && e.getRepeatCount() == 0) finish(true);
            return true;
        }
        if (k == KeyEvent.KEYCODE_BUTTON_L1 || k == KeyEvent.KEYCODE_BUTTON_R1) {
            if (down) select((selected
                    + (k == KeyEvent.KEYCODE_BUTTON_L1 ? 11 : 1))
                    % RuneTouchLayout.COUNT);
            return true;
        }
        int dpadX = k == KeyEvent.KEYCODE_DPAD_LEFT ? -12
                : k == KeyEvent.KEYCODE_DPAD_RIGHT ? 12 : 0;
        int dpadY = k == KeyEvent.KEYCODE_DPAD_UP ? -12
                : k == KeyEvent.KEYCODE_DPAD_DOWN ? 12 : 0;
        if (dpadX != 0 || dpadY != 0) {
            controllerCursor = true;
            if (down) {
                cursorX = RuneTouchLayout.clamp(cursorX + dpadX, 0, vw());
                cursorY = RuneTouchLayout.clamp(cursorY + dpadY, 0, vh());
                drag(cursorX, cursorY);
                invalidate();
            }
        }
        return true;
    }

    /**
     * Takes pixel coordinates and maps them into the inspector's unscaled design space to hit its
     * children. A slider click sets the value from the horizontal ratio, using the same ranges as
     * the listener; for example, 40% along the size slider gives 0.5 + 0.4 * 1.5 = 1.1. Any point
     * inside the panel returns true, so nothing behind it gets picked.
     */
    boolean clickPanel(float tx, float ty) {
        if (panelToggle.getVisibility() == VISIBLE && tx >= panelToggle.getLeft()
                && tx <= panelToggle.getRight() && ty >= panelToggle.getTop()
                && ty <= panelToggle.getBottom()) {
            panelToggle.performClick();
            return true;
        }
        if (inspector.getVisibility() != VISIBLE) return false;
        float x = (tx - inspector.getTranslationX()) / unit();
        float y = (ty - inspector.getTranslationY()) / unit();
        if (x < 0 || x > 540 || y < 0 || y > 354) return false;
        for (int i = 0; i < inspector.getChildCount(); i++) {
            View v = inspector.getChildAt(i);
            if (x >= v.getLeft() && x <= v.getRight()
                    && y >= v.getTop() && y <= v.getBottom()) {
                if (v instanceof Button) v.performClick();
                else if (v instanceof SeekBar) {
                    float ratio = RuneTouchLayout.clamp(
                            (x - v.getLeft()) / v.getWidth(), 0, 1);
                    if (v == sizeSlider)
                        layout.items[selected].size = .5f + ratio * 1.5f;
                    else
                        layout.items[selected].opacity = .2f + ratio * .8f;
                    refresh();
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Stores the stick and restarts the tick from now, so the first dt covers only time since this
     * event.
     */
    boolean motion(MotionEvent e) {
        controllerCursor = true;
        axisX = dead(e.getAxisValue(MotionEvent.AXIS_X));
        axisY = dead(e.getAxisValue(MotionEvent.AXIS_Y));
        lastTime = SystemClock.uptimeMillis();
        removeCallbacks(cursorTick);
        postOnAnimation(cursorTick);
        return true;
    }

    /**
     * Zeroes values under 0.18 and rescales the rest so the output rises from 0 at the threshold
     * to 1 at full deflection. For example, 0.59 gives 0.41 / 0.82 = 0.5.
     */
    static float dead(float v) {
        return Math.abs(v) < .18f ? 0
                : Math.signum(v) * (Math.abs(v) - .18f) / .82f;
    }

    /**
     * One on-screen control whose id picks its behaviour: 0 and 10 are sticks, 1 is the menu, 9 is
     * the look area, and the others hold a key from CODES.
     */
    final class Control extends Button {
        final int id;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path path = new Path();
        /**
         * Every finger now on this control; owner is the one that drives the stick or look deltas,
         * and the key is released only when the set empties.
         */
        final HashSet<Integer> pointers = new HashSet<>();
        int owner = MotionEvent.INVALID_POINTER_ID;
        float lastX, lastY, stickX, stickY;
        boolean keyHeld;
        /**
         * State for a double tap on the centre of a stick; lastTapUp of 0 means no first tap is
         * pending.
         */
        boolean centerTap;
        long tapDownAt, lastTapUp;
        float tapX, tapY;

        Control(Context c, int id) {
            super(c);
            this.id = id;
            setText(RuneTouchLayout.NAMES[id]);
            setAllCaps(false);
            setContentDescription(RuneTouchLayout.NAMES[id]);
            setBackgroundColor(0);
            setPadding(0, 0, 0, 0);
            setMinWidth(0);
            setMinimumWidth(0);
            setMinHeight(0);
            setMinimumHeight(0);
            setStateListAnimator(null);
            setFocusable(false);
            setOnClickListener(v -> {
                if (id == RuneTouchLayout.MENU && !editing) host.touchMenu();
            });
        }

        /**
         * True within 18% of the smaller side from the centre; a 200x200 control gives a 36-pixel
         * radius.
         */
        boolean center(float x, float y) {
            return Math.hypot(x - getWidth() * .5f, y - getHeight() * .5f)
                    <= Math.min(getWidth(), getHeight()) * .18f;
        }

        void beginTap(MotionEvent event, float x, float y) {
            centerTap = center(x, y);
            tapDownAt = event.getEventTime();
            tapX = x;
            tapY = y;
            if (!centerTap) lastTapUp = 0;
        }

        /**
         * Cancels the pending tap once the finger leaves the centre or moves farther than the
         * larger of the system touch slop and 3.5% of the smaller side.
         */
        void moveTap(float x, float y) {
            float slop = Math.max(ViewConfiguration.get(getContext())
                            .getScaledTouchSlop(),
                    Math.min(getWidth(), getHeight()) * .035f);
            if (!center(x, y) || Math.hypot(x - tapX, y - tapY) > slop) {
                centerTap = false;
                lastTapUp = 0;
            }
        }

        /**
         * A click is a centre tap of at most 220 ms. A second click whose down comes within the
         * double-tap timeout after the first click's up fires the action and resets, so a third
         * tap starts a new pair. Id 10 triggers cameraJump, and id 0 calls
         * MainActivity.nativeMenuSetting(33, 1).
         */
        void endTap(MotionEvent event, float x, float y) {
            moveTap(x, y);
            long now = event.getEventTime();
            boolean click = centerTap && now - tapDownAt <= 220;
            if (!click) {
                lastTapUp = 0;
            } else if (lastTapUp > 0 && tapDownAt >= lastTapUp
                    && tapDownAt - lastTapUp <= ViewConfiguration
                    .getDoubleTapTimeout()) {
                lastTapUp = 0;
                if (id == RuneTouchLayout.CAMERA)
                    RuneTouchView.this.cameraJump();
                else if (id == RuneTouchLayout.MOVE)
                    MainActivity.nativeMenuSetting(33, 1);
            } else {
                lastTapUp = now;
            }
            centerTap = false;
        }

        /**
         * Goes through publishKey so controls sharing a code, and the camera jump, combine into
         * one state.
         */
        void setKey(boolean down) {
            keyHeld = down;
            publishKey(RuneTouchView.CODES[id]);
        }

        void release() {
            setKey(false);
            centerTap = false;
            lastTapUp = 0;
            // Sends a zero vector only if a finger owned the stick, so idle sticks send nothing.
            if (owner != MotionEvent.INVALID_POINTER_ID) {
                if (id == RuneTouchLayout.MOVE) host.touchMove(0, 0);
                else if (id == RuneTouchLayout.CAMERA)
                    host.touchCamera(0, 0);
            }
            pointers.clear();
            owner = MotionEvent.INVALID_POINTER_ID;
            stickX = stickY = 0;
            setPressed(false);
            invalidate();
        }

        /**
         * Radius is 36% of the smaller side; the offset is normalised and clipped to the unit
         * circle. A 12% dead zone then rescales the sent length to (value - .12) / .88. For
         * example, a value of 0.56 gives an amount of 0.44 / (0.56 * 0.88) ≈ 0.893, so the length
         * sent is 0.5. Y is negated so up is positive, while stickX/Y keep screen direction for
         * drawing.
         */
        void stick(float x, float y) {
            float radius = Math.min(getWidth(), getHeight()) * .36f;
            float dx = (x - getWidth() / 2) / radius;
            float dy = (y - getHeight() / 2) / radius;
            float dist = (float) Math.hypot(dx, dy);
            if (dist > 1) {
                dx /= dist;
                dy /= dist;
            }
            stickX = dx;
            stickY = dy;
            float value = (float) Math.hypot(dx, dy);
            float amount = value <= .12f ? 0 : (value - .12f) / (value * .88f);
            if (id == RuneTouchLayout.MOVE)
                host.touchMove(dx * amount, -dy * amount);
            else
                host.touchCamera(dx * amount, -dy * amount);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // In the editor, touches belong to the parent; while the overlay is hidden, only the
            // menu control reacts.
            if (editing) return false;
            if (!isEnabled() || !shown && id != RuneTouchLayout.MENU)
                return false;
            int action = e.getActionMasked();
            int index = e.getActionIndex();
            int pointerId = e.getPointerId(index);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    boolean first = pointers.isEmpty();
                    pointers.add(pointerId);
                    setPressed(true);
                    // The first finger becomes owner; a further finger on a stick cancels any tap
                    // in progress.
                    if (first) {
                        owner = pointerId;
                        lastX = e.getX(index);
                        lastY = e.getY(index);
                        if (id == RuneTouchLayout.MOVE || id == RuneTouchLayout.CAMERA)
                            beginTap(e, lastX, lastY);
                        if (id == RuneTouchLayout.MOVE || id == RuneTouchLayout.CAMERA)
                            stick(lastX, lastY);
                        else setKey(true);
                    } else if (id == RuneTouchLayout.MOVE || id == RuneTouchLayout.CAMERA) {
                        centerTap = false;
                        lastTapUp = 0;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only the owner finger moves the stick or produces look deltas; look sends
                    // the pixel change since the previous event.
                    index = e.findPointerIndex(owner);
                    if (index >= 0) {
                        float nx = e.getX(index), ny = e.getY(index);
                        if (id == RuneTouchLayout.MOVE || id == RuneTouchLayout.CAMERA)
                            moveTap(nx, ny);
                        if (id == RuneTouchLayout.MOVE || id == RuneTouchLayout.CAMERA)
                            stick(nx, ny);
                        else if (id == RuneTouchLayout.LOOK)
                            host.touchLook(nx - lastX, ny - lastY);
                        lastX = nx;
                        lastY = ny;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    release();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // A tap can end only when this is the last finger on the control.
                    if ((id == RuneTouchLayout.MOVE || id == RuneTouchLayout.CAMERA) && pointers.size() == 1)
                        endTap(e, e.getX(index), e.getY(index));
                    pointers.remove(pointerId);
                    if (pointers.isEmpty()) {
                        // The menu click fires only on an ACTION_UP, after pressed state has been
                        // cleared.
                        boolean click = id == RuneTouchLayout.MENU
                                && action == MotionEvent.ACTION_UP;
                        setKey(false);
                        if (id == RuneTouchLayout.MOVE) host.touchMove(0, 0);
                        else if (id == RuneTouchLayout.CAMERA)
                            host.touchCamera(0, 0);
                        owner = MotionEvent.INVALID_POINTER_ID;
                        stickX = stickY = 0;
                        setPressed(false);
                        if (click) performClick();
                    } else if (owner == pointerId) {
                        owner = pointers.iterator().next();
                        index = e.findPointerIndex(owner);
                        lastX = e.getX(index);
                        lastY = e.getY(index);
                        if (id == RuneTouchLayout.MOVE || id == RuneTouchLayout.CAMERA)
                            stick(lastX, lastY);
                    }
                    break;
            }
            invalidate();
            return true;
        }

        /**
         * Draws a polyline through the given x, y pairs using the shared paint.
         */
        void line(Canvas c, float... v) {
            path.reset();
            path.moveTo(v[0], v[1]);
            for (int i = 2; i < v.length; i += 2) path.lineTo(v[i], v[i + 1]);
            c.drawPath(path, p);
        }

        void icon(Canvas c) {
            RuneControlIcons.draw(c, id, p, path);
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // The look area draws nothing outside the editor.
            if (id == RuneTouchLayout.LOOK) {
                if (!editing) return;
                p.setColor(0x18D3AF70);
                p.setStyle(Paint.Style.FILL);
                c.drawRect(0, 0, w, h, p);
                label(c, "Look area", w / 2, h / 2, unit() * 22f);
            } else {
                path.reset();
                if (id == RuneTouchLayout.MENU)
                    path.addRoundRect(2, 2, w - 2, h - 2,
                            unit() * 7f, unit() * 7f, Path.Direction.CW);
                else path.addCircle(w / 2, h / 2,
                        Math.min(w, h) / 2 - 2, Path.Direction.CW);
                p.setStyle(Paint.Style.FILL);
                boolean cue = bloodlustCue(id);
                // A sine with an 1100 ms period, mapped into 0..1; it advances only when the
                // control is redrawn.
                float pulse = cue ? .5f + .5f * (float) Math.sin(
                        SystemClock.uptimeMillis() * Math.PI * 2 / 1100) : 0;
                p.setColor(cue ? Color.argb(220, 75 + (int) (pulse * 65),
                        46 + (int) (pulse * 35), 12)
                        : isPressed() ? 0xE0473821 : 0xD0181B1C);
                c.drawPath(path, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(unit() * 1.7f);
                p.setColor(cue ? Color.rgb(255, 165 + (int) (pulse * 55), 38)
                        : isPressed() ? 0xFFFFD58B : GOLD);
                c.drawPath(path, p);
                // Clips to the control's shape, so the thumb, icon and labels never spill past its
                // outline.
                c.save();
                c.clipPath(path);
                if (id == RuneTouchLayout.MOVE || id == RuneTouchLayout.CAMERA) {
                    p.setStrokeWidth(unit() * 2f);
                    p.setColor(GOLD);
                    float r = w * .16f;
                    // The thumb moves up to 22% of the control size per unit of stick deflection.
                    if (isPressed())
                        c.drawCircle(w / 2 + stickX * w * .22f,
                                h / 2 + stickY * h * .22f, r, p);
                    label(c, id == RuneTouchLayout.MOVE ? "Move" : "Look", w / 2, h * .55f, h * .12f);
                } else if (id == RuneTouchLayout.MENU) {
                    p.setStrokeWidth(unit() * 2f);
                    line(c, w * .17f, h * .32f, w * .34f, h * .32f);
                    line(c, w * .17f, h * .50f, w * .34f, h * .50f);
                    line(c, w * .17f, h * .68f, w * .34f, h * .68f);
                    label(c, "Menu", w * .64f, h * .65f, h * .37f);
                } else {
                    c.save();
                    c.translate(w / 2, h * .37f);
                    // Icons are drawn in a fixed design space and scaled to the smaller side,
                    // centred at 37% of the height.
                    float scale = Math.min(w, h) * .0085f;
                    c.scale(scale, scale);
                    icon(c);
                    c.restore();
                    float labelSize = h * (cue ? .13f : .16f);
                    String top;
                    if (id == RuneTouchLayout.DIVE || id == RuneTouchLayout.POWER) {
                        top = id == RuneTouchLayout.DIVE ? "Crouch /" : "Rune";
                        labelSize = h * .14f;
                        label(c, top, w / 2, h * .69f, labelSize);
                        top = id == RuneTouchLayout.DIVE ? "Dive" : "Power";
                        label(c, top, w / 2, h * .84f, labelSize);
                    } else {
                        top = cue ? (id == RuneTouchLayout.JUMP ? "Leap · 2×"
                                : id == RuneTouchLayout.BLOCK ? "Hold Block" : "+ Attack")
                                : RuneTouchLayout.NAMES[id];
                        label(c, top, w / 2, h * .77f, labelSize);
                    }
                }
                c.restore();
            }
            // Dashed outlines mark every control in the editor; the selected one is brighter and
            // gets corner handles 14 units square, near the 22-unit band that pick accepts for
            // resizing.
            if (editing) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(unit() * 1.5f);
                p.setColor(selected == id ? 0xFFFFD27C : GOLD);
                p.setPathEffect(new DashPathEffect(new float[]{
                        unit() * 7f, unit() * 5f}, 0));
                c.drawRect(3, 3, w - 3, h - 3, p);
                p.setPathEffect(null);
                if (selected == id) {
                    p.setStyle(Paint.Style.FILL);
                    float hs = unit() * 7f;
                    for (float px : new float[]{hs, w - hs})
                        for (float py : new float[]{hs, h - hs})
                            c.drawRect(px - hs, py - hs, px + hs, py + hs, p);
                }
            }
        }

        /**
         * Shrinks text to fit 74% of the control width. For example, on a 200-pixel control the
         * limit is 148, so text measuring 185 at size 20 is drawn at 16.
         */
        void label(Canvas c, String text, float x, float y, float size) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(IVORY);
            p.setTypeface(RuneMenuView.BODY_FONT);
            p.setTextSize(size);
            float width = p.measureText(text);
            float max = getWidth() * .74f;
            if (width > max) p.setTextSize(size * max / width);
            p.setTextAlign(Paint.Align.CENTER);
            c.drawText(text, x, y, p);
        }
    }
}
