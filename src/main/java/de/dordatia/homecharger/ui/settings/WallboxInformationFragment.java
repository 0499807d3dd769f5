/*
 * Shows read-only details of the paired wallbox, taken from the general configuration held by
 * StateController, plus the IP address from the same controller. The layout is inflated empty and
 * filled by onStateChange. That method runs on start and on each later state change, but fills
 * fields only once a view exists. When no configuration is available, the fields keep their layout
 * defaults.
 */
package de.dordatia.homecharger.ui.settings;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dordatia.homecharger.HomeChargerApplication;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.enums.ApplicationModes;
import de.dordatia.homecharger.json.dto.GeneralConfiguration;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.utils.ConvertUnitsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WallboxInformationFragment extends BaseHomeChargerFragment
{
    public final static String TAG = WallboxInformationFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_device_information, container, false);
    }

    private void fillLayout(View view)
    {
            // Reads the latest configuration on each call, so repeated state changes refresh every
            // shown value.
            GeneralConfiguration generalConfiguration = StateController.getInstance(false).getGeneralConfiguration();
            // Flags are shown as Activated or Disabled text, and RFID counts as activated when its
            // version string is non-empty. Max power is maxCurrWb times VOLTAGE times phases,
            // divided by 1000.0f to give kW. With 16 A, 230 V and 3 phases it shows 11.04.
            if (generalConfiguration != null)
            {
                ((TextView) view.findViewById(R.id.txt_name)).setText(generalConfiguration.devName);
                ((TextView) view.findViewById(R.id.txt_ip)).setText(StateController.getInstance(false).getWallboxIp());
                ((TextView) view.findViewById(R.id.txt_local_time)).setText(formatDate(generalConfiguration.locTime,
                        generalConfiguration.summer, generalConfiguration.tz));
                ((TextView) view.findViewById(R.id.txt_serial_number)).setText(generalConfiguration.sn);
                ((TextView) view.findViewById(R.id.txt_article_number)).setText(generalConfiguration.itemNo);
                ((TextView) view.findViewById(R.id.txt_hcc3_version)).setText(generalConfiguration.hcc3);
                ((TextView) view.findViewById(R.id.txt_hmi_version)).setText(generalConfiguration.hmi);
                ((TextView) view.findViewById(R.id.txt_automatic_load)).setText(toString(generalConfiguration.autoChg));
                ((TextView) view.findViewById(R.id.txt_resume_loading)).setText(toString(generalConfiguration.chgContinue));
                ((TextView) view.findViewById(R.id.txt_current_error_code)).setText(String.valueOf(generalConfiguration.err));
                // max power in kW, assuming 230 V per phase
                ((TextView) view.findViewById(R.id.txt_max_power)).setText(String.valueOf((generalConfiguration.maxCurrWb * ConvertUnitsUtil.VOLTAGE * generalConfiguration.phases) / 1000.0f));
                ((TextView) view.findViewById(R.id.txt_current_mode)).setText(ApplicationModes.getTranslatedString(generalConfiguration.devMode.name().toUpperCase()));
                ((TextView) view.findViewById(R.id.txt_wifi)).setText(toString(generalConfiguration.wifiOn));
                ((TextView) view.findViewById(R.id.txt_wifi_version)).setText(generalConfiguration.wifi);
                ((TextView) view.findViewById(R.id.txt_rfid)).setText(toString(generalConfiguration.rfid != null
                        && generalConfiguration.rfid.length() > 0));
                ((TextView) view.findViewById(R.id.txt_rfid_version)).setText(generalConfiguration.rfid);
                ((TextView) view.findViewById(R.id.txt_authorization)).setText(toString(generalConfiguration.auth));
            }
    }

    /**
     * Maps a flag to the Activated or Disabled string resource.
     */
    private String toString(boolean state)
    {
        return getString(state ? R.string.Activated : R.string.Disabled);
    }

    /**
     * Takes the device's short date pattern, cuts four-digit years to two, then appends HH:mm or
     * hh:mm a depending on the 24-hour setting. Example: dd.MM.yyyy becomes dd.MM.yy HH:mm.
     */
    private String formatDate(Date gmtTime, boolean isUTC, int tzOffset)
    {
        String pattern = ((SimpleDateFormat) DateFormat.getDateFormat(HomeChargerApplication.getApplicationContextGlobal()))
                .toLocalizedPattern();
        pattern = pattern.replace("yyyy", "yy");
        SimpleDateFormat sdf = new SimpleDateFormat(
                DateFormat.is24HourFormat(HomeChargerApplication.getApplicationContextGlobal()) ? pattern + " HH:mm" : pattern + " hh:mm a");
        // the time is formatted as given, without time zone conversion
        return sdf.format(gmtTime);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Fills the fields on each start, because an earlier onStateChange may have run before the
        // view existed.
        onStateChange();
    }

    @Override
    public void onStateChange()
    {
        super.onStateChange();
        showWallboxSubtitleFragmentHeader(getString(R.string.WallboxSettings_WallboxInfos));
        // getView is null before onCreateView and after the view is destroyed; in that case only
        // the header is set.
        if (this.getView() != null)
            fillLayout(getView());
    }
}
