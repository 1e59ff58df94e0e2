/*
 * Each test starts from the placeholder part's ZIP entries, held in memory, and the release
 * manifest. The refusal cases edit those entries, write them back as the placed part, make the
 * release manifest describe that exact file, and expect prepare to throw an IOException while
 * leaving the game folder empty and the part in place. The last case instead damages the placed
 * file itself, so it no longer matches the release, and expects prepare to report a download
 * status rather than install.
 */
package org.garbenia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the texture install rests on: a part that is damaged or does not match its pack is
 * refused without installing anything, and a placed part that is not the release's is not used.
 */
@RunWith(RobolectricTestRunner.class)
public class TextureInstallTest {
    /**
     * Relative to the working directory; TextureArtworkTest copies this same file as its placed
     * part.
     */
    static final String PART = "stubs/release/download/OpenRune-textures-android-part1.zip";
    static final String TEXTURE = "placeholder/2x/color.astc.ktx";

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File game, downloads;
    private JSONObject release;
    /**
     * Insertion order is kept so a rewritten part lists its entries in the order the map was
     * filled.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<>();
    private final List<String> status = new ArrayList<>();

    @Before
    public void placeholderPart() throws Exception {
        game = temp.newFolder("game");
        downloads = temp.newFolder("texture-download");
        release = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/texture-release.json")), StandardCharsets.UTF_8));
        try (ZipFile zip = new ZipFile(PART)) {
            // Every entry is read fully into memory so the tests can swap, blank or drop entries
            // by name.
            for (ZipEntry entry : Collections.list(zip.entries())) entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
        }
    }

    private JSONObject partManifest() throws Exception {
        return new JSONObject(new String(entries.get("pack-part.json"), StandardCharsets.UTF_8));
    }

    /** Writes the entries as the placed part, described by the release manifest, and returns prepare's refusal. */
    private String refusal() throws Exception {
        File part = new File(downloads, release.getJSONArray("parts").getJSONObject(0).getString("file"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(part))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        byte[] bytes = Files.readAllBytes(part.toPath());
        // Size and SHA-256 are recomputed for the rewritten file, so the part passes the release
        // manifest's checks and the refusal must come from what is inside the ZIP.
        release.getJSONArray("parts").getJSONObject(0).put("bytes", bytes.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        try {
            RuneTexturePack.prepare(game, downloads, release, null, status::add);
            // The return is never reached: fail throws AssertionError, which the IOException catch
            // does not take.
            fail("installed");
            return null;
        } catch (IOException refused) {
            // Nothing installed, no staging folder left behind, and the part kept for another try.
            assertFalse(RuneTexturePack.ready(game));
            assertEquals(0, new File(game, "TexturePacks").list().length);
            assertTrue(part.isFile());
            return refused.getMessage();
        }
    }

    @Test
    public void installRefusesADamagedOrMismatchedPart() throws Exception {
        byte[] texture = entries.get(TEXTURE);
        // Same length, all zeros. The ZIP stays well formed because its CRC is computed from these
        // bytes, so only a check on the content can refuse it.
        entries.put(TEXTURE, new byte[texture.length]);
        assertEquals("A texture ZIP is incomplete or damaged.", refusal());
        entries.put(TEXTURE, texture);

        byte[] manifest = entries.get("pack-part.json");
        // A pack id that differs from the release's.
        entries.put("pack-part.json", partManifest().put("pack", "0".repeat(64)).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("The texture pack has missing or mismatched parts.", refusal());
        // The right pack again, but a part count of 2.
        entries.put("pack-part.json", partManifest().put("pack", release.getString("pack")).put("parts", 2).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("The texture pack has missing or mismatched parts.", refusal());
        // partManifest reads the entry as edited above, so parts goes back to 1 while the platform
        // changes.
        entries.put("pack-part.json", partManifest().put("parts", 1).put("platform", "ios").toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("The downloaded texture pack is for a different platform.", refusal());
        entries.put("pack-part.json", manifest);

        entries.remove(TEXTURE);
        assertEquals("Files are missing from a texture ZIP.", refusal());
        // TEXTURE is still absent here, yet the expected message is the unexpected-entry one.
        entries.put("placeholder/8x/color.astc.ktx", texture);
        assertEquals("Unexpected file in the texture pack.", refusal());
        // The same two entries, now with the texture first; the test expects this order to read as
        // a missing manifest.
        entries.clear();
        entries.put(TEXTURE, texture);
        entries.put("pack-part.json", manifest);
        assertEquals("Missing texture pack manifest.", refusal());
    }

    @Test
    public void aPlacedPartThatDoesNotMatchTheReleaseIsNotInstalled() throws Exception {
        File part = new File(downloads, release.getJSONArray("parts").getJSONObject(0).getString("file"));
        byte[] bytes = Files.readAllBytes(Paths.get(PART));
        // Flipping the lowest bit of the middle byte keeps the size but changes the SHA-256 from
        // the release's.
        bytes[bytes.length / 2] ^= 1;
        Files.write(part.toPath(), bytes);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Expected to end without throwing: the placed part is not used, and the one status line
        // is a wait for an unmetered connection.
        RuneTexturePack.prepare(game, downloads, release, connectivity, status::add);
        assertEquals(List.of("Remastered textures will download on an unmetered connection."), status);
        assertFalse(RuneTexturePack.ready(game));
    }
}
