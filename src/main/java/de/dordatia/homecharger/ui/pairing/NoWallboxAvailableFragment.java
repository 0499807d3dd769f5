package de.dordatia.homecharger.ui.pairing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;

public class NoWallboxAvailableFragment extends BaseHomeChargerFragment {

    // Constants for logging.
    public static final String TAG = NoWallboxAvailableFragment.class.getSimpleName();

    /**
     * Create a new instance of this fragment
     *
     * @return A new instance of this fragment.
     */
    public static NoWallboxAvailableFragment newInstance() {
        return new NoWallboxAvailableFragment();
    }

    /**
     * setHasOptionsMenu is required, or onCreateOptionsMenu is never called and the activity's
     * menu items would remain visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_startscreen_no_wallbox, container, false);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes any items that other parts of the screen have already added.
        menu.clear();
        // no menu entries needed
    }
}
