package de.dordatia.homecharger.ui.pairing;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.network.NetworkUtils;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.settings.UserManualFragment;
import de.dordatia.homecharger.ui.settings.WallboxConfigurationFragment;

public class WallboxOfflineFragment extends BaseHomeChargerFragment implements View.OnClickListener {

	public static final String TAG = WallboxOfflineFragment.class.getSimpleName();

	private WallboxDao.Entity mWallbox;

	public static WallboxOfflineFragment newInstance(long wallboxId) {
		WallboxOfflineFragment wallboxOfflineFragment = new WallboxOfflineFragment();
		Bundle bundle = new Bundle(1);
		bundle.putLong("id", wallboxId);
		wallboxOfflineFragment.setArguments(bundle);
		return wallboxOfflineFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		long wallboxId = getArguments().getLong("id");
		WallboxDao wallboxDao = new WallboxDao(getActivity());
		WallboxDao.Entity wallbox = new WallboxDao.Entity();
		wallbox.setId(wallboxId);
		wallboxDao.refresh(wallboxId, wallbox);
		mWallbox = wallbox;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View base = inflater.inflate(R.layout.fragment_startscreen_wallbox_offline, container, false);
		TextView textView = (TextView) base.findViewById(R.id.tv_homescreen_wallbox);
		textView.setText(mWallbox.name);
		if (!NetworkUtils.isConnectedWifi(getActivity())) {
			TextView message = (TextView) base.findViewById(R.id.wallbox_offline_message);
			message.setText(R.string.Wallbox_ConnectionFailed_ErrorMessage);
		}

		LinearLayout evContent = (LinearLayout) base.findViewById(R.id.wallbox_offline_ecar_content);
		TextView evLabel = (TextView) base.findViewById(R.id.wallbox_offline_ecar_label);
		if (mWallbox.vehicleManagementEnabled) {
			evContent.setVisibility(View.VISIBLE);
			evLabel.setVisibility(View.VISIBLE);
			View evFueling = base.findViewById(R.id.wallbox_offline_ecar_fueling);
			if (mWallbox.vehicleType == 0) {
				evFueling.setVisibility(View.VISIBLE);
			} else {
				evFueling.setVisibility(View.GONE);
			}
		}

		StateController.resetStateController();
		StateController stateController = StateController.getInstance(false);
		stateController.setWallbox(mWallbox);

		base.findViewById(R.id.wallbox_offline_config).setOnClickListener(this);
		base.findViewById(R.id.wallbox_offline_manual).setOnClickListener(this);

		return base;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}

	@Override
	public void onStateChange() {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.wallbox_offline_config:
				FragmentManager fragmentManagerConfig = this.getFragmentManager();
				FragmentTransaction transactionConfig = fragmentManagerConfig.beginTransaction();
				transactionConfig.addToBackStack(WallboxConfigurationFragment.TAG);
				transactionConfig.replace(android.R.id.content, WallboxConfigurationFragment.newInstance(mWallbox), WallboxConfigurationFragment.TAG);
				transactionConfig.commit();
				break;
			case R.id.wallbox_offline_manual:

				FragmentManager fragmentManager = this.getFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(new UserManualFragment(), UserManualFragment.TAG);
				transaction.commit();
		}
	}
}
