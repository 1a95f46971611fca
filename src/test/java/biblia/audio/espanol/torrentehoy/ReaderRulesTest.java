/*
 * Robolectric tests of two rules the reader shares with other screens, both checked on Juan 3.
 * First, each of the ten mark buttons in the verse sheet stores a mark code from one to ten in the
 * database and recolours the row, and tapping the row again clears the mark. Second, the voice
 * chosen on the JuntosPues settings screen is the voice the reader's engine then uses. The chapter
 * loads on another thread, so waitFor polls the main looper until a condition holds.
 */
package biblia.audio.espanol.torrentehoy;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import biblia.audio.espanol.MainMenuTest;
import biblia.audio.espanol.R;
import biblia.audio.espanol.huerfanojoacim.BibleDatabase;
import biblia.audio.espanol.huerfanojoacim.JuntosPues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shared rules as the reader reaches them: marks and speech settings. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void destroyScreens() {
        MainMenuTest.destroyScreens();
    }

    private static void idle() {
        // Runs only the tasks due now, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the chapter loader works on its own thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s in all; the final assertion turns a timeout into a
        // failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private int colour(View row) {
        // The row background is read as a ColorDrawable; any other drawable makes the cast fail.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /** The reader on Juan 3 (seed verses 16 and 17). */
    private CuernosCentinela openReader() throws InterruptedException {
        // Juan is book 43 with 21 chapters.
        Intent read = new Intent(app, CuernosCentinela.class).putExtra("Book", 43).putExtra("Chap", 3)
                .putExtra("ChapQuant", 21).putExtra("BookName", "Juan");
        final CuernosCentinela reader = MainMenuTest.build(CuernosCentinela.class, read).setup().get();
        waitFor(() -> firstRow(reader) != null);
        return reader;
    }

    private View firstRow(CuernosCentinela reader) {
        return ((ListView) reader.findViewById(android.R.id.list)).getChildAt(0);
    }

    @Test
    public void tenMarksStoreCodesOneToTenInTenColours() throws InterruptedException {
        final CuernosCentinela reader = openReader();
        ListView list = reader.findViewById(android.R.id.list);
        // The unmarked colour is read first, so clearing a mark can be checked against it.
        final int paper = colour(firstRow(reader));
        // The buttons and colours arrays are parallel: button i stores mark code i + 1 and shows
        // colours[i], so gray stores 1 and brown stores 10.
        int[] buttons = {R.id.gray, R.id.blue, R.id.pink, R.id.skyblue, R.id.marineblue,
                R.id.yellow, R.id.orange, R.id.violet, R.id.green, R.id.brown};
        int[] colours = {R.color.mark_soft_gray, R.color.mark_soft_blue, R.color.mark_soft_pink,
                R.color.mark_soft_skyblue, R.color.mark_soft_marineblue, R.color.mark_soft_yellow,
                R.color.mark_soft_orange, R.color.mark_soft_violet, R.color.mark_soft_green, R.color.mark_soft_brown};
        for (int i = 0; i < buttons.length; i++) {
            list.performItemClick(firstRow(reader), 0, list.getItemIdAtPosition(0)); // opens the sheet
            ShadowDialog.getLatestDialog().findViewById(buttons[i]).performClick();
            // The first cursor row is the verse in the first list row.
            Cursor c = BibleDatabase.getInstance(app).getChapter(43, 3);
            c.moveToFirst();
            assertEquals(i + 1, c.getInt(c.getColumnIndexOrThrow("mark")));
            c.close();
            int marked = ContextCompat.getColor(reader, colours[i]);
            waitFor(() -> colour(firstRow(reader)) == marked);
            // Tapping a marked row clears the mark instead of opening the sheet, so each round
            // starts from an unmarked row.
            list.performItemClick(firstRow(reader), 0, list.getItemIdAtPosition(0)); // clears the mark
            waitFor(() -> colour(firstRow(reader)) == paper);
        }
    }

    @Test
    public void speechSettingsAreTheOnesTheReaderUses() throws InterruptedException {
        // The voice is registered before the settings screen opens, so its list holds exactly this
        // one entry.
        ShadowTextToSpeech.addVoice(new Voice("es-es-x-local", new Locale("es", "ES"), 400, 200, false,
                Collections.singleton("f1")));
        JuntosPues settings = MainMenuTest.build(JuntosPues.class, null).setup().get();
        idle();
        // The settings screen fills its voice list only after the engine reports success, which
        // the shadow needs triggered by hand.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference voices = screen.findPreference("pref_audio_voices");
        assertEquals(1, voices.getEntryValues().length);
        // Setting the value through the ListPreference writes it to the stored preferences the
        // reader reads.
        voices.setValue(voices.getEntryValues()[0].toString());
        ((SeekBarPreference) screen.findPreference("pref_audio_speed")).setValue(15);
        ((SeekBarPreference) screen.findPreference("pref_audio_voice")).setValue(12);

        CuernosCentinela reader = openReader();
        reader.findViewById(R.id.sound).performClick();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("es-es-x-local", engine.getCurrentVoice().getName());
        assertEquals(new Locale("es", "ES"), engine.getCurrentVoice().getLocale());
        // The name, locale and quality match the voice registered at the start of the test.
        assertEquals(400, engine.getCurrentVoice().getQuality());
        assertFalse(engine.getSpokenTextList().isEmpty());
    }
}
