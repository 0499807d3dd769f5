/*
 * Root settings screen: it inflates the settings menu layout, whose buttons call the click
 * handlers of SettingsActivity, and sets the subtitle header each time it starts. Because this
 * screen sits at the bottom of the back stack, its back press closes the whole activity.
 */
package de.dordatia.homecharger.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;

public class SettingsFragment extends BaseHomeChargerFragment {
    public static final String TAG = SettingsFragment.class.getSimpleName();

    TransferApplicationModeLocalBroadcastReceiver transferModeLocalBroadcastReceiver = null;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs after the base onStart, so the header reflects the current state each time the
        // screen becomes visible.
        onStateChange();
    }

    /**
     * Returning true stops SettingsActivity from popping this entry, which would leave the
     * container empty.
     */
    @Override
    public boolean onBackPressed() {
        getActivity().finish();
        return true;
    }


    @Override
    public void onStateChange() {
        super.onStateChange();
        showWallboxSubtitleFragmentHeader(getString(R.string.WallboxSettings_TableViewHeader));
    }
}
