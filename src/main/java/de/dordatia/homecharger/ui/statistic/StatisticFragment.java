/*
 * Shows a wallbox's charging statistics for a chosen time period. On attach it starts a progress
 * dialog and loader 0 with the today filter. The loader's background task builds a URL from the
 * filter and the StateController's pin, IP and port, sends a GET and parses the JSON into one or
 * two Statistics entries. onLoadFinished stops the dialog, fills the text cells, sets the
 * visibility of comparison values and cells, and draws a pie chart or, for the benchmark filter,
 * two bar charts. mCurrentFilter is shared by the period dialog, the background request and the
 * rendering, and a failed load posts to mHandler, which shows an error dialog.
 */
package de.dordatia.homecharger.ui.statistic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.json.dto.Statistics;
import de.dordatia.homecharger.network.DordatiaUri;
import de.dordatia.homecharger.network.NetworkConnection;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;
import de.dordatia.homecharger.ui.BaseHomeChargerFragment;
import de.dordatia.homecharger.utils.ConvertUnitsUtil;
import de.dordatia.homecharger.utils.LocaleUnitsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StatisticFragment extends BaseHomeChargerFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<List<Statistics>> {

    /**
     * onClick stores the chosen list position directly as the filter, so these values must follow
     * the order of the entries in R.array.statistic_filter.
     */
    private static final int FILTER_TODAY = 0;
    private static final int FILTER_WEEK = 1;
    private static final int FILTER_MONTH = 2;
    private static final int FILTER_HALF_YEAR = 3;
    private static final int FILTER_YEAR = 4;
    private static final int FILTER_BENCHMARK = 5;

    /**
     * Reset to FILTER_TODAY on every attach and changed by the period dialog; it is read on the
     * loader's background thread by sendRequest and parseStatistics, and on the UI thread by
     * setSubtitleText and onLoadFinished.
     */
    private int mCurrentFilter;
    private PieChart mPieChart;

    /**
     * Message 0 is the only code handled; onLoadFinished sends it for a null result, so the error
     * dialog is shown from a later message rather than inside the loader callback.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    new ErrorAlertDialog().show(getFragmentManager(), "error");
            }
        }

    };

    /**
     * Captured when the fragment is created; only its year is read, to title the benchmark bars as
     * that year and the one before.
     */
    private Calendar mCalendar = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_statistic, container, false);

        mView.findViewById(R.id.statistic_menubutton_time_period).setOnClickListener(this);
        // Kept in a field because fillPieChart and the visibility switches in onLoadFinished reuse
        // it after each load.
        mPieChart = (PieChart) mView.findViewById(R.id.statistic_time_period_chart);
        // Sets the subtitle for the filter that is current when the view is built, before any data
        // arrives.
        setSubtitleText(mView);
        return mView;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	onStateChange();
    }

    /**
     * Builds the subtitle by putting a period phrase into Statistics_Subtitle; for example
     * FILTER_MONTH formats Statistics_Subtitle_Days with 30 and inserts the result. A filter value
     * outside the six constants leaves the text as it was.
     */
    private void setSubtitleText(View v) {
        TextView txt = (TextView) v.findViewById(R.id.settings_charge_records_txt_subtitle);

        switch (mCurrentFilter) {
            case FILTER_TODAY:
                txt.setText(getString(R.string.Statistics_Subtitle, getString(R.string.Statistics_Subtitle_Today)));
                break;
            case FILTER_WEEK:
                txt.setText(getString(R.string.Statistics_Subtitle,
                        getString(R.string.Statistics_Subtitle_Days, 7)));
                break;
            case FILTER_MONTH:
                txt.setText(getString(R.string.Statistics_Subtitle,
                        getString(R.string.Statistics_Subtitle_Days, 30)));
                break;
            case FILTER_HALF_YEAR:
                txt.setText(getString(R.string.Statistics_Subtitle,
                        getString(R.string.Statistics_Subtitle_Days, 180)));
                break;
            case FILTER_YEAR:
                txt.setText(getString(R.string.Statistics_Subtitle,
                        getString(R.string.Statistics_Subtitle_Days, 365)));
                break;
            case FILTER_BENCHMARK:
                txt.setText(getString(R.string.Statistics_Subtitle,
                        getString(R.string.Statistics_Subtitle_Benchmark)));
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((BaseHomeChargerActivity) getActivity()).startProgressDialog(null,
                getString(R.string.ProgressHUD_Loading));
        mCurrentFilter = FILTER_TODAY;
        // initLoader reuses an existing loader 0 if there is one; forceLoad is needed because the
        // AsyncTaskLoader built in onCreateLoader does not start loading on its own.
        getLoaderManager().initLoader(0, null, this).forceLoad();
    }

    /**
     * A response with a "Years" array gives two entries, index 0 as the current figures and index
     * 1 as the comparison, and that array is expected to hold at least two objects. Otherwise the
     * root object is the single entry, and its flag is true only when the today filter is active.
     */
    private List<Statistics> parseStatistics(JsonElement jsonResult) {
        List<Statistics> returnList = new ArrayList<Statistics>(2);

        JsonObject root = jsonResult.getAsJsonObject();
        if (root.has("Years")) {
            JsonArray years = root.getAsJsonArray("Years");
            returnList.add(new Statistics(years.get(0).getAsJsonObject(), false));
            returnList.add(new Statistics(years.get(1).getAsJsonObject(), false));
        } else {
            returnList.add(new Statistics(root, mCurrentFilter == FILTER_TODAY));
        }

        return returnList;
    }

    @Override
    public Loader<List<Statistics>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<List<Statistics>>(getActivity()) {

            @Override
            public List<Statistics> loadInBackground() {
                // Runs off the UI thread. The result is null unless the response exists, has
                // status 200 and a non-empty body; onLoadFinished treats null as a load error.
                NetworkConnection.ConnectionResult result = sendRequest(mCurrentFilter);

                if (result != null && result.responseCode == 200) {
                    JsonParser parser = new JsonParser();
                    if (!result.body.isEmpty()) {
                        JsonElement jsonResult = parser.parse(result.body);
                        return parseStatistics(jsonResult);
                    } else
                        return null;
                }
                return null;
            }
        };
    }

    /**
     * Also stops the progress dialog started by onAttach or by the period dialog before reading
     * the data.
     */
    @Override
    public void onLoadFinished(Loader<List<Statistics>> loader, List<Statistics> data) {
        ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();

        // On failure the cells keep the values of the previous load, and only the error dialog
        // appears.
        if (data == null) {
            mHandler.sendEmptyMessage(0);
            return;
        }

        // The load can finish after the view is destroyed, in which case nothing is drawn.
        View mView = getView();
        if (mView == null)
            return;

        setSubtitleText(mView);

        Statistics currentStatistics = data.get(0);
        Statistics lastYearStatistics = null;
        // Two entries mean the response held a "Years" array; the second then supplies the
        // bracketed comparison values.
        if (data.size() == 2)
            lastYearStatistics = data.get(1);

        ((TextView) mView.findViewById(R.id.Statistics_Cell_LoadedEnergy_description))
                .setText(getString(R.string.Statistics_Cell_LoadedEnergy) + " (" + getString(R.string.Unit_kWh)
                        + ")");
        ((TextView) mView.findViewById(R.id.statistic_cell_loaded_energy)).setText(ConvertUnitsUtil
                .convertWHToKWH((int) currentStatistics.chgNrg, 1));

        ((TextView) mView.findViewById(R.id.Statistics_Cell_EnergyCosts_description))
                .setText(getString(R.string.Statistics_Cell_EnergyCosts) + " ("
                        + LocaleUnitsUtil.getLocalCurrencySymbol(getActivity()) + ")");
        ((TextView) mView.findViewById(R.id.statistic_cell_energy_costs)).setText(String.format("%,.2f",
                ((float) currentStatistics.chgCosts) / 1000.0f));

        ((TextView) mView.findViewById(R.id.Statistics_Cell_DriveDistance_description)).setText(getString(
                R.string.Statistics_Cell_DriveDistance)
                + " ("
                + getString(R.string.Unit_Distance)
                + ")");
        ((TextView) mView.findViewById(R.id.statistic_cell_drive_distance)).setText(String.format("%,d",
                currentStatistics.kmDiff / 10));

        ((TextView) mView.findViewById(R.id.Statistics_Cell_CostsVehicle_description))
                .setText(getString(R.string.Statistics_Cell_CostsVehicle)
                        + " ("
                        + getString(R.string.Unit_Average,
                                LocaleUnitsUtil.getLocalCurrencySymbol(getActivity())) + ")");
        ((TextView) mView.findViewById(R.id.statistic_cell_costs_vehicle)).setText(String.format(
                "%,.2f", ((float) currentStatistics.avgCosts) / 1000.0f));

        ((TextView) mView.findViewById(R.id.Statistics_Cell_CompareVehicle_description))
                .setText(getString(R.string.Statistics_Cell_CompareVehicle)
                        + " ("
                        + getString(R.string.Unit_Average,
                                LocaleUnitsUtil.getLocalCurrencySymbol(getActivity())) + ")");
        ((TextView) mView.findViewById(R.id.statistic_cell_compare_vehicle)).setText(String.format(
                "%,.2f", ((float) currentStatistics.oldCosts) / 1000.0f));

        // The text cells above scale raw values: costs are divided by 1000 and shown with two
        // decimals (12345 gives "12.35"), and the distance is divided by 10 with integer division
        // (1234 gives "1,234" / 10 = 123).
        TextView chgNrgCmpTxt = (TextView) mView.findViewById(R.id.statistic_cell_loaded_energy_cmp);
        TextView chgCostCmp = (TextView) mView.findViewById(R.id.statistic_cell_energy_costs_cmp);
        TextView kmDiffCmp = (TextView) mView.findViewById(R.id.statistic_cell_drive_distance_cmp);
        TextView avgCostsCmp = (TextView) mView.findViewById(R.id.statistic_cell_costs_vehicle_cmp);
        TextView oldCostsCmp = (TextView) mView.findViewById(R.id.statistic_cell_compare_vehicle_cmp);

        // Comparison values use the same scaling, with energy shown here with two decimals, so a
        // chgNrg of 25000 gives "(25.00)". With one entry the old texts are not overwritten, but
        // the next step hides them.
        if (lastYearStatistics != null) {
            chgNrgCmpTxt.setText(String
                    .format("(%,.2f)", ((float) lastYearStatistics.chgNrg) / 1000.0f));
            chgCostCmp.setText(String.format("(%,.2f)", ((float) lastYearStatistics.chgCosts) / 1000.0f));
            kmDiffCmp.setText(String.format("(%d)", lastYearStatistics.kmDiff / 10));
            avgCostsCmp.setText(String.format("(%,.2f)", ((float) lastYearStatistics.avgCosts) / 1000.0f));
            oldCostsCmp.setText(String.format("(%,.2f)", ((float) lastYearStatistics.oldCosts) / 1000.0f));
        }

        // Comparison texts are visible only when the response held both years.
        int visibility = data.size() == 2 ? View.VISIBLE : View.GONE;
        chgNrgCmpTxt.setVisibility(visibility);
        chgCostCmp.setVisibility(visibility);
        kmDiffCmp.setVisibility(visibility);
        avgCostsCmp.setVisibility(visibility);
        oldCostsCmp.setVisibility(visibility);

        // A cell is hidden when its value is not positive, and each cost-per-vehicle cell needs
        // more than 5. These are the same thresholds isDataEmpty uses, so the empty notice appears
        // exactly when no cell shows for non-negative data.
        mView.findViewById(R.id.statistic_cell_loaded_energy_layout).setVisibility(
                currentStatistics.chgNrg > 0 ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.statistic_cell_energy_costs_layout).setVisibility(
                currentStatistics.chgCosts > 0 ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.statistic_cell_drive_distance_layout).setVisibility(
                currentStatistics.kmDiff > 0 ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.statistic_cell_costs_vehicle_layout).setVisibility(
                currentStatistics.avgCosts > 5 ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.statistic_cell_compare_vehicle_layout).setVisibility(
                currentStatistics.oldCosts > 5 ? View.VISIBLE : View.GONE);

        if (isDataEmpty(currentStatistics))
            mView.findViewById(R.id.statistic_data_empty).setVisibility(View.VISIBLE);
        else
            mView.findViewById(R.id.statistic_data_empty).setVisibility(View.GONE);

        boolean isChartEmpty;
        // With the benchmark filter the chart area counts as empty only when neither year has a
        // tariff or solar share; because of the short-circuit, the comparison entry is only
        // checked when the current one is empty.
        if (mCurrentFilter == FILTER_BENCHMARK) {
            isChartEmpty = isChartDataEmtpy(currentStatistics) && isChartDataEmtpy(lastYearStatistics);
        } else {
            isChartEmpty = isChartDataEmtpy(currentStatistics);
        }
        if (!isChartEmpty) {
            mView.findViewById(R.id.statistic_charts_layout).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.statistic_chart_empty).setVisibility(View.GONE);

            if (mCurrentFilter == FILTER_BENCHMARK) {
                // While the stub id can still be found, making it visible is what brings up the
                // benchmark chart. After that, the chart is found under its own id and is shown
                // directly.
                if (mView.findViewById(R.id.statistic_benchmark_chart_stub) != null)
                    mView.findViewById(R.id.statistic_benchmark_chart_stub).setVisibility(View.VISIBLE);
                else
                    mView.findViewById(R.id.statistic_benchmark_chart).setVisibility(View.VISIBLE);
                mPieChart.setVisibility(View.GONE);
            } else {
                mPieChart.setVisibility(View.VISIBLE);
                // The benchmark chart is hidden only once it exists, that is, once the stub id can
                // no longer be found.
                if (mView.findViewById(R.id.statistic_benchmark_chart_stub) == null)
                    mView.findViewById(R.id.statistic_benchmark_chart).setVisibility(View.GONE);
            }

            if (mCurrentFilter == FILTER_BENCHMARK) {
                // Left bar and title hold the comparison entry and the previous calendar year; the
                // right ones hold the current entry and the current year.
                final BarChart leftBar = (BarChart) mView.findViewById(R.id.statistic_benchmark_bar_left);
                fillBarChart(leftBar, lastYearStatistics);

                final BarChart rightBar = (BarChart) mView.findViewById(R.id.statistic_benchmark_bar_right);
                fillBarChart(rightBar, currentStatistics);
                TextView leftTitle = (TextView) mView.findViewById(R.id.statistic_benchmark_bar_left_title);
                leftTitle.setText(String.valueOf(mCalendar.get(Calendar.YEAR) - 1));
                TextView rightTitle = (TextView) mView.findViewById(R.id.statistic_benchmark_bar_right_title);
                rightTitle.setText(String.valueOf(mCalendar.get(Calendar.YEAR)));
            } else
                fillPieChart(mPieChart, currentStatistics);
        } else {
            mView.findViewById(R.id.statistic_charts_layout).setVisibility(View.GONE);
            mView.findViewById(R.id.statistic_chart_empty).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Dismisses the progress dialog if the loader is reset before it delivers a result.
     */
    @Override
    public void onLoaderReset(Loader<List<Statistics>> loader) {
        ((BaseHomeChargerActivity) getActivity()).stopProgressDialog();
    }

    /**
     * Costs of 5 or less count as empty, matching the visibility thresholds in onLoadFinished.
     */
    private boolean isDataEmpty(Statistics statistic) {
        return statistic.chgNrg == 0 && statistic.chgCosts == 0 && statistic.kmDiff == 0
                && statistic.oldCosts <= 5 && statistic.avgCosts <= 5;
    }

    /**
     * Only the tariff1, tariff2 and solar shares matter; energy and cost fields do not make a
     * chart non-empty.
     */
    private boolean isChartDataEmtpy(Statistics statistic) {
        return statistic.tariff1 == 0 && statistic.tariff2 == 0 && statistic.solar == 0;
    }

    /**
     * Clears the chart, then adds solar, tariff2 and tariff1 in that order, skipping zero shares.
     * Each label is the share as a percentage, so a solar share of 40 gives "40 %".
     */
    private void fillBarChart(BarChart chart, Statistics statistic) {
        chart.clearData();
        if (statistic.solar != 0)
            chart.addItem(String.format("%d %%", statistic.solar), statistic.solar,
                    getResources().getColor(R.color.background_button_tariff_solar));
        if (statistic.tariff2 != 0)
            chart.addItem(String.format("%d %%", statistic.tariff2), statistic.tariff2,
                    getResources().getColor(R.color.background_button_tariff_beside));
        if (statistic.tariff1 != 0)
            chart.addItem(String.format("%d %%", statistic.tariff1), statistic.tariff1,
                    getResources().getColor(R.color.background_button_tariff_main));
    }

    /**
     * Adds the same segments, in the same order, as fillBarChart.
     */
    private void fillPieChart(PieChart chart, Statistics statistic) {
        chart.clearData();

        if (statistic.solar != 0)
            chart.addItem(String.format("%d %%", statistic.solar), statistic.solar,
                    getResources().getColor(R.color.background_button_tariff_solar));
        if (statistic.tariff2 != 0)
            chart.addItem(String.format("%d %%", statistic.tariff2), statistic.tariff2,
                    getResources().getColor(R.color.background_button_tariff_beside));
        if (statistic.tariff1 != 0)
            chart.addItem(String.format("%d %%", statistic.tariff1), statistic.tariff1,
                    getResources().getColor(R.color.background_button_tariff_main));

        // The centre shows the energy divided by 1000 with one decimal, so a chgNrg of 12345 gives
        // "12.3 kWh".
        chart.setCenterText(String.format("%,.1f kWh", ((float) statistic.chgNrg) / 1000.0f));
    }

    /**
     * Called on the loader's background thread. Each filter picks its endpoint path, and any other
     * value falls back to the today path.
     */
    private NetworkConnection.ConnectionResult sendRequest(int filter) {
        String mUri;
        switch (filter) {
            case FILTER_TODAY:
                mUri = DordatiaUri.GET_STATISTICS_TODAY.getPath();
                break;
            case FILTER_WEEK:
                mUri = DordatiaUri.GET_STATISTICS_WEEK.getPath();
                break;
            case FILTER_MONTH:
                mUri = DordatiaUri.GET_STATISTICS_MONTH.getPath();
                break;
            case FILTER_HALF_YEAR:
                mUri = DordatiaUri.GET_STATISTICS_HALFYEAR.getPath();
                break;
            case FILTER_YEAR:
                mUri = DordatiaUri.GET_STATISTICS_YEAR.getPath();
                break;
            case FILTER_BENCHMARK:
                mUri = DordatiaUri.GET_STATISTICS_ANNUAL.getPath();
                break;
            default:
                mUri = DordatiaUri.GET_STATISTICS_TODAY.getPath();
        }
        // The path is a format string whose placeholder takes the wallbox pin; the base URL from
        // the stored IP and port is then put in front of it.
        mUri = String.format(mUri, StateController.getInstance(false).getWallboxPin());
        mUri = DordatiaUri.getBaseUrl(StateController.getInstance(false).getWallboxIp(),
                StateController.getInstance(false).getWallboxPort())
                + mUri;

        // A GET with JSON headers and no body; the result goes unchanged to loadInBackground,
        // which checks it for null and status 200.
        return NetworkConnection.execute(Uri.parse(mUri).toString(),
                NetworkConnection.Method.GET, NetworkConnection.getJsonHeaders(), null);
    }

    @Override
    public void onClick(View v) {
        // The period button is the only view this fragment registers as a click target.
        if (v.getId() == R.id.statistic_menubutton_time_period) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setItems(R.array.statistic_filter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list position becomes the filter directly, so it must be set before the
                    // loader restarts, where sendRequest reads it.
                    mCurrentFilter = which;
                    ((BaseHomeChargerActivity) getActivity()).startProgressDialog(null,
                            getString(R.string.ProgressHUD_Loading));
                    // restartLoader drops the running loader 0 and builds a new one that reads the
                    // new filter; forceLoad starts it, and onLoadFinished closes the progress
                    // dialog opened above.
                    getLoaderManager().restartLoader(0, null, StatisticFragment.this).forceLoad();
                }
            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

}
