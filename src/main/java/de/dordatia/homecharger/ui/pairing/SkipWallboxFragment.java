package de.dordatia.homecharger.ui.pairing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.pairing.SSDPSearchResponse;
import de.dordatia.homecharger.pairing.SSDPService;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.ui.SplashScreenActivity;
import de.dordatia.homecharger.utils.DeviceInformation;

import java.util.List;

public class SkipWallboxFragment extends BaseHomeChargerFragment implements View.OnClickListener {

    private ImageView mPictureView;

    private TextView mSerialNrView;

    private Button mSkipButton;

    private Button mAddButton;

    private List<SSDPSearchResponse> mSsdpSearchResponses;

    private int mPosition = 0;


    protected static SkipWallboxFragment newInstance() {
        return new SkipWallboxFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mSsdpSearchResponses = SSDPService.getSsdpSearchResponseList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = inflater.inflate(R.layout.fragment_pairing_skip, container, false);
        mAddButton = base.findViewById(R.id.startscreen_wallbox_skip_bt_add);
        mAddButton.setOnClickListener(this);
        mSkipButton = base.findViewById(R.id.startscreen_wallbox_skip_bt_skip);
        mSkipButton.setOnClickListener(this);
        mPictureView = base.findViewById(R.id.pairing_skip_iv_productpic);
        mSerialNrView = base.findViewById(R.id.pairing_skip_tv_serial);
        return base;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPosition < mSsdpSearchResponses.size()) {
            initViews(mSsdpSearchResponses.get(mPosition));
        }
    }


    private void initViews(SSDPSearchResponse ssdpSearchResponse) {
        int imageId = DeviceInformation.getImage(ssdpSearchResponse.getProductType());
        mPictureView.setImageResource(imageId);
        String message = getString(R.string.Wallbox_Search_SerialNumberLabelSkipQuestion, ssdpSearchResponse.getSerialNumber());

        mSerialNrView.setText(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startscreen_wallbox_skip_bt_add:
                ((WallboxPairingActivity)getActivity()).showWallboxRecognizedFragment(mPosition++);
                break;
            case R.id.startscreen_wallbox_skip_bt_skip:
                mPosition++;
                if (mPosition == mSsdpSearchResponses.size()) {
                    showDialogAfterFinalSkip();
                } else {
                    showDialogSearchAfterSkip();
                }
                break;
        }
    }

    private void showDialogAfterFinalSkip() {
        WallboxDao wallboxDao = new WallboxDao(getActivity());
        int wallboxCount = (int) wallboxDao.count();
        switch (wallboxCount) {
            case 0:
                ((WallboxPairingActivity) getActivity()).startPairingActivity(SplashScreenActivity.FLAG_EXTRA_SHOW_NO_WALLBOX_FOUNDED_SCREEN, true);
                break;
            case 1:
                ((WallboxPairingActivity) getActivity()).startHomeScreenActivity(true);
                break;
            default:
                ((WallboxPairingActivity) getActivity()).startPairingActivity(SplashScreenActivity.FLAG_EXTRA_SHOW_CHOOSE_SCREEN, true);
        }
    }

    private void showDialogSearchAfterSkip() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setCancelable(false);
        adb.setTitle(getText(R.string.Wallbox_Found_AlertViewTitle));
        adb.setMessage(getText(R.string.Wallbox_Skipped_AlertViewMessage));
        adb.setPositiveButton(getText(R.string.Next), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                initViews(mSsdpSearchResponses.get(mPosition));
            }
        });
        adb.show();

    }

}
