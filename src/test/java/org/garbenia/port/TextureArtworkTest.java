package org.garbenia.port;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Choosing WIP 2× on Video → Textures installs the release's texture pack. The download
 * itself is the host's limit here (Android's Network.openConnection does not run on the JVM), so
 * the run places the release's part, the placeholder kept in stubs/, where an earlier download
 * would have left it, and prepare installs it from there.
 */
@RunWith(RobolectricTestRunner.class)
public class TextureArtworkTest {
    @Test
    public void wip2xInstallsThePlacedPackAndTheStatusSaysSo() throws Exception {
        // The game screen draws every frame: frames come as the clock moves, not all at once.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String part = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/texture-release.json"))))
                .getJSONArray("parts").getJSONObject(0).getString("file");
        File placed = new File(activity.getFilesDir(), "texture-download/" + part);
        placed.getParentFile().mkdirs();
        Files.copy(Paths.get(TextureInstallTest.PART), placed.toPath());
        // The folder an import makes; the game-file check itself is not passed.
        File game = RuneGameFiles.gameDir(activity);
        game.mkdirs();

        UpdateCheckTest.click(activity, "Settings");
        UpdateCheckTest.click(activity, "Video");
        UpdateCheckTest.click(activity, "Textures & surfaces");
        UpdateCheckTest.click(activity, "Increase Texture artwork");
        for (int i = 0; i < 200 && !activity.textureInstallStatus().equals("WIP textures are ready."); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNotNull(UpdateCheckTest.shown(activity.getWindow().getDecorView(), text -> text.equals("WIP 2×"), false));
        assertNotNull(UpdateCheckTest.shown(activity.getWindow().getDecorView(), text -> text.equals(MainActivity.nativeTexturePackStatus() + "\nWIP textures are ready."), false));
        assertTrue(RuneTexturePack.ready(game));
        assertTrue(new File(game, "TexturePacks/OpenRune-release/" + TextureInstallTest.TEXTURE).isFile());
        assertFalse(placed.exists());
    }
}
