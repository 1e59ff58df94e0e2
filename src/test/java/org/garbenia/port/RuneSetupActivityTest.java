/*
 * Drives RuneSetupActivity under Robolectric with no game installed, interacting only through its
 * views and the intents it starts. FolderProvider serves a temporary folder as an Android document
 * tree. importFolder clicks the activity's own "Use an existing" button, answers the
 * ACTION_OPEN_DOCUMENT_TREE request it sends with a tree URI for that folder, and then polls the
 * status text until the import ends. gameFolder builds the picked folder from chosen subfolders,
 * so each test controls which check refuses the import. Two smaller tests cover the storage toggle
 * and the store button.
 */
package org.garbenia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The setup jobs, through RuneSetupActivity as it runs with no game files installed. */
@RunWith(RobolectricTestRunner.class)
public class RuneSetupActivityTest {
    /**
     * The same authority both registers FolderProvider and builds the tree URI, so the activity's
     * queries reach this provider.
     */
    static final String AUTHORITY = "org.garbenia.port.test.documents";

    /** Serves a folder of this machine under the document-tree URIs and columns of Android's document picker. */
    public static final class FolderProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. importFolder sets it
         * before registering the provider. Document IDs are paths relative to it.
         */
        static File root;

        @Override public boolean onCreate() { return true; }

        /**
         * The URI's document ID is treated as a folder path under root. For example, ID
         * "rune-pick1" with a child "System" yields a row with ID "rune-pick1/System" and the
         * directory MIME type. Values go into the caller's projection by position, so they line up
         * only when the projection asks for ID, display name and MIME type in that order. A
         * missing folder or a plain file makes listFiles return null, which gives an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String parent = DocumentsContract.getDocumentId(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            File[] children = new File(root, parent).listFiles();
            if (children != null) for (File child : children) cursor.addRow(new Object[]{parent + "/" + child.getName(), child.getName(),
                    child.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"});
            return cursor;
        }

        /**
         * The file is opened read-only whatever mode is asked for. A missing file raises
         * FileNotFoundException from ParcelFileDescriptor.open.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The import only lists and reads, so the other provider operations are stubs.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * setup takes the activity through create, start and resume so that its views exist.
     */
    private static RuneSetupActivity start() {
        ActivityController<RuneSetupActivity> controller = Robolectric.buildActivity(RuneSetupActivity.class).setup();
        return controller.get();
    }

    /**
     * Pre-order, depth-first: a parent is added before its children.
     */
    static void views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Buttons are TextViews, so this also finds buttons by their label. The first match in
     * pre-order wins.
     */
    private static TextView shown(Activity activity, String prefix) {
        List<View> all = new ArrayList<>();
        views(activity.getWindow().getDecorView(), all);
        for (View view : all) if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        throw new AssertionError("Not shown: " + prefix);
    }

    /**
     * Writes a zero-filled file of the given size. With packageHeader, the first four bytes are
     * set to fixed values, so size must be at least 4 in that case.
     */
    private static void write(File file, int size, boolean packageHeader) throws IOException {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        if (packageHeader) { data[0] = (byte) 193; data[1] = (byte) 131; data[2] = 42; data[3] = (byte) 158; }
        Files.write(file.toPath(), data);
    }

    /** A picked folder shaped like the game's, with an executable that is not an original one. */
    private static File gameFolder(String... folders) throws IOException {
        // Any folder name without its own case gets a single Theme.umx, so leaving a name out of
        // the list is how a test removes that folder. Rune.exe is 4096 zero bytes.
        File root = Files.createTempDirectory("rune-pick").toFile();
        for (String folder : folders) {
            switch (folder) {
                case "System":
                    for (String name : new String[]{"Core.u", "Engine.u", "RuneI.u", "RMenu.u"}) write(new File(root, "System/" + name), 64, true);
                    Files.write(new File(root, "System/Default.ini").toPath(), "[Core.System]\nPaths=..\\System\\*.u\nSavePath=x\n".getBytes());
                    write(new File(root, "System/DefUser.ini"), 40, false);
                    write(new File(root, "System/Rune.exe"), 4096, false);
                    write(new File(root, "System/Readme.txt"), 40, false);
                    break;
                case "Maps": write(new File(root, "Maps/DM-Hildir.run"), 64, true); break;
                case "Textures": write(new File(root, "Textures/Stone.utx"), 64, true); break;
                case "Meshes": write(new File(root, "Meshes/Hero.ums"), 64, true); break;
                case "Sounds": write(new File(root, "Sounds/Steps.uax"), 64, true); break;
                default: write(new File(root, folder + "/Theme.umx"), 64, true);
            }
        }
        return root;
    }

