/*
 * Reuses the OprimiereVuestro list and changes only its title and data source: the favourites Uri,
 * which BibleProvider answers with getFavorites.
 */
package biblia.audio.espanol.torrentehoy;

import android.net.Uri;

import biblia.audio.espanol.R;
import biblia.audio.espanol.huerfanojoacim.DataContract;

/** Favourites list: the notes list over the favourites rows. */
public class AborreciendoEntonces extends OprimiereVuestro {
    @Override
    protected Uri listUri() {
        return DataContract.getInstance().favoritesUri;
    }

    @Override
    protected int listTitle() {
        return R.string.screens_favorites_title;
    }
}
