/*
 * Adds nothing to SimpleCursorAdapter: the parent's bindView fills each cell's views in to from
 * the matching cursor columns in from.
 */
package biblia.audio.espanol.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/** Book grid of the main menu: binds the book name ("nombre") into each cell. */
public class BookCursorAdapter extends SimpleCursorAdapter {

    public BookCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
