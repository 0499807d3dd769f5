/*
 * Sets the statistic layout and puts a new StatisticFragment into its fragment_container.
 */
package de.dordatia.homecharger.ui.statistic;

import android.os.Bundle;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;

/**
 * Hosts StatisticFragment, opened from the home screen's statistic tile.
 */
public class StatisticActivity extends BaseHomeChargerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistic);

        // replace rather than add, so a fragment the platform restores into the container after
        // recreation is swapped out instead of stacked.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new StatisticFragment()).commit();
    }
}
