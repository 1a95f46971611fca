/*
 * Shows six text sizes as a radio group with the stored size checked. A change stores the new size
 * under "fontSize" and restarts the reader with the same book, chapter, verse, chapter count and
 * daily flag, so the new scale applies when the screen is built again.
 */
package biblia.audio.espanol.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RadioGroup;

import biblia.audio.espanol.R;
import biblia.audio.espanol.huerfanojoacim.AppUtils;

/**
 * Text size picker: sizes 0 (normal) to 5, stored as "fontSize" in BiblePreferences; the screens
 * scale their text by 1.&lt;fontSize&gt;. A choice reopens the reader at the same place.
 */
public class FontSizeDialog extends SingleDialog {

    public static final FontSizeDialog INSTANCE = new FontSizeDialog();

    /**
     * The index in this array is the stored size, so the radio ids must stay in size order from 0
     * to 5.
     */
    private static final int[] SIZE_IDS = {R.id.dialog_font_0, R.id.dialog_font_1, R.id.dialog_font_2,
            R.id.dialog_font_3, R.id.dialog_font_4, R.id.dialog_font_5};

    private FontSizeDialog() {
    }

    public void show(final Context c, final int selectedVerse, final int bookNumber, final int chapterNumber,
                     final int chapterCount, final String bookName, final int dailyFlag) {
        final SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(c, "FontSizeDialog");
        int current = prefs.getInt("fontSize", 0);

        final Dialog d = create(c, R.layout.dialog_font);
        if (d == null) {
            return;
        }

        RadioGroup group = d.findViewById(R.id.dialog_font_group);
        // A stored size outside 0 to 5 would make this index throw; the listener below only ever
        // writes indexes of this array.
        group.check(SIZE_IDS[current]);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // A linear search turns the checked id back into a size. The value stays -1 when
                // the id is not one of the six, as when the group's check is cleared.
                int size = -1;
                for (int i = 0; i < SIZE_IDS.length; i++) {
                    if (SIZE_IDS[i] == checkedId) {
                        size = i;
                    }
                }
                if (size < 0) {
                    return;
                }
                prefs.edit().putInt("fontSize", size).apply();
                d.dismiss();

                AppUtils.INSTANCE.openVerseDetail(c, bookName, chapterNumber, bookNumber,
                        selectedVerse, chapterCount, dailyFlag);
                // The old reader is finished after the new one starts, so back does not return to
                // the text at its old size; a non-activity context stays open.
                if (c instanceof Activity) {
                    ((Activity) c).finish();
                }
            }
        });
        showNow(d);
    }
}
