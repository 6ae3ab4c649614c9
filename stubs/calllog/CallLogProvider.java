package calllog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the phone's call-log provider (authority "call_log"), which Robolectric lacks. It
 * keeps the calls put in with insert in memory and answers query with the CallLog.Calls columns
 * the app reads, ordered as the sort order asks ("column" or "column DESC").
 */
public class CallLogProvider extends ContentProvider {
    private static final String[] COLUMNS = {
            CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
            CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION
    };
    private final List<Object[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = rows.size() + 1;
        Object[] row = new Object[COLUMNS.length];
        row[0] = id;
        for (int i = 1; i < COLUMNS.length; i++) {
            row[i] = values.get(COLUMNS[i]);
        }
        rows.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Unlike the platform call log, this stub ignores projection, selection and its arguments, and
     * returns every stored row with all six columns. Its delete and update change nothing and
     * return 0.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<Object[]> sorted = new ArrayList<>(rows);
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] order = sortOrder.trim().split("\\s+");
            int column = List.of(COLUMNS).indexOf(order[0]);
            Comparator<Object[]> byColumn = Comparator.comparing(
                    row -> row[column] == null ? "" : row[column].toString(),
                    (a, b) -> a.matches("-?\\d+") && b.matches("-?\\d+")
                            ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b));
            boolean descending = order.length > 1 && order[1].equalsIgnoreCase("DESC");
            sorted.sort(descending ? byColumn.reversed() : byColumn);
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : sorted) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
