/*
 * Drives the three verse-list screens through Robolectric against the app's own database. Each
 * test writes a note, favourite or mark through BibleDatabase, builds the screen with
 * MainMenuTest.build(...).setup(), waits for its cursor to fill the ListView, and reads the
 * laid-out first row. Changes made from a row go through the activity's onContextItemSelected with
 * a hand-built menu item. Where the screen expects to be called again, a started Intent is fed
 * back to it with newIntent. setUp must run first, since every test keys its writes on the verse
 * id it reads.
 */
package biblia.audio.espanol.torrentehoy;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import biblia.audio.espanol.MainMenuTest;
import biblia.audio.espanol.R;
import biblia.audio.espanol.huerfanojoacim.AppUtils;
import biblia.audio.espanol.huerfanojoacim.BibleDatabase;
import biblia.audio.espanol.huerfanojoacim.DataContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notes, favourites and highlights lists over the seed verses. */
@RunWith(RobolectricTestRunner.class)
public class VerseListsTest {
    private Application app;
    private BibleDatabase db;
    /**
     * Verse id as a string, taken from the first column of the first row the provider returns in
     * setUp. The tests expect it to list as Juan 3:16, and parse it to int or long where the
     * database or the menu wants a number.
     */
    private String john316;

    @After
    public void destroyScreens() {
        MainMenuTest.destroyScreens();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = BibleDatabase.getInstance(app);
        db.open();
        // The projection is null, and the selection and sort-order arguments carry "3" and "43" as
        // they stand. With no row, getString throws and setUp fails.
        try (Cursor c = app.getContentResolver().query(DataContract.getInstance().contentUri,
                null, "3", null, "43")) {
            c.moveToFirst();
            john316 = c.getString(0);
        }
    }

