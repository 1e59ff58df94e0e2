/*
 * The game screen. It loads the engine's native libraries, runs the engine's entry on its own
 * thread and gives it the surface of a SurfaceView that lies under the Android views: the HUD, the
 * touch controls and the menu, in that order from the bottom. It owns one RuneSettings (one
 * preferences file shared with the touch and HUD layouts), the menu, touch, HUD, controller and
 * rumble parts, and answers their Host callbacks, mostly by calling the engine's natives. Key and
 * motion events go to an open layout editor first, then to the menu while it shows, else to the
 * controller and the engine. A 16 ms loop on the main looper feeds the HUD every frame, polls hosting,
 * refreshes the menu while it shows and opens it when the player dies. The multiplayer part keeps
 * one RuneHosting and, once asked for, one RuneDiscovery; invitation files come and go through the
 * system's document picker.
 */
package org.garbenia.port;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

public class MainActivity extends Activity implements RuneMenuView.Host, RuneTouchView.Host,
        RuneHudView.Host, RuneController.Host, RuneSettings.Listener, RuneHosting.Listener,
        RuneDiscovery.Listener {
    /**
     * Engine setting ids for nativeMenuSetting besides 33 (the Move stick's target lock toggle,
     * sent by RuneTouchView): the campaign laws, the two character choices and the visual
     * comparison. Every RuneSettings item goes as ITEMS plus its position in settings.items.
     */
    static final int LAWS = 0, CAMPAIGN_CHARACTER = 1, MULTIPLAYER_CHARACTER = 2, COMPARE = 3, ITEMS = 100;
    /** Bits of nativeState(). */
    static final int READY = 1, SESSION = 2, DEAD = 4, ARENA = 8, MULTIPLAYER = 16, WAITING = 32;
    /** nativeMotion sticks: move and camera are stick positions, look is a drag delta. */
    static final int MOVE = 0, CAMERA = 1, LOOK = 2;
    private static final int OPEN_INVITATION = 1, SAVE_INVITATION = 2;

    /** Runs the engine until nativeQuit; files is the app's files folder (engine log). */
    private static native int nativeRun(String files, String config, String[] args);
    private static native void nativeQuit();
    private static native void nativeSurface(Surface surface, int width, int height);
    static native void nativeMenuSetting(int setting, int value);
    static native int nativeBattleLaws();
    static native String nativeTexturePackStatus();
    private static native void nativePlayerName(String name);
    private static native void nativeKey(int code, boolean down);
    private static native void nativeMotion(int stick, float x, float y);
    private static native int nativeState();
    /** "map\nsaveDirectory\nextension". */
    private static native String nativeMetadata();
    /** Menu kinds (NOTES.md) and 3, respawn in a match. */
    private static native boolean nativeSession(int kind, int slot);
    /** Joins the invitation file at path; null leaves the match. */
    private static native boolean nativeJoin(String path);
    private static native String nativeMultiplayerStatus();
    private static native String nativeRoster();
    /** With null pixels only the rotation is kept. */
    private static native int nativePreview(int character, int skin, int[] pixels, float yaw);
    /** Fills stats[12] and returns "messages\u001Fscore\u001Efps\u001Enotice". */
    private static native String nativeHud(float[] stats);
    /** The next packed rumble event, 0 when none. */
    private static native long nativeRumble();

    SharedPreferences prefs;
    RuneSettings settings;
    SurfaceView view;
    RuneHudView hud;
    RuneTouchView touch;
    RuneMenuView menu;
    RuneController controller;
    RuneRumble rumble;
    RuneHosting hosting;
    RuneDiscovery discovery;
    Thread textures;
    boolean menuOpen, wasDead, trace;
    volatile String textureStatus = "";
    File savingInvitation;
    final float[] stats = new float[12];
    final Handler handler = new Handler(Looper.getMainLooper());
    long lastRefresh;
    String fps = "";

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        RuneCrashReporter.install(this);
        trace = getIntent().getBooleanExtra("trace", false);
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // The defaults are what the items default to: sharpening, 16x filtering and shadow lift at
        // Low, and environment sound, Remastered lighting, Crest water, one shadow light, Physical
        // materials and environment probes.
        settings = new RuneSettings(prefs, prefs.getInt("claritySettings", 1 | 4 | 8),
                prefs.getInt("worldFeatures", 1 | 0x300 | 0x800 | 0x1000 | 1 << 16 | 1 << 17),
                prefs.getBoolean("enhanced", true), prefs.getBoolean("upscale", false));
        settings.listener = this;
        for (String name : new String[]{"SDL2", "openal", "SurrealVideo", "garbenia"}) System.loadLibrary(name);
        for (String key : settings.items.keySet()) engineSetting(key);
        changed("laws");
        changed("character");
        changed("playerName");
        File game = RuneGameFiles.gameDir(this);
        String[] args = {"--save-directory=" + new File(game, "Save"), game.getAbsolutePath()};
        String files = getFilesDir().getAbsolutePath(), config = RuneGameFiles.configDir(this).getAbsolutePath();
        new Thread(() -> nativeRun(files, config, args), "RuneEngine").start();

        FrameLayout root = new FrameLayout(this);
        view = new SurfaceView(this);
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {}
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                nativeSurface(holder.getSurface(), width, height);
            }
            @Override public void surfaceDestroyed(SurfaceHolder holder) { nativeSurface(null, 0, 0); }
        });
        hud = new RuneHudView(this, prefs, this);
        touch = new RuneTouchView(this, prefs, this);
        menu = new RuneMenuView(this, this);
        for (View part : new View[]{view, hud, touch, menu}) root.addView(part, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        hud.modern = settings.get("hud") == 1;
        // The controller reports a connected gamepad from its constructor, so touch exists first.
        controller = new RuneController(this, this, trace);
        rumble = new RuneRumble(this, controller::feedbackDevice, MainActivity::nativeRumble, trace);
        changed("rumble");
        touchControls();
        hosting = new RuneHosting(this, this);
        openMenu(true);
        // Posted before the first layout pass, so it runs once the overlay is laid out.
        touch.post(() -> {
            Intent intent = getIntent();
            if (intent.getBooleanExtra("touchProbe", false)) RuneTouchProbe.run(this, prefs);
            if (intent.getStringExtra("touchGesture") != null) RuneTouchProbe.bloodlust(touch, intent.getStringExtra("touchGesture"));
            if (intent.getBooleanExtra("touchSlam", false)) RuneTouchProbe.slam(touch);
        });
        handler.post(frame);
    }

    /**
     * Every 16 ms: the HUD gets the engine's values, hosting is polled, the menu follows the
     * engine's session and is refreshed four times a second while it shows, and a new death opens
     * it.
     */
    final Runnable frame = new Runnable() {
        @Override public void run() {
            long now = SystemClock.uptimeMillis();
            String[] hudText = nativeHud(stats).split("\u001E", -1);
            fps = hudText[1];
            hud.update(stats, hudText[0], fps, settings.get("counter") != 0);
            if (!hudText[2].isEmpty()) hud.notify(hudText[2]);
            hosting.poll();
            int state = nativeState();
            menu.hasSession = (state & SESSION) != 0;
            boolean dead = (state & DEAD) != 0;
            if (dead && !wasDead && !menuOpen) openMenu(false);
            wasDead = dead;
            if (menuOpen && now - lastRefresh >= 250) {
                lastRefresh = now;
                menu.refresh();
            }
            handler.postDelayed(this, 16);
        }
    };

    void openMenu(boolean title) {
        controller.reset();
        touch.release();
        menuOpen = true;
        menu.hasSession = (nativeState() & SESSION) != 0;
        menu.setVisibility(View.VISIBLE);
        menu.open(title);
    }

    void touchControls() {
        touch.configure(settings.get("touch") != 0 && !(controller != null && controller.connected()),
                (nativeBattleLaws() & 1) != 0);
    }

    private void engineSetting(String key) {
        int id = ITEMS + new ArrayList<>(settings.items.keySet()).indexOf(key);
        // The rate keys carry their target, which the custom entries keep in their Manual items.
        nativeMenuSetting(id, key.equals("fps") ? settings.frameTarget()
                : key.equals("refresh") ? settings.refreshTarget() : settings.get(key));
    }

    @Override protected void onResume() { super.onResume(); rumble.foreground(true); }

    @Override protected void onPause() { rumble.foreground(false); super.onPause(); }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(frame);
        controller.close();
        rumble.close();
        if (discovery != null) discovery.close();
        nativeQuit();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (touch.editing) return touch.key(event);
        if (hud.editing) return hud.key(event);
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN, first = down && event.getRepeatCount() == 0;
        boolean back = code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_BUTTON_B || code == KeyEvent.KEYCODE_ESCAPE;
        if (menuOpen) {
            // System keys such as volume, and a text field being typed into, keep their keys.
            if (!back && (event.isSystem() || menu.findFocus() instanceof EditText)) return super.dispatchKeyEvent(event);
            controller.observe(event);
            if (!back) return menu.controllerKey(event);
            if (first) menu.back();
            return true;
        }
        if (code == KeyEvent.KEYCODE_BUTTON_START || code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            if (first) openMenu(false);
            return true;
        }
        if (controller.key(event)) return true;
        if (event.isSystem()) return super.dispatchKeyEvent(event);
        if (down || event.getAction() == KeyEvent.ACTION_UP) nativeKey(code, down);
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (touch.editing) return touch.motion(event);
        if (hud.editing) return hud.motion(event);
        return controller.motion(event) || super.dispatchGenericMotionEvent(event);
    }

    // RuneSettings.Listener and RuneHosting.Listener share this method; hosting passes its message,
    // which is never a settings key.

    @Override
    public void changed(String key) {
        if (!settings.items.containsKey(key) && !key.equals("laws") && !key.equals("character")
                && !key.equals("playerName") && !key.equals("compare")) {
            if (menuOpen && menu.screen.equals("multiplayer")) menu.showMultiplayer();
            else menu.refresh();
        } else if (key.equals("laws")) {
            nativeMenuSetting(LAWS, RuneBattleLaws.campaign(settings));
            if (touch != null) touchControls();
        } else if (key.equals("character")) {
            nativeMenuSetting(CAMPAIGN_CHARACTER, settings.characterChoice(true));
            nativeMenuSetting(MULTIPLAYER_CHARACTER, settings.characterChoice(false));
        } else if (key.equals("playerName")) {
            nativePlayerName(settings.playerName());
        } else if (key.equals("compare")) {
            nativeMenuSetting(COMPARE, settings.comparing ? 1 : 0);
        } else {
            // A visual change ends the comparison in RuneSettings.set, which tells only the key.
            nativeMenuSetting(COMPARE, settings.comparing ? 1 : 0);
            engineSetting(key);
            if (key.equals("touch")) touchControls();
            if (key.equals("opacity")) touch.globalOpacity(RuneTouchLayout.OPACITY[settings.get(key)]);
            if (key.startsWith("rumble")) rumble.configure(settings.get("rumble") != 0, settings.get("rumbleStrength"), settings.get("rumbleOutput"));
            if (key.equals("hud")) {
                hud.modern = settings.get(key) == 1;
                hud.canvas.invalidate();
            }
        }
    }

    // RuneMenuView.Host

    @Override public RuneSettings settings() { return settings; }
    @Override public RuneHosting hosting() { return hosting; }

    @Override
    public RuneDiscovery discovery() {
        if (discovery == null) try {
            discovery = new RuneDiscovery(this, null, null, this);
        } catch (Exception e) {
            return null;
        }
        return discovery;
    }

    @Override public boolean multiplayer() { return (nativeState() & MULTIPLAYER) != 0; }
    @Override public boolean multiplayerWaiting() { return (nativeState() & WAITING) != 0; }
    @Override public boolean dead() { return (nativeState() & DEAD) != 0; }
    @Override public boolean ready() { return (nativeState() & READY) != 0; }
    @Override public boolean practiceArena() { return (nativeState() & ARENA) != 0; }
    @Override public String multiplayerStatus() { return nativeMultiplayerStatus(); }
    @Override public String metadata() { return nativeMetadata(); }
    @Override public boolean session(int kind, int slot) { return nativeSession(kind, slot); }
    @Override public String characterRoster() { return nativeRoster(); }

    @Override
    public int characterPreview(int character, int skin, int[] pixels, float yaw) {
        return nativePreview(character, skin, pixels, yaw);
    }

    @Override
    public void characterPreviewRotation(int character, int skin, float yaw) {
        nativePreview(character, skin, null, yaw);
    }

    private TreeSet<Integer> refreshRates() {
        TreeSet<Integer> rates = new TreeSet<>();
        for (Display.Mode mode : getWindowManager().getDefaultDisplay().getSupportedModes())
            rates.add(Math.round(mode.getRefreshRate()));
        return rates;
    }

    @Override
    public String supportedRefreshRates() {
        StringBuilder text = new StringBuilder();
        for (int rate : refreshRates()) text.append(text.length() == 0 ? "" : " · ").append(rate).append(" Hz");
        return text.toString();
    }

    @Override public boolean refreshSupported(int hertz) { return hertz == 0 || refreshRates().contains(hertz); }

    @Override
    public String cameraStatus() {
        int fov = settings.get("fov"), width = view.getWidth(), height = view.getHeight();
        if (width == 0 || height == 0) return "Field of view " + fov + "° at 4:3";
        // Automatic framing keeps the vertical view of 4:3, so a wider screen sees more sideways.
        double horizontal = settings.get("wideView") == 0 ? fov : Math.toDegrees(2 * Math.atan(
                Math.tan(Math.toRadians(fov) / 2) * width / height * 3 / 4));
        return "Field of view " + fov + "° at 4:3\nThis " + width + "×" + height + " screen shows "
                + Math.round(horizontal) + "° across";
    }

    @Override
    public String scalingStatus() {
        int width = view.getWidth(), height = view.getHeight(), percent = new int[]{100, 75, 50, 25}[settings.get("resolution")];
        return "Rendering " + width * percent / 100 + "×" + height * percent / 100 + " for " + width + "×" + height
                + (percent == 100 ? " · native" : " · " + settings.label("scalingMethod"));
    }

    @Override
    public String timingStatus() {
        int refresh = settings.refreshTarget();
        return "Target " + settings.frameTarget() + " FPS · engine " + (fps.isEmpty() ? "starting" : fps)
                + " · display " + Math.round(getWindowManager().getDefaultDisplay().getRefreshRate()) + " Hz"
                + (refresh == 0 ? " (automatic)" : ", " + refresh + " Hz requested");
    }

    @Override
    public void editTouch() {
        menu.setVisibility(View.GONE);
        touch.begin();
    }

    @Override
    public void editHud() {
        menu.setVisibility(View.GONE);
        touch.setVisibility(View.GONE);
        hud.begin(true, menu.art);
    }

    @Override public void testRumble() { rumble.play(200L | 255L << 10 | 255L << 18, true); }
    @Override public String rumbleStatus() { return rumble.status(); }
    @Override public String controllerStatus() { return controller.status(); }

    @Override
    public void selectTextureArtwork(int mode) {
        settings.set("texturePack", mode);
        // One preparation at a time; both WIP choices use the same pack.
        if (mode > 0 && (textures == null || !textures.isAlive())) {
            textureStatus = "";
            textures = new Thread(() -> {
                try {
                    RuneTexturePack.prepare(this, RuneGameFiles.gameDir(this), status -> textureStatus = status);
                } catch (Exception e) {
                    textureStatus = "Could not prepare remastered textures: " + e.getMessage();
                }
            }, "RuneTextures");
            textures.start();
        }
    }

    @Override public String textureInstallStatus() { return textureStatus; }

    @Override
    public void resume() {
        menuOpen = false;
        menu.setVisibility(View.GONE);
    }

    @Override public void exit() { finish(); }

    @Override
    public void changeGameFiles() {
        startActivity(new Intent(this, RuneSetupActivity.class).putExtra("reimport", true));
    }

    File lastInvitation() { return new File(getFilesDir(), "multiplayer/last.rune-invite"); }

    @Override public boolean hasInvitation() { return lastInvitation().isFile(); }
    @Override public void rejoinMultiplayer() { join(lastInvitation()); }

    @Override
    public void leaveMultiplayer() {
        nativeJoin(null);
        if (hosting.active()) hosting.stop();
        touchControls();
        menu.titleMode = true;
        menu.hasSession = false;
        menu.showHome();
    }

    @Override
    public void chooseInvitation() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"), OPEN_INVITATION);
    }

    @Override
    public void saveInvitation(int slot) {
        try {
            savingInvitation = hosting.invitation(slot);
        } catch (IllegalStateException e) {
            menu.setNotice(e.getMessage());
            return;
        }
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, savingInvitation.getName()), SAVE_INVITATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try {
            if (requestCode == OPEN_INVITATION) {
                // One byte over normalize's limit is enough for it to refuse a larger file.
                byte[] invitation = new byte[1025];
                int length = 0;
                try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                    for (int read; length < invitation.length && (read = input.read(invitation, length, invitation.length - length)) > 0; ) length += read;
                }
                invitation = RuneInvitation.normalize(Arrays.copyOf(invitation, length));
                File last = lastInvitation();
                last.getParentFile().mkdirs();
                Files.write(last.toPath(), invitation);
                join(last);
            } else if (requestCode == SAVE_INVITATION) {
                try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
                    output.write(Files.readAllBytes(savingInvitation.toPath()));
                }
                menu.setNotice("Invitation saved.");
            }
        } catch (Exception e) {
            menu.setNotice(e.getMessage());
        }
    }

    @Override
    public void joinDiscovered(String key) {
        // Join with host identity reaches here without the Find games page's own check.
        if (discovery() == null) menu.setNotice("Game discovery could not start.");
        else discovery.command("join", key);
    }

    @Override
    public void respawnMultiplayer() {
        if (nativeSession(3, 0)) resume();
    }

    /** Joins the match of an invitation file and shows the match's page (RuneHosting.Listener). */
    @Override
    public void join(File invitation) {
        if (!nativeJoin(invitation.getAbsolutePath())) {
            menu.setNotice("Could not open the invitation.");
            return;
        }
        touchControls();
        menu.titleMode = false;
        menu.hasSession = true;
        if (menuOpen) menu.showMultiplayer();
    }

    // RuneDiscovery.Listener

    @Override
    public void changed() {
        if (menuOpen && menu.screen.equals("findgames")) menu.showFindGames(false);
        else if (discovery.phase.equals("error")) menu.setNotice(discovery.message);
    }

    @Override public void joined(File invite, String key) { join(invite); }

    // RuneTouchView.Host

    @Override public void touchKey(int code, boolean down) { nativeKey(code, down); }
    @Override public void touchMove(float x, float y) { nativeMotion(MOVE, x, y); }
    @Override public void touchCamera(float x, float y) { nativeMotion(CAMERA, x, y); }

    @Override
    public void touchLook(float dx, float dy) {
        float sensitivity = controllerSensitivity();
        nativeMotion(LOOK, dx * sensitivity, dy * sensitivity * (controllerInvert() ? -1 : 1));
    }

    @Override public void touchMenu() { openMenu(false); }
    @Override public void closeTouchEditor() { menu.setVisibility(View.VISIBLE); }

    // RuneHudView.Host

    @Override
    public void closeHudEditor() {
        touch.setVisibility(View.VISIBLE);
        menu.setVisibility(View.VISIBLE);
    }

    // RuneController.Host

    @Override public boolean controllerMenu() { return menuOpen; }

    @Override
    public void controllerAxes(float moveX, float moveY, float lookX, float lookY) {
        nativeMotion(MOVE, moveX, moveY);
        nativeMotion(CAMERA, lookX, lookY);
    }

    @Override public float controllerSensitivity() { return new float[]{.5f, .75f, 1f, 1.5f, 2f}[settings.get("sensitivity")]; }
    @Override public boolean controllerInvert() { return settings.get("invert") != 0; }
    @Override public void controllerNavigate(int keyCode) { menu.controllerKey(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)); }
    @Override public void controllerKey(int keyCode, boolean pressed) { nativeKey(keyCode, pressed); }
    @Override public void controllerConnectionChanged() { touchControls(); }
}
