/*
 * Serves read-only invitation files through content URIs of the form
 * <session>/<playerN.rune-invite>, resolved inside the app's files/multiplayer/host store. Both
 * path segments must match fixed patterns before any file path is built, and insert, update and
 * delete always throw.
 */
package org.garbenia.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** Exports only host-generated invitation files from a hosting session's private store. */
public final class RuneInvitationProvider extends ContentProvider {
    @Override public boolean onCreate() {
        return true;
    }

    /**
     * Requires exactly two segments: a UUID-shaped session name and a player file from 2 to 16.
     * Player one's file is never served; for example, player10.rune-invite is accepted, while
     * player1 and player17 are rejected.
     */
    private File file(Uri uri) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !path.get(0).matches("[0-9a-f-]{36}")
                || !path.get(1).matches("player([2-9]|1[0-6])\\.rune-invite")) {
            throw new FileNotFoundException("Invalid invitation");
        }
        File result = new File(getContext().getFilesDir(),
                "multiplayer/host/" + path.get(0) + "/invitations/" + path.get(1));
        if (!result.isFile()) throw new FileNotFoundException("Invitation is no longer available");
        return result;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", including "rw", is refused.
        if (!mode.equals("r")) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "application/octet-stream";
    }

    /**
     * Answers the display name and size that receiving apps ask for. Requested columns it does not
     * know are returned as null, and an invalid or missing file yields a null cursor.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] arguments, String order) {
        try {
            File source = file(uri);
            String[] columns = projection == null
                    ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; ++i) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = source.getName();
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = source.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
