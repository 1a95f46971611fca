package biblia.audio.espanol.huerfanojoacim;

import android.net.Uri;

/**
 * The Uris served by {@link BibleProvider}. Screens compare them by reference, so every caller
 * gets the same instances from the single {@link #getInstance()}.
 */
public final class DataContract {

    static final String AUTHORITY = "biblia.audio.espanol.provider";

    static final String PATH_BOOKS_ALL = "books_all";
    static final String PATH_BOOKS_OLD = "books_old";
    static final String PATH_BOOKS_NEW = "books_new";
    static final String PATH_CHAPTERS = "chapters";
    static final String PATH_VERSES = "verses";
    static final String PATH_NOTES = "notes";
    static final String PATH_FAVORITES = "favorites";
    static final String PATH_HIGHLIGHTS = "highlights";

    /**
     * Created eagerly when the class initialises, so getInstance needs no locking.
     */
    private static final DataContract INSTANCE = new DataContract();

    /**
     * Declared before the Uri fields because instance fields initialise in source order. The
     * fields below read baseUri and would fail if it came after them.
     */
    final Uri baseUri = Uri.parse("content://" + AUTHORITY);

    /** All books. */
    public final Uri firstTabUri = Uri.withAppendedPath(baseUri, PATH_BOOKS_ALL);
    /** Old Testament books (ids up to R.string.itodosServicio). */
    public final Uri secondTabUri = Uri.withAppendedPath(baseUri, PATH_BOOKS_OLD);
    /** New Testament books (the rest). */
    public final Uri thirdTabUri = Uri.withAppendedPath(baseUri, PATH_BOOKS_NEW);
    /** Chapters of a book; the book id is passed as the sort order. */
    public final Uri chaptersUri = Uri.withAppendedPath(baseUri, PATH_CHAPTERS);
    /** Verses of a chapter; chapter as the selection, book id as the sort order. */
    public final Uri contentUri = Uri.withAppendedPath(baseUri, PATH_VERSES);
    public final Uri notesUri = Uri.withAppendedPath(baseUri, PATH_NOTES);
    public final Uri favoritesUri = Uri.withAppendedPath(baseUri, PATH_FAVORITES);
    public final Uri highlightsUri = Uri.withAppendedPath(baseUri, PATH_HIGHLIGHTS);

    /**
     * Private so that INSTANCE is the only instance.
     */
    private DataContract() {
    }

    public static DataContract getInstance() {
        return INSTANCE;
    }
}
