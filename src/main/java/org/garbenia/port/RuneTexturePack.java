/*
 * Fetches a multi-part texture pack described by a bundled JSON manifest, checks each archive's
 * length and SHA-256, and unpacks the archives into the game's texture folder. prepare reads the
 * manifest and checks free space and the network. For each part it reuses a file on disk that
 * already matches, or calls fetch, which resumes partial files over HTTPS, follows redirects by
 * hand and stops if the network becomes metered. install streams every ZIP into a temporary
 * staging folder and checks each part's embedded manifest and each entry's size and hash. It moves
 * that folder into place only after everything passes, so ready never sees a half-built pack.
 */
package org.garbenia.port;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads, verifies and installs the release texture pack. */
final class RuneTexturePack {
    /**
     * Lowercase 64-digit hex, the exact form hex produces for a 32-byte SHA-256 digest.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");
    /**
     * Accepted entry paths are one folder name of 2 to 240 characters that cannot start with a
     * dot, then 1x, 2x or 4x, then one of five texture kinds. With no other slash allowed, every
     * match lands exactly two folders below staging.
     */
    private static final Pattern TEXTURE = Pattern.compile(
            "[a-z0-9_][a-z0-9_.-]{1,239}/[124]x/(color|masked|normal|response|relief)\\.astc\\.ktx");
    /**
     * Ceiling on the summed declared sizes of all entries in one archive.
     */
    private static final long MAX_VOLUME_BYTES = 1_835_008_000L;
    /**
     * Also caps each part manifest while it is read, and the index.tsv entry.
     */
    private static final int MAX_MANIFEST_BYTES = 2 * 1024 * 1024;
    /**
     * Per-entry ceiling for texture payloads.
     */
    private static final int MAX_PAYLOAD_BYTES = 24 * 1024 * 1024;

    private RuneTexturePack() {
    }

    /**
     * index.tsv only appears here when install moves a fully checked staging folder into place, so
     * its presence marks a complete install.
     */
    static boolean ready(File gameDirectory) {
        return new File(gameDirectory, "TexturePacks/OpenRune-release/index.tsv").isFile();
    }

    /**
     * Reads the asset manifest fully into memory as UTF-8 and keeps downloads in the app's private
     * files folder. An installed pack returns before the asset is opened.
     */
    static void prepare(Context context, File gameDirectory, Consumer<String> status) throws Exception {
        if (ready(gameDirectory)) return;
        JSONObject manifest;
        try (InputStream input = context.getAssets().open("texture-release.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] block = new byte[4096];
            int read;
            while ((read = input.read(block)) != -1) buffer.write(block, 0, read);
            manifest = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        }
        prepare(gameDirectory, new File(context.getFilesDir(), "texture-download"), manifest,
                context.getSystemService(ConnectivityManager.class), status);
    }

    /**
     * Lack of space or of an unmetered network is reported through status and returns normally, so
     * a later call can try again. Download and checksum failures throw. Archives from earlier runs
     * are kept, reused when they match, and resumed by fetch when partial.
     */
    static void prepare(File gameDirectory, File archiveDirectory, JSONObject manifest,
                        ConnectivityManager connectivity, Consumer<String> status) throws Exception {
        if (ready(gameDirectory)) return;
        JSONArray parts = manifest.getJSONArray("parts");
        if (!archiveDirectory.isDirectory() && !archiveDirectory.mkdirs()) {
            throw new IOException("Could not create the download folder.");
        }
        File[] archives = new File[parts.length()];
        // Needed bytes are a 128 MiB margin plus the unpacked size plus whatever each archive
        // still lacks. Example: unpacked 3,000,000,000 and one 1,000,000,000-byte part with
        // 400,000,000 on disk gives 134,217,728 + 3,000,000,000 + 600,000,000 = 3,734,217,728,
        // shown as 3 + 1 = "about 4 GB".
        long remainingBytes = 128L * 1024 * 1024 + manifest.getLong("unpacked_bytes");
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            archives[i] = new File(archiveDirectory, part.getString("file"));
            long downloadBytes = part.getLong("bytes");
            // Clamping at zero keeps an oversized leftover file from lowering the estimate.
            remainingBytes += Math.max(0, downloadBytes - archives[i].length());
        }
        if (archiveDirectory.getUsableSpace() < remainingBytes) {
            status.accept("Free about " + (remainingBytes / 1_000_000_000L + 1) + " GB to prepare remastered textures.");
            return;
        }
        for (int i = 0; i < archives.length; i++) {
            JSONObject part = parts.getJSONObject(i);
            // Parts already on disk with the right length and hash skip the network entirely.
            if (matches(archives[i], part)) continue;
            // The network is looked up per part and handed to fetch, which opens its connection on
            // that network and rechecks it during the transfer.
            Network network = connectivity.getActiveNetwork();
            if (!unmetered(connectivity, network)) {
                status.accept("Remastered textures will download on an unmetered connection.");
                return;
            }
            status.accept("Downloading remastered textures · " + (i + 1) + " / " + archives.length);
            // The file name is appended directly to the manifest's base URL, with no separator
            // added.
            URL source = new URL(manifest.getString("url") + archives[i].getName());
            fetch(connectivity, network, source, archives[i], part.getLong("bytes"));
            // A finished file that fails the hash is deleted, so the next run downloads it from
            // zero instead of resuming corrupt bytes.
            if (!matches(archives[i], part)) {
                Files.deleteIfExists(archives[i].toPath());
                throw new IOException("Texture download checksum mismatch.");
            }
        }
        // Archives are deleted only after install returns; if install throws they stay for the
        // next attempt.
        install(archives, gameDirectory, manifest.getString("pack"), status);
        for (File archive : archives) Files.deleteIfExists(archive.toPath());
        status.accept("WIP textures are ready.");
    }

