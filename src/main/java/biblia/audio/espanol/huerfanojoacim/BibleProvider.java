/*
 * Serves the Bible text and the user's notes, favourites and highlights as cursors for the Uris of
 * DataContract. query turns the Uri into one of eight match codes, makes the matching
 * BibleDatabase call through bible(), and ties the cursor to the Uri so observers of that Uri are
 * told of changes. bible() opens each database instance it sees once and keeps it open. The book
 * tabs split at a count read from a string resource, and the chapter and verse queries read their
 * numbers from the sortOrder and selection strings. Inserts, updates and deletes always throw.
 */
package biblia.audio.espanol.huerfanojoacim;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Read-only provider behind the Uris of {@link DataContract}. The queries are the ones the
 * screens make: the chapters query carries the book id in sortOrder, the verses query carries
 * the chapter in selection and the book id in sortOrder. Both are parsed and bound, never
 * pasted into SQL.
 */
public class BibleProvider extends ContentProvider {

    /**
     * Match codes for MATCHER, one per case in query. They only need to differ from each other and
     * from UriMatcher.NO_MATCH (-1).
     */
    private static final int BOOKS_ALL = 1;
    private static final int BOOKS_OLD = 2;
    private static final int BOOKS_NEW = 3;
    private static final int CHAPTERS = 4;
    private static final int VERSES = 5;
    private static final int NOTES = 6;
    private static final int FAVORITES = 7;
    private static final int HIGHLIGHTS = 8;

    /**
     * Filled once in the static block below. A Uri that matches none of its paths gets NO_MATCH,
     * which query turns into IllegalArgumentException and getType into null.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = DataContract.AUTHORITY;
        MATCHER.addURI(a, DataContract.PATH_BOOKS_ALL, BOOKS_ALL);
        MATCHER.addURI(a, DataContract.PATH_BOOKS_OLD, BOOKS_OLD);
        MATCHER.addURI(a, DataContract.PATH_BOOKS_NEW, BOOKS_NEW);
        MATCHER.addURI(a, DataContract.PATH_CHAPTERS, CHAPTERS);
        MATCHER.addURI(a, DataContract.PATH_VERSES, VERSES);
        MATCHER.addURI(a, DataContract.PATH_NOTES, NOTES);
        MATCHER.addURI(a, DataContract.PATH_FAVORITES, FAVORITES);
        MATCHER.addURI(a, DataContract.PATH_HIGHLIGHTS, HIGHLIGHTS);
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here. The database is first opened by the first query, through
        // bible().
        return true;
    }

    /**
     * The BibleDatabase instance this provider has opened. It is read and written only inside
     * synchronized bible().
     */
    private BibleDatabase held;

    /**
     * Synchronized because queries can arrive on several binder threads at once. Without the lock,
     * two threads could both see held differ from db and open the same instance twice.
     */
    private synchronized BibleDatabase bible() {
        BibleDatabase db = BibleDatabase.getInstance(getContext());
        // The provider takes one hold and keeps it for as long as the process lives, so cursors
        // it has handed out stay readable when a screen releases its own hold.
        if (db != held) {
            db.open();
            held = db;
        }
        return db;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case BOOKS_ALL:
                // Integer.MAX_VALUE as the upper bound takes every book id from 1 upward.
                cursor = bible().getBooks(1, Integer.MAX_VALUE);
                break;
            case BOOKS_OLD:
                // With a count of n, this tab gets ids 1..n and the new-books tab gets n+1 upward,
                // so the two never overlap and together equal the all-books tab.
                cursor = bible().getBooks(1, oldTestamentCount());
                break;
            case BOOKS_NEW:
                cursor = bible().getBooks(oldTestamentCount() + 1, Integer.MAX_VALUE);
                break;
            case CHAPTERS:
                // A null sortOrder reads as book 0, which chapters() answers with an empty cursor.
                cursor = chapters(toInt(sortOrder));
                break;
            case VERSES:
                // getChapter takes the book first, then the chapter. For example, selection "3"
                // with sortOrder "43" asks for chapter 3 of book 43.
                cursor = bible().getChapter(toInt(sortOrder), toInt(selection));
                break;
            case NOTES:
                cursor = bible().getAllNotes();
                break;
            case FAVORITES:
                cursor = bible().getFavorites();
                break;
            case HIGHLIGHTS:
                cursor = bible().getHighlights();
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        // Registered on the requested Uri, so a notifyChange on that same Uri makes loaders
        // re-query.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    // One row per chapter of the book: _id and capitulo are both the chapter number.
    private Cursor chapters(int bookId) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "capitulo"});
        // Ids of 0 or below skip the database and give zero rows. For a book with 5 chapters, the
        // loop adds rows 1 to 5.
        int count = bookId > 0 ? bible().getChapterCount(bookId) : 0;
        for (int chapter = 1; chapter <= count; chapter++) {
            cursor.addRow(new Object[]{chapter, chapter});
        }
        return cursor;
    }

    private int oldTestamentCount() {
        // The resource must hold a plain integer. Anything else throws NumberFormatException out
        // of query.
        return Integer.parseInt(getContext().getString(biblia.audio.espanol.R.string.itodosServicio));
    }

    private static int toInt(String s) {
        // null reads as 0 and surrounding spaces are trimmed, so " 12 " gives 12. A non-numeric
        // string throws NumberFormatException.
        if (s == null) return 0;
        return Integer.parseInt(s.trim());
    }

    @Override
    public String getType(Uri uri) {
        // Every matched Uri reports the same directory type, since every query returns a cursor of
        // many rows.
        return MATCHER.match(uri) == UriMatcher.NO_MATCH
                ? null : "vnd.android.cursor.dir/vnd." + DataContract.AUTHORITY;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
