/*
 * Feeds a pager with intro pages: the list of page types sets both the page count and the type
 * each position shows.
 */
package biblia.audio.espanol.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/** Pages of the intro, one {@link IntroPageFragment} per entry of pageTypes (types 0-6). */
public class IntroPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Integer> pageTypes;

    public IntroPagerAdapter(FragmentManager fm, int behavior, List<Integer> pageTypes) {
        super(fm, behavior);
        this.pageTypes = pageTypes;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager calls getItem only when it has no live fragment for the position, then applies
        // any saved state to the new one.
        return IntroPageFragment.newInstance(pageTypes.get(position));
    }

    @Override
    public int getCount() {
        return pageTypes.size();
    }
}
