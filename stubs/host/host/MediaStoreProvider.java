// Host-side stand-in for the device's media store (authority "media"): under Robolectric no
// provider answers MediaStore queries. It answers the app's video queries on
// MediaStore.Video.Media.EXTERNAL_CONTENT_URI from the video files found (recursively, by
// extension) under the folder given to setFolder(File); INTERNAL_CONTENT_URI answers no rows.
// Columns: "_data" (absolute path), "date_added" (lastModified()/1000, seconds).
// Selection: null or "date_added>=?" (one argument). Sort: "<column> DESC|ASC" or null.
// scan() plays the media scanner: when the folder's videos or their modified times changed since
// the last snapshot it notifies observers of EXTERNAL_CONTENT_URI.
// Register: Robolectric.setupContentProvider(host.MediaStoreProvider.class, "media"), then setFolder.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MediaStoreProvider extends ContentProvider {
    private static final String DATA = MediaStore.Video.Media.DATA;             // "_data"
    private static final String DATE_ADDED = MediaStore.Video.Media.DATE_ADDED; // "date_added"
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp4", "mkv", "avi", "3gp", "webm", "mov", "flv", "wmv", "m4v", "ts"));

    private volatile File folder;
    private Map<String, Long> snapshot = new TreeMap<>();

    /** The external volume's folder; takes the first snapshot for scan(). Null: no rows. */
    public synchronized void setFolder(File folder) {
        this.folder = folder;
        snapshot = videos(folder);
    }

    /**
     * Compares the folder's videos and modified times with the last snapshot; when they differ,
     * keeps the new snapshot, notifies EXTERNAL_CONTENT_URI's observers and returns true.
     */
    public boolean scan() {
        synchronized (this) {
            Map<String, Long> now = videos(folder);
            if (now.equals(snapshot)) return false;
            snapshot = now;
        }
        getContext().getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        return true;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{DATA, DATE_ADDED};
        for (String c : columns) {
            if (!DATA.equals(c) && !DATE_ADDED.equals(c)) {
                throw new IllegalArgumentException("no such column: " + c);
            }
        }
        Long minDate = null;
        if (selection != null && !selection.trim().isEmpty()) {
            if (!selection.replace(" ", "").equals(DATE_ADDED + ">=?")
                    || selectionArgs == null || selectionArgs.length != 1) {
                throw new IllegalArgumentException("unsupported selection: " + selection);
            }
            minDate = Long.parseLong(selectionArgs[0].trim());
        }
        final String sortColumn;
        final boolean descending;
        if (sortOrder == null || sortOrder.trim().isEmpty()) {
            sortColumn = DATA;
            descending = false;
        } else {
            String[] parts = sortOrder.trim().split("\\s+");
            sortColumn = parts[0];
            descending = parts.length > 1 && parts[1].equalsIgnoreCase("DESC");
            if ((!DATA.equals(sortColumn) && !DATE_ADDED.equals(sortColumn)) || parts.length > 2
                    || (parts.length == 2 && !descending && !parts[1].equalsIgnoreCase("ASC"))) {
                throw new IllegalArgumentException("unsupported sort order: " + sortOrder);
            }
        }

        List<Object[]> rows = new ArrayList<>(); // {path, dateAddedSeconds}
        if (MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            for (Map.Entry<String, Long> e : videos(folder).entrySet()) {
                long dateAdded = e.getValue() / 1000L;
                if (minDate == null || dateAdded >= minDate) {
                    rows.add(new Object[]{e.getKey(), dateAdded});
                }
            }
        }
        Collections.sort(rows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                int c = DATE_ADDED.equals(sortColumn) ? Long.compare((Long) a[1], (Long) b[1]) : 0;
                if (c == 0) c = ((String) a[0]).compareTo((String) b[0]);
                return descending ? -c : c;
            }
        });

        MatrixCursor cursor = new MatrixCursor(columns, rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = DATA.equals(columns[i]) ? row[0] : row[1];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Video files under dir, recursively: absolute path -> lastModified (ms). */
    private static Map<String, Long> videos(File dir) {
        Map<String, Long> out = new TreeMap<>();
        if (dir != null) collect(dir, out);
        return out;
    }

    private static void collect(File dir, Map<String, Long> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, out);
            } else {
                String name = f.getName();
                int dot = name.lastIndexOf('.');
                if (dot >= 0 && VIDEO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
                    out.put(f.getAbsolutePath(), f.lastModified());
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