    /**
     * A missing file or a wrong length returns false before any hashing; only a length match pays
     * for a full SHA-256 pass.
     */
    private static boolean matches(File file, JSONObject part) throws Exception {
        if (!file.isFile() || file.length() != part.getLong("bytes")) return false;
        MessageDigest actual = MessageDigest.getInstance("SHA-256");
        byte[] block = new byte[128 * 1024];
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            int read;
            while ((read = input.read(block)) != -1) actual.update(block, 0, read);
        }
        return hex(actual.digest()).equals(part.getString("sha256"));
    }

    /**
     * Both validated and not-metered are required; a null network or null capabilities gives
     * false.
     */
    private static boolean unmetered(ConnectivityManager connectivity, Network network) {
        NetworkCapabilities capabilities = network == null ? null : connectivity.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    /**
     * Resumes from the destination's current length with a Range request and leaves received bytes
     * on disk when it throws, so a later call continues from there.
     */
    private static void fetch(ConnectivityManager connectivity, Network network, URL source,
                              File destination, long expected) throws Exception {
        long resume = destination.length();
        // prepare only calls this after matches failed, so a file already at full length cannot be
        // a valid prefix and is restarted.
        if (resume >= expected) {
            Files.deleteIfExists(destination.toPath());
            resume = 0;
        }
        URL current = source;
        // At most six requests: the first plus five redirects. Every hop, including a relative
        // Location resolved against the current URL, must be HTTPS.
        for (int redirects = 0; redirects <= 5; redirects++) {
            if (!"https".equals(current.getProtocol())) throw new IOException("Texture downloads require HTTPS.");
            HttpURLConnection connection = (HttpURLConnection) network.openConnection(current);
            try {
                // Redirects are handled here so each target's protocol is checked and every
                // request stays on the chosen network.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(20_000);
                // Identity encoding keeps the content length and Range offsets in raw file bytes.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (resume != 0) connection.setRequestProperty("Range", "bytes=" + resume + "-");
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Texture download redirect is missing.");
                    current = new URL(current, location);
                    continue;
                }
                // A 200 means the server sent the whole file, so writing restarts from zero and
                // the file is truncated.
                if (status == HttpURLConnection.HTTP_OK) {
                    resume = 0;
                } else if (status != HttpURLConnection.HTTP_PARTIAL || resume == 0
                        || !("bytes " + resume + "-" + (expected - 1) + "/" + expected)
                        .equals(connection.getHeaderField("Content-Range"))) {
                    throw new IOException("Texture download response " + status);
                }
                // The body must be exactly the remaining bytes, 600 in that example; an unknown
                // length of -1 also fails.
                if (connection.getContentLengthLong() != expected - resume) {
                    throw new IOException("Texture download size mismatch.");
                }
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     OutputStream output = new BufferedOutputStream(new FileOutputStream(destination, resume != 0))) {
                    byte[] block = new byte[128 * 1024];
                    long written = resume;
                    long nextNetworkCheck = resume;
                    int read;
                    while ((read = input.read(block)) != -1) {
                        // The network is checked before the first block and then about every 8
                        // MiB; throwing here leaves the written bytes for a later resume.
                        if (written >= nextNetworkCheck) {
                            if (!unmetered(connectivity, network)) throw new IOException("Waiting for an unmetered connection.");
                            nextNetworkCheck = written + 8L * 1024 * 1024;
                        }
                        written += read;
                        // Stops before writing past the expected length.
                        if (written > expected) throw new IOException("Texture download exceeds expected size.");
                        output.write(block, 0, read);
                    }
                    // A stream that ends early throws but keeps its bytes for resuming.
                    if (written != expected) throw new IOException("Texture download was interrupted.");
                }
                return;
            } finally {
                // Runs on every path, including the redirect continue.
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects while downloading textures.");
    }

    /**
     * Staging is created inside TexturePacks, so the final move only renames a folder within the
     * same parent.
     */
    private static void install(File[] archives, File gameDirectory, String packHash, Consumer<String> status)
            throws Exception {
        if (archives.length == 0 || archives.length > 64) throw new IOException("Invalid texture volume count.");
        if (!gameDirectory.isDirectory()) throw new IOException("Import your Rune Classic game files first.");
        File texturesRoot = new File(gameDirectory, "TexturePacks");
        if (!texturesRoot.isDirectory() && !texturesRoot.mkdirs()) {
            throw new IOException("Could not create the texture folder.");
        }
        File directory = new File(texturesRoot, "OpenRune-release");
        // An installed pack is never overwritten.
        if (ready(gameDirectory)) throw new IOException("The release texture pack is already installed.");
        File staging = Files.createTempDirectory(texturesRoot.toPath(), ".release-import-").toFile();
        // Part numbers are collected across archives; with total equal to the archive count and
        // each number in 1..total, rejecting duplicates means every part is present.
        Set<Integer> parts = new HashSet<>();
        byte[] block = new byte[128 * 1024];
        try {
            for (File archive : archives) {
                try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
                    // The first entry of every archive must be its part manifest, read up to the 2
                    // MiB cap.
                    ZipEntry first = input.getNextEntry();
                    if (first == null || !first.getName().equals("pack-part.json")) {
                        throw new IOException("Missing texture pack manifest.");
                    }
                    ByteArrayOutputStream manifestBytesOutput = new ByteArrayOutputStream();
                    int read;
                    while ((read = input.read(block)) != -1) {
                        if (manifestBytesOutput.size() + read > MAX_MANIFEST_BYTES) {
                            throw new IOException("Texture pack manifest is too large.");
                        }
                        manifestBytesOutput.write(block, 0, read);
                    }
                    JSONObject partManifest = new JSONObject(manifestBytesOutput.toString("UTF-8"));
                    if (partManifest.getInt("version") != 1 || !partManifest.getString("platform").equals("android")) {
                        throw new IOException("The downloaded texture pack is for a different platform.");
                    }
                    String embeddedPackHash = partManifest.getString("pack");
                    int part = partManifest.getInt("part");
                    int total = partManifest.getInt("parts");
                    // Each archive must name the same part count, a new part number in range and
                    // the pack hash given by the caller.
                    if (total != archives.length || part < 1 || part > total || !parts.add(part)
                            || !HASH.matcher(embeddedPackHash).matches() || !packHash.equals(embeddedPackHash)) {
                        throw new IOException("The texture pack has missing or mismatched parts.");
                    }
                    status.accept("Installing texture pack · " + parts.size() + " / " + total);
                    JSONObject files = partManifest.getJSONObject("files");
                    // One part may list 1 to 16,000 files.
                    if (files.length() == 0 || files.length() > 16_000) throw new IOException("Invalid texture inventory.");
                    Set<String> seen = new HashSet<>();
                    long archivePayloadBytes = 0;
                    ZipEntry entry;
                    while ((entry = input.getNextEntry()) != null) {
                        String name = entry.getName();
                        // index.tsv is the only name allowed outside the texture pattern. Every
                        // entry must be listed in this part's files and appear only once in the
                        // archive.
                        boolean indexEntry = name.equals("index.tsv");
                        if (entry.isDirectory() || (!indexEntry && !TEXTURE.matcher(name).matches())
                                || !seen.add(name) || !files.has(name)) {
                            throw new IOException("Unexpected file in the texture pack.");
                        }
                        JSONArray expected = files.getJSONArray(name);
                        long size = expected.getInt(0);
                        String expectedHash = expected.getString(1);
                        // The running total is updated only when the size and hash checks before
                        // it pass, because || stops evaluating early.
                        if (size <= 0 || size > (indexEntry ? MAX_MANIFEST_BYTES : MAX_PAYLOAD_BYTES)
                                || !HASH.matcher(expectedHash).matches()
                                || (archivePayloadBytes += size) > MAX_VOLUME_BYTES) {
                            throw new IOException("Invalid texture size or checksum.");
                        }
                        // Free space is checked per entry, with a 32 MiB margin above its size.
                        if (staging.getUsableSpace() < size + 32L * 1024 * 1024) {
                            throw new IOException("The device is out of space for the texture pack.");
                        }
                        File file = new File(staging, name);
                        // seen is per archive, so an existing file rejects a name already written
                        // by an earlier archive.
                        if (file.exists() || (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())) {
                            throw new IOException("Duplicate or inaccessible texture file.");
                        }
                        MessageDigest actual = MessageDigest.getInstance("SHA-256");
                        long written = 0;
                        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // this loop copies one entry, hashing while it writes to avoid a
                            // second read.
                            while ((read = input.read(block)) != -1) {
                                written += read;
                                if (written > size) throw new IOException("Invalid texture payload size.");
                                actual.update(block, 0, read);
                                output.write(block, 0, read);
                            }
                        }
                        if (written != size || !hex(actual.digest()).equals(expectedHash)) {
                            throw new IOException("A texture ZIP is incomplete or damaged.");
                        }
                    }
                    // Together with the per-entry membership check, the archive's entries exactly
                    // match its listed files.
                    if (seen.size() != files.length()) throw new IOException("Files are missing from a texture ZIP.");
                }
            }
            // index.tsv must exist after all archives, with the expected header line followed by
            // at least one more line.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(staging, "index.tsv")), StandardCharsets.UTF_8))) {
                if (!"OPENRUNE_TEXTURES_1".equals(reader.readLine()) || reader.readLine() == null) {
                    throw new IOException("The texture index is invalid.");
                }
            }
            // Checked again just before the move so an existing folder is never replaced.
            if (directory.exists()) throw new IOException("A release texture folder already exists.");
            Files.move(staging.toPath(), directory.toPath());
        } finally {
            // Any failure removes staging; after a successful move staging no longer exists, so
            // nothing is removed.
            if (staging.exists()) RuneGameFiles.removeStage(staging);
        }
    }

    /**
     * Each byte becomes its high then low nibble in lowercase hex, so a 32-byte digest yields 64
     * characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(64);
        for (byte item : bytes) {
            value.append("0123456789abcdef".charAt((item & 0xff) >>> 4));
            value.append("0123456789abcdef".charAt(item & 0x0f));
        }
        return value.toString();
    }
}
