/*
 * Shows the settings screen and keeps the daily verse notification in step with it. On first
 * creation only, onCreate places SettingsFragment as the activity content and registers
 * prefListener on the default preferences. When the verse time or frequency key changes, the
 * listener reschedules the notification through AppUtils. The fragment starts a TextToSpeech
 * engine; once that engine initialises, it fills the voice list with values that encode each voice
 * in a semicolon-separated form. Each part releases what it started in its own onDestroy.
 */
package biblia.audio.espanol.huerfanojoacim;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import biblia.audio.espanol.BaseActivity;
import biblia.audio.espanol.R;

/**
 * Settings: daily verse time and frequency, speech language, voice, speed and pitch, and the
 * permission switches. These keys live in the default shared preferences, where the reader reads them.
 */
public class JuntosPues extends BaseActivity {
    private SharedPreferences prefs;

    // Held in a field: SharedPreferences keeps its listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences p, String key) {
                    // Only the two verse keys reschedule; changes to other settings pass through
                    // untouched.
                    if ("verTime".equals(key) || "verFreq".equals(key)) {
                        AppUtils utils = AppUtils.INSTANCE;
                        // Fallback when verTime is unset: the two numbers joined by a colon, so
                        // {8, 0} would give "8:0". The frequency falls back to "day" the same way.
                        int[] d = utils.getDefaultTime();
                        utils.scheduleNotification(1, p.getString("verTime", d[0] + ":" + d[1]), JuntosPues.this,
                                p.getString("verFreq", "day"), "moisessuccoth.PuedoGrande", 1, "verTime");
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_settings_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        AnalyticsTracker.INSTANCE.trackScreen(this, "Settings");

        // Skipped on recreation because the fragment manager restores the existing fragment.
        // Replacing it again would build a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistered in onDestroy, so the listener stops rescheduling once this activity is
        // gone.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    protected void onDestroy() {
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back instead of starting a parent activity.
        onBackPressed();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        private TextToSpeech tts;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref, rootKey);
            // The same engine the reader asks for, so the listed voices are the ones it can use.
            tts = new TextToSpeech(requireContext().getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // onInit can arrive after the fragment is gone. A null tts means onDestroy
                    // already ran, and isAdded false means there is no preference screen to fill.
                    if (status == TextToSpeech.SUCCESS && tts != null && isAdded()) fillVoices(tts.getVoices());
                }
            }, "com.google.android.tts");
        }

        /** Entry = voice name; value = "name;lang_COUNTRY;quality;latency;networkRequired;[f1,f2]", as the reader parses it. */
        private void fillVoices(Set<Voice> voices) {
            Preference pref = findPreference("pref_audio_voices");
            // Leaves the list as it is when the engine reports no voices, or when the key is
            // missing or is not a ListPreference.
            if (voices == null || !(pref instanceof ListPreference)) return;
            List<Voice> usable = new ArrayList<>();
            for (Voice v : voices) {
                // The reader splits the locale at '_' and the value at ';': skip voices it could not read back.
                if (TextUtils.isEmpty(v.getLocale().getCountry()) || v.getName().contains(";")) continue;
                usable.add(v);
            }
            // With no usable voice, the list keeps whatever entries it already has rather than
            // becoming empty.
            if (usable.isEmpty()) return;
            // getVoices returns a Set with no set order, so sorting by name keeps the list order
            // the same from one opening to the next.
            Collections.sort(usable, new Comparator<Voice>() {
                @Override
                public int compare(Voice a, Voice b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            CharSequence[] entries = new CharSequence[usable.size()];
            CharSequence[] values = new CharSequence[usable.size()];
            for (int i = 0; i < usable.size(); i++) {
                Voice v = usable.get(i);
                Locale locale = v.getLocale();
                Set<String> features = v.getFeatures();
                entries[i] = v.getName();
                // For example, a voice v1 with locale es_ES, quality 400, latency 200, no network
                // needed and features a and b gives "v1;es_ES;400;200;false;[a,b]".
                values[i] = v.getName() + ";" + locale.getLanguage() + "_" + locale.getCountry() + ";"
                        + v.getQuality() + ";" + v.getLatency() + ";" + v.isNetworkConnectionRequired() + ";["
                        + (features == null ? "" : TextUtils.join(",", features)) + "]";
            }
            ListPreference list = (ListPreference) pref;
            list.setEntries(entries);
            list.setEntryValues(values);
        }

        @Override
        public void onDestroy() {
            if (tts != null) {
                // shutdown releases the engine connection. Setting the field to null also stops a
                // late onInit from using it.
                tts.shutdown();
                tts = null;
            }
            super.onDestroy();
        }
    }
}
