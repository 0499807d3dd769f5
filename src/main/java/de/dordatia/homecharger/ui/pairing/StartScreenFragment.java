package de.dordatia.homecharger.ui.pairing;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.pairing.SSDPConstants;
import de.dordatia.homecharger.pairing.SSDPService;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.util.StartscreenViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class StartScreenFragment extends BaseHomeChargerFragment implements View.OnClickListener {

    public static final String TAG = StartScreenFragment.class.getSimpleName();


    public static StartScreenFragment newInstance() {
        return new StartScreenFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = inflater.inflate(R.layout.fragment_startscreen, container, false);
        base.findViewById(R.id.startscreen_bt_search_wallbox).setOnClickListener(this);

        return base;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        ViewGroup picturesPlaceholder = view.findViewById(R.id.startscreen_layout_placeholder_wallboxpics);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        List<Drawable> pictures = new ArrayList<>();
        pictures.add(view.getResources().getDrawable(R.drawable.titel));
        pictures.add(view.getResources().getDrawable(R.drawable.garage_amtron));
        pictures.add(view.getResources().getDrawable(R.drawable.hand_wlan_amtron_beton));
        StartscreenViewPagerAdapter adapter = new StartscreenViewPagerAdapter(inflater, pictures);
        LinearLayout horizontalViewPagerContainer = (LinearLayout) inflater.inflate(R.layout.view_startscreen_wallboxpics_viewpager, null);
        ViewPager viewPager = horizontalViewPagerContainer.findViewById(R.id.startscreen_horizontal_viewpager);
        viewPager.setAdapter(adapter);
        picturesPlaceholder.addView(horizontalViewPagerContainer);

        TextView labelVersion = view.findViewById(R.id.startscreen_txt_app_version);
        labelVersion.setVisibility(View.GONE);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!SSDPService.discoveryInProgress) {
            // handle back navigation while no discovery is running
            getBaseActivity().stopProgressDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.startscreen_bt_search_wallbox:
                if (!getBaseActivity().showDialogOnMissingWifiConnection()) {
                    getBaseActivity().startProgressDialog(null, getString(R.string.Wallbox_Search_Searching));
                    Intent ssdpSearchServiceIntent = new Intent(getActivity(), SSDPService.class);
                    ssdpSearchServiceIntent.putExtra(SSDPConstants.KEY_SSDPSERVICE_ACTION_TYPE, SSDPConstants.TYPE_MULTICAST_MESSAGE_VALUE_MSEARCH_ALL_WALLBOXES);
                    getActivity().startService(ssdpSearchServiceIntent);
                }
                break;
            default:
                break;
        }
    }

}
