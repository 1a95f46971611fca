/*
 * Shows a grid of chapter numbers 1 to chapterCount in the single dialog slot from SingleDialog. A
 * tap stores that chapter as the book's last one, then opens the reader at verse 0 of that chapter
 * with the daily flag 0.
 */
package biblia.audio.espanol.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import biblia.audio.espanol.R;
import biblia.audio.espanol.huerfanojoacim.AppUtils;
import biblia.audio.espanol.torrentehoy.CuernosCentinela;

/** Grid of the chapters of one book; a tap opens that chapter in the reader. */
public class ChapterSelector extends SingleDialog {

    public static final ChapterSelector INSTANCE = new ChapterSelector();

    private ChapterSelector() {
    }

    public void show(final Context c, final int bookNumber, final int chapterCount, final String bookName) {
        final Dialog d = create(c, R.layout.dialog_chapters);
        if (d == null) {
            return;
        }

        TextView title = d.findViewById(R.id.dialog_chapters_title);
        title.setText(c.getString(R.string.dlg_chapters_title, bookName));

        List<String> chapters = new ArrayList<>();
        // Labels start at 1, so grid position 0 is chapter 1; a chapterCount of 0 gives an empty
        // grid.
        for (int i = 1; i <= chapterCount; i++) {
            chapters.add(String.valueOf(i));
        }
        GridView grid = d.findViewById(R.id.dialog_chapters_grid);
        grid.setAdapter(new ArrayAdapter<>(c, R.layout.dialog_chapter_cell, chapters));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int chapter = position + 1;
                // Stored under "last" + bookName in the shared preferences file, the same key that
                // AppUtils.getLastChapter reads; for example, a tap on the third cell stores "3".
                AppUtils.INSTANCE.getPreferences(c, "ChapterSelector").edit()
                        .putString("last" + bookName, String.valueOf(chapter)).apply();

                // The dialog is dismissed before navigating, so it is not left on a window whose
                // activity may finish right after.
                d.dismiss();
                AppUtils.INSTANCE.openVerseDetail(c, bookName, chapter, bookNumber, 0, chapterCount, 0);
                // The new reader replaces the old one, so the back stack does not grow.
                if (c instanceof CuernosCentinela) {
                    ((Activity) c).finish();
                }
            }
        });
        showNow(d);
    }
}
