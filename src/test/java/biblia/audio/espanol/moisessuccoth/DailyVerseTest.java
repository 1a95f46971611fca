/*
 * Follows the daily-verse flow from end to end. Setting verTime and verFreq on the JuntosPues
 * settings screen schedules one repeating alarm. Firing that alarm runs the PuedoGrande receiver,
 * which posts notification 3010 whose tap intent opens ConformeAlmas with the verse. A second test
 * sends PuedoGrande other actions, then sends package-replaced to TomaronlaHolocaustos and boot to
 * IndisolubleBarbaros. It checks the lastUpdate stamp and that boot rebuilds the alarm from the
 * default preferences. Alarm and notification state are read through Robolectric shadows created
 * before each test.
 */
package biblia.audio.espanol.moisessuccoth;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;

import biblia.audio.espanol.MainMenuTest;
import biblia.audio.espanol.huerfanojoacim.BibleDatabase;
import biblia.audio.espanol.huerfanojoacim.JuntosPues;
import biblia.audio.espanol.torrentehoy.ConformeAlmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings → alarm → PuedoGrande → notification 3010 → ConformeAlmas; the other receivers. */
@RunWith(RobolectricTestRunner.class)
public class DailyVerseTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;
    /**
     * The app's own preference file, separate from the default preferences that hold verTime and
     * verFreq.
     */
    private SharedPreferences bible;

    @After
    public void destroyScreens() {
        MainMenuTest.destroyScreens();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notes = shadowOf(app.getSystemService(NotificationManager.class));
        bible = app.getSharedPreferences("BiblePreferences", 0);
    }

    private void idle() {
        // Runs the main-thread tasks queued by preference listeners and broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one pending alarm: at hour:minute, every `days` days, a broadcast to PuedoGrande with action "1". */
    private ShadowAlarmManager.ScheduledAlarm assertAlarm(int hour, int minute, int days) {
        // Exactly one alarm, so each new schedule replaces the previous one instead of adding
        // another.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        // The trigger time must lie ahead of the current time.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // The interval scales with the frequency: 1 × INTERVAL_DAY for daily, 7 × INTERVAL_DAY for
        // week.
        assertEquals(days * AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PuedoGrande.class.getName(), fired.getComponent().getClassName());
        assertEquals("1", fired.getAction());
        return alarm;
    }

    @Test
    public void settingsChangeSetsTheAlarmWhoseBroadcastPostsTheDailyVerse() {
        // A null intent: the settings screen needs no extras.
        JuntosPues settings = MainMenuTest.build(JuntosPues.class, null).setup().get();
        idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) screen.findPreference("verTime")).setValue("18:0");
        idle();
        // The value "18:0" is hour:minute, so the alarm is set for 18:00.
        assertAlarm(18, 0, 1);
        ((ListPreference) screen.findPreference("verFreq")).setValue("week");
        idle();
        // week keeps the time and widens the interval to 7 days.
        ShadowAlarmManager.ScheduledAlarm alarm = assertAlarm(18, 0, 7);

        // fireAlarm sends the saved broadcast to PuedoGrande.
        alarms.fireAlarm(alarm);
        idle();
        // Read on the same day as the firing, so it matches the verse the receiver posted.
        ArrayList<String> seed = BibleDatabase.getInstance(app).getDailyVerseInfo(); // number, book, chapter, name, text
        Notification n = notes.getNotification(3010);
        assertNotNull(n);
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains(seed.get(4)));
        // The reference reads "name chapter:verse", for example a name followed by " 3:16".
        assertTrue(text, text.contains(seed.get(3) + " " + seed.get(2) + ":" + seed.get(0)));
        assertTrue(shadowOf(n.contentIntent).isImmutable()); // required from API 31 (targetSdk 32)
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ConformeAlmas.class.getName(), open.getComponent().getClassName());
        assertEquals("daily", open.getStringExtra("from"));
        assertEquals(seed.get(4), open.getStringExtra("v_text"));
        assertEquals(Integer.parseInt(seed.get(1)), open.getIntExtra("b_id", 0));
        // The receiver also stores the verse in BiblePreferences.
        assertNotNull(bible.getString("dailyVerse", null));

    }

    private void send(Class<?> receiver, String action) {
        // setClass makes the broadcast explicit, so the receiver gets it even with a null or empty
        // action.
        app.sendBroadcast(new Intent(action).setClass(app, receiver));
        idle();
    }

    private long lastUpdate() {
        return bible.getLong("lastUpdate", 0L);
    }

    @Test
    public void otherActionsRefreshTheMarkAndBootReschedules() {
        // One millisecond in the past, so any refresh writes a strictly larger stamp.
        long today = System.currentTimeMillis() - 1;
        bible.edit().putLong("lastUpdate", today).commit();
        send(PuedoGrande.class, null);
        send(PuedoGrande.class, "");
        // Null and empty actions leave the stamp unchanged.
        assertEquals(today, lastUpdate());
        send(PuedoGrande.class, "2");
        // Action "2" refreshes lastUpdate but posts no notification.
        assertTrue(lastUpdate() > today);
        assertNull(notes.getNotification(3010));

        bible.edit().putLong("lastUpdate", today).commit();
        send(TomaronlaHolocaustos.class, Intent.ACTION_MY_PACKAGE_REPLACED);
        assertTrue(lastUpdate() > today);

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("verTime", "6:45").putString("verFreq", "week").commit();
        // No alarm yet, because writing the default preferences directly triggers no
        // settings-screen listener.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        send(IndisolubleBarbaros.class, Intent.ACTION_BOOT_COMPLETED);
        // Boot reads 6:45 and week from the default preferences and schedules the alarm from them.
        assertAlarm(6, 45, 7);
    }
}
