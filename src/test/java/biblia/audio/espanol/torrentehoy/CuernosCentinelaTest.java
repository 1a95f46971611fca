/*
 * Robolectric tests that drive the chapter reader CuernosCentinela through launch intents carrying
 * Book, Chap, ChapQuant and BookName. Each test then reads back the list rows, the stored
 * preferences, the intents started through the application, the latest dialog and the
 * text-to-speech shadow. Before every test the static counters and flags in QuebrantoMuera are
 * reset, so each test starts as a new process would, and after it every screen built is torn down
 * through MainMenuTest. Chapter text comes from the seeded database, where Génesis 1 has six rows.
 */
package biblia.audio.espanol.torrentehoy;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import biblia.audio.espanol.QuebrantoMuera;
import biblia.audio.espanol.MainMenuTest;
import biblia.audio.espanol.R;
import biblia.audio.espanol.adapter.VerseAdapter;
import biblia.audio.espanol.huerfanojoacim.BibleDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader opened on the seed chapters (Génesis 1-2, Malaquías 4, Mateo 1, Apocalipsis 22). */
@RunWith(RobolectricTestRunner.class)
public class CuernosCentinelaTest {

    private Application app;
    /**
     * The "BiblePreferences" file, where the reader keeps its switches, fontSize, bookTotal,
     * modType and the last chapter per book.
     */
    private SharedPreferences prefs;

    @After
    public void destroyScreens() {
        MainMenuTest.destroyScreens();
    }

    @Before
    public void freshProcess() {
        // Process-wide flags live in static fields: start each test as a new process would.
        QuebrantoMuera.appInitialized = false;
        QuebrantoMuera.sdkInitialized = false;
        // openCount must start at zero because the shortcut test expects nothing on the first open
        // and five shortcuts on the second; backPressCount starts at zero so the back test can set
        // its own value.
        QuebrantoMuera.openCount = 0;
        QuebrantoMuera.backPressCount = 0;
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE, the same file the reader writes to.
        prefs = app.getSharedPreferences("BiblePreferences", 0);
    }

    /**
     * quant is the book's chapter count: the chapter grid shows that many cells and "next"
     * compares the chapter against it to decide when to cross into the next book.
     */
    private ActivityController<CuernosCentinela> reader(int book, int chap, int quant, String name) {
        Intent i = new Intent(app, CuernosCentinela.class).putExtra("Book", book).putExtra("Chap", chap)
                .putExtra("ChapQuant", quant).putExtra("BookName", name);
        return start(i);
    }

    private ActivityController<CuernosCentinela> start(Intent i) {
        // After set-up and idling, the empty-bodied loop drains every intent started so far, so
        // that next() later returns only what the test's own action started. For example, "prev"
        // on Génesis 1 must then yield null.
        ActivityController<CuernosCentinela> c = MainMenuTest.build(CuernosCentinela.class, i).setup();
        idle();
        while (next() != null) ;
        return c;
    }

    /**
     * Génesis 1 of 50 chapters, the chapter most tests use; its six seeded rows are why counts of
     * 6 appear below.
     */
    private CuernosCentinela genesis1() {
        return reader(1, 1, 50, "Génesis").get();
    }

