/*
 * Holds position, size and opacity for twelve touch controls and turns them into pixel rectangles
 * for a given screen. Positions are stored as fractions 0..1 of the free travel inside a 16-pixel
 * margin, with negative meaning default placement, so a layout carries across screen sizes. load
 * migrates old keys, then reads and clamps each control; save writes all of them back under
 * version 2.
 */
package org.garbenia.port;

import android.content.SharedPreferences;

final class RuneTouchLayout {
    /**
     * Indices into the parallel arrays NAMES, KEYS, WIDTH, HEIGHT and items; COUNT is their shared
     * length.
     */
    static final int MOVE = 0, MENU = 1, USE = 2, BLOCK = 3, ATTACK = 4, KICK = 5, JUMP = 6;
    static final int THROW = 7, DIVE = 8, LOOK = 9, CAMERA = 10, POWER = 11, COUNT = 12;
    static final String[] NAMES = {"Move", "Menu", "Use", "Block", "Attack", "Kick", "Jump", "Throw", "Crouch / Dive", "Look area", "Camera", "Rune Power"};
    static final String[] KEYS = {"move", "menu", "use", "block", "attack", "kick", "jump", "throw", "dive", "look", "camera", "power"};
    /**
     * Footprint of each control in pixels at scale 1.
     */
    static final float[] WIDTH = {230, 130, 105, 110, 120, 120, 120, 105, 110, 800, 230, 105};
    static final float[] HEIGHT = {230, 60, 105, 110, 120, 120, 120, 105, 110, 750, 230, 105};
    /** Global opacity of each menu.opacity tier 0..4. */
    static final float[] OPACITY = {.35f, .5f, .65f, .8f, 1f};
    final Item[] items = new Item[COUNT];
    RuneTouchLayout() { for (int i = 0; i < COUNT; i++) reset(i); }
    /**
     * x and y of -1 select the default position; size multiplies the footprint.
     */
    static final class Item { float x = -1, y = -1, size = 1, opacity = .65f; Item copy() { Item item = new Item(); item.x = x; item.y = y; item.size = size; item.opacity = opacity; return item; } }
    static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
    static float finite(float value, float fallback) { return Float.isFinite(value) ? value : fallback; }
    void reset(int control) { items[control] = new Item(); if (control == MENU) items[control].opacity = .9f; }
    RuneTouchLayout copy() { RuneTouchLayout layout = new RuneTouchLayout(); for (int i = 0; i < COUNT; i++) layout.items[i] = items[i].copy(); return layout; }
    /**
     * User size is clamped to 0.5..2, then capped so the control fits inside the margins on both
     * axes, with a floor of 0.01. Example: Look area on 1000×700 has fit = min(968/800, 668/750) ≈
     * 0.89, so size 1 draws at 0.89.
     */
    float scale(int control, float width, float height) { float fit = Math.min((width - 32) / WIDTH[control], (height - 32) / HEIGHT[control]); return Math.max(.01f, Math.min(clamp(finite(items[control].size, 1), .5f, 2), fit)); }
    /**
     * Defaults are mostly measured from the right or bottom edge; left and top clamp them back
     * onto the screen.
     */
    float defaultLeft(int control, float width) { return (new float[]{55, width - 155, width - 560, width - 130, width - 420, width - 420, width - 270, width - 560, width - 130, width - 800, width - 285, width - 705})[control]; }
    float defaultTop(int control, float height) { return (new float[]{height - 340, 24, height - 270, height - 580, height - 380, height - 230, height - 520, height - 420, height - 450, height - 910, height - 340, height - 270})[control]; }
    /**
     * max is the farthest left edge that keeps a 16-pixel margin on the right. Example: Move on a
     * 1000-wide screen at scale 1 gives max = 754, and x = 0.5 maps to 0.5 × 738 + 16 = 385.
     */
    float left(int control, float width, float height) { float max = Math.max(16, width - 16 - WIDTH[control] * scale(control, width, height)); return items[control].x < 0 ? clamp(defaultLeft(control, width), 16, max) : clamp(items[control].x, 0, 1) * (max - 16) + 16; }
    float top(int control, float width, float height) { float max = Math.max(16, height - 16 - HEIGHT[control] * scale(control, width, height)); return items[control].y < 0 ? clamp(defaultTop(control, height), 16, max) : clamp(items[control].y, 0, 1) * (max - 16) + 16; }
    /**
     * Inverse of left and top; the travel range is floored at 1 so a control filling the screen
     * does not divide by zero.
     */
    void move(int control, float left, float top, float width, float height) { items[control].x = clamp((left - 16) / Math.max(1, width - 32 - WIDTH[control] * scale(control, width, height)), 0, 1); items[control].y = clamp((top - 16) / Math.max(1, height - 32 - HEIGHT[control] * scale(control, width, height)), 0, 1); }
    void save(SharedPreferences preferences) { SharedPreferences.Editor editor = preferences.edit().putInt("touchLayout.version", 2); for (int i = 0; i < COUNT; i++) { String key = "touchLayout." + KEYS[i] + "."; Item item = items[i]; editor.putFloat(key + "x", item.x).putFloat(key + "y", item.y).putFloat(key + "size", item.size).putFloat(key + "opacity", item.opacity); } editor.apply(); }
    /**
     * Before version 2, stored x, y and size are copied under a "previous" prefix and removed, so
     * those controls fall back to defaults; opacity keys are left alone.
     */
    static void migrate(SharedPreferences preferences) {
        if (preferences.getInt("touchLayout.version", 0) >= 2) return;
        SharedPreferences.Editor editor = preferences.edit();
        for (String control : KEYS) for (String field : new String[]{"x", "y", "size"}) {
            String key = "touchLayout." + control + "." + field;
            if (preferences.contains(key)) editor.putFloat("touchLayout.previous." + control + "." + field, preferences.getFloat(key, field.equals("size") ? 1 : -1));
            editor.remove(key);
        }
        editor.putInt("touchLayout.version", 2).apply();
    }
    /**
     * Global opacity comes from menu.opacity tier 0..4, default 2 giving 0.65, while Menu defaults
     * to 0.9. Non-finite values fall back before clamping; x and y between -1 and 0 still mean
     * default, since left and top test for negative.
     */
    static RuneTouchLayout load(SharedPreferences preferences) { migrate(preferences); RuneTouchLayout layout = new RuneTouchLayout(); int tier = Math.max(0, Math.min(4, preferences.getInt("menu.opacity", 2))); float global = OPACITY[tier]; for (int i = 0; i < COUNT; i++) { String key = "touchLayout." + KEYS[i] + "."; Item item = layout.items[i]; item.x = clamp(finite(preferences.getFloat(key + "x", -1), -1), -1, 1); item.y = clamp(finite(preferences.getFloat(key + "y", -1), -1), -1, 1); item.size = clamp(finite(preferences.getFloat(key + "size", 1), 1), .5f, 2); item.opacity = clamp(finite(preferences.getFloat(key + "opacity", i == MENU ? .9f : global), global), .2f, 1); } return layout; }
}
