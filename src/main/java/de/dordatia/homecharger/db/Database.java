/*
 * Opens and versions the app's SQLite file through SQLiteOpenHelper and shares it through a lazily
 * created singleton. On a fresh install, onCreate runs the CREATE TABLE statements in order, with
 * WALLBOX first because the other tables reference its DEV_KEY. A file at an older version runs
 * onUpgrade, whose steps add up: a version-1 file gets both the PIN2 column and the charge-record
 * rebuild. The charge-record schema comes from ChargeRecordsDao.CREATE_SQL, so create and upgrade
 * share one definition.
 */
package de.dordatia.homecharger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.dordatia.homecharger.db.dao.ChargeRecordsDao;

public class Database extends SQLiteOpenHelper
{
    private final static String TAG = Database.class.getSimpleName();

    /**
     * Raising this runs onUpgrade on existing files; each new version needs a matching step there,
     * and onCreate must already build the final schema.
     */
    private final static int DATENBANK_VERSION = 3;
    private final static String DATENBANK_NAME = "homecharger.db";

    private static volatile Database sInstance;
    private static final Object sLock = "lock";

    public static Database getInstance(Context context)
    {
        // Double-checked locking: the volatile field lets other threads see a fully built helper,
        // and the lock stops two helpers from being created. The first caller's context is the one
        // kept.
        if (sInstance == null)
        {
            synchronized (sLock)
            {
                if (sInstance == null)
                {
                    sInstance = new Database(context);
                }
            }
        }
        return sInstance;
    }

    private Database(Context context)
    {
        super(context, DATENBANK_NAME, null, DATENBANK_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String sql[] = {"CREATE TABLE WALLBOX (_id INTEGER PRIMARY KEY AUTOINCREMENT, UUID TEXT UNIQUE,DEV_KEY TEXT UNIQUE,IP TEXT,PORT INTEGER,NAME TEXT,PIN TEXT,PIN2 TEXT,VEHICLE_MANAGEMENT_ENABLED INTEGER,VEHICLE_TYPE BOOLEAN,WIFI_SSID TEXT,NAME_CHANGED BOOLEAN,AUTOSTART BOOLEAN);",
                        ChargeRecordsDao.CREATE_SQL,
                        "CREATE TABLE EXT_CHARGE_RECORDS ( _id INTEGER PRIMARY KEY AUTOINCREMENT, DEV_KEY TEXT, DATE LONG UNIQUE, CHG_NRG INTEGER, CHG_COSTS INTEGER, HYBRID_NRG INTEGER, HYBRID_COSTS INTEGER, SYNCHRONIZED INTEGER, DELETED INTEGER, FOREIGN KEY(DEV_KEY) REFERENCES WALLBOX(DEV_KEY));",
                        "CREATE TABLE KM_READINGS ( _id INTEGER PRIMARY KEY AUTOINCREMENT, DEV_KEY TEXT, DATE LONG UNIQUE, KM_READ INTEGER, SYNCHRONIZED INTEGER, DELETED INTEGER, FOREIGN KEY(DEV_KEY) REFERENCES WALLBOX(DEV_KEY));",
                        "CREATE TABLE WHITELIST ( _id INTEGER PRIMARY KEY AUTOINCREMENT, DEV_KEY TEXT, NAME TEXT, UID TEXT UNIQUE, MASTER SHORT, FOREIGN KEY(DEV_KEY) REFERENCES WALLBOX(DEV_KEY));"};

        for (String s : sql)
        {
            Log.d(TAG, s);
            db.execSQL(s);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Checks use < rather than ==, so an upgrade from 1 to 3 runs both steps in order.
        if (oldVersion < 2)
        {
            db.execSQL("ALTER TABLE WALLBOX ADD COLUMN PIN2 TEXT");
        }
        if (oldVersion < 3)
        {
            // CHARGE_RECORDS.UID turns from INTEGER to TEXT. SQLite cannot change a column's type,
            // so the table is created anew and its rows are copied over.
            db.execSQL("ALTER TABLE CHARGE_RECORDS RENAME TO CHARGE_RECORDS_OLD");
            db.execSQL(ChargeRecordsDao.CREATE_SQL);
            // SELECT * copies by column position, so the new CHARGE_RECORDS must keep the old
            // column count and order. Old integer UIDs stored in the TEXT column are converted to
            // text by SQLite's type affinity.
            db.execSQL("INSERT INTO CHARGE_RECORDS SELECT * FROM CHARGE_RECORDS_OLD");
            db.execSQL("DROP TABLE CHARGE_RECORDS_OLD");
        }
    }

    private void addFakeWallboxes(SQLiteDatabase db)
    {
        // Adds 15 rows; i is built into UUID and DEV_KEY, which keeps those UNIQUE columns
        // distinct across the rows.
        for (int i = 1; i <= 15; ++i)
        {
            String sql = "INSERT INTO WALLBOX (UUID, DEV_KEY, IP, PORT, NAME, PIN, VEHICLE_MANAGEMENT_ENABLED,"
                         + "VEHICLE_TYPE, WIFI_SSID, NAME_CHANGED, AUTOSTART) VALUES " + "('111111A" + i
                         + "-2001-4843-4333-02005F18927" + i + "', " + "'123456" + i + "', " + "'192.168.100.20" + i
                         + "', 25000, " + "'Fake Wallbox " + i + "'," + "'1111', 0, 0, 'testnet', 0, 1);";
            db.execSQL(sql);
        }
    }
}