    // Cursors load on a background thread: idle the main looper until the list holds n verse
    // rows (plus its header) or ten seconds pass.
    private static void awaitRows(Activity a, int n) throws InterruptedException {
        // The ten-second deadline is measured on the wall clock. Each pass idles the main looper
        // so that results posted back from the background load reach the adapter, then sleeps 10
        // ms to give that thread time.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // The adapter count includes the header row, so n verses mean n + 1. awaitRows(a, 0)
            // waits for the header alone, which is how the tests see a row leave.
            if (list(a).getAdapter().getCount() == n + 1) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // Reached only on timeout, so the failure reports the expected and actual counts instead
        // of returning quietly.
        assertEquals(n + 1, list(a).getAdapter().getCount());
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.tapagadaRespondiendo);
    }

    // The first verse row (position 1, under the title header), laid out as the list shows it.
    private static View firstRow(Activity a) {
        ListView list = list(a);
        // A ListView makes its child rows only during layout, so without measuring and laying out
        // here getChildAt would find no row. A size of 480 by 2000 pixels leaves room for the
        // header and the first verse.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Child index 1 matches adapter position 1 only while the list is scrolled to the top.
        return list.getChildAt(1);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Hidden fields read as an empty string, so a check can tell a shown value from a hidden
        // one. The id must exist in the row.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    // A context-menu item as the list hands it over for the row at position 1.
    private static RoboMenuItem rowItem(final View row, final long id, int itemId) {
        // Overrides getMenuInfo so that onContextItemSelected sees position 1 and the given id, as
        // a long press on that row would supply, without opening a real menu.
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 1, id);
            }
        };
    }

    @Test
    public void notesListShowsTheNoteRowAndOpensTheReaderThere() throws Exception {
        // The note is saved before the screen is built, so the first load already holds the row.
        db.saveNote(Integer.parseInt(john316), "Mi nota");
        ActivityController<OprimiereVuestro> controller = MainMenuTest.build(OprimiereVuestro.class, null).setup();
        Activity a = controller.get();
        awaitRows(a, 1);
        View row = firstRow(a);
        assertEquals("Juan", text(row, R.id.book_name));
        assertEquals("3:", text(row, R.id.ver_chap));
        assertEquals("16", text(row, R.id.ver_num));
        // The verse text and the qbatallaCinco field are matched only on their opening words; the
        // note itself shows in quotes in the note_date field.
        assertTrue(text(row, R.id.zhablaremosTambien).startsWith("Porque de tal manera"));
        assertTrue(text(row, R.id.qbatallaCinco).startsWith("Resume el mensaje"));
        assertEquals("\"Mi nota\"", text(row, R.id.note_date));

        // A tap on the row must start CuernosCentinela with the book, chapter and verse as int
        // extras. getNextStartedActivity reads that Intent back from Robolectric's record without
        // running it.
        row.performClick();
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(CuernosCentinela.class.getName(), reader.getComponent().getClassName());
        assertEquals(43, reader.getIntExtra("Book", 0));
        assertEquals(3, reader.getIntExtra("Chap", 0));
        assertEquals(16, reader.getIntExtra("Ver", 0));

        // Rebuilt (turned, or night mode set above it), the list shows the row again.
        controller.recreate();
        // The new instance must load its cursor again, so the wait repeats before the row is read.
        awaitRows(controller.get(), 1);
        assertEquals("16", text(firstRow(controller.get()), R.id.ver_num));
    }

    @Test
    public void noteDeletedFromTheListLeavesIt() throws Exception {
        db.saveNote(Integer.parseInt(john316), "Mi nota");
        ActivityController<OprimiereVuestro> controller = MainMenuTest.build(OprimiereVuestro.class, null).setup();
        OprimiereVuestro a = controller.get();
        awaitRows(a, 1);
        // Context item R.id.note opens the note dialog; its delete button then starts an Intent
        // back to the screen with From set to 2.
        a.onContextItemSelected(rowItem(firstRow(a), Long.parseLong(john316), R.id.note));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_note_delete).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(2, back.getIntExtra("From", 0));
        // Robolectric does not deliver started Intents, so the test hands this one to the same
        // activity through newIntent. Only then must the list drop to its header.
        controller.newIntent(back);
        awaitRows(a, 0);
    }

    @Test
    public void favouritesListFollowsTheFavourites() throws Exception {
        ActivityController<AborreciendoEntonces> controller = MainMenuTest.build(AborreciendoEntonces.class, null).setup();
        AborreciendoEntonces a = controller.get();
        awaitRows(a, 0);
        // The favourite is added after the first load. The test then delivers a new Intent with
        // From 1 before it waits for the row.
        db.toggleFavorite(john316);
        controller.newIntent(new Intent(app, AborreciendoEntonces.class).putExtra("From", 1));
        awaitRows(a, 1);
        assertEquals("16", text(firstRow(a), R.id.ver_num));
        // Un-favourite from the row's own menu.
        a.onContextItemSelected(rowItem(firstRow(a), Long.parseLong(john316), R.id.fav));
        awaitRows(a, 0);
    }

    @Test
    public void highlightsListShowsMarkedVersesInTheirColour() throws Exception {
        // Mark value 6 selects the colour that the row background is compared against, through
        // AppUtils.getColorName and getColorByName.
        db.setMark(john316, 6);
        EncendioSantuario a = MainMenuTest.build(EncendioSantuario.class, null).setup().get();
        awaitRows(a, 1);
        View row = firstRow(a);
        assertEquals("3:", text(row, R.id.ver_chap));
        AppUtils utils = AppUtils.INSTANCE;
        // The cast assumes the row background is a ColorDrawable; any other drawable fails the
        // test with a ClassCastException.
        assertEquals(utils.getColorByName(a, utils.getColorName(6)),
                ((ColorDrawable) row.getBackground()).getColor());
        // Unmark from the row's menu: the mark is cleared and the row leaves the list.
        a.onContextItemSelected(rowItem(row, Long.parseLong(john316), R.id.mark));
        awaitRows(a, 0);
    }
}
