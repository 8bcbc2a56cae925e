/*
 * Feeds a ViewPager2: FragmentStateAdapter calls createFragment each time it needs a new fragment
 * for a position, and the count given to the constructor sets how many positions exist. A call for
 * position 0 or 1 also replaces the matching field of the hosting MainActivity with the new
 * fragment.
 */
package pelteren.fragtsich;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Pages of MainActivity's pager in tab order: overview, calendar, info system. The overview and
 * calendar fragments it creates are handed to MainActivity.
 */
public class MainActivityTabPageAdapter extends FragmentStateAdapter {

    private final FragmentActivity activity;
    private final int pageCount;

    public MainActivityTabPageAdapter(FragmentActivity activity, int pageCount) {
        super(activity);
        this.activity = activity;
        this.pageCount = pageCount;
    }

    @Override
    public Fragment createFragment(int position) {
        // The cast makes MainActivity the only valid host. Every position above 1 gets a new
        // AktivityInformationssystem, and MainActivity keeps no field for it.
        MainActivity main = (MainActivity) activity;
        switch (position) {
            case 0:
                main.aktivityEinsatzuebersicht = new AktivityEinsatzuebersicht();
                return main.aktivityEinsatzuebersicht;
            case 1:
                main.aktivityKalender = new AktivityKalender();
                return main.aktivityKalender;
            default:
                return new AktivityInformationssystem();
        }
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }
}