    private void idle() {
        // Loaders and the list filter work on their own threads; animations need the clock to move.
        for (int n = 0; n < 30; n++) {
            // Thirty rounds move the looper clock by about 3 s in total, and the 10 ms real sleeps
            // give worker threads about 300 ms to post their results back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private Intent next() {
        // Removes and returns the oldest intent started through the application, or null when none
        // is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private static ListView list(CuernosCentinela a) {
        return a.findViewById(android.R.id.list);
    }

    private static VerseAdapter.VerseViewHolder row(CuernosCentinela a, int pos) {
        // The adapter keeps each row's VerseViewHolder as the view tag, and getChildAt only sees
        // rows that are laid out, so pos must be a row on screen.
        return (VerseAdapter.VerseViewHolder) list(a).getChildAt(pos).getTag();
    }

    private static void tap(CuernosCentinela a, int pos) {
        ListView l = list(a);
        // A plain tap on a row opens the verse sheet, as the favourite and mark tests rely on.
        l.performItemClick(l.getChildAt(pos), pos, l.getItemIdAtPosition(pos));
    }

    private static String verseId(CuernosCentinela a, int pos) {
        // The list item id of a row is the key BibleDatabase uses for that verse's favourite
        // state.
        return String.valueOf(list(a).getItemIdAtPosition(pos));
    }

    /** Long-presses the row at pos, as the framework does, and picks item id from that menu; false when hidden. */
    private static boolean pick(CuernosCentinela a, int pos, int id) {
        ListView l = list(a);
        // Fails the test at once if the row yields no context menu, rather than letting the dialog
        // lookup in choose() pick up an older dialog.
        assertTrue(l.showContextMenuForChild(l.getChildAt(pos)));
        return choose(id);
    }

    /** Picks item id from the context menu on screen; false when hidden. */
    private static boolean choose(int id) {
        // The context menu is read as the newest AlertDialog, whose list entries are the MenuItem
        // objects themselves, so items are matched by id rather than by position.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id) {
                items.performItemClick(null, i, 0);
                return true;
            }
        }
        // When the id is absent, the menu is dismissed so it cannot be mistaken for the next menu,
        // and false reports that the entry is hidden.
        menu.dismiss();
        return false;
    }

    private static boolean italic(TextView t) {
        // getTypeface() can be null for the default face. The ITALIC bit is masked, so BOLD_ITALIC
        // also counts as italic.
        return t.getTypeface() != null && (t.getTypeface().getStyle() & Typeface.ITALIC) != 0;
    }

    private static void assertReader(Intent i, int book, int chap, int quant, String name) {
        // Missing extras read as 0 or null and fail these checks, so all four extras must be
        // forwarded.
        assertEquals(CuernosCentinela.class.getName(), i.getComponent().getClassName());
        assertEquals(book, i.getIntExtra("Book", 0));
        assertEquals(chap, i.getIntExtra("Chap", 0));
        assertEquals(quant, i.getIntExtra("ChapQuant", 0));
        assertEquals(name, i.getStringExtra("BookName"));
    }

    private static String chooserText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Shares go through a chooser; the text is read from the wrapped send intent in
        // EXTRA_INTENT.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void chapterShowsNumbersTitlesCommentariesAndItalics() {
        // Row 0 of Génesis 1 carries the title "La creación" and a commentary; row 1 has neither,
        // and both of its extra views are GONE rather than left empty.
        CuernosCentinela a = genesis1();
        assertEquals(6, list(a).getCount());
        VerseAdapter.VerseViewHolder first = row(a, 0);
        assertEquals("1", first.verseNumber.getText().toString());
        assertEquals("En el principio crió Dios los cielos y la tierra.", first.verseText.getText().toString());
        assertEquals(View.VISIBLE, first.extraText.getVisibility());
        assertEquals("La creación", first.extraText.getText().toString());
        assertEquals(View.VISIBLE, first.commentText.getVisibility());
        assertTrue(first.commentText.getText().toString().contains("creador"));
        assertFalse(italic(first.verseText));
        assertEquals(View.GONE, row(a, 1).extraText.getVisibility());
        assertEquals(View.GONE, row(a, 1).commentText.getVisibility());

        // In Génesis 2 only the first verse is set in italics, and its title differs, which shows
        // that the styling follows the row's data.
        CuernosCentinela b = reader(1, 2, 50, "Génesis").get();
        assertTrue(italic(row(b, 0).verseText));
        assertEquals("El día de reposo", row(b, 0).extraText.getText().toString());
        assertFalse(italic(row(b, 1).verseText));
    }

    @Test
    public void switchesToggleAndAreKept() {
        CuernosCentinela a = genesis1();
        a.findViewById(R.id.comments).performClick();
        a.findViewById(R.id.numbers).performClick();
        // No verse has a note yet: the notes switch refuses to turn off.
        a.findViewById(R.id.notes).performClick();
        idle();
        // The default passed is true, so this check fails if the key was never written, not only
        // when the key holds true.
        assertFalse(prefs.getBoolean("showComments", true));
        assertFalse(prefs.getBoolean("showNumbers", true));
        assertTrue(prefs.getBoolean("showNotes", true));
        assertEquals(View.GONE, row(a, 0).commentText.getVisibility());
        // A hidden verse number is INVISIBLE, keeping its space, while a hidden comment is GONE.
        assertEquals(View.INVISIBLE, row(a, 0).verseNumber.getVisibility());

        // A newly opened reader takes both switches from the preferences, not from the previous
        // activity.
        CuernosCentinela b = genesis1();
        assertEquals(View.GONE, row(b, 0).commentText.getVisibility());
        assertEquals(View.INVISIBLE, row(b, 0).verseNumber.getVisibility());
        b.findViewById(R.id.comments).performClick();
        idle();
        assertTrue(prefs.getBoolean("showComments", false));
        assertEquals(View.VISIBLE, row(b, 0).commentText.getVisibility());
    }

    @Test
    public void nextAndPrevOpenNeighbouringChaptersAcrossBooks() {
        // Génesis 1 of 50 opens Génesis 2 with the same chapter count and name.
        genesis1().findViewById(R.id.next).performClick();
        assertReader(next(), 1, 2, 50, "Génesis");
        genesis1().findViewById(R.id.prev).performClick();
        // Génesis 1 is the first chapter of the first book, so "prev" starts nothing.
        assertNull(next());

        // bookTotal, stored by the first-run set-up, lets "next" leave the last chapter of a book.
        assertEquals(66, prefs.getInt("bookTotal", 0));
        // Malaquías 4 of 4 is the book's last chapter, so "next" opens book 40, Mateo, at chapter
        // 1 of 28 and stores "1" under lastMateo.
        reader(39, 4, 4, "Malaquías").get().findViewById(R.id.next).performClick();
        assertReader(next(), 40, 1, 28, "Mateo");
        assertEquals("1", prefs.getString("lastMateo", null));
        reader(40, 1, 28, "Mateo").get().findViewById(R.id.prev).performClick();
        // "prev" from the first chapter of Mateo goes back to the last chapter of book 39, here 4
        // of 4.
        assertReader(next(), 39, 4, 4, "Malaquías");
        reader(66, 22, 22, "Apocalipsis").get().findViewById(R.id.next).performClick();
        // Apocalipsis is book 66, equal to the stored bookTotal, and 22 is its last chapter, so
        // nothing starts.
        assertNull(next());
    }

    @Test
    public void chapterSelectorOpensTheChosenChapter() {
        CuernosCentinela a = genesis1();
        a.getSupportActionBar().getCustomView().findViewById(R.id.atendremosAparta).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_chapters_grid);
        // The grid holds one cell per chapter, ChapQuant = 50.
        assertEquals(50, grid.getCount());
        grid.performItemClick(null, 2, 2);
        // Grid positions are zero-based: position 2 opens chapter 3.
        assertReader(next(), 1, 3, 50, "Génesis");
        // The reader finishes itself rather than stacking one reader on another.
        assertTrue(a.isFinishing());
    }

    @Test
    public void fontSizeIsStoredAndAppliedByTheReopenedReader() {
        CuernosCentinela a = genesis1();
        a.findViewById(R.id.text).performClick();
        RadioGroup group = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_font_group);
        group.check(R.id.dialog_font_3);
        // Choosing dialog_font_3 stores 3, and the reader restarts itself with the same four
        // extras.
        assertEquals(3, prefs.getInt("fontSize", 0));
        assertTrue(a.isFinishing());
        Intent again = next();
        assertReader(again, 1, 1, 50, "Génesis");
        CuernosCentinela b = start(again).get();
        // The stored size 3 shows up as a fontScale of 1.3 in the restarted reader; the tolerance
        // absorbs float rounding.
        assertEquals(1.3f, b.getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void searchNarrowsTheChapter() {
        CuernosCentinela a = genesis1();
        a.onQueryTextChange("luz");
        idle();
        // Three of the six Génesis 1 verses contain "luz".
        assertEquals(3, list(a).getCount());
        for (int p = 0; p < 3; p++) assertTrue(row(a, p).verseText.getText().toString().contains("luz"));
        // One letter shows the whole chapter again rather than searching it.
        a.onQueryTextChange("x");
        idle();
        assertEquals(6, list(a).getCount());
    }

    @Test
    public void favouriteFromContextMenuAndFromSheet() {
        CuernosCentinela a = genesis1();
        BibleDatabase db = BibleDatabase.getInstance(app);
        // Picking "fav" on a verse that is not a favourite adds it.
        assertTrue(pick(a, 0, R.id.fav));
        assertTrue(db.isFavorite(verseId(a, 0)));
        tap(a, 1);
        // The sheet opened by tapping a row has its own favourite button, which works on the
        // tapped row.
        ShadowDialog.getLatestDialog().findViewById(R.id.upregonaronMeremoth).performClick();
        assertTrue(db.isFavorite(verseId(a, 1)));
        // The same menu entry on a favourite verse removes it, so "fav" toggles.
        assertTrue(pick(a, 0, R.id.fav));
        assertFalse(db.isFavorite(verseId(a, 0)));
    }

    @Test
    public void noteSavedShowsUnderVerseAndDeletedGoes() {
        ActivityController<CuernosCentinela> c = reader(1, 1, 50, "Génesis");
        CuernosCentinela a = c.get();
        assertTrue(pick(a, 0, R.id.note));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_note_text)).setText("Mi nota");
        d.findViewById(R.id.dialog_note_save).performClick();
        // Saving the note ends with an intent back to the reader, with From set to 1 for a save;
        // it is fed to the same controller as a new intent so the open reader reloads its rows.
        Intent back = next();
        assertEquals(1, back.getIntExtra("From", 0));
        c.newIntent(back);
        idle();
        assertEquals(View.VISIBLE, row(a, 0).noteText.getVisibility());
        assertEquals("Mi nota", row(a, 0).noteText.getText().toString());
        // Now that a note exists, the notes switch hides notes.
        a.findViewById(R.id.notes).performClick();
        idle();
        assertFalse(prefs.getBoolean("showNotes", true));
        assertEquals(View.GONE, row(a, 0).noteText.getVisibility());
        // Notes are switched back on so that the later GONE check shows the note was deleted, not
        // just hidden.
        a.findViewById(R.id.notes).performClick();
        idle();

        assertTrue(pick(a, 0, R.id.note));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_note_delete).performClick();
        back = next();
        // A delete comes back with From set to 2.
        assertEquals(2, back.getIntExtra("From", 0));
        c.newIntent(back);
        idle();
        assertEquals(View.GONE, row(a, 0).noteText.getVisibility());
    }

    @Test
    public void copyAndSharesCarryTheVerseText() {
        CuernosCentinela a = genesis1();
        String text = "En el principio crió Dios los cielos y la tierra.";
        assertTrue(pick(a, 0, R.id.copy));
        ClipboardManager clip = app.getSystemService(ClipboardManager.class);
        // contains() is used, so the clip may hold more than the bare verse, such as its
        // reference.
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains(text));

        // The row's own menu button opens the same menu as a long press.
        row(a, 0).menuButton.performClick();
        assertTrue(choose(R.id.share));
        // Each share format puts a closing quote after the verse: this one adds a line break and
        // then the reference.
        assertTrue(chooserText(next()).contains(text + "\"\nGénesis 1:1"));
        assertTrue(pick(a, 0, R.id.face));
        // The "face" format puts a space instead of a line break before the reference.
        assertTrue(chooserText(next()).contains(text + "\" Génesis 1:1"));

        // The "whats" entry is hidden while no com.whatsapp package is installed, so choose()
        // returns false.
        assertFalse(pick(a, 0, R.id.whats));
        PackageInfo wa = new PackageInfo();
        wa.packageName = "com.whatsapp";
        wa.applicationInfo = new ApplicationInfo();
        wa.applicationInfo.packageName = wa.packageName;
        // A PackageInfo with a matching ApplicationInfo is enough for the package manager shadow
        // to report the package as installed, which makes the entry visible.
        shadowOf(app.getPackageManager()).installPackage(wa);
        assertTrue(pick(a, 0, R.id.whats));
        Intent i = next();
        assertEquals("com.whatsapp", i.getPackage());
        // This target receives the text directly, not through a chooser, and the reference is
        // wrapped in asterisks.
        assertTrue(i.getStringExtra(Intent.EXTRA_TEXT).contains(text + "\"\n*Génesis 1:1*"));

        assertTrue(pick(a, 0, R.id.share_as_img));
        i = next();
        // "share_as_img" opens the verse image screen ConformeAlmas with the verse text, the verse
        // number and the book id.
        assertEquals(ConformeAlmas.class.getName(), i.getComponent().getClassName());
        assertEquals(text, i.getStringExtra("v_text"));
        assertEquals(1, i.getIntExtra("v_number", 0));
        assertEquals(1, i.getIntExtra("b_id", 0));
    }

    @Test
    public void soundButtonQueuesTheChapterWithTheStoredVoice() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_audio_voices", "es-es-x-eef-local;es_ES;400;200;false;[a]").apply();
        CuernosCentinela a = genesis1();
        a.findViewById(R.id.sound).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not initialise by itself, so onInit is called by hand to let the
        // queued reading start.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        assertEquals("Génesis 1", spoken.get(0));
        assertEquals("La creación", spoken.get(1));
        assertEquals("En el principio crió Dios los cielos y la tierra.", spoken.get(2));
        // Eight entries are the header "Génesis 1", the title "La creación" and the six verses;
        // the last one starts "Y dijo Dios: Haya expansión".
        assertEquals(8, spoken.size());
        assertTrue(spoken.get(7).startsWith("Y dijo Dios: Haya expansión"));
        assertEquals("es-es-x-eef-local", shadowOf(tts).getCurrentVoice().getName());

        // The reading ends (the engine reports each utterance done); play queues the chapter again.
        idle();
        a.findViewById(R.id.sound).performClick();
        List<String> again = shadowOf(tts).getSpokenTextList();
        // The second play appends the same eight entries at positions 8 to 15, so a finished
        // reading starts again from the header.
        assertEquals(spoken, again.subList(8, 16));
        assertTrue(pick(a, 1, R.id.listen));
        List<String> verse = shadowOf(tts).getSpokenTextList();
        // "listen" on row 1 adds two entries, the reference "Génesis 1 2" and the verse, for 16 +
        // 2 = 18.
        assertEquals(18, verse.size());
        assertEquals("Génesis 1 2", verse.get(16));
        assertTrue(verse.get(17).startsWith("Y la tierra estaba desordenada"));
    }

    @Test
    public void playAfterAStopReadsOnFromTheFirstUnfinishedVerse() {
        CuernosCentinela a = genesis1();
        a.findViewById(R.id.sound).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The engine finishes the header and two verses, each with its pause, then stops.
        UtteranceProgressListener engine = shadowOf(tts).getUtteranceProgressListener();
        // The utterance ids name the kind of entry: the header, the pauses between entries and the
        // chapter verses. Done reports for the header and two verses mark the first two verses as
        // read.
        for (String id : new String[]{"Header", "Silence", "Chapter", "Silence", "Chapter", "Silence"}) engine.onDone(id);
        a.findViewById(R.id.sound).performClick();
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // The first queue gave 8 entries. Play then queues only the four unread verses, with no
        // header, for 12; index 8 is verse 3.
        assertEquals(12, spoken.size());
        assertTrue(spoken.get(8).startsWith("Y dijo Dios: Sea la luz"));
    }

    @Test
    public void playBuildsANewEngineAfterTheNextChapterShutTheSharedOneDown() {
        ActivityController<CuernosCentinela> c = reader(1, 1, 50, "Génesis");
        c.get().findViewById(R.id.sound).performClick();
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        c.pause();
        // Opening a second reader and going back from it shuts down the engine that the first
        // reader was using.
        reader(1, 2, 50, "Génesis").get().onBackPressed();
        assertTrue(shadowOf(first).isShutdown());
        c.resume();
        c.get().findViewById(R.id.sound).performClick();
        // Play on the resumed first reader builds a new engine instead of reusing the one that was
        // shut down.
        assertNotSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void nightModeFromTheMenuRebuildsTheChapter() {
        ActivityController<CuernosCentinela> c = reader(1, 1, 50, "Génesis");
        CuernosCentinela before = c.get();
        assertTrue(shadowOf(before).clickMenuItem(R.id.menu_night));
        idle();
        // Choosing night mode from the menu stores modType 2.
        assertEquals(2, prefs.getInt("modType", 0));
        // The activity is recreated, so the controller now holds a new instance that has loaded
        // the chapter again.
        assertNotSame(before, c.get());
        assertEquals(6, list(c.get()).getCount());
        assertEquals("En el principio crió Dios los cielos y la tierra.", row(c.get(), 0).verseText.getText().toString());
        MainMenuTest.destroyScreens();
        // The default night mode is static, process-wide state, so it is put back to "no" for
        // later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void secondOpenAddsTheLauncherShortcutsWithoutPinning() {
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // With pin requests unsupported, only dynamic shortcuts can appear.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        genesis1();
        // The first open of the process adds no shortcuts.
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
        genesis1();
        // The second open adds five dynamic shortcuts.
        assertEquals(5, shortcuts.getDynamicShortcuts().size());
    }

    @Test
    public void everyTenthBackAsksBeforeLeaving() {
        // Starting from 8, the next back press is the ninth and the one after it is the tenth.
        QuebrantoMuera.backPressCount = 8;
        CuernosCentinela a = genesis1();
        a.onBackPressed();
        // The ninth back press simply finishes the reader.
        assertTrue(a.isFinishing());
        CuernosCentinela b = genesis1();
        b.onBackPressed();
        // The tenth back press shows a dialog and keeps the reader open.
        assertFalse(b.isFinishing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.no).performClick();
        // Answering "no" resets the counter to 0 and then lets the reader close.
        assertEquals(0, QuebrantoMuera.backPressCount);
        assertTrue(b.isFinishing());
    }
}
