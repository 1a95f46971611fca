/*
 * Keeps the Bible text, the book list and the reader's notes, favourites and colour marks in one
 * SQLite file, reached through a single shared instance. Callers get it from getInstance and pair
 * each open with a close, while every query goes through database(). The helper creates the tables
 * and fills them from the tab-separated assets the first time the file is opened. Each write to a
 * verse goes through updateVerse, which then tells content observers so that watching loaders
 * reload. Chapters are looked up by book _id, while titles, comments and notes are looked up by
 * book codigo.
 */
package biblia.audio.espanol.huerfanojoacim;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Bible text, the books and the reader's own data (notes, favourites, colour marks) in one
 * SQLite file. The seed text comes from assets/books.tsv and assets/verses.tsv on first open.
 */
public class BibleDatabase {

    private static final String TAG = "BibleDatabase";
    private static final String DB_NAME = "biblia.db";
    private static final int DB_VERSION = 1;
    /**
     * Milliseconds in a day (86,400,000), used to turn a timestamp into a count of whole days.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Projections for the chapter and search cursors, the three list cursors and getBooks; _id
     * comes first in each.
     */
    static final String[] VERSE_COLUMNS = {"_id", "numero", "texto", "mark", "bis", "libro", "capitulo"};
    static final String[] LIST_COLUMNS = {"_id", "texto", "numero", "capitulo", "notas", "date", "mark", "bis", "libro"};
    static final String[] BOOK_COLUMNS = {"_id", "nombre", "capitulos", "codigo"};
    private static final String LIST_ORDER = "libro, capitulo, numero";
    /**
     * Treats NULL and '' alike as "no note", the same rule noteOf applies when reading a single
     * note.
     */
    private static final String HAS_NOTE = "notas IS NOT NULL AND notas <> ''";
    /**
     * Uses the alias v, so it only fits queries that name versiculos as v.
     */
    private static final String HAS_TEXT = "v.texto IS NOT NULL AND v.texto <> ''";
    /**
     * The column order here is the order verseInfo reads by index 0 to 4.
     */
    private static final String VERSE_INFO =
            "SELECT v.numero, v.libro, v.capitulo, l.nombre, v.texto"
                    + " FROM versiculos v JOIN libros l ON l._id = v.libro WHERE " + HAS_TEXT;
    /**
     * Starts with a space so it can follow a SELECT list; its three placeholders take codeArgs in
     * the order code, chapter, verse.
     */
    private static final String BY_CODE =
            " FROM versiculos v JOIN libros l ON l._id = v.libro"
                    + " WHERE l.codigo = ? AND v.capitulo = ? AND v.numero = ?";

    private static BibleDatabase instance;

    private final Context context;
    private final Helper helper;
    // Open holds; the file is closed when the last one is released.
    private int holds;

    private BibleDatabase(Context context) {
        this.context = context;
        this.helper = new Helper(context);
    }

    public static synchronized BibleDatabase getInstance(Context c) {
        // Falls back to the given context when it has no application context.
        Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        // A new application (a new process, or a new test) gets a fresh instance.
        if (instance == null || instance.context != app) {
            instance = new BibleDatabase(app);
        }
        return instance;
    }

    /** Takes a hold on the database; each open pairs with a close. */
    public synchronized void open() {
        holds++;
        database();
    }

    /** Releases one hold (the caller's name is for the reader of the code); extra closes are ignored. */
    public synchronized void close(String callerName) {
        // The helper is closed only when the count falls from 1 to 0, and a close at 0 changes
        // nothing, so the count never goes negative. With two opens, the first close leaves one
        // hold and the second close shuts the file.
        if (holds > 0 && --holds == 0) helper.close();
    }

    /** The SQLite database; opened (and seeded on the first run) when needed. */
    SQLiteDatabase database() {
        // After helper.close the next call opens the file again, so queries also work without a
        // hold.
        return helper.getWritableDatabase();
    }

    // ---- books ----

    public int getBookCount() {
        return (int) DatabaseUtils.queryNumEntries(database(), "libros");
    }

    public int getChapterCount(int bookId) {
        // A missing book gives null from firstString, and toInt turns that into 0.
        return toInt(firstString("SELECT capitulos FROM libros WHERE _id = ?", String.valueOf(bookId)));
    }

