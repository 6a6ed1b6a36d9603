/*
 * Stands in for the system media provider: Robolectric registers it under the MediaStore
 * authority, so content resolver calls on media Uris reach it. Rows live in an insertion-ordered
 * map keyed by ids counted from 1, each tagged with its collection, which is the Uri's second path
 * segment. insert tags the rows, and query, delete and openFile find them through matching, by
 * collection and an optional trailing id. openFile creates the file on disk that a writer then
 * fills, and tests read rows to count what the app saved.
 */
package testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Test helper: a MediaStore provider keeping rows in memory and files on the test's disk. */
public class FakeMediaProvider extends ContentProvider {
    /**
     * Columns returned when a query passes no projection.
     */
    private static final String[] COLUMNS = {"_id", "_data", "duration", "_display_name"};
    public final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    /**
     * Ids are never reused, even after a delete.
     */
    private long nextId = 1;

    public static FakeMediaProvider install() {
        return Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Adds a row for an existing file, as the media scanner would. */
    public Uri add(Uri collection, File file, long durationMs) {
        // With _data set, insert keeps this path instead of building one.
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("duration", durationMs);
        return insert(collection, values);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("_data")) {
            // Without _data, the path is built from the external storage directory, relative_path
            // and _display_name; for example, Pictures and a.png give <external>/Pictures/a.png.
            File dir = new File(Environment.getExternalStorageDirectory(), row.getAsString("relative_path"));
            row.put("_data", new File(dir, row.getAsString("_display_name")).getAbsolutePath());
        }
        row.put("collection", uri.getPathSegments().get(1));
        long id = nextId++;
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map.Entry<Long, ContentValues> entry : matching(uri)) {
            ContentValues row = entry.getValue();
            // Only args[0] is used, matched against _data; the selection text is ignored.
            if (args != null && !row.getAsString("_data").equals(args[0])) continue;
            List<Object> values = new ArrayList<>();
            for (String column : columns) {
                // _id comes from the map key; other columns come from the row, and are null where
                // the row has none.
                values.add(column.equals("_id") ? entry.getKey() : row.get(column));
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private List<Map.Entry<Long, ContentValues>> matching(Uri uri) {
        List<Map.Entry<Long, ContentValues>> found = new ArrayList<>();
        String collection = uri.getPathSegments().get(1);
        // A Uri with more than three segments ends in an id: external/images/media/5 selects row
        // 5. Otherwise every row of the collection matches.
        String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
        for (Map.Entry<Long, ContentValues> entry : rows.entrySet()) {
            if (collection.equals(entry.getValue().getAsString("collection"))
                    && (id == null || id.equals(String.valueOf(entry.getKey())))) {
                found.add(entry);
            }
        }
        return found;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = 0;
        for (Map.Entry<Long, ContentValues> entry : matching(uri)) {
            // Removing from the map is allowed here because the loop walks the separate list
            // returned by matching.
            rows.remove(entry.getKey());
            new File(entry.getValue().getAsString("_data")).delete();
            count++;
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and reports no rows updated.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Robolectric cannot read a descriptor handed out by a provider: readers use the path.
        if ("r".equals(mode)) throw new FileNotFoundException("read " + uri);
        List<Map.Entry<Long, ContentValues>> found = matching(uri);
        if (found.isEmpty()) throw new FileNotFoundException(uri.toString());
        File file = new File(found.get(0).getValue().getAsString("_data"));
        // Makes the parent folders and an empty file so the descriptor can be opened;
        // createNewFile does nothing if the file already exists.
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            // openFile may only throw FileNotFoundException, so the IOException is rewrapped as
            // one.
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
