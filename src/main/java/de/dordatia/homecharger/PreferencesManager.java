package de.dordatia.homecharger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton around the app's shared preferences: the last used wallbox, the navigation hint on
 * the home screen and the daily reminder of the vehicle management.
 */
public class PreferencesManager {
    private static final String PREFERENCES_NAME = "de.dordatia.homecharger.preferences";

    private static final String KEY_LAST_USED_WALLBOX_DATABASE_ID = "last_used_wallbox_database_id";
    private static final String KEY_SHOW_NAVI_HINT_ON_HOME_SCREEN = "show_navi_hint_on_home_screen";
    private static final String KEY_DAILY_REMINDER = "daily_reminder";
    private static final String KEY_LAST_DAILY_REMINDER_DAY = "last_daily_reminder_day";

    private static PreferencesManager instance;

    private Context context;

    private PreferencesManager() {
    }

    /**
     * Each call takes the application context of the given context, so the preferences are those
     * of the running application.
     */
    public static synchronized PreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static PreferencesManager getInstance() {
        return getInstance(HomeChargerApplication.getApplicationContextGlobal());
    }

    /**
     * 0 when no wallbox was used yet.
     */
    public long getLastUsedWallboxDatabaseId() {
        return preferences().getLong(KEY_LAST_USED_WALLBOX_DATABASE_ID, 0L);
    }

    public void setLastUsedWallboxDatabaseId(long id) {
        preferences().edit().putLong(KEY_LAST_USED_WALLBOX_DATABASE_ID, id).apply();
    }

    /**
     * On until the user confirms the hint.
     */
    public boolean getShowNaviHintOnHomeScreen() {
        return preferences().getBoolean(KEY_SHOW_NAVI_HINT_ON_HOME_SCREEN, true);
    }

    public void activateNaviHintOnHomeScreen() {
        preferences().edit().putBoolean(KEY_SHOW_NAVI_HINT_ON_HOME_SCREEN, true).apply();
    }

    public void deactivateNaviHintOnHomeScreen() {
        preferences().edit().putBoolean(KEY_SHOW_NAVI_HINT_ON_HOME_SCREEN, false).apply();
    }

    public boolean getDailyReminder() {
        return preferences().getBoolean(KEY_DAILY_REMINDER, false);
    }

    public void setDailyReminder(boolean enabled) {
        preferences().edit().putBoolean(KEY_DAILY_REMINDER, enabled).apply();
    }

    /**
     * The day (yyyyMMdd) on which the daily reminder was shown last, 0 if never.
     */
    public int getLastDailyReminderDay() {
        return preferences().getInt(KEY_LAST_DAILY_REMINDER_DAY, 0);
    }

    public void setLastDailyReminderDay(int day) {
        preferences().edit().putInt(KEY_LAST_DAILY_REMINDER_DAY, day).apply();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
