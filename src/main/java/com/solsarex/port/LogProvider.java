/*
 * Serves, read-only through content URIs built by uriFor, a fixed set of diagnostic file names,
 * numbered pc32_N.log run logs and a downloaded update.apk, all from the app's external files
 * directory. openFile and query both resolve names through fileFor, so a name outside those sets
 * or a missing file yields FileNotFoundException or an empty cursor. Insert, delete and update
 * change nothing.
 */
package com.solsarex.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entrega, somente para leitura, os relatorios de diagnostico conhecidos e a atualizacao baixada.
 **/
public class LogProvider extends ContentProvider {

    static final String AUTHORITY_SUFFIX = ".logs";
    static final String[] LOGS = {Diag.START, Diag.NATIVE, Diag.JAVA, "exit_reasons.txt", Diag.LOGCAT,
            "pc32.log", "speed_d3d9.log", "app_process64_d3d9.log", "registro.txt"};
    /**
     * The match covers the whole name, so "pc32_12.log" is accepted but "pc32_1234567.log" or
     * "x/pc32_1.log" are not.
     */
    private static final Pattern RUN = Pattern.compile("pc32_(\\d{1,6})\\.log");

    /**
     * Returns up to maximum names, highest run number first, or an empty list for a null or empty
     * directory. Each run is listed under its own file name.
     */
    static List<String> newestRuns(File privateDirectory, int maximum) {
        List<Object[]> found = new ArrayList<>();
        File[] files = privateDirectory == null ? null : privateDirectory.listFiles();
        if (files != null) for (File file : files) {
            Matcher match = RUN.matcher(file.getName());
            if (match.matches() && file.isFile()) {
                try {
                    found.add(new Object[]{Integer.parseInt(match.group(1)), file.getName()});
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Sorts by numeric value, not by name, so pc32_10.log comes before pc32_9.log. A maximum
        // of zero or less returns an empty list.
        found.sort((a, b) -> Integer.compare((Integer) b[0], (Integer) a[0]));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < found.size() && i < maximum; i++)
            names.add((String) found.get(i)[1]);
        return names;
    }

    static Uri uriFor(Context context, String name) {
        return Uri.parse("content://" + context.getPackageName() + AUTHORITY_SUFFIX + "/" + name);
    }

    /**
     * Only the last path segment is used, so any earlier segments are ignored. update.apk is
     * looked up in the updates subfolder; if it is missing there, no later check matches it and
     * the lookup fails.
     */
    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if ("update.apk".equals(name)) {
            File update = new File(new File(getContext().getExternalFilesDir(null), "updates"), name);
            if (update.isFile()) return update;
        }
        if (name != null && RUN.matcher(name).matches()) {
            File run = new File(getContext().getExternalFilesDir(null), name);
            if (run.isFile()) return run;
        }
        for (String wanted : LOGS) {
            if (wanted.equals(name)) {
                File candidate = new File(getContext().getExternalFilesDir(null), wanted);
                if (candidate.isFile()) return candidate;
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and the file is always opened read-only.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns the display name and size that receivers use for shared files, ignoring
        // projection and selection. Run logs get a fixed prefix on their display name only, and an
        // unknown name gives a cursor with no rows.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File file = fileFor(uri);
            String normalized = RUN.matcher(file.getName()).matches()
                    ? "dbxvpc-0.1.46-teste-" + file.getName() : file.getName();
            cursor.addRow(new Object[]{normalized, file.length()});
        } catch (FileNotFoundException ignored) {
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // The type is decided from the name alone, without checking that the file exists.
        return name != null && name.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/plain";
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, because directories are resolved on each request through getContext.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
