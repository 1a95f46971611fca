package biblia.audio.espanol.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
public class ChapterSelector {

    public static final ChapterSelector qpensaisNinguno = new ChapterSelector();

    private Dialog dialog;

    private ChapterSelector() {
    }

    public void show(final Context c, final int bookNumber, final int chapterCount, final String bookName) {
        dismiss();
        if (c instanceof Activity && ((Activity) c).isFinishing()) {
            return;
        }
        final Dialog d = new Dialog(c, R.style.popupRationaleStyle);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setContentView(R.layout.dialog_chapters);

        TextView title = d.findViewById(R.id.dialog_chapters_title);
        title.setText(c.getString(R.string.dlg_chapters_title, bookName));

        List<String> chapters = new ArrayList<>();
        for (int i = 1; i <= chapterCount; i++) {
            chapters.add(String.valueOf(i));
        }
        GridView grid = d.findViewById(R.id.dialog_chapters_grid);
        grid.setAdapter(new ArrayAdapter<>(c, R.layout.dialog_chapter_cell, chapters));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int chapter = position + 1;
                AppUtils.qpensaisNinguno.getPreferences(c, "ChapterSelector").edit()
                        .putString("last" + bookName, String.valueOf(chapter)).apply();

                Intent read = new Intent(c, CuernosCentinela.class);
                read.putExtra("Book", bookNumber);
                read.putExtra("Chap", chapter);
                read.putExtra("ChapQuant", chapterCount);
                read.putExtra("BookName", bookName);
                if (!(c instanceof Activity)) {
                    read.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                d.dismiss();
                c.startActivity(read);
                // The new reader replaces the old one, so the back stack does not grow.
                if (c instanceof CuernosCentinela) {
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
        if (d.getWindow() != null) {
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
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
