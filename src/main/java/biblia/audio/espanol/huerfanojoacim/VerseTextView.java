/*
 * Adds no behaviour to AppCompatTextView. Its only constructor is the two-argument one that layout
 * inflation calls.
 */
package biblia.audio.espanol.huerfanojoacim;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The verse text view of the verse-image screen layout. */
public class VerseTextView extends AppCompatTextView {

    public VerseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
