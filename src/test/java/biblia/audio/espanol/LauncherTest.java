/*
 * Drives the launcher activity TambienDegollaron the way the system starts it and checks which
 * screen it forwards to. While no run is stored, it forwards to the intro CiudadAsentaron, passing
 * permission flags. Once numRun is set, it forwards to UndecimoManos tagged Ref=Splash. The launch
 * helper asserts that the splash finishes itself and returns the intent it started. Tests then
 * start that intent through MainMenuTest, so the menu acts on the ExtraData value the splash
 * stored in the BiblePreferences file. Every screen is built through MainMenuTest's shared list,
 * so one call destroys them all after each test.
 */
package biblia.audio.espanol;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.TextView;

import biblia.audio.espanol.huerfanojoacim.BibleDatabase;
import biblia.audio.espanol.huerfanojoacim.JuntosPues;
import biblia.audio.espanol.huerfanojoacim.TambienDegollaron;
import biblia.audio.espanol.torrentehoy.AborreciendoEntonces;
import biblia.audio.espanol.torrentehoy.CiudadAsentaron;
import biblia.audio.espanol.torrentehoy.ConformeAlmas;
import biblia.audio.espanol.torrentehoy.OprimiereVuestro;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher TambienDegollaron: intro on the first run, main menu after, ExtraData shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Robolectric's application; its shadow records started activities, and getNextStartedActivity
     * hands them back in start order.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the launcher, the menu and the daily receiver all use
        // this file, so tests seed and inspect state here.
        return app.getSharedPreferences("BiblePreferences", 0);
    }

    /** Launches as the system does and returns the intent of the screen the launcher opens. */
    private Intent launch(String extraData) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, TambienDegollaron.class.getName());
        // Null means a plain icon launch with no ExtraData extra at all, which is not the same as
        // an empty string.
        if (extraData != null) launcher.putExtra("ExtraData", extraData);
        Activity splash = MainMenuTest.start(TambienDegollaron.class, launcher);
        // The splash is expected to call finish as part of forwarding.
        assertTrue(splash.isFinishing());
        // Takes the single intent the splash started; a null here would make callers fail on
        // getComponent.
        return shadowOf(app).getNextStartedActivity();
    }

    @After
    public void after() {
        // The splash and the menus were registered in MainMenuTest's static list, so they are
        // destroyed there.
        MainMenuTest.destroyScreens();
    }

    @Test
    public void firstRunOpensIntroThenLaterRunsOpenTheMainMenuWithTheBooks() {
        // Only coarse location is granted, so exactly one permission flag should come back true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent next = launch(null);
        assertEquals(CiudadAsentaron.class.getName(), next.getComponent().getClassName());
        // The extras carry the real permission checks.
        assertTrue(next.getBooleanExtra("Perm_Location", false));
        // The defaults are the opposite of the expected values, so each extra must be present with
        // that value and not merely absent.
        assertFalse(next.getBooleanExtra("Perm_State", true));
        assertFalse(next.getBooleanExtra("Perm_Overlay", true));
        // The main menu counts the first run (MainMenuTest); later runs open the menu.
        prefs().edit().putInt("numRun", 1).apply();

        next = launch(null);
        assertEquals(UndecimoManos.class.getName(), next.getComponent().getClassName());
        assertEquals("Splash", next.getStringExtra("Ref"));
        // Starting the forwarded intent lets the menu load its books; the loader runs off the main
        // thread, hence the polling in assertCount.
        Activity menu = MainMenuTest.start(UndecimoManos.class, next);
        MainMenuTest.idle();
        GridView grid = menu.findViewById(R.id.fvigilanteGabaon);
        MainMenuTest.assertCount(grid, 66);
        assertEquals("Génesis", bookAt(grid, 0));
        assertEquals("Apocalipsis", bookAt(grid, 65));
    }

    /**
     * Builds a fresh cell from the adapter instead of reading an on-screen child, so positions
     * past the visible rows, such as 65, still work; MainMenuTest uses it too.
     */
    static String bookAt(GridView grid, int position) {
        TextView cell = grid.getAdapter().getView(position, null, grid).findViewById(R.id.tlevantamientSamaria);
        return cell.getText().toString();
    }

    @Test
    public void extraDataOpensItsScreenFromTheMainMenuOnce() {
        // Skips the intro so every launch below forwards to the menu.
        prefs().edit().putInt("numRun", 1).apply();
        // The day's verse as the daily alarm's receiver stores it.
        app.sendBroadcast(new Intent("1").setClassName(app, "biblia.audio.espanol.moisessuccoth.PuedoGrande"));
        MainMenuTest.idle();
        // Confirms the receiver ran and stored a verse before the Daily launch.
        assertTrue(prefs().getString("dailyVerse", "").length() > 0);

        // Parallel arrays: screens[i] is the screen ExtraData values[i] should open, and null
        // marks a value the menu does not handle.
        String[] values = {"Favorites", "Settings", "Notes", "Random", "Daily", "Unknown"};
        Class<?>[] screens = {AborreciendoEntonces.class, JuntosPues.class, OprimiereVuestro.class,
                ConformeAlmas.class, ConformeAlmas.class, null};
        for (int i = 0; i < values.length; i++) {
            Intent next = launch(values[i]);
            // The splash passes ExtraData on through preferences, not through the forwarded
            // intent.
            assertEquals(values[i], prefs().getString("ExtraData", ""));
            MainMenuTest.start(UndecimoManos.class, next);
            // The menu acts on the stored value during setup, so the screen it starts is already
            // queued.
            Intent opened = shadowOf(app).getNextStartedActivity();
            if (screens[i] == null) {
                // Unknown values open nothing and stay stored.
                assertNull(opened);
                assertEquals("Unknown", prefs().getString("ExtraData", ""));
                continue;
            }
            assertEquals(values[i], screens[i].getName(), opened.getComponent().getClassName());
            // A default of "x" proves the key was rewritten to an empty string rather than
            // removed, so the shortcut fires only once.
            assertEquals("", prefs().getString("ExtraData", "x"));
            if (values[i].equals("Daily")) {
                BibleDatabase db = BibleDatabase.getInstance(app);
                db.open();
                // Indexes as the asserts use them: 0 verse number, 1 book id, 2 chapter, 3 book
                // name, 4 text.
                ArrayList<String> day = db.getDailyVerseInfo();
                int book = Integer.parseInt(day.get(1));
                assertEquals("daily", opened.getStringExtra("from"));
                assertEquals(day.get(4), opened.getStringExtra("v_text"));
                assertEquals(day.get(3), opened.getStringExtra("b_name"));
                assertEquals(Integer.parseInt(day.get(0)), opened.getIntExtra("v_number", 0));
                assertEquals(Integer.parseInt(day.get(2)), opened.getIntExtra("c_number", 0));
                assertEquals(book, opened.getIntExtra("b_id", 0));
                assertEquals(db.getChapterCount(book), opened.getIntExtra("ChapQuant", 0));
                db.close("LauncherTest");
            } else {
                // Only the daily shortcut tags its intent with a from extra; Random opens the same
                // screen without it.
                assertFalse(opened.hasExtra("from"));
            }
        }
    }
}