    /** The book's name, or "" for an unknown id. */
    public String getBookName(int bookId) {
        String name = firstString("SELECT nombre FROM libros WHERE _id = ?", String.valueOf(bookId));
        return name != null ? name : "";
    }

    /** The code that titles, comments and notes are keyed by (0 for an unknown id). */
    public int getBookCode(int bookId) {
        return toInt(firstString("SELECT codigo FROM libros WHERE _id = ?", String.valueOf(bookId)));
    }

    /** Books with ids fromId..toId, ordered by id. */
    Cursor getBooks(int fromId, int toId) {
        // BETWEEN includes both ends; if fromId is greater than toId the cursor is empty.
        return database().query("libros", BOOK_COLUMNS, "_id BETWEEN ? AND ?",
                new String[]{String.valueOf(fromId), String.valueOf(toId)}, null, null, "_id");
    }

    // ---- single verses ----

    /** [verse number, book id, chapter, book name, text] of the verse of the day; empty without verses. */
    public ArrayList<String> getDailyVerseInfo() {
        SQLiteDatabase db = database();
        long count = DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM versiculos v WHERE " + HAS_TEXT, null);
        // Returning early also keeps the modulo below from dividing by zero.
        if (count == 0) return new ArrayList<>();
        long now = System.currentTimeMillis();
        // Local days since 1970: the same verse all day, the next one tomorrow.
        long day = (now + TimeZone.getDefault().getOffset(now)) / DAY_MS;
        // The offset moves by one each day and wraps after count days. For example, with count
        // 1000 and day 20500 the offset is 500, so it picks the 501st verse with text in _id
        // order.
        long offset = day % count;
        return verseInfo(db.rawQuery(VERSE_INFO + " ORDER BY v._id LIMIT 1 OFFSET ?",
                new String[]{String.valueOf(offset)}));
    }

    /** The same five fields for a random verse of the text. */
    public ArrayList<String> getLastReading() {
        return verseInfo(database().rawQuery(VERSE_INFO + " ORDER BY RANDOM() LIMIT 1", null));
    }

    /**
     * Returns an empty list when there is no row; the numeric columns come back as strings.
     */
    private static ArrayList<String> verseInfo(Cursor c) {
        ArrayList<String> info = new ArrayList<>();
        try {
            if (c.moveToFirst()) {
                for (int i = 0; i < 5; i++) info.add(c.getString(i));
            }
        } finally {
            c.close();
        }
        return info;
    }

    public String getVerseTitle(int bookCode, int chapter, int verse) {
        // A title stored as an empty string is reported as null, the same as a missing one.
        return emptyToNull(firstString("SELECT v.titulo" + BY_CODE, codeArgs(bookCode, chapter, verse)));
    }

    public String getComment(int bookCode, int chapter, int verse) {
        return emptyToNull(firstString("SELECT v.comentario" + BY_CODE, codeArgs(bookCode, chapter, verse)));
    }

    // ---- notes ----

    /** "text|date" of the verse's note, or null. */
    public String getNote(int bookCode, int chapter, int verse) {
        return noteOf(database().rawQuery("SELECT v.notas, v.date" + BY_CODE, codeArgs(bookCode, chapter, verse)));
    }

    /** "text|date" of the note of verse id, or null. */
    public String getNoteById(int verseId) {
        return noteOf(database().rawQuery("SELECT notas, date FROM versiculos WHERE _id = ?",
                new String[]{String.valueOf(verseId)}));
    }

    /**
     * A note without a date comes back as "text|", so the separator is always there when a note
     * exists.
     */
    private static String noteOf(Cursor c) {
        try {
            if (!c.moveToFirst()) return null;
            String text = c.getString(0);
            if (text == null || text.isEmpty()) return null;
            String date = c.getString(1);
            return text + "|" + (date != null ? date : "");
        } finally {
            c.close();
        }
    }

