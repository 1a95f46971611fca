/*
 * Inflates each chapter cell through SimpleCursorAdapter and keeps its chapter TextView in a
 * ViewHolder tag from creation, so code that binds or reads a cell later calls getTag instead of
 * findViewById.
 */
package biblia.audio.espanol.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import biblia.audio.espanol.R;

/** Chapter grid: each cell carries a {@link ViewHolder} as its tag. */
public class ChapterCursorAdapter extends SimpleCursorAdapter {

    public static class ViewHolder {
        public TextView chapterText;
    }

    public ChapterCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder();
        holder.chapterText = row.findViewById(R.id.vsuciedadesResponderan);
        // The holder is set only in newView, so recycled cells keep the holder from their first
        // inflation.
        row.setTag(holder);
        return row;
    }
}
