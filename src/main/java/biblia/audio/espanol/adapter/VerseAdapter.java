/*
 * Inflates the reader's verse rows through SimpleCursorAdapter. When a row is created, its text
 * and icon views are kept in a VerseViewHolder tag, so code that works on a row later reaches its
 * views through getTag.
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

/** Verses of the reader: each row carries a {@link VerseViewHolder} as its tag. */
public class VerseAdapter extends SimpleCursorAdapter {

    /**
     * Filled only by newView; a field stays null when the row layout has no view with that id.
     */
    public static class VerseViewHolder {
        public TextView verseNumber;
        public TextView verseText;
        public TextView commentText;
        public TextView noteText;
        public TextView extraText;
        public ImageView menuButton;
        public ImageView shareButton;
    }

    public VerseAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = super.newView(context, cursor, parent);
        VerseViewHolder holder = new VerseViewHolder();
        holder.verseNumber = row.findViewById(R.id.jaaronConmigo);
        // The verse text uses the same id that BibleCursorAdapter uses for its verseText.
        holder.verseText = row.findViewById(R.id.zhablaremosTambien);
        holder.commentText = row.findViewById(R.id.verse_comment);
        holder.noteText = row.findViewById(R.id.verse_note);
        holder.extraText = row.findViewById(R.id.verse_title);
        holder.menuButton = row.findViewById(R.id.verse_menu);
        holder.shareButton = row.findViewById(R.id.verse_share);
        row.setTag(holder);
        return row;
    }
}