    /** Stores the note with today's date; an empty text deletes the note. */
    public void saveNote(int verseId, String text) {
        // Text made only of spaces also deletes the note; any other text is stored as given, not
        // trimmed.
        if (text == null || text.trim().isEmpty()) {
            deleteNote(verseId);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("notas", text);
        // Locale.US keeps the digits ASCII; the day comes from the device's default time zone.
        values.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        updateVerse(String.valueOf(verseId), values);
    }

    public void deleteNote(int verseId) {
        ContentValues values = new ContentValues();
        values.putNull("notas");
        values.putNull("date");
        updateVerse(String.valueOf(verseId), values);
    }

    /** Verses that carry a note, as list rows. */
    public Cursor getAllNotes() {
        // Has no alias, because listQuery reads versiculos directly.
        return listQuery(HAS_NOTE);
    }

    Cursor getFavorites() {
        return listQuery("fav = 1");
    }

    Cursor getHighlights() {
        return listQuery("mark <> 0");
    }

    /**
     * The where clauses come only from constants in this class, so no arguments are bound.
     */
    private Cursor listQuery(String where) {
        return database().query("versiculos", LIST_COLUMNS, where, null, null, null, LIST_ORDER);
    }

    // ---- favourites and marks ----

    /** Flips the favourite flag; true when the verse is now a favourite. */
    public boolean toggleFavorite(String verseId) {
        // An unknown id gives null here, so nothing is written and the result is false.
        String fav = firstString("SELECT fav FROM versiculos WHERE _id = ?", verseId);
        if (fav == null) return false;
        // The column comes back as a string, so it is compared with "1".
        boolean now = !"1".equals(fav);
        ContentValues values = new ContentValues();
        values.put("fav", now ? 1 : 0);
        updateVerse(verseId, values);
        return now;
    }

    public boolean isFavorite(String verseId) {
        return "1".equals(firstString("SELECT fav FROM versiculos WHERE _id = ?", verseId));
    }

    /** Sets colour mark code; the same code again, or 0, clears it. True when the verse now carries code. */
    public boolean setMark(String verseId, int code) {
        String current = firstString("SELECT mark FROM versiculos WHERE _id = ?", verseId);
        if (current == null) return false;
        // If the current mark is "2", code 2 clears it to 0, code 3 sets 3, and code 0 always
        // clears.
        int mark = (code != 0 && !String.valueOf(code).equals(current)) ? code : 0;
        ContentValues values = new ContentValues();
        values.put("mark", mark);
        updateVerse(verseId, values);
        return mark != 0;
    }

    // ---- chapters ----

    public Cursor getChapter(int bookId, int chapter) {
        // Returns the verses of one chapter, ordered by verse number.
        return database().query("versiculos", VERSE_COLUMNS, "libro = ? AND capitulo = ?",
                new String[]{String.valueOf(bookId), String.valueOf(chapter)}, null, null, "numero");
    }

    /** Verses of the chapter whose text contains every word of words. */
    public Cursor searchChapter(int bookId, int chapter, String words) {
        StringBuilder where = new StringBuilder("libro = ? AND capitulo = ?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(bookId));
        args.add(String.valueOf(chapter));
        if (words != null) {
            // Trimming first keeps the first token from being empty; the words are joined with
            // AND, so a verse must contain all of them. SQLite's LIKE ignores case only for ASCII
            // letters.
            for (String word : words.trim().split("\\s+")) {
                if (word.isEmpty()) continue;
                where.append(" AND texto LIKE ? ESCAPE '\\'");
                // The backslash is escaped first so the escapes added after it are not doubled.
                // For example, "50%" becomes "%50\%%" and "a_b" becomes "%a\_b%".
                args.add("%" + word.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
            }
        }
        return database().query("versiculos", VERSE_COLUMNS, where.toString(),
                args.toArray(new String[0]), null, null, "numero");
    }

    // ---- helpers ----

    private void updateVerse(String id, ContentValues values) {
        // An unknown id updates no rows, but observers are still notified.
        database().update("versiculos", values, "_id = ?", new String[]{id});
        notifyChanged();
    }

    // Loaders watching verses and the three lists reload after a change.
    private void notifyChanged() {
        // Notifies all four URIs after any change to a verse, because a change to one verse can
        // affect the verse views and all three lists.
        ContentResolver resolver = context.getContentResolver();
        DataContract uris = DataContract.getInstance();
        resolver.notifyChange(uris.contentUri, null);
        resolver.notifyChange(uris.notesUri, null);
        resolver.notifyChange(uris.favoritesUri, null);
        resolver.notifyChange(uris.highlightsUri, null);
    }

    /**
     * Gives the first column of the first row, or null when there is no row; the cursor is closed
     * in every case.
     */
    private String firstString(String sql, String... args) {
        Cursor c = database().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static String[] codeArgs(int bookCode, int chapter, int verse) {
        return new String[]{String.valueOf(bookCode), String.valueOf(chapter), String.valueOf(verse)};
    }

    /**
     * A missing or non-numeric value becomes 0.
     */
    private static int toInt(String s) {
        if (s == null) return 0;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String emptyToNull(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    /**
     * Creates the schema and fills it from the assets when the file does not yet exist.
     */
    private static final class Helper extends SQLiteOpenHelper {
        private final Context context;

        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE libros (_id INTEGER PRIMARY KEY, nombre TEXT NOT NULL,"
                    + " capitulos INTEGER NOT NULL, codigo INTEGER NOT NULL)");
            // mark, bis and fav start at 0 and notas and date start as NULL, so freshly seeded
            // verses carry no reader data.
            db.execSQL("CREATE TABLE versiculos (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " libro INTEGER NOT NULL, capitulo INTEGER NOT NULL, numero INTEGER NOT NULL,"
                    + " texto TEXT, titulo TEXT, comentario TEXT, notas TEXT, date TEXT,"
                    + " mark INTEGER NOT NULL DEFAULT 0, bis INTEGER NOT NULL DEFAULT 0,"
                    + " fav INTEGER NOT NULL DEFAULT 0)");
            // Matches LIST_ORDER and the libro/capitulo filters of the chapter queries.
            db.execSQL("CREATE INDEX versiculos_lugar ON versiculos (libro, capitulo, numero)");
            seed(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping the tables also deletes the reader's notes, favourites and marks before the
            // data is seeded again.
            db.execSQL("DROP TABLE IF EXISTS versiculos");
            db.execSQL("DROP TABLE IF EXISTS libros");
            onCreate(db);
        }

        private void seed(SQLiteDatabase db) {
            // A single transaction makes the seed all-or-nothing. If a number fails to parse,
            // endTransaction rolls back every insert and the exception passes out of onCreate.
            db.beginTransaction();
            try {
                SQLiteStatement book = db.compileStatement(
                        "INSERT INTO libros (_id, nombre, capitulos, codigo) VALUES (?, ?, ?, ?)");
                for (String[] f : readTsv("books.tsv", 3)) {
                    book.clearBindings();
                    book.bindLong(1, Long.parseLong(f[0]));
                    book.bindString(2, f[1]);
                    book.bindLong(3, Long.parseLong(f[2]));
                    // codigo gets the same value as _id, taken from the first field.
                    book.bindLong(4, Long.parseLong(f[0]));
                    book.executeInsert();
                }
                SQLiteStatement verse = db.compileStatement("INSERT INTO versiculos"
                        + " (libro, capitulo, numero, texto, titulo, comentario, bis) VALUES (?, ?, ?, ?, ?, ?, ?)");
                for (String[] f : readTsv("verses.tsv", 7)) {
                    verse.clearBindings();
                    verse.bindLong(1, Long.parseLong(f[0]));
                    verse.bindLong(2, Long.parseLong(f[1]));
                    verse.bindLong(3, Long.parseLong(f[2]));
                    verse.bindString(4, f[3]);
                    bindOptional(verse, 5, f[4]);
                    bindOptional(verse, 6, f[5]);
                    // An empty bis field is stored as 0.
                    verse.bindLong(7, f[6].isEmpty() ? 0 : Long.parseLong(f[6]));
                    verse.executeInsert();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        private static void bindOptional(SQLiteStatement st, int index, String value) {
            // An empty optional field is stored as NULL, not as an empty string.
            if (value.isEmpty()) st.bindNull(index);
            else st.bindString(index, value);
        }

        // Rows of a tab-separated asset, padded to width fields; blank lines and '#' lines skipped.
        private List<String[]> readTsv(String name, int width) {
            List<String[]> rows = new ArrayList<>();
            try (InputStream in = context.getAssets().open(name);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().isEmpty() || line.startsWith("#")) continue;
                    // The limit of -1 keeps trailing empty fields. Shorter rows are filled with ""
                    // up to width, and extra fields are dropped.
                    String[] parts = line.split("\t", -1);
                    String[] row = new String[width];
                    for (int i = 0; i < width; i++) row[i] = i < parts.length ? parts[i].trim() : "";
                    rows.add(row);
                }
            } catch (IOException e) {
                Log.e(TAG, "cannot read seed asset " + name, e);
                // A missing asset stops creation of the database instead of leaving it half empty.
                throw new IllegalStateException("seed asset missing: " + name, e);
            }
            return rows;
        }
    }
}
