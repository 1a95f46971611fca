/*
 * Reuses the OprimiereVuestro list and changes only its title and data source: the highlights Uri,
 * which BibleProvider answers with getHighlights.
 */
package biblia.audio.espanol.torrentehoy;

import android.net.Uri;

import biblia.audio.espanol.R;
import biblia.audio.espanol.huerfanojoacim.DataContract;

/** Highlighted verses list: the notes list over the marked rows. */
public class EncendioSantuario extends OprimiereVuestro {
    @Override
    protected Uri listUri() {
        return DataContract.getInstance().highlightsUri;
    }

    @Override
    protected int listTitle() {
        return R.string.screens_highlights_title;
    }
}
