/*
 * Stores a wallbox's charge records in the CHARGE_RECORDS table on top of the generic DAO. Each
 * entity pairs a device key with a ChargeRecord. fillRowData writes start and stop as epoch
 * seconds, and refreshContainer reads a row back into a new ChargeRecord. loadFromDevice returns a
 * cursor over one device's records ordered by start.
 */
package de.dordatia.homecharger.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import de.dordatia.homecharger.db.AbstractDao;
import de.dordatia.homecharger.json.dto.ChargeRecord;

public final class ChargeRecordsDao extends AbstractDao<ChargeRecordsDao.Entity>
{
    private static final String DEV_KEY = "DEV_KEY";
    private static final String START = "START";
    private static final String STOP = "STOP";
    private static final String CHG_NRG = "CHG_NRG";
    private static final String CHG_COSTS = "CHG_COSTS";
    private static final String UID = "UID";

    /**
     * Serves as the query projection for refresh and loadFromDevice; it must list every column
     * that refreshContainer looks up.
     */
    private static final String[] COLUMNS = {ID, DEV_KEY, START, STOP, CHG_NRG, CHG_COSTS, UID};

    /**
     * START and STOP are UNIQUE, so storing a second record with the same start or stop second
     * makes insertOrThrow throw an SQLException out of persistData or insert.
     */
    public static final String CREATE_SQL = "CREATE TABLE CHARGE_RECORDS ( " +
                                            ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                            DEV_KEY + " TEXT, " +
                                            START + " LONG UNIQUE, " +
                                            STOP + " LONG UNIQUE, " +
                                            CHG_NRG + " INTEGER, " +
                                            CHG_COSTS + " INTEGER, " +
                                            UID + " TEXT, " +
                                            "FOREIGN KEY(" + DEV_KEY + ") REFERENCES WALLBOX" +
                                            "(" + DEV_KEY + ")" +
                                            ");";

    public ChargeRecordsDao(Context context) throws SQLException
    {
        super(context, "CHARGE_RECORDS", COLUMNS);
    }

    @Override
    protected ContentValues fillRowData(Entity container)
    {
        ContentValues cv = new ContentValues();
        cv.put(DEV_KEY, container.devKey);
        // Milliseconds are truncated to seconds, e.g. 90_500 ms becomes 90. Record, start and stop
        // must be non-null.
        cv.put(START, container.record.start.getTime() / 1000);
        cv.put(STOP, container.record.stop.getTime() / 1000);
        cv.put(CHG_NRG, container.record.chgNrg);
        cv.put(CHG_COSTS, container.record.chgCosts);
        cv.put(UID, container.record.uid);
        return cv;
    }

    public Cursor loadFromDevice(String devKey)
    {
        // Ascending by START; the caller must close the returned cursor.
        return loadList(COLUMNS, DEV_KEY + "=?", new String[]{devKey}, START);
    }

    @Override
    protected void refreshContainer(Entity container, Cursor c)
    {
        container.devKey = c.getString(c.getColumnIndex(DEV_KEY));
        // Columns are found by name, so the projection order doesn't matter; the values go to
        // ChargeRecord in the order start, stop, energy, costs, uid.
        container.record = new ChargeRecord(c.getInt(c.getColumnIndex(START)), c.getInt(c.getColumnIndex(STOP)),
                                            c.getInt(c.getColumnIndex(CHG_NRG)), c.getInt(c.getColumnIndex(CHG_COSTS)),
                                            c.getString(c.getColumnIndex(UID)));
    }

    /**
     * The row id is inherited from the base Entity; devKey is the value of the DEV_KEY column,
     * which references WALLBOX.
     */
    public static class Entity extends AbstractDao.Entity
    {
        public String devKey;
        public ChargeRecord record;

        @Override
        public String toString()
        {
            return "Entity [devKey=" + devKey + ", record=" + record + "]";
        }
    }
}
