package biblia.audio.espanol.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Window;
import android.widget.RadioGroup;

import biblia.audio.espanol.R;
import biblia.audio.espanol.huerfanojoacim.AppUtils;
import biblia.audio.espanol.torrentehoy.CuernosCentinela;

/**
 * Text size picker: sizes 0 (normal) to 5, stored as "fontSize" in BiblePreferences; the screens
 * scale their text by 1.&lt;fontSize&gt;. A choice reopens the reader at the same place.
 */
public class FontSizeDialog {

    public static final FontSizeDialog qpensaisNinguno = new FontSizeDialog();

    private static final int[] SIZE_IDS = {R.id.dialog_font_0, R.id.dialog_font_1, R.id.dialog_font_2,
            R.id.dialog_font_3, R.id.dialog_font_4, R.id.dialog_font_5};

    private Dialog dialog;

    private FontSizeDialog() {
    }

    public void show(final Context c, final int selectedVerse, final int bookNumber, final int chapterNumber,
                     final int chapterCount, final String bookName, final int dailyFlag) {
        dismiss();
        if (c instanceof Activity && ((Activity) c).isFinishing()) {
            return;
        }
        final SharedPreferences prefs = AppUtils.qpensaisNinguno.getPreferences(c, "FontSizeDialog");
        int current = prefs.getInt("fontSize", 0);
        if (current < 0 || current >= SIZE_IDS.length) {
            current = 0;
        }

        final Dialog d = new Dialog(c, R.style.popupRationaleStyle);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setContentView(R.layout.dialog_font);

        RadioGroup group = d.findViewById(R.id.dialog_font_group);
        group.check(SIZE_IDS[current]);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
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

                Intent read = new Intent(c, CuernosCentinela.class);
                read.putExtra("Book", bookNumber);
                read.putExtra("Chap", chapterNumber);
                read.putExtra("Ver", selectedVerse);
                read.putExtra("ChapQuant", chapterCount);
                read.putExtra("BookName", bookName);
                read.putExtra("Daily", dailyFlag);
                if (!(c instanceof Activity)) {
                    read.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                c.startActivity(read);
                if (c instanceof Activity) {
                    ((Activity) c).finish();
                }
            }
        });
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                if (dialog == d) {
                    dialog = null;
                }
            }
        });
        dialog = d;
        d.show();
    }

    /** Dismisses the dialog if it is showing; safe when it was never shown. */
    public void dismiss() {
        Dialog d = dialog;
        dialog = null;
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (IllegalArgumentException ignored) {
                // The window was already gone with its activity.
            }
        }
    }
}
