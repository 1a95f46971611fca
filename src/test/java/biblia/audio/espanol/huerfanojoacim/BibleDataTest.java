/*
 * Checks the content provider and BibleDatabase against the bundled text: the three book tabs, the
 * chapter and verse lists, and how favourites, highlight marks and notes appear in their own
 * lists. Queries go through the application ContentResolver with URIs from DataContract. The
 * chapter and verse URIs take their parameters in the selection and sortOrder arguments rather
 * than as SQL: the book in sortOrder and the chapter in selection. BibleDatabase is opened before
 * each test and also serves chapter search and the daily verse, whose day follows the default time
 * zone.
 */
package biblia.audio.espanol.huerfanojoacim;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The provider answers the screens' queries; the reader's own data changes what the lists show. */
@RunWith(RobolectricTestRunner.class)
public class BibleDataTest {
    /**
     * Shared instance that holds the provider URI for each screen.
     */
    private final DataContract uris = DataContract.getInstance();
    private ContentResolver resolver;
    private BibleDatabase db;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        db = BibleDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Opened before each test so the direct database calls below can run.
        db.open();
    }

    // One column of every row, as the screens' queries return them.
    private List<String> column(Uri uri, String selection, String sortOrder, String name) {
        List<String> values = new ArrayList<>();
        // Projection and selectionArgs are null; try-with-resources closes the cursor even if a
        // column lookup throws.
        try (Cursor c = resolver.query(uri, null, selection, null, sortOrder)) {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        return values;
    }

    /**
     * Reads cursors returned by BibleDatabase in the same way, closing them in finally.
     */
    private List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        try {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(name)));
        } finally {
            c.close();
        }
        return values;
    }

    // Verse id of book/chapter/verse through the reader's own query.
    private String verseId(int book, int chapter, int verse) {
        // Scans the chapter for the verse number; column 0 is used as the verse id that the
        // database calls take.
        try (Cursor c = resolver.query(uris.contentUri, null, String.valueOf(chapter), null, String.valueOf(book))) {
            while (c.moveToNext()) {
                if (c.getInt(c.getColumnIndexOrThrow("numero")) == verse) return c.getString(0);
            }
        }
        // Fails loudly instead of returning null, so a missing verse can never reach parseInt
        // later.
        throw new AssertionError("no verse " + book + " " + chapter + ":" + verse);
    }

    @Test
    public void providerAnswersTheScreensQueries() {
        List<String> all = column(uris.firstTabUri, null, null, "nombre");
        assertEquals(66, all.size());
        assertEquals("Génesis", all.get(0));
        assertEquals(39, column(uris.secondTabUri, null, null, "_id").size());
        List<String> newTestament = column(uris.thirdTabUri, null, null, "_id");
        assertEquals(27, newTestament.size());
        // The third tab starts at id 40.
        assertEquals("40", newTestament.get(0));

        // Chapters: the book id rides in sortOrder.
        assertEquals(50, column(uris.chaptersUri, null, "1", "capitulo").size());
        // Index 21 is chapter 22, so book 66 has at least 22 chapters.
        assertEquals("22", column(uris.chaptersUri, null, "66", "capitulo").get(21));

        // Verses: chapter in selection, book in sortOrder; Génesis 2:1 is in italics.
        assertEquals(List.of("1", "2", "3", "4", "5", "6"), column(uris.contentUri, "2", "1", "numero"));
        assertEquals("1", column(uris.contentUri, "2", "1", "bis").get(0));
        // In the bundled data, book 43 chapter 3 holds verses 16 and 17.
        assertEquals(List.of("16", "17"), column(uris.contentUri, "3", "43", "numero"));
    }

    @Test
    public void favouriteMarkAndNoteChangeTheLists() {
        String id = verseId(43, 3, 16);

        // toggleFavorite returns the new state: true after adding, false after removing.
        assertTrue(db.toggleFavorite(id));
        assertTrue(db.isFavorite(id));
        assertEquals(List.of("16"), column(uris.favoritesUri, null, null, "numero"));
        assertFalse(db.toggleFavorite(id));
        assertTrue(column(uris.favoritesUri, null, null, "_id").isEmpty());

        // Same mark again clears it; 0 clears too.
        assertTrue(db.setMark(id, 6));
        assertEquals(List.of("6"), column(uris.highlightsUri, null, null, "mark"));
        // The mark also appears on the verse row of the reader's query.
        assertEquals("6", column(uris.contentUri, "3", "43", "mark").get(0));
        assertFalse(db.setMark(id, 6));
        assertTrue(column(uris.highlightsUri, null, null, "_id").isEmpty());
        // A different mark replaces the old one instead of adding a row, so 2 and then 9 leaves
        // one row with mark 9.
        assertTrue(db.setMark(id, 2));
        assertTrue(db.setMark(id, 9));
        assertEquals(List.of("9"), column(uris.highlightsUri, null, null, "mark"));
        assertFalse(db.setMark(id, 0));
        assertTrue(column(uris.highlightsUri, null, null, "_id").isEmpty());

        // A note reads "text|date"; saving a blank text deletes it.
        db.saveNote(Integer.parseInt(id), "Amor de Dios");
        // getNote takes the book code, not the book id, together with chapter and verse.
        String note = db.getNote(db.getBookCode(43), 3, 16);
        // The date part must be four, two and two digits joined by dashes.
        assertTrue(note, note.matches("Amor de Dios\\|\\d{4}-\\d{2}-\\d{2}"));
        assertEquals(List.of("Amor de Dios"), column(uris.notesUri, null, null, "notas"));
        assertEquals(List.of("3"), column(uris.notesUri, null, null, "capitulo"));
        db.saveNote(Integer.parseInt(id), "  ");
        // Whitespace-only text counts as blank, so the note is gone.
        assertNull(db.getNote(db.getBookCode(43), 3, 16));
        db.saveNote(Integer.parseInt(id), "otra");
        db.deleteNote(Integer.parseInt(id));
        assertTrue(column(uris.notesUri, null, null, "_id").isEmpty());
    }

    @Test
    public void searchWithinAChapter() {
        // The double space between the words is tolerated; the matches come back as verse numbers
        // in order.
        assertEquals(List.of("3", "4", "5"), column(db.searchChapter(1, 1, "luz  Dios"), "numero"));
        assertEquals(List.of("16", "17"), column(db.searchChapter(43, 3, "mundo"), "numero"));
        // A word absent from the chapter gives an empty cursor.
        assertTrue(column(db.searchChapter(1, 2, "luz"), "numero").isEmpty());
        // LIKE wildcards in the words are taken literally.
        assertTrue(column(db.searchChapter(1, 1, "%"), "numero").isEmpty());
        // In LIKE, "_" matches any single character, so an empty result shows it was matched
        // literally.
        assertTrue(column(db.searchChapter(1, 1, "_"), "numero").isEmpty());
    }

    @Test
    public void dailyVerseHoldsAllDayAndChangesWithTheDay() {
        // The default zone is global JVM state, so it is restored in finally for later tests.
        TimeZone saved = TimeZone.getDefault();
        try {
            // The local day is read through the default time zone: +14 h and -12 h are never
            // on the same date.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
            ArrayList<String> today = db.getDailyVerseInfo();
            // Five fields: number, book, chapter, name, text.
            assertEquals(5, today.size());
            // Two calls on the same local day return the same verse.
            assertEquals(today, db.getDailyVerseInfo());
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
            // Equal lists here would mean the verse choice ignored the change of local date.
            assertNotEquals(today, db.getDailyVerseInfo());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
