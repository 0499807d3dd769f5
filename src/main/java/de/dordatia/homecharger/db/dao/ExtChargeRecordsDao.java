/*
 * Maps a wallbox's external charge records, keyed by DEV_KEY, between one SQLite table and Entity
 * objects. fillRowData turns an Entity into ContentValues for writes, refreshContainer rebuilds an
 * Entity from the current cursor row, and createListFromCursor runs every remaining row through
 * refreshContainer. The static helpers build a throwaway dao only for its column list and row
 * mapping, and query or delete through the shared getDbCon() connection. Rows carry two 0/1 flags:
 * SYNCHRONIZED separates uploaded from pending records, and DELETED hides a record from the
 * filtered readers until deleteAllDeletedFromDatabaseByDevKey purges it. A record counts as an
 * electric charge when CHG_NRG > 0 and as a hybrid fuel record when HYBRID_NRG > 0.
 */
package de.dordatia.homecharger.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.AbstractDao;
import de.dordatia.homecharger.enums.WifiConnectionState;
import de.dordatia.homecharger.json.dto.ExternalChargeRecord;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Database class managing CRUD SQL operations for external charge objects.
 *
 */
public final class ExtChargeRecordsDao extends AbstractDao<ExtChargeRecordsDao.Entity> {

	/** name of the table structure */
	private static final String TABLE_NAME = "EXT_CHARGE_RECORDS";

	/**
	 * DATE is declared UNIQUE over the whole table, not per DEV_KEY, so two records with the same
	 * DATE cannot coexist even for different wallboxes; the single-record loaders below match DATE
	 * plus DEV_KEY and use only the first row found.
	 */
	private static final String DATE = "DATE";
	private static final String CHG_NRG = "CHG_NRG";
	private static final String CHG_COSTS = "CHG_COSTS";
	private static final String HYBRID_NRG = "HYBRID_NRG";
	private static final String HYBRID_COSTS = "HYBRID_COSTS";
	private static final String SYNCHRONIZED = "SYNCHRONIZED";
	private static final String DEV_KEY = "DEV_KEY";
	private static final String DELETED = "DELETED";

	/** Keys, which will be recieved from the data base query */
	private static final String[] COLUMNS = { "_id", DEV_KEY, DATE, CHG_NRG, CHG_COSTS, HYBRID_NRG, HYBRID_COSTS,
			SYNCHRONIZED, DELETED };

