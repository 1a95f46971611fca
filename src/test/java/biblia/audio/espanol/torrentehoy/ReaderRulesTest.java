package biblia.audio.espanol.torrentehoy;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import biblia.audio.espanol.R;
import biblia.audio.espanol.huerfanojoacim.BibleDatabase;
import biblia.audio.espanol.huerfanojoacim.JuntosPues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shared rules as the reader reaches them: share texts, marks, font size, speech settings. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the chapter loader works on its own thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private int colour(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /** The reader on Juan 3 (seed verses 16 and 17). */
    private CuernosCentinela openReader() throws InterruptedException {
        Intent read = new Intent(app, CuernosCentinela.class).putExtra("Book", 43).putExtra("Chap", 3)
                .putExtra("ChapQuant", 21).putExtra("BookName", "Juan");
        final CuernosCentinela reader = Robolectric.buildActivity(CuernosCentinela.class, read).setup().get();
        waitFor(() -> firstRow(reader) != null);
        return reader;
    }

    private View firstRow(CuernosCentinela reader) {
        return ((ListView) reader.findViewById(android.R.id.list)).getChildAt(0);
    }

    private static String verse16() {
        Cursor c = BibleDatabase.getInstance(RuntimeEnvironment.getApplication()).getChapter(43, 3);
        c.moveToFirst();
        assertEquals("16", c.getString(c.getColumnIndexOrThrow("numero")));
        String text = c.getString(c.getColumnIndexOrThrow("texto"));
        c.close();
        return text;
    }

    /** Opens the row's context menu with its own button and picks the item. */
    private void pick(CuernosCentinela reader, int itemId) {
        firstRow(reader).findViewById(R.id.verse_menu).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private String sharedText() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = Intent.ACTION_CHOOSER.equals(chooser.getAction())
                ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void everyShareKindCarriesTheVerseAndItsReference() throws InterruptedException {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        CuernosCentinela reader = openReader();
        String verse = verse16();
        for (int item : new int[]{R.id.share, R.id.whats, R.id.face}) {
            pick(reader, item);
            String text = sharedText();
            assertTrue(text, text.contains(verse));
            assertTrue(text, text.contains("Juan 3:16"));
        }
    }

    @Test
    public void tenMarksStoreCodesOneToTenInTenColours() throws InterruptedException {
        final CuernosCentinela reader = openReader();
        ListView list = reader.findViewById(android.R.id.list);
        final int paper = colour(firstRow(reader));
        int[] buttons = {R.id.gray, R.id.blue, R.id.pink, R.id.skyblue, R.id.marineblue,
                R.id.yellow, R.id.orange, R.id.violet, R.id.green, R.id.brown};
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < buttons.length; i++) {
            list.performItemClick(firstRow(reader), 0, list.getItemIdAtPosition(0)); // opens the sheet
            ShadowDialog.getLatestDialog().findViewById(buttons[i]).performClick();
            Cursor c = BibleDatabase.getInstance(app).getChapter(43, 3);
            c.moveToFirst();
            assertEquals(i + 1, c.getInt(c.getColumnIndexOrThrow("mark")));
            c.close();
            waitFor(() -> colour(firstRow(reader)) != paper);
            assertTrue(colours.add(colour(firstRow(reader))));
            list.performItemClick(firstRow(reader), 0, list.getItemIdAtPosition(0)); // clears the mark
            waitFor(() -> colour(firstRow(reader)) == paper);
        }
    }

    @Test
    public void storedFontSizeScalesTheText() throws InterruptedException {
        app.getSharedPreferences("BiblePreferences", 0).edit().putInt("fontSize", 3).commit();
        assertEquals(1.3f, openReader().getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void speechSettingsAreTheOnesTheReaderUses() throws InterruptedException {
        ShadowTextToSpeech.addVoice(new Voice("es-es-x-local", new Locale("es", "ES"), 400, 200, false,
                Collections.singleton("f1")));
        JuntosPues settings = Robolectric.buildActivity(JuntosPues.class).setup().get();
        idle();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference voices = screen.findPreference("pref_audio_voices");
        assertEquals(1, voices.getEntryValues().length);
        voices.setValue(voices.getEntryValues()[0].toString());
        ((SeekBarPreference) screen.findPreference("pref_audio_speed")).setValue(15);
        ((SeekBarPreference) screen.findPreference("pref_audio_voice")).setValue(12);

        CuernosCentinela reader = openReader();
        reader.findViewById(R.id.sound).performClick();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("es-es-x-local", engine.getCurrentVoice().getName());
        assertEquals(new Locale("es", "ES"), engine.getCurrentVoice().getLocale());
        assertEquals(400, engine.getCurrentVoice().getQuality());
        assertFalse(engine.getSpokenTextList().isEmpty());
    }
}
