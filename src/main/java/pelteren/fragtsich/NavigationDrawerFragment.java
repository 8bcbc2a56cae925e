package pelteren.fragtsich;

import androidx.fragment.app.Fragment;

/**
 * Navigation drawer fragment. Activities that host it implement NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