	/** SQL command string for creation of this table */
	public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ( " //
			+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " //
			+ DEV_KEY + " TEXT, " //
			+ DATE + " LONG UNIQUE, " //
			+ CHG_NRG + " INTEGER, " //
			+ CHG_COSTS + " INTEGER, " //
			+ HYBRID_NRG + " INTEGER, " //
			+ HYBRID_COSTS + " INTEGER, " //
			+ SYNCHRONIZED + " INTEGER, " //
			+ DELETED + " INTEGER, " //
			+ "FOREIGN KEY" + "(" + DEV_KEY + ") REFERENCES " + "WALLBOX" + "(" + DEV_KEY + ")" //
			+ ");";

	/**
	 * Log tag shared by every error log in this class.
	 */
	private static final String TAG = ExtChargeRecordsDao.class.getSimpleName();

	/**
	 * Hands the table name and COLUMNS to the base class; the static helpers read their
	 * projections back through dao.getColumnNames(), so COLUMNS must contain every column
	 * refreshContainer reads, otherwise getColumnIndex returns -1 for the missing one.
	 */
	public ExtChargeRecordsDao(Context context) throws SQLException {
		super(context, TABLE_NAME, COLUMNS);
	}

	@Override
	protected ContentValues fillRowData(Entity entity) {
		// Booleans are stored as 1 or 0 because the flag columns are INTEGER; _id is not put,
		// since it is assigned by AUTOINCREMENT on insert and passed separately as the target id
		// on update.
		ContentValues values = new ContentValues();
		values.put(DEV_KEY, entity.devKey);
		values.put(DATE, entity.record.date);
		values.put(CHG_NRG, entity.record.chgNrg);
		values.put(CHG_COSTS, entity.record.chgCosts);
		values.put(HYBRID_NRG, entity.record.hybridNrg);
		values.put(HYBRID_COSTS, entity.record.hybridCosts);
		values.put(SYNCHRONIZED, entity.record.syncStatus ? 1 : 0);
		values.put(DELETED, entity.record.deleted ? 1 : 0);
		return values;
	}

	@Override
	protected void refreshContainer(Entity entity, Cursor cursor) {
		// Columns are looked up by name rather than position, so any projection containing all of
		// COLUMNS works in any order; a flag reads back as true only for the value 1, so any other
		// stored integer becomes false. A new ExternalChargeRecord replaces the entity's old one
		// instead of mutating it.
		entity.devKey = cursor.getString(cursor.getColumnIndex(DEV_KEY));
		entity.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		entity.record = new ExternalChargeRecord(cursor.getLong(cursor.getColumnIndex(DATE)),
				cursor.getInt(cursor.getColumnIndex(CHG_NRG)), cursor.getInt(cursor.getColumnIndex(CHG_COSTS)),
				cursor.getInt(cursor.getColumnIndex(HYBRID_NRG)), cursor.getInt(cursor.getColumnIndex(HYBRID_COSTS)),
				cursor.getInt(cursor.getColumnIndex(SYNCHRONIZED)) == 1, cursor.getInt(cursor.getColumnIndex(DELETED)) == 1);
	}

	/**
	 * Stores extCharge object in database table.
	 * 
	 * @param object extCharge object
	 * @param context calling context object
	 */
	public static void storeExtChargeInDatabase(Entity object, Context context) {
		// Building the dao and persisting share one try, so an SQLException from either is only
		// logged and the caller cannot tell whether the record was stored.
		try {
			new ExtChargeRecordsDao(context).persistData(object);
		} catch (SQLException error) {
			Log.e(TAG, "storeExtChargeInDatabase(): SQLException: ", error);
		}
	}

	/**
	 * Read = Select * in database table By Devkey
	 */
	public static ArrayList<Entity> loadUnsyncExternalChargesObjectListFromDatabaseByDevKey(Context context,
			String paramDevKey) {
		// Filters on SYNCHRONIZED = 0 alone, with no DELETED filter, so records flagged deleted
		// but not yet uploaded are returned too. There is no catch here: an SQLException reaches
		// the caller while finally still closes the cursor. An empty result gives an empty list,
		// never null.
		ArrayList<Entity> container = new ArrayList<ExtChargeRecordsDao.Entity>();
		Cursor cursor = null;
		try {
			ExtChargeRecordsDao dao = new ExtChargeRecordsDao(context);
			cursor = getDbCon().query(TABLE_NAME, dao.getColumnNames(), SYNCHRONIZED + " = 0 AND " + DEV_KEY + " = ?",
					new String[] { paramDevKey }, null, null, null);
			container = dao.createListFromCursor(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return container;
	}

	public static int deleteAllSynchronizedFromDatabaseByDevKey(String paramDevKey) {
		int deleteCount = 0;
		try {
			// Returns the number of rows removed, or 0 both when none match and when the delete
			// fails, so the caller cannot tell these two cases apart.
			deleteCount = getDbCon().delete(TABLE_NAME, DEV_KEY + " = ? AND " + SYNCHRONIZED + " = 1", new String[] { paramDevKey });
		} catch (SQLException error) {
			Log.e(TAG, "deleteAllSynchronizedFromDatabaseByDevKey(): Error:" + error);
		}
		return deleteCount;
	}

	public static int deleteAllUnsynchronizedFromDatabaseByDevKey(Context context, String paramDevKey) {
		int deleteCount = 0;
		try {
			// Removes this wallbox's pending records whatever their DELETED flag; the context
			// parameter is not used, as the shared connection is enough.
			deleteCount = getDbCon().delete(TABLE_NAME, DEV_KEY + " = ? AND " + SYNCHRONIZED + " = 0", new String[] { paramDevKey });
		} catch (SQLException error) {
			Log.e(TAG, "deleteAllUnsynchronizedFromDatabaseByDevKey(): Error:" + error);
		}
		return deleteCount;
	}

	public static ArrayList<Entity> loadSynchronizedExternalChargesObjectListFromDatabaseByDevKey(Context context,
			String paramDevKey) {
		ArrayList<Entity> container = new ArrayList<ExtChargeRecordsDao.Entity>();
		Cursor cursor = null;
		try {
			ExtChargeRecordsDao dao = new ExtChargeRecordsDao(context);
			cursor = getDbCon().query(TABLE_NAME, dao.getColumnNames(),
					DELETED + " = 0 AND " + SYNCHRONIZED + " = 1 AND " + DEV_KEY + " = ?", new String[] { paramDevKey }, null,
					null, null);
			// On an empty result moveToFirst is false, so the empty list created above is
			// returned.
			if (cursor.moveToFirst()) {
				// rewind so that createListFromCursor also reads the first row
				cursor.moveToPosition(-1);
				container = dao.createListFromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return container;
	}

	/**
	 * Creates list from passed database objects.
	 * 
	 * @param cursor
	 *            where to create from
	 * @return list of objects
	 */
	public ArrayList<Entity> createListFromCursor(Cursor cursor) {
		// Iterates from the cursor's current position, so it expects a cursor still positioned
		// before its first row, as a freshly returned query cursor is; a cursor already moved to
		// row 0 would lose that row. The cursor is left at its end and not closed here.
		ArrayList<Entity> container = new ArrayList<Entity>();
		while (cursor.moveToNext()) {
			Entity entity = new Entity();
			refreshContainer(entity, cursor);
			container.add(entity);
		}
		return container;
	}

	/**
	 * Read = Select * in database table By Millisecond for PEV records
	 * 
	 * @param context in which this call was made
	 * @param milliseconds as used unique key for record
	 * @param devKey wallbox key
	 * @return the found record, or null there wasnt one found.
	 */
	public static Entity loadPEVRecordsByMillisecondAndDevKey(Context context, long milliseconds, String devKey) {
		Cursor cursor = null;
		try {
			ExtChargeRecordsDao dao = new ExtChargeRecordsDao(context);
			// The added CHG_NRG > 0 means a record with this DATE and DEV_KEY that holds only
			// hybrid energy counts as not found and null is returned. The milliseconds value is
			// bound as its decimal string, for example 1500 becomes "1500".
			cursor = getDbCon().query(TABLE_NAME, dao.getColumnNames(),
					DATE + " = ? AND " + DEV_KEY + " = ? AND " + CHG_NRG + " > 0",
					new String[] {String.valueOf(milliseconds), devKey}, null, null, null);
			if (cursor.moveToFirst()) {
				Entity dto = new Entity();
				dto.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				dao.refreshContainer(dto, cursor);
				return dto;
			} else {
				return null;
			}
		} catch (SQLException error) {
			Log.e(TAG, "loadPEVRecordsByMillisecondAndDevKey(): Unable to locate PEV external record with milliseconds "
					+ milliseconds, error);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Read = Select * in database table By Millisecond
	 * 
	 * @param context in which this call was made
	 * @param milliseconds as used unique key for record
	 * @param devKey wallbox key
	 * @return the found record, or null there wasnt one found.
	 */
	public static Entity loadRecordsByMillisecondAndDevKey(Context context, long milliseconds, String devKey) {
		Cursor cursor = null;
		try {
			ExtChargeRecordsDao dao = new ExtChargeRecordsDao(context);
			// Same lookup without an energy filter, so charge and hybrid records are both found;
			// null is returned both when no row matches and when the query throws SQLException.
			cursor = getDbCon().query(TABLE_NAME, dao.getColumnNames(), DATE + " = ? AND " + DEV_KEY + " = ?", new String[] {
					String.valueOf(milliseconds), devKey }, null, null, null);
			if (cursor.moveToFirst()) {
				Entity dto = new Entity();
				dto.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				dao.refreshContainer(dto, cursor);
				return dto;
			} else {
				return null;
			}
		} catch (SQLException error) {
			Log.e(TAG, "loadRecordsByMillisecondAndDevKey(): Unable to locate external record with milliseconds "
					+ milliseconds, error);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Read = Select * in database table By Millisecond for PHEV records
	 * 
	 * @param context in which this call was made
	 * @param milliseconds as used unique key for record
	 * @param devKey wallbox key
	 * @return the found record, or null there wasnt one found.
	 */
	public static Entity loadPHEVRecordsByMillisecondAndDevKey(Context context, long milliseconds, String devKey) {
		Cursor cursor = null;
		try {
			ExtChargeRecordsDao dao = new ExtChargeRecordsDao(context);
			// Mirrors the PEV lookup but requires HYBRID_NRG > 0, so a pure charge record with the
			// same DATE and DEV_KEY yields null.
			cursor = getDbCon().query(TABLE_NAME, dao.getColumnNames(),
					DATE + " = ? AND " + DEV_KEY + " = ? AND " + HYBRID_NRG + " > 0",
					new String[] {String.valueOf(milliseconds), devKey}, null, null, null);
			if (cursor.moveToFirst()) {
				Entity dto = new Entity();
				dto.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				dao.refreshContainer(dto, cursor);
				return dto;
			} else {
				return null;
			}
		} catch (SQLException error) {
			Log.e(TAG, "loadPHEVRecordsByMillisecondAndDevKey(): Unable to locate PHEV fuel record with milliseconds "
					+ milliseconds, error);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static long loadChargeDataInDays(String devKey) {
		// Returns 0 without touching the database while the Wi-Fi state is offline, and also when
		// the query throws, because the catch falls through to the final return 0; -1 means no
		// non-deleted charge record exists. Only the newest row is fetched, through DATE DESC with
		// a limit of 1.
		if (StateController.getInstance(false).getCurrentWifiConnectionState() != WifiConnectionState.offline) {
			Cursor cursor = null;
			try {
				cursor = getDbCon().query(TABLE_NAME, new String[] { DATE }, DEV_KEY + " = ? AND " + CHG_NRG + " > 0 AND "
						+ DELETED + " == 0", new String[] { devKey }, null, null, DATE + " DESC", "1");

				if (cursor.moveToFirst()) {
					// The stored DATE is multiplied by 1000 before being compared with the current
					// time in milliseconds, and a negative product is clamped to 0. Example: a
					// product 86,400,000 less than now gives 86,400,000 / 86,400,000 = 1 day;
					// integer division drops partial days, so a gap of 23 hours gives 0.
					long chargedate = cursor.getLong(cursor.getColumnIndex(DATE)) * 1000;
					if (chargedate < 0) {
						chargedate = 0;
					}
					long timediff = (java.util.Calendar.getInstance().getTimeInMillis() - chargedate);
					return timediff / (24 * 60 * 60 * 1000);
				}
				return -1;
			} catch (SQLException error) {
				Log.e(TAG, "loadChargeDataInDays(): Error:" + error);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return 0;
	}

	public static long loadFuelDataInDays(String devKey) {
		// Same computation as loadChargeDataInDays but over hybrid records (HYBRID_NRG > 0), with
		// the same 0 for offline or failure and -1 when none is found.
		if (StateController.getInstance(false).getCurrentWifiConnectionState() != WifiConnectionState.offline) {
			Cursor cursor = null;
			try {
				cursor = getDbCon().query(TABLE_NAME, new String[] { DATE }, DEV_KEY + " = ? AND " + HYBRID_NRG + " > 0 AND "
						+ DELETED + " == 0", new String[] { devKey }, null, null, DATE + " DESC", "1");

				if (cursor.moveToFirst()) {
					long fueldate = cursor.getLong(cursor.getColumnIndex(DATE)) * 1000;
					if (fueldate < 0) {
						fueldate = 0;
					}
					long timediff = (java.util.Calendar.getInstance().getTimeInMillis() - fueldate);
					return timediff / (24 * 60 * 60 * 1000);
				}
				return -1;
			} catch (SQLException error) {
				Log.e(TAG, "loadFuelDataInDays(): Error:" + error);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return 0;
	}

	/**
	 * Read = Select * in database table By Devkey
	 */
	public static ArrayList<Entity> loadExternalChargeObjectListFromDatabaseByDevKey(Context context, String paramDevKey) {
		ArrayList<Entity> container = new ArrayList<ExtChargeRecordsDao.Entity>();
		Cursor cursor = null;
		try {
			ExtChargeRecordsDao dao = new ExtChargeRecordsDao(context);
			// Returns every non-deleted charge record (CHG_NRG > 0) of the wallbox, in whatever
			// order SQLite yields, since no ORDER BY is given.
			cursor = getDbCon().query(TABLE_NAME, dao.getColumnNames(),
					DELETED + " = 0 AND " + DEV_KEY + " = ? AND " + CHG_NRG + " > 0", new String[] { paramDevKey }, null, null,
					null);
			container = dao.createListFromCursor(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return container;
	}

	/** Read = Select * in database table By Devkey */
	public static ArrayList<Entity> loadObjectListFromDatabaseByDevKey(Context context, String paramDevKey) {
		ArrayList<Entity> container = new ArrayList<ExtChargeRecordsDao.Entity>();
		Cursor cursor = null;
		try {
			ExtChargeRecordsDao dao = new ExtChargeRecordsDao(context);
			// Unlike the other list loaders, applies no energy filter, so charge and hybrid
			// records both appear; only rows flagged deleted are left out.
			cursor = getDbCon().query(TABLE_NAME, dao.getColumnNames(), DELETED + " = 0 AND " + DEV_KEY + " = ?",
					new String[] { paramDevKey }, null, null, null);
			container = dao.createListFromCursor(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return container;
	}

	/**
	 * Read = Select * in database table By Devkey with hybrid_nrg >0
	 */
	public static ArrayList<Entity> loadFuelPHEVObjectListFromDatabaseByDevKey(Context context, String hybridDevKey) {
		ArrayList<Entity> container = new ArrayList<ExtChargeRecordsDao.Entity>();
		Cursor cursor = null;
		try {
			ExtChargeRecordsDao dao = new ExtChargeRecordsDao(context);
			// Hybrid counterpart of the charge list: non-deleted rows with HYBRID_NRG > 0,
			// unordered.
			cursor = getDbCon().query(TABLE_NAME, dao.getColumnNames(),
					DELETED + " = 0 AND " + DEV_KEY + " = ? AND " + HYBRID_NRG + " > 0", new String[] { hybridDevKey }, null,
					null, null);
			container = dao.createListFromCursor(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return container;
	}

	/**
	 * Read Select * in database table with the largest date field -> only the first entry.
	 */
	public static Entity loadLastExtChargeFromDatabaseByDevKey(Context context, String paramDevKey) {
		ArrayList<Entity> container = new ArrayList<Entity>();
		Cursor cursor = null;
		try {
			ExtChargeRecordsDao dao = new ExtChargeRecordsDao(context);
			// Reads all matching rows into a list and returns only the first, which under DATE
			// DESC is the newest; going through the list lets an empty result map to null.
			cursor = getDbCon().query(TABLE_NAME, dao.getColumnNames(),
					DELETED + " = 0 AND " + DEV_KEY + " = ? AND " + CHG_NRG + " > 0", new String[] { paramDevKey }, null,
					null, DATE + " DESC");
			container = dao.createListFromCursor(cursor);
			if (container.isEmpty()) {
				return null;
			} else {
				return container.get(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static void updateExtChargeInDatabase(Entity entity, Context context) {
		// The entity must already carry its row id, as entities returned by the load methods do
		// through refreshContainer; the update targets that id.
		ExtChargeRecordsDao dao = new ExtChargeRecordsDao(context);
		dao.update(entity.getId(), entity);
	}

	/**
	 * Delete = Delete from database table
	 */
	public static void deleteExtChargeFromDatabase(Entity paramExtChargeObject, Context context) {
		ExtChargeRecordsDao dao = new ExtChargeRecordsDao(context);
		// Removes the row outright by id, unlike setting DELETED, which only hides it from the
		// filtered readers until deleteAllDeletedFromDatabaseByDevKey purges it.
		dao.delete(paramExtChargeObject.getId());
	}

	/**
	 * Deletes all entries for wallbox, which are markt as deleted
	 * 
	 * @param context for dao creation
	 * @param devKey of the wallbox
	 * @return number of deleted entries
	 */
	public static int deleteAllDeletedFromDatabaseByDevKey(Context context, String devKey) {
		int deleteCount = 0;
		try {
			// Purges the rows flagged DELETED = 1 for this wallbox, synchronized or not; an error
			// is logged and reported as 0 rows removed.
			deleteCount = getDbCon().delete(TABLE_NAME, DEV_KEY + " = ? AND " + DELETED + " = 1", new String[] { devKey });
		} catch (SQLException error) {
			Log.e(TAG, "deleteAllDeletedFromDatabaseByDevKey(): Error:" + error);
		}
		return deleteCount;
	}

    /**
     * Loads all records of the given wallbox, ordered by date.
     *
     * @param devKey of wallbox
     * @return cursor over the matching rows
     */
    public Cursor loadFromDevice(String devKey) {
        // Neither SYNCHRONIZED nor DELETED is filtered, so flagged rows are included; the cursor
        // is returned open and the caller has to close it.
        return loadList(COLUMNS, DEV_KEY + "=?", new String[]{devKey}, DATE);
    }

	/**
	 * Row container pairing the wallbox key with the record payload; the row id lives in the base
	 * entity and is set from _id when a row is loaded.
	 */
	public static class Entity extends AbstractDao.Entity {
		public String devKey;
		public ExternalChargeRecord record;

		@Override
		public String toString() {
			return "Entity [devKey=" + devKey + ", record=" + record + "]";
		}
	}
}
