/*
 * Exercises the intro pager, the main menu UndecimoManos and the chapters grid under Robolectric,
 * and provides static helpers that LauncherTest and DailyVerseTest reuse. Every activity is built
 * through build, which records its controller in a static list. destroyScreens tears them all down
 * after each test, so a later night-mode change cannot recreate a stale screen. The grids load
 * through loaders on a background thread, so assertCount polls the main looper until the row count
 * settles, while idle drains a few rounds of queued main-thread work. Tests seed and read the
 * BiblePreferences file and inspect started intents, alarms and dialogs through Robolectric
 * shadows.
 */
package biblia.audio.espanol;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import biblia.audio.espanol.torrentehoy.ChaptersActivity;
import biblia.audio.espanol.torrentehoy.CiudadAsentaron;
import biblia.audio.espanol.torrentehoy.CuernosCentinela;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Intro, main menu (UndecimoManos) and chapters grid. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("BiblePreferences", 0);
    }

    static void idle() {
        // Several passes catch tasks that were posted by tasks run in the previous pass.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loaders query on a background thread: waits (up to 5 s) for the grid to hold that many rows. */
    static void assertCount(GridView grid, int expected) {
        // 500 tries of 10 ms give the 5 s ceiling; the loop stops early once the count matches, or
        // else falls through so the assert reports the actual count.
        for (int i = 0; i < 500 && grid.getCount() != expected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Parks the test thread in real time so the background query can progress; idling
            // alone only runs the looper.
            LockSupport.parkNanos(10_000_000L);
        }
        // Drains the work posted when the rows arrived, such as layout, before asserting.
        idle();
        assertEquals(expected, grid.getCount());
    }

    /**
     * Static so that helpers called from other test classes share it; only destroyScreens clears
     * it.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Builds a screen; every screen built is destroyed after the test, so no later night-mode switch recreates it. */
    public static <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        started.add(controller);
        return controller;
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so views are laid out and the
        // options menu exists before the screen is returned.
        return build(screen, intent).setup().get();
    }

    @After
    public void after() {
        destroyScreens();
    }

    public static void destroyScreens() {
        // Steps follow the lifecycle order; clearing the list right after ensures no controller is
        // destroyed twice.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        started.clear();
        idle();
    }

    private UndecimoManos menu(String ref) {
        Intent intent = new Intent(app, UndecimoManos.class);
        // Ref tells the menu where it was started from; these tests show that Splash counts as a
        // run and null does not.
        if (ref != null) intent.putExtra("Ref", ref);
        UndecimoManos menu = start(UndecimoManos.class, intent);
        idle();
        return menu;
    }

    @Test
    public void introButtonWalksThePagesToTheMainMenu() {
        // Nothing granted: welcome, location, phone state, overlay, last page.
        CiudadAsentaron intro = start(CiudadAsentaron.class, new Intent(app, CiudadAsentaron.class)
                .putExtra("Perm_Location", false).putExtra("Perm_State", false).putExtra("Perm_Overlay", false));
        ViewPager pager = intro.findViewById(R.id.rextendieronLlegara);
        Button next = intro.findViewById(R.id.button);
        // With nothing granted there are five pages: welcome, three permission pages and the last
        // page.
        assertEquals(5, pager.getAdapter().getCount());
        // Four taps move from page 0 to page 4 without starting anything; only the tap on the last
        // page leaves.
        for (int page = 0; page < 4; page++) {
            next.performClick();
            idle();
            assertEquals(page + 1, pager.getCurrentItem());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        // On the last page the button takes the label from that string resource.
        assertEquals(intro.getString(R.string.lblasfemaronFilisteos), next.getText().toString());
        next.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UndecimoManos.class.getName(), started.getComponent().getClassName());
        // Ref IntroActivity marks this start as coming from the intro.
        assertEquals("IntroActivity", started.getStringExtra("Ref"));
        assertTrue(intro.isFinishing());

        // All granted: only the first and last pages.
        intro = start(CiudadAsentaron.class, new Intent(app, CiudadAsentaron.class)
                .putExtra("Perm_Location", true).putExtra("Perm_State", true).putExtra("Perm_Overlay", true));
        // Each granted permission drops its page, so 5 − 3 leaves 2.
        assertEquals(2, ((ViewPager) intro.findViewById(R.id.rextendieronLlegara)).getAdapter().getCount());
    }

    private static void fling(View v, float fromX, float toX) {
        // All events share one downTime, with moves 10 ms apart and the up at 50 ms, so the
        // gesture reads as a fast fling.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the tab change locks the grid 1 s
        // Then drains the rows that the new tab's loader delivers.
        idle();
    }

    @Test
    public void tabsSwitchByTapAndSwipeAndTheLastTabAndBookAreKept() {
        UndecimoManos menu = menu(null);
        GridView grid = menu.findViewById(R.id.fvigilanteGabaon);
        assertCount(grid, 66);

        // Taps the second tab, which holds 39 books ending with Malaquías; the tab is then stored
        // under its view id name.
        menu.findViewById(R.id.hsiniestraJuramentelos).performClick();
        // Waits out the 1 s tab lock before the swipes below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertCount(grid, 39);
        assertEquals("Malaquías", LauncherTest.bookAt(grid, 38));
        assertEquals("hsiniestraJuramentelos", prefs().getString("lastTab", ""));

        float w = grid.getWidth();
        // The fling covers w − 40 pixels, so the grid must be wide enough for that to count as a
        // swipe.
        assertTrue(w > 300);
        fling(grid, w - 20, 20);            // swipe left: next tab
        assertCount(grid, 27);
        assertEquals("Mateo", LauncherTest.bookAt(grid, 0));
        fling(grid, w - 20, 20);            // next wraps to the first tab
        assertCount(grid, 66);
        fling(grid, 20, w - 20);            // swipe right from the first: the third tab
        assertCount(grid, 27);
        assertEquals("atributoSacerdote", prefs().getString("lastTab", ""));
        assertNull(shadowOf(app).getNextStartedActivity());   // a swipe is no book tap

        // The third tab starts at Mateo, id 40, so position 1 is Marcos, id 41.
        View cell = grid.getChildAt(1);
        grid.performItemClick(cell, 1, grid.getItemIdAtPosition(1));
        Intent chapters = shadowOf(app).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals(41, chapters.getIntExtra("Book", 0));
        assertEquals("Marcos", chapters.getStringExtra("BookName"));
        // lastBook keeps the book id, and the next menu scrolls to it.
        assertEquals(41, prefs().getInt("lastBook", 0));

        // A new menu opens on the kept tab, at the kept book.
        GridView again = menu(null).findViewById(R.id.fvigilanteGabaon);
        assertCount(again, 27);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));   // the scroll waits 500 ms
        // Position 1 is Marcos within the 27-book tab, so both the kept tab and the kept book
        // carried over to a new screen.
        assertEquals(1, again.getSelectedItemPosition());
    }

    @Test
    public void firstRunFromSplashCountsSchedulesTheDailyVerseAndShowsTheTip() {
        // Ref Splash on an empty preference file is the first counted run.
        menu("Splash");
        assertEquals(1, prefs().getInt("numRun", 0));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        // Searches the whole view tree of the dialog for the tip title.
        assertTrue(textOf(tip.getWindow().getDecorView()).contains(app.getString(R.string.apputils_tip_title)));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The first run schedules exactly one repeating alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals("biblia.audio.espanol.moisessuccoth.PuedoGrande", fired.getComponent().getClassName());
        assertEquals("1", fired.getAction());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The first alarm is set for 8:30 local time and repeats every day.
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // Later runs count on but do not set the alarm again; other starts do not count.
        menu("Splash");
        menu(null);
        // The two Splash starts are counted and the null-Ref start is not.
        assertEquals(2, prefs().getInt("numRun", 0));
        // There is still one alarm, so the second Splash run did not schedule it again.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    /**
     * Collects every TextView's text depth-first, one per line, so contains works however the
     * views are nested.
     */
    private static String textOf(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                sb.append(textOf(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void nightModeTogglesAndIsKept() {
        UndecimoManos menu = menu("Splash");
        // clickMenuItem returns true when the item was handled.
        assertTrue(shadowOf(menu).clickMenuItem(R.id.menu_night));
        idle();
        // Turning night mode on stores 2; turning it off again below stores 1.
        assertEquals(2, prefs().getInt("modType", 0));
        assertEquals(1, prefs().getInt("numRun", 0));   // the rebuilt screen is no new run
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Destroys the menu before resetting the default mode, so the reset cannot recreate it.
        destroyScreens();

        // A new process starts with the system default; the menu applies the kept mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        UndecimoManos later = menu(null);
        // Starting the menu applied the kept modType 2.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(shadowOf(later).clickMenuItem(R.id.menu_night));
        idle();
        assertEquals(1, prefs().getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    private static Dialog backDialog(UndecimoManos menu) {
        // Back on the menu opens a confirmation dialog instead of finishing.
        menu.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void backAsksBeforeLeaving() {
        UndecimoManos menu = menu(null);
        Dialog dialog = backDialog(menu);
        // No dismisses the dialog and keeps the menu open.
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(menu.isFinishing());

        backDialog(menu).findViewById(R.id.more).performClick();
        Intent more = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // More opens a VIEW intent for the URI held in that string resource and then finishes the
        // menu.
        assertEquals(app.getString(R.string.gferiasJehova), more.getDataString());
        assertTrue(menu.isFinishing());

        // Yes on the first session closes the app.
        menu = menu(null);
        backDialog(menu).findViewById(R.id.yes).performClick();
        assertTrue(menu.isFinishing());
        // The default is true, so the menu must have written appActive as false.
        assertFalse(prefs().getBoolean("appActive", true));
    }

    @Test
    public void chaptersGridMarksTheLastChapterAndOpensTheReader() {
        // The last chapter read is stored as a string under a key built from the book name; 100
        // here.
        prefs().edit().putString("lastSalmos", "100").apply();
        ChaptersActivity chapters = start(ChaptersActivity.class, new Intent(app, ChaptersActivity.class)
                .putExtra("Book", 19).putExtra("BookName", "Salmos"));
        idle();
        GridView grid = chapters.findViewById(R.id.wtuvieronHeveo);
        // Salmos, book 19, has 150 chapters.
        assertCount(grid, 150);
        // The grid scrolls to the last chapter read and marks it.
        assertEquals(99, grid.getCheckedItemPosition());
        // Children are indexed from the first visible row, so after the scroll every position is
        // offset by it.
        int first = grid.getFirstVisiblePosition();
        TextView last = grid.getChildAt(99 - first).findViewById(R.id.vsuciedadesResponderan);
        TextView next = grid.getChildAt(100 - first).findViewById(R.id.vsuciedadesResponderan);
        assertEquals("100", last.getText().toString());
        assertEquals("101", next.getText().toString());
        // The marked cell is tinted differently from its neighbour.
        assertNotEquals(next.getCurrentTextColor(), last.getCurrentTextColor());

        // Position 100 is chapter 101.
        grid.performItemClick(grid.getChildAt(100 - first), 100, grid.getItemIdAtPosition(100));
        Intent read = shadowOf(app).getNextStartedActivity();
        assertEquals(CuernosCentinela.class.getName(), read.getComponent().getClassName());
        assertEquals(19, read.getIntExtra("Book", 0));
        assertEquals(101, read.getIntExtra("Chap", 0));
        assertEquals(150, read.getIntExtra("ChapQuant", 0));
        assertEquals("Salmos", read.getStringExtra("BookName"));
        // Opening a chapter updates the stored last chapter for that book.
        assertEquals("101", prefs().getString("lastSalmos", null));
    }
}