    /** Picks the folder through the activity's own picker request and waits for the import's outcome. */
    private static String importFolder(RuneSetupActivity activity, File folder) {
        // Rooting the provider at the folder's parent makes the tree's document ID just the
        // folder's name.
        FolderProvider.root = folder.getParentFile();
        Robolectric.buildContentProvider(FolderProvider.class).create(AUTHORITY);
        // The status view is captured before the click, while its text still starts with "On
        // Android". It is then polled by reference.
        TextView status = shown(activity, "On Android");
        shown(activity, "Use an existing").performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        // Idles the main looper until the status no longer starts with "Preparing" or "Copying",
        // for up to 20 seconds. yield gives the import's background work a chance to run between
        // checks.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = status.getText().toString();
            if (!text.startsWith("Preparing") && !text.startsWith("Copying")) return text;
            Thread.yield();
        }
        throw new AssertionError("The import did not end");
    }

    /**
     * Every required folder is present, so the import gets past the folder check and fails only on
     * the executable. It must leave no game folder and no rune-import- working folder, re-enable
     * the button and keep the activity open.
     */
    @Test public void importEndsInTheGameFileCheckAndLeavesNoPartialCopy() throws Exception {
        RuneSetupActivity activity = start();
        assertEquals("Unsupported Rune executable. Use Rune Classic 1.10/1.11 or Rune Gold 1.07.",
                importFolder(activity, gameFolder(RuneGameFiles.FOLDERS)));
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertFalse(RuneGameFiles.gameDir(activity).exists());
        assertArrayEmpty(files.list((dir, name) -> name.startsWith("rune-import-")));
        assertTrue(shown(activity, "Use an existing").isEnabled());
        assertFalse(activity.isFinishing());
    }

    /**
     * The five folders given leave out Music, and the refusal names it.
     */
    @Test public void folderMissingAGameFolderIsRefused() throws Exception {
        RuneSetupActivity activity = start();
        assertEquals("Missing Music. Select the Rune Classic folder containing all six game folders.",
                importFolder(activity, gameFolder("System", "Maps", "Textures", "Meshes", "Sounds")));
        assertFalse(RuneGameFiles.gameDir(activity).exists());
    }

    /**
     * One click switches to portable storage and moves gameDir to portableRoot/game. A second
     * click switches back.
     */
    @Test public void storageToggleSwitchesBetweenStandardAndPortable() {
        RuneSetupActivity activity = start();
        Button storage = (Button) shown(activity, "Storage: Standard");
        storage.performClick();
        assertTrue(RuneGameFiles.isPortable(activity));
        assertTrue(storage.getText().toString().startsWith("Storage: Portable"));
        assertEquals(new File(RuneGameFiles.portableRoot(activity), "game"), RuneGameFiles.gameDir(activity));
        storage.performClick();
        assertFalse(RuneGameFiles.isPortable(activity));
        assertTrue(storage.getText().toString().startsWith("Storage: Standard"));
    }

    @Test public void storeButtonOpensTheStorePage() {
        RuneSetupActivity activity = start();
        shown(activity, "Buy Rune Classic").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(RuneGameFiles.STEAM, view.getDataString());
    }

    /**
     * File.list returns null when the folder cannot be listed, which counts as empty here.
     */
    private static void assertArrayEmpty(String[] names) { assertEquals(0, names == null ? 0 : names.length); }
}
