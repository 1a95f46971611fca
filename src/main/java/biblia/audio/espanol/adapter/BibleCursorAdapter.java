/*
 * Binds cursor columns to the rows of the verse lists through SimpleCursorAdapter. When a row view
 * is first inflated, its child views are looked up once and kept in a holder tag on the row, so
 * later code reaches them through getTag without searching again.
 */
package biblia.audio.espanol.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import biblia.audio.espanol.R;

/**
 * Rows of the verse lists (notes): each row carries a {@link VerseHolder} as its tag.
 * numberText shows the verse number (R.id.ver_num), chapterText the chapter (R.id.ver_chap).
 */
public class BibleCursorAdapter extends SimpleCursorAdapter {

    /**
     * These are plain view references filled in by newView. A field is null when the row layout
     * has no view with that id, since findViewById returns null.
     */
    public static class VerseHolder {
        public TextView verseText;
        public TextView numberText;
        public TextView chapterText;
        public TextView bookNameText;
        public TextView commentaryText;
        public TextView userNoteText;
        public ImageView optionsIcon;
        public ImageView shareIcon;
    }

    /**
     * @param listType which list the rows belong to (the notes list passes 2, the same origin code
     *                 it gives the note dialog); the rows look the same for every list, so it is
     *                 not used here.
     */
    public BibleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int listType) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // super.newView inflates the layout given to the constructor. Binding the from/to columns
        // still happens in the parent's bindView, which this class does not override.
        View row = super.newView(context, cursor, parent);
        VerseHolder holder = new VerseHolder();
        holder.verseText = row.findViewById(R.id.zhablaremosTambien);
        holder.numberText = row.findViewById(R.id.ver_num);
        holder.chapterText = row.findViewById(R.id.ver_chap);
        holder.bookNameText = row.findViewById(R.id.book_name);
        holder.commentaryText = row.findViewById(R.id.qbatallaCinco);
        holder.userNoteText = row.findViewById(R.id.note_date);
        holder.optionsIcon = row.findViewById(R.id.note_options);
        holder.shareIcon = row.findViewById(R.id.note_share);
        // The holder is attached only here, so a recycled row passed to bindView keeps the holder
        // from its first inflation.
        row.setTag(holder);
        return row;
    }
}
