/*
 * Lets the player pick an existing game folder with the system folder picker, copies the needed
 * files into app storage, then hands off to MainActivity. onCreate goes straight to launch when
 * RuneGameFiles.ready accepts the game directory and no reimport extra was passed; otherwise it
 * builds the setup screen in code. A picked tree arrives in onActivityResult, which copies on a
 * background thread into a temporary stage directory beside the target, renames the stage into
 * place and posts the outcome back to the UI thread. The copying flag is set and cleared only on
 * the UI thread and blocks the back button, the storage toggle and a second import while a copy
 * runs.
 */
package org.garbenia.port;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RuneSetupActivity extends Activity {
    /**
     * Request code matched against the folder-picker result in onActivityResult; results with any
     * other code are ignored there.
     */
    private static final int PICK = 410;
    /**
     * Set by launch so MainActivity is started and this activity finished at most once, even if
     * launch is reached twice.
     */
    private boolean launched;
    /**
     * True from the moment an import starts until its result is posted back to the UI thread;
     * guards re-entry, the storage toggle and the back button.
     */
    private boolean copying;
    /**
     * Read from the intent's reimport extra; when true the setup screen always shows, and an
     * existing game directory is replaced rather than treated as an error.
     */
    private boolean reimport;
    private TextView status;
    private Button choose;
    private Button buy;
    private Button portableBtn;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Keeps the screen on while this activity is showing, including during a long copy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        reimport = getIntent().getBooleanExtra("reimport", false);
        // Returns before any view is built, so the view fields stay null on this path.
        if (!reimport && RuneGameFiles.ready(RuneGameFiles.gameDir(this))) {
            launch();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101314);
        // The decoded image is drawn over the solid colour set just above; a null result from
        // decodeStream leaves that colour showing.
        try (InputStream backgroundSource = getAssets().open("menu-background.png")) {
            Bitmap bitmap = BitmapFactory.decodeStream(backgroundSource);
            if (bitmap != null) {
                root.setBackground(new BitmapDrawable(getResources(), bitmap));
            }
        } catch (IOException ignored) {
            // The solid background prevents a blank screen if the asset is unavailable.
        }

        // The scroll view fills the root edge to edge (-1 is MATCH_PARENT), and its translucent
        // colour dims the background image behind the text.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(0xCC101314);
        root.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(40), dp(24), dp(40), dp(24));
        scrollView.addView(layout, new FrameLayout.LayoutParams(-1, -1));

        text(layout, "OPEN RUNE", 30, 0xFFEDBD68);
        text(layout, reimport ? "Change your game files" : "Set up your game files", 24, 0xFFEEE8DB);
        text(layout, "Open Rune requires the original Rune game files. Select your Rune Classic (Steam) or Rune Gold (GOG) folder, or get the game on Steam.", 17, 0xFFEEE8DB);
        choose = button(layout, "Use an existing Rune installation", this::pick);
        buy = button(layout, "Buy Rune Classic on Steam", () -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.steampowered.com/app/210950/Rune_Classic/")));
            } catch (ActivityNotFoundException e) {
                // Falls back to status text when no activity can handle the web link.
                status.setText("No browser is available. Visit store.steampowered.com/app/210950");
            }
        });
        portableBtn = button(layout, "", this::togglePortable);
        status = text(layout, "", 15, 0xFFBBB9AF);
        // Must run after status is created, because it writes to both portableBtn and status.
        updateStorageUi();
        setContentView(root);
    }

    /**
     * Rewrites the storage button label and the help text from the current
     * RuneGameFiles.isPortable setting; called on create and after each successful toggle.
     */
    private void updateStorageUi() {
        boolean on = RuneGameFiles.isPortable(this);
        portableBtn.setText(on ? "Storage: Portable (Android/data/org.garbenia.port/files/portable)" : "Storage: Standard (App internal) - tap for Portable mode");
        status.setText(on ? "Portable mode active: game files, saves and config will be stored in Android/data/org.garbenia.port/files/portable so you can access or back them up easily.\n\nCopy your Rune Classic folder to this device first, then select it above." : "On Android, copy your Rune Classic folder to this device first, then select it here. It must contain System, Maps, Textures, Meshes, Sounds and Music.\n\nRequired files are copied into Open Rune's private storage. Original files and saves stay unchanged.");
    }

    /**
     * Ignored during a copy so the storage location cannot change under a running import. When
     * setPortable reports failure the label is left as it was and only the status explains why.
     */
    private void togglePortable() {
        if (copying) return;
        boolean want = !RuneGameFiles.isPortable(this);
        if (!RuneGameFiles.setPortable(this, want)) {
            status.setText("External storage is not writable on this device. Using standard app storage.");
            return;
        }
        updateStorageUi();
    }

    /**
     * Converts density-independent pixels to physical pixels, rounding to nearest; at a density of
     * 1.5, dp(40) gives Math.round(60.0) = 60.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Appends a TextView with the given size in sp and colour to parent and returns it so callers
     * can keep a handle, as status does.
     */
    private TextView text(LinearLayout parent, String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        view.setPadding(0, dp(6), 0, dp(10));
        parent.addView(view);
        return view;
    }

    /**
     * Appends a full-width button 58 dp tall with 8 dp margins above and below and runs action on
     * each click.
     */
    private Button button(LinearLayout parent, String value, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextColor(0xFFEEE8DB);
        button.setTextSize(18f);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xEE1B2224);
        drawable.setStroke(dp(1), 0xFFAF8D50);
        drawable.setCornerRadius(dp(4));
        button.setBackground(drawable);
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(58));
        params.setMargins(0, dp(8), 0, dp(8));
        parent.addView(button, params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * The clear-top and single-top flags reuse a MainActivity already in the task instead of
     * stacking a new one; finish removes the setup screen from the back stack.
     */
    private void launch() {
        if (launched) return;
        launched = true;
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * Asks the system for a whole directory tree with read access; the chosen tree URI comes back
     * through onActivityResult with request code PICK.
     */
    private void pick() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, PICK);
        } catch (ActivityNotFoundException error) {
            status.setText("No folder picker is available on this device.");
        }
    }

    /**
     * One row of a document-tree listing: the provider's document id, its display name, and
     * whether its MIME type marks it as a directory.
     */
    private static final class Document {
        String id;
        String name;
        boolean directory;

        Document(String id, String name, boolean directory) {
            this.id = id;
            this.name = name;
            this.directory = directory;
        }
    }

    /**
     * Lists the direct children of parent inside the granted tree by querying id, name and MIME
     * type in that order, which is why the cursor is read by index 0 to 2. A null cursor or more
     * than 20,000 entries fails with an IOException whose message ends up in status.
     */
    private List<Document> children(Uri tree, String parent) throws IOException {
        ArrayList<Document> children = new ArrayList<>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        try (Cursor cursor = getContentResolver().query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (cursor == null) throw new IOException("Could not read the selected folder.");
            while (cursor.moveToNext()) {
                if (children.size() >= 20_000) throw new IOException("Too many entries in the selected folder.");
                children.add(new Document(cursor.getString(0), cursor.getString(1), DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))));
            }
        }
        return children;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything other than a successful pick with a tree URI is dropped silently, leaving the
        // screen as it was.
        if (requestCode != PICK || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        if (copying) return;
        copying = true;
        // Buttons are disabled before the thread starts and re-enabled only on failure, since
        // success finishes the activity.
        choose.setEnabled(false);
        buy.setEnabled(false);
        if (portableBtn != null) portableBtn.setEnabled(false);
        status.setText("Preparing to copy game files…");
        Uri tree = data.getData();
        new Thread(() -> {
            File stage = null;
            String failure = null;
            // Preserved folders moved from the old install into the stage, returned on failure.
            List<String> moved = new ArrayList<>();
            try {
                File target = RuneGameFiles.gameDir(this);
                // A first-time import never overwrites an existing game directory; only the
                // reimport path may replace one.
                if (!reimport && target.exists()) throw new IOException("Open Rune's data folder already exists and was left unchanged. The existing files need repair before a new import.");
                File parent = target.getParentFile();
                if (parent != null) parent.mkdirs();
                // The stage sits in the same parent as the target so the final renameTo stays on
                // the same storage volume.
                stage = Files.createTempDirectory(parent.toPath(), "rune-import-").toFile();
                List<Document> root = children(tree, DocumentsContract.getTreeDocumentId(tree));
                int copied = 0;
                // Each name in RuneGameFiles.FOLDERS must match exactly one top-level directory,
                // compared ignoring case; a missing or doubled folder aborts the whole import.
                for (String folderName : RuneGameFiles.FOLDERS) {
                    Document selected = null;
                    for (Document child : root) if (child.directory && folderName.equalsIgnoreCase(child.name)) {
                        if (selected != null) throw new IOException("Duplicate game folder: " + folderName);
                        selected = child;
                    }
                    if (selected == null) throw new IOException("Missing " + folderName + ". Select the Rune Classic folder containing all six game folders.");
                    // The output folder takes its spelling from FOLDERS, not from the picked
                    // folder, so a source folder differing only in case is stored under the listed
                    // name.
                    File outFolder = new File(stage, folderName);
                    if (!outFolder.mkdir()) throw new IOException("Could not create import folder.");
                    Set<String> seen = new HashSet<>();
                    for (Document file : children(tree, selected.id)) {
                        // Subdirectories are skipped, so only files directly inside each game
                        // folder are copied, and RuneGameFiles.allowed filters those by folder and
                        // name.
                        if (file.directory || !RuneGameFiles.allowed(folderName, file.name)) continue;
                        String cleanName = RuneGameFiles.canonical(file.name);
                        // Two names whose lower form matches are rejected, so neither overwrites
                        // the other in the output folder.
                        if (!seen.add(RuneGameFiles.lower(cleanName))) throw new IOException("Duplicate file name in " + folderName + ": " + cleanName);
                        Uri source = DocumentsContract.buildDocumentUriUsingTree(tree, file.id);
                        InputStream input = getContentResolver().openInputStream(source);
                        // Both streams close when the block ends; with a null input the output
                        // file has already been opened, so the IOException leaves an empty file
                        // behind in the stage.
                        try (input; FileOutputStream output = new FileOutputStream(new File(outFolder, cleanName))) {
                            if (input == null) throw new IOException("Could not read " + cleanName);
                            byte[] buffer = new byte[256 * 1024];
                            for (int read; (read = input.read(buffer)) != -1; ) {
                                // Keeps at least 8 MiB free after each write: with a full
                                // 262,144-byte read, the stage's volume needs 8,650,752 usable
                                // bytes or the import stops.
                                if (stage.getUsableSpace() < 8L * 1024L * 1024L + read) throw new IOException("Not enough free storage to copy the game files.");
                                output.write(buffer, 0, read);
                            }
                            // Flushes the written bytes to storage before the file counts as
                            // copied and before the stage is later renamed into place.
                            output.getFD().sync();
                        }
                        copied++;
                        String progress = folderName + "/" + cleanName;
                        // Copied into effectively final locals because the lambda posted to the UI
                        // thread cannot capture the changing copied counter.
                        int count = copied;
                        runOnUiThread(() -> status.setText("Copying game files · " + count + " files\n" + progress));
                    }
                }
                RuneGameFiles.prepare(stage);
                // Replacement order: move preserved folders from the old install into the stage,
                // rename the old install to a timestamped backup, rename the stage to the target,
                // then remove the backup. If the stage rename fails the backup is renamed back to
                // the target.
                if (reimport && target.exists()) {
                    File backup = new File(parent, "rune-previous-" + System.currentTimeMillis());
                    // A same-named folder from the import is removed first so the renameTo that
                    // moves the existing one has a free destination.
                    for (String preserved : new String[]{"Save", "TexturePacks", "SoundPacks"}) {
                        File existingStorage = new File(target, preserved);
                        if (!existingStorage.exists()) continue;
                        File importedStorage = new File(stage, preserved);
                        if (importedStorage.exists()) RuneGameFiles.removeStage(importedStorage);
                        if (!existingStorage.renameTo(importedStorage)) throw new IOException("Could not preserve " + preserved + " during re-import.");
                        moved.add(preserved);
                    }
                    if (!target.renameTo(backup)) throw new IOException("Could not replace existing game files.");
                    if (!stage.renameTo(target)) {
                        backup.renameTo(target);
                        throw new IOException("Could not finish the import. Existing files were restored.");
                    }
                    // Cleared so the finally block does not remove what is now the live game
                    // directory.
                    stage = null;
                    try {
                        RuneGameFiles.removeStage(backup);
                    } catch (IOException ignored) {
                        // The new installation is already active; a leftover backup is harmless.
                    }
                } else {
                    // Checks target again because it may have appeared since the earlier test;
                    // renameTo is then the single step that publishes the import.
                    if (target.exists() || !stage.renameTo(target)) throw new IOException("Could not finish the import. Existing files were left unchanged.");
                    stage = null;
                }
            } catch (Exception error) {
                // Any exception, unchecked ones included, becomes the text shown in status, with a
                // generic message when it carries none.
                failure = error.getMessage() == null ? "Could not import the selected game files." : error.getMessage();
            } finally {
                // stage is still set only when the import stopped before its rename, so only a
                // partial copy is removed here, once the preserved folders went back to the old
                // install; a folder that cannot go back keeps the stage.
                for (String preserved : moved)
                    if (stage != null && !new File(stage, preserved).renameTo(new File(RuneGameFiles.gameDir(this), preserved))) stage = null;
                if (stage != null) {
                    try {
                        RuneGameFiles.removeStage(stage);
                    } catch (IOException ignored) {
                        // Best-effort cleanup of the partial import.
                    }
                }
            }
            String finalFailure = failure;
            runOnUiThread(() -> {
                // Cleared before the finishing check so the flag is reset even when the activity
                // is going away.
                copying = false;
                // Neither a launch nor an error message happens once the activity is finishing or
                // destroyed.
                if (isFinishing() || isDestroyed()) return;
                if (finalFailure == null) launch();
                else {
                    status.setText(finalFailure);
                    choose.setEnabled(true);
                    buy.setEnabled(true);
                    if (portableBtn != null) portableBtn.setEnabled(true);
                }
            });
        }, "Rune game-file import").start();
    }

    /**
     * Back is swallowed during a copy so the activity is not closed while its thread is still
     * writing.
     */
    @Override
    public void onBackPressed() {
        if (copying) Toast.makeText(this, "Please wait for the game-file import to finish.", Toast.LENGTH_SHORT).show();
        else super.onBackPressed();
    }
}
