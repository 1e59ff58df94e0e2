/*
 * Stores the position, size and orientation of eight HUD elements and converts them into pixel
 * rectangles for a given screen. Each item's x and y are fractions from 0 to 1 of the space left
 * after a 10 px margin on each side and the scaled element size, so a layout carries across screen
 * sizes. Base pixel sizes depend on the index and orientation, and scale caps the user's size so
 * the element fits. save and load store every item under "hud.<key>." keys along with a version
 * marker.
 */
package org.garbenia.port;

import android.content.SharedPreferences;

/** User-arranged HUD layout. */
final class RuneHudLayout {
    /**
     * NAMES, KEYS, DEFAULT_X and DEFAULT_Y are aligned by index, and width, height and preset
     * refer to items by these same indexes.
     */
    static final int COUNT = 8;
    static final String[] NAMES = {
        "Health", "Shield", "Rune power", "Bloodlust", "Air",
        "Messages", "FPS", "Score / time"
    };
    static final String[] KEYS = {
        "health", "shield", "power", "bloodlust", "air", "messages", "fps", "score"
    };
    private static final float[] DEFAULT_X = {
        0.02F, 0.077F, 0.98F, 0.5F, 0.5F, 0.5F, 0.5F, 0.76F
    };
    private static final float[] DEFAULT_Y = {
        0.07F, 0.07F, 0.07F, 0.95F, 0.88F, 0.065F, 0.015F, 0.015F
    };

    /**
     * size is a user multiplier; load and scale clamp it to the range 0.5 to 2.
     */
    static final class Item {
        float x, y, size = 1F;
        boolean horizontal;

        Item copy() {
            Item item = new Item();
            item.x = x;
            item.y = y;
            item.size = size;
            item.horizontal = horizontal;
            return item;
        }
    }

    final Item[] items = new Item[COUNT];

    RuneHudLayout() {
        for (int i = 0; i < COUNT; i++) reset(i);
    }

    RuneHudLayout copy() {
        RuneHudLayout result = new RuneHudLayout();
        for (int i = 0; i < COUNT; i++) result.items[i] = items[i].copy();
        return result;
    }

    void reset(int item) {
        Item value = items[item] = new Item();
        // Health, shield and rune power (0 to 2) default to vertical bars; every other item
        // defaults to horizontal.
        value.horizontal = item >= 3;
        value.x = DEFAULT_X[item];
        value.y = DEFAULT_Y[item];
    }

    void preset(boolean compact) {
        for (int i = 0; i < COUNT; i++) reset(i);
        // The compact preset makes the three bars horizontal, and the normal preset makes them
        // vertical.
        for (int i = 0; i < 3; i++) items[i].horizontal = compact;
        if (compact) {
            // Stack the shield bar below the health bar.
            items[1].x = 0.02F;
            items[1].y = 0.135F;
        }
    }

    static float finite(float value, float fallback) {
        return Float.isNaN(value) || Float.isInfinite(value) ? fallback : value;
    }

    static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Base width in pixels at scale 1. For example, a horizontal bloodlust bar is 330 and a
     * vertical rune power bar is 88.
     */
    float width(int item) {
        if (item == 5) return 360;
        if (item == 6) return 320;
        if (item == 7) return 180;
        return items[item].horizontal ? (item == 3 || item == 4 ? 330 : 360) : item == 2 ? 88 : 80;
    }

    float height(int item) {
        if (item == 5) return 100;
        if (item >= 6) return 32;
        return items[item].horizontal ? 50 : item == 0 ? 255 : item == 1 ? 210 : 240;
    }

    /**
     * Example: size 2 and vertical health (80x255) on a 1000x400 screen give maxWidth 980/80 =
     * 12.25 and maxHeight 380/255 ≈ 1.49, so the scale is 1.49. The cap is not clamped, so on a
     * very small screen the scale can fall below 0.5.
     */
    float scale(int item, float width, float height) {
        float requested = clamp(finite(items[item].size, 1), 0.5F, 2F);
        float maxWidth = (width - 20F) / width(item);
        float maxHeight = (height - 20F) / height(item);
        return Math.min(requested, Math.min(maxWidth, maxHeight));
    }

    float left(int item, float width, float height) {
        // Example: on a 1000 px wide screen, the score item at scale 1 leaves 1000 - 20 - 180 =
        // 800 px free; x = 0.76 then gives 10 + 608 = 618.
        float freeWidth = Math.max(0F, width - 20F - width(item) * scale(item, width, height));
        return 10F + clamp(items[item].x, 0, 1) * freeWidth;
    }

    float top(int item, float width, float height) {
        float freeHeight = Math.max(0F, height - 20F - height(item) * scale(item, width, height));
        return 10F + clamp(items[item].y, 0, 1) * freeHeight;
    }

    /**
     * This is the inverse of left and top. The free space is floored at 1 so the division still
     * works when an element fills the whole screen.
     */
    void move(int item, float left, float top, float width, float height) {
        float freeWidth = Math.max(1F, width - 20F - width(item) * scale(item, width, height));
        float freeHeight = Math.max(1F, height - 20F - height(item) * scale(item, width, height));
        items[item].x = clamp((left - 10F) / freeWidth, 0, 1);
        items[item].y = clamp((top - 10F) / freeHeight, 0, 1);
    }

    void save(SharedPreferences preferences) {
        // Writing version 2 marks the layout as current, so the migration in load runs at most
        // once.
        SharedPreferences.Editor editor = preferences.edit().putInt("hud.version", 2);
        for (int i = 0; i < COUNT; i++) {
            String prefix = "hud." + KEYS[i] + ".";
            Item item = items[i];
            editor.putFloat(prefix + "x", item.x)
                    .putFloat(prefix + "y", item.y)
                    .putFloat(prefix + "size", item.size)
                    .putBoolean(prefix + "horizontal", item.horizontal);
        }
        editor.apply();
    }

    static RuneHudLayout load(SharedPreferences preferences) {
        RuneHudLayout result = new RuneHudLayout();
        for (int i = 0; i < COUNT; i++) {
            String prefix = "hud." + KEYS[i] + ".";
            Item item = result.items[i];
            item.x = clamp(finite(preferences.getFloat(prefix + "x", item.x), item.x), 0, 1);
            item.y = clamp(finite(preferences.getFloat(prefix + "y", item.y), item.y), 0, 1);
            // size falls back to 1 rather than to the item's default, and a non-finite stored
            // value also becomes 1.
            item.size = clamp(finite(preferences.getFloat(prefix + "size", 1F), 1F), 0.5F, 2F);
            item.horizontal = preferences.getBoolean(prefix + "horizontal", item.horizontal);
        }
        // In layouts saved before version 2, a score item in the top-right corner (x > 0.84, y <
        // 0.08) is moved to the default x. Saving it immediately also writes the version marker.
        if (preferences.getInt("hud.version", 0) < 2
                && result.items[7].x > 0.84F && result.items[7].y < 0.08F) {
            // Move an old top-right score position to the current default.
            result.items[7].x = DEFAULT_X[7];
            result.save(preferences);
        }
        return result;
    }
}
