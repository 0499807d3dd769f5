package de.dordatia.homecharger.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import de.dordatia.homecharger.HomeChargerApplication;
import de.dordatia.homecharger.PreferencesManager;
import de.dordatia.homecharger.R;
import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.dao.WallboxDao;
import de.dordatia.homecharger.json.dto.GeneralConfigurationChange;
import de.dordatia.homecharger.network.NetworkHandler;
import de.dordatia.homecharger.pairing.ChargeDataResponse;
import de.dordatia.homecharger.pairing.DevInfoResponse;
import de.dordatia.homecharger.pairing.PairingUtils;
import de.dordatia.homecharger.pairing.SerialNumberComparator;
import de.dordatia.homecharger.ui.homescreen.HomeScreenActivity;
import de.dordatia.homecharger.ui.pairing.WallboxPairingActivity;

/**
 * The Splash Screen Activity shows the start screen for at least a minimum time
 * while the stored wallboxes are loaded. If exactly one wallbox is stored, its
 * device information and charge data are fetched here before the home screen
 * is opened.
 */
public class SplashScreenActivity extends Activity implements LoaderManager.LoaderCallbacks<Integer> {
    /**
     * Loader results and timing for the start screen.
     */
    private static final String TAG = SplashScreenActivity.class.getSimpleName();

    /**
     * Minimum time in milliseconds that the start screen stays visible.
     */
    private static final int DELAY = 2000;

    /**
     * Loader results. All but FLAG_EXTRA_SHOW_HOME_SCREEN are passed to WallboxPairingActivity as
     * the "start_fragment" extra.
     */
    public static final int FLAG_EXTRA_SHOW_START_SCREEN = 0;
    public static final int FLAG_EXTRA_SHOW_HOME_SCREEN = 1;
    public static final int FLAG_EXTRA_SHOW_CHOOSE_SCREEN = 2;
    public static final int FLAG_EXTRA_SHOW_NO_WALLBOX_FOUNDED_SCREEN = 3;
    public static final int FLAG_EXTRA_SHOW_WALLBOX_FOUNDED_SCREEN = 4;

    // temporary variables to store responses from wallbox
    private static DevInfoResponse lastDevInfoResponse;
    /**
     * Written on the loader thread and read in onLoadFinished. They are set only when the result
     * is FLAG_EXTRA_SHOW_HOME_SCREEN, which is the only case that reads them.
     */
    private static ChargeDataResponse lastChargeDataResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_startscreen_load_all_wallboxes);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Kickoff the startup loader (which runs in a background thread)
        getLoaderManager().initLoader(0, null, this).forceLoad();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop the startup loader
        getLoaderManager().destroyLoader(0);
        // clear variables for GC
        lastDevInfoResponse = null;
        lastChargeDataResponse = null;
    }

    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle args) {
        return new StartupLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Integer> loader, Integer resultStartupLoader) {
        // The loader always returns a flag, so unboxing here never meets null.
        if (resultStartupLoader == FLAG_EXTRA_SHOW_HOME_SCREEN) {
            StateController.getInstance(true).setGeneralConfiguration(lastDevInfoResponse.devInfo);
            StateController.getInstance(false).setChargeData(lastChargeDataResponse.chargeData);

            Intent intent = new Intent(this, HomeScreenActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, WallboxPairingActivity.class);
            // FLAG_EXTRA_SHOW_START_SCREEN when no wallbox is stored, otherwise
            // FLAG_EXTRA_SHOW_CHOOSE_SCREEN.
            intent.putExtra("start_fragment", resultStartupLoader);
            startActivity(intent);
        }
    }

    @Override
    public void onLoaderReset(Loader<Integer> loader) {
    }

    /**
     * Fetches a list of all wallboxes and try to load the running wallbox
     * informations. The loader result is indicating which display view must load
     * next.
     */
    private static class StartupLoader extends AsyncTaskLoader<Integer> {
        public StartupLoader(Context context) {
            super(context);
        }

        @Override
        public Integer loadInBackground() {
            long timeAtStart = System.currentTimeMillis();

            // default value
            int resultFlag = FLAG_EXTRA_SHOW_CHOOSE_SCREEN;

            WallboxDao wallboxDao = new WallboxDao(HomeChargerApplication.getApplicationContextGlobal());
            WallboxDao.Entity loadedWallbox;
            DevInfoResponse devInfoResponse;
            ChargeDataResponse chargeDataResponse;

            Cursor cursor = wallboxDao.loadAllOrderByName();

            // if there isn't any wallbox in database
            if (cursor.getCount() == 0) {
                resultFlag = FLAG_EXTRA_SHOW_START_SCREEN;
            }
            // if there is only one wallbox in database
            else if (cursor.getCount() == 1) {
                // Try to load the running one

                // create Wallbox Entity object and extract data of single database result
                cursor.moveToFirst();
                // getColumnIndex returns -1 if the cursor has no "_id" column.
                long loadedDatabaseId = cursor.getLong(cursor.getColumnIndex("_id"));
                loadedWallbox = new WallboxDao.Entity();
                loadedWallbox.setId(loadedDatabaseId);
                wallboxDao.refreshContainer(loadedWallbox, cursor);

                // try to get device data of this wallbox
                devInfoResponse = PairingUtils.requestDevInfo(loadedWallbox.ip, loadedWallbox.pin);
                // Both requests are made before either result is checked. The responses themselves
                // are dereferenced, so each must be non-null; only their payloads may be null.
                chargeDataResponse = PairingUtils.requestChargeData(loadedWallbox.ip, loadedWallbox.pin);

                // if connection was successful AND entity is the same as fetched from wallbox
                if (devInfoResponse.devInfo != null && chargeDataResponse.chargeData != null && SerialNumberComparator.describesSameWallbox(devInfoResponse
                        .devInfo, loadedWallbox)) {
                    // Set only on this path, so onLoadFinished finds them filled exactly when it
                    // opens the home screen.
                    lastDevInfoResponse = devInfoResponse;
                    lastChargeDataResponse = chargeDataResponse;

                    // remember database id
                    PreferencesManager.getInstance(HomeChargerApplication.getApplicationContextGlobal()).setLastUsedWallboxDatabaseId
                        (loadedDatabaseId);

                    // send an empty general configuration to the wallbox
                    GeneralConfigurationChange config = new GeneralConfigurationChange(null, null, null, null,
                            null, null, null, null);
                    NetworkHandler.addDevice(loadedWallbox.ip, loadedWallbox.pin).postGeneralConfig
                            (HomeChargerApplication.getApplicationContextGlobal(), config);

                    // Reached only when both requests succeeded and the serial numbers matched.
                    resultFlag = FLAG_EXTRA_SHOW_HOME_SCREEN;
                }
            }

            cursor.close();

            // keep the start screen visible for a minimum time
            long elapsed = System.currentTimeMillis() - timeAtStart;
            if (elapsed < DELAY) {
                try {
                    Thread.sleep(DELAY - elapsed);
                } catch (InterruptedException e) {
                }
            }

            return resultFlag;
        }

    }

}
