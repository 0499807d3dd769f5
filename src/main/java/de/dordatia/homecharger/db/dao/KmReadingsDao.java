/*
 * Stores and queries odometer readings per charging station in the KM_READINGS table, and keeps a
 * synchronized flag and a soft-delete flag on each row. fillRowData and refreshContainer convert
 * between an Entity, which wraps a KilometerReading and its station's DEV_KEY, and a table row.
 * The static helpers each build a short-lived KmReadingsDao to get the column names and row
 * mapping. They then run a filtered query through the shared connection from getDbCon and close
 * the cursor before returning. The delete helpers purge rows by flag, and mark-and-purge happens
 * in two steps: setting the flags through updateKmReadingInDatabase, then removing rows with a
 * delete helper.
 */
package de.dordatia.homecharger.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import static android.provider.BaseColumns._ID;

import de.dordatia.homecharger.db.AbstractDao;
import de.dordatia.homecharger.json.dto.KilometerReading;

import java.util.ArrayList;

public final class KmReadingsDao extends AbstractDao<KmReadingsDao.Entity> {

private static final String TABLE_NAME = "KM_READINGS";
private static final String DEV_KEY = "DEV_KEY";
private static final String DATE = "DATE";
private static final String KM_READ = "KM_READ";
private static final String SYNCHRONIZED = "SYNCHRONIZED";
private static final String DELETED = "DELETED";
private static final String TAG = KmReadingsDao.class.getSimpleName();

/**
 * Column order here is the projection used by every query; rows are read back by column name, so
 * the order only matters to callers of the returned cursors.
 */
private static final String[] COLUMNS = {
    _ID,
    DEV_KEY,
    DATE,
    KM_READ,
    SYNCHRONIZED,
    DELETED
};

/**
 * DATE is unique across the whole table, not per DEV_KEY, so SQLite rejects a second row with the
 * same timestamp even for a different station. DEV_KEY links each reading to its WALLBOX row.
 */
public static final String CREATE_SQL =
    "CREATE TABLE " + TABLE_NAME + " ( "
        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + DEV_KEY + " TEXT, "
        + DATE + " LONG UNIQUE, "
        + KM_READ + " INTEGER, "
        + SYNCHRONIZED + " INTEGER, "
        + DELETED + " INTEGER, "
        + "FOREIGN KEY("
        + DEV_KEY
        + ") REFERENCES "
        + "WALLBOX"
        + "("
        + DEV_KEY
        + ")"
        + ");";

public KmReadingsDao(Context context) throws SQLException { super(context, TABLE_NAME, COLUMNS); }

@Override
protected ContentValues fillRowData(KmReadingsDao.Entity kmReadingsEntity)
{
  // Both flags are stored as 1 or 0. reading must be non-null here, because every field is read
  // through it.
  ContentValues values = new ContentValues();
  values.put(DEV_KEY, kmReadingsEntity.devKey);
  values.put(DATE, kmReadingsEntity.reading.date);
  values.put(KM_READ, kmReadingsEntity.reading.kmRead);
  values.put(SYNCHRONIZED, (kmReadingsEntity.reading.syncStatus) ? 1 : 0);
  values.put(DELETED, (kmReadingsEntity.reading.deleted) ? 1 : 0);
  return values;
}

@Override
protected void refreshContainer(KmReadingsDao.Entity kmReadingsEntity, Cursor cursor)
{
  // Flags read back as true only for the value 1, matching what fillRowData writes.
  kmReadingsEntity.devKey = cursor.getString(cursor.getColumnIndex(DEV_KEY));
  kmReadingsEntity.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
  kmReadingsEntity.reading =
      new KilometerReading(
          cursor.getLong(cursor.getColumnIndex(DATE)),
          cursor.getInt(cursor.getColumnIndex(KM_READ)),
          cursor.getInt(cursor.getColumnIndex(SYNCHRONIZED)) == 1,
          cursor.getInt(cursor.getColumnIndex(DELETED)) == 1);
}

/**
 * Builds only the KilometerReading, without DEV_KEY or row id, for callers that need the reading
 * alone.
 */
protected static KilometerReading createKmReadingObject(Cursor cursor)
{
  return new KilometerReading(
          cursor.getLong(cursor.getColumnIndex(DATE)),
          cursor.getInt(cursor.getColumnIndex(KM_READ)),
          cursor.getInt(cursor.getColumnIndex(SYNCHRONIZED)) == 1,
          cursor.getInt(cursor.getColumnIndex(DELETED)) == 1);
}

/**
 * Returns an open cursor ordered by DATE ascending, including soft-deleted rows; the caller must
 * close it.
 */
public Cursor loadFromDevice(String devKey)
{
  return loadList(COLUMNS, DEV_KEY + "=?", new String[] {devKey}, DATE);
}

public static ArrayList<KmReadingsDao.Entity> loadUnsyncKilometerReadingObjectListFromDatabaseByDevKey(Context context, String devKey)
{
  Cursor cursor = null;
  try
  {
    KmReadingsDao kmReadingsDao = new KmReadingsDao(context);
    // Selects rows still waiting for upload, whether or not they are marked deleted.
    cursor = getDbCon().query(TABLE_NAME, kmReadingsDao.getColumnNames(), SYNCHRONIZED + " = 0 AND DEV_KEY = ?", new String[] {devKey}, null, null, null);
    return kmReadingsDao.createListFromCursor(cursor);
  }
  finally
  {
    if (cursor != null)
    {
      cursor.close();
    }
  }
}

public static ArrayList<KmReadingsDao.Entity> loadDeletedKilometerReadingObjectListFromDatabaseByDevKey(Context context, String devKey)
{
  Cursor cursor = null;
  try
  {
    KmReadingsDao kmReadingsDao = new KmReadingsDao(context);
    cursor = getDbCon().query(TABLE_NAME, kmReadingsDao.getColumnNames(), DELETED + " = 1 AND DEV_KEY = ?", new String[] {devKey}, null, null, null);
    return kmReadingsDao.createListFromCursor(cursor);
  }
  finally
  {
    if (cursor != null)
    {
      cursor.close();
    }
  }
}

/**
* @param devKey
*          - key to identify a specific home charger station
*
* @return ArrayList of synchronized kilometer readings for the specified home charger station
*         or empty if no such kilometer readings exist or the kilometer readings have
*         been marked as deleted.
*
*/
public static ArrayList<KmReadingsDao.Entity> loadSynchronizedKilometerReadingObjectListFromDatabaseByDevKey(Context context, String devKey)
{
  Cursor cursor = null;
  try
  {
    KmReadingsDao kmReadingsDao = new KmReadingsDao(context);
    cursor = getDbCon().query(TABLE_NAME, kmReadingsDao.getColumnNames(), DELETED + " = 0 AND SYNCHRONIZED = 1 AND DEV_KEY = ?", new String[] {devKey}, null, null, null);
    // An empty result returns early; createListFromCursor would also give an empty list here.
    if (cursor.moveToFirst() == false)
    {
      return new ArrayList<KmReadingsDao.Entity>();
    }
    return kmReadingsDao.createListFromCursor(cursor);
  }
  finally
  {
    if (cursor != null)
    {
      cursor.close();
    }
  }
}

public static ArrayList<KmReadingsDao.Entity> loadKilometerReadingObjectListFromDatabaseByDevKey(Context context, String devKey)
{
  Cursor cursor = null;
  try
  {
    KmReadingsDao kmReadingsDao = new KmReadingsDao(context);
    // Soft-deleted rows are left out, and the highest odometer value comes first.
    cursor = getDbCon().query(TABLE_NAME, kmReadingsDao.getColumnNames(), DELETED + " = 0 AND DEV_KEY = ?", new String[] {devKey}, null, null, KM_READ + " DESC");
    return kmReadingsDao.createListFromCursor(cursor);
  }
  finally
  {
    if (cursor != null)
    {
      cursor.close();
    }
  }
}

public static ArrayList<KmReadingsDao.Entity> loadKilometerReadingObjectListFromDatabaseByDevKeyForTimeFrame(Context context, String devKey, long minDate, long maxDate)
{
  Cursor cursor = null;
  try
  {
    KmReadingsDao kmReadingsDao = new KmReadingsDao(context);
    // The range is half-open: with minDate 1000 and maxDate 2000, a reading at 1000 is included
    // and one at 2000 is not. The bounds are inlined as numeric literals, and only devKey is bound
    // as a parameter.
    cursor =
        getDbCon().query(
            TABLE_NAME, 
            kmReadingsDao.getColumnNames(), 
            DELETED + " = 0 AND DEV_KEY = ? AND (" + DATE + " >= " + minDate + " AND " + DATE + " < " + maxDate + ")", 
            new String[] {devKey}, 
            null, 
            null, 
            KM_READ + " DESC");
    return kmReadingsDao.createListFromCursor(cursor);
  }
  finally
  {
    if (cursor != null)
    {
      cursor.close();
    }
  }
}

/**
* 
* @param context
* @param milliseconds
* @param devKey
* @return KilometerReading or null for the specified <link>milliseconds</link>
*
*/
public static KmReadingsDao.Entity loadRecordsByMillisecondAndDevKey(Context context, long milliseconds, String devKey)
{
  Cursor cursor = null;
  try
  {
    KmReadingsDao kmReadingsDao = new KmReadingsDao(context);
    // The timestamp is bound as its decimal string. Because DATE is unique, at most one row can
    // match.
    cursor = getDbCon().query(TABLE_NAME, kmReadingsDao.getColumnNames(), DATE + " = ? AND DEV_KEY = ?", new String[] {String.valueOf(milliseconds), devKey}, null, null, null);
    if (cursor.moveToFirst())
    {
      final KmReadingsDao.Entity entity = new KmReadingsDao.Entity();
      entity.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
      kmReadingsDao.refreshContainer(entity, cursor);
      return entity;
    }
    else
      return null;
  }
  catch (SQLException exception)
  {
    Log.e(TAG, "loadReadingByMillisecond(): Unable to locate Wallbox with milliseconds " + milliseconds, exception);
    return null;
  }
  finally
  {
    if (cursor != null)
    {
      cursor.close();
    }
  }
}

public static KmReadingsDao.Entity loadHighestMileageEntity(Context context, String devKey)
{
  Cursor cursor = null;
  try
  {
    // The limit of "1" with descending KM_READ gives the single highest non-deleted reading. If
    // several rows tie, SQLite may return any one of them.
    cursor = getDbCon().query(TABLE_NAME, COLUMNS, DELETED + " = 0 AND DEV_KEY = ?", new String[] {devKey}, null, null, KM_READ + " DESC", "1");
    if (cursor.moveToFirst())
    {
      final KmReadingsDao.Entity entity = new KmReadingsDao.Entity();
      // The DAO instance is only needed for the row mapping; the query above uses the static
      // COLUMNS.
      new KmReadingsDao(context).refreshContainer(entity, cursor);
      return entity;
    }
    else
      return null;
  }
  catch (SQLException sqle)
  {
    Log.e(TAG, "loadHighestMileage(): Error:" + sqle);
    return null;
  }
  finally
  {
    if (cursor != null)
    {
      cursor.close();
    }
  }
}

/**
* Deletes all records which are marked as synchronized.
*
* Only the data belonging to the given <link>devKey<link> will be deleted.
*
* @param devKey
*          the wallbox identifier
* @return number of records deleted
*/
public static int deleteAllSynchronizedFromDatabaseByDevKey(String devKey)
{
  int deleteCount = 0;
  try
  {
    // Removes synchronized rows regardless of their DELETED flag. On SQLException the count stays
    // 0, so callers cannot tell a failure from "nothing to delete".
    deleteCount = getDbCon().delete(TABLE_NAME, DEV_KEY + " = ? AND " + SYNCHRONIZED + " = 1", new String[] {devKey});
  }
  catch (SQLException sqle)
  {
    Log.e(TAG, "deleteAllSynchronizedFromDatabaseByDevKey(): Error:" + sqle);
  }
  return deleteCount;
}

/**
* Deletes all records which were marked as deleted.
*
* Only the data belonging to the given <link>devKey<link> will be deleted.
*
* @param devKey
*          the wallbox identifier
* @return number of records deleted
*/
public static int deleteAllDeletedFromDatabaseByDevKey(String devKey)
{
  int deleteCount = 0;
  try
  {
    // Removes soft-deleted rows whether or not they were synchronized.
    deleteCount = getDbCon().delete(TABLE_NAME, DEV_KEY + " = ? AND " + DELETED + " = 1", new String[] {devKey});
  }
  catch (SQLException sqle)
  {
    Log.e(TAG, "deleteAllDeletedFromDatabaseByDevKey(): Error:" + sqle);
  }
  return deleteCount;
}

/**
* Removes from the database all records whose synchronized flag is equal to 0.
*
* Only the data belonging to the given <link>devKey<link> will be deleted.
*
* @param devKey
*          the wallbox identifier
* @return number of records deleted
*/
public static int deleteAllUnsynchronizedFromDatabaseByDevKey(String devKey)
{
  int deleteCount = 0;
  try
  {
    deleteCount = getDbCon().delete(TABLE_NAME, DEV_KEY + " = ? AND " + SYNCHRONIZED + " = 0", new String[] {devKey});
  }
  catch (SQLException sqle)
  {
    Log.e(TAG, "deleteAllUnsynchronizedFromDatabaseByDevKey(): Error:" + sqle);
  }
  return deleteCount;
}

public ArrayList<KmReadingsDao.Entity> createListFromCursor(Cursor cursor)
{
  ArrayList<KmReadingsDao.Entity> kmReadingsList = new ArrayList<KmReadingsDao.Entity>();
  // The count check keeps the do-while from reading a row on an empty cursor. The cursor is
  // rewound first, so its incoming position does not matter, and the caller still owns and closes
  // it.
  if (cursor.getCount() > 0)
  {
    cursor.moveToFirst();
    do
    {
      KmReadingsDao.Entity entity = new KmReadingsDao.Entity();
      refreshContainer(entity, cursor);
      kmReadingsList.add(entity);
    } while (cursor.moveToNext());
  }
  return kmReadingsList;
}

/**
 * Unfiltered and unordered, including soft-deleted rows; the caller closes the cursor.
 */
public Cursor loadAll() { return loadList(COLUMNS, null, null, null); }

public static void storeKmReadingInDatabase(KmReadingsDao.Entity kmReadingsEntity, Context context)
{
  try
  {
    // SQLException from construction or persisting is logged and swallowed, so the caller gets no
    // signal of failure.
    KmReadingsDao kmDbInterface = new KmReadingsDao(context);
    kmDbInterface.persistData(kmReadingsEntity);
  }
  catch (SQLException sqle)
  {
    Log.e(TAG, "storeKmReadingInDatabase(): SQLException: ", sqle);
  }
}

public static void updateKmReadingInDatabase(KmReadingsDao.Entity kmReadingsEntity, Context context)
{
  // Unlike storeKmReadingInDatabase, SQLException propagates to the caller here. The entity's id
  // must already hold the row's _ID.
  KmReadingsDao kmDbInterface = new KmReadingsDao(context);
  kmDbInterface.update(kmReadingsEntity.getId(), kmReadingsEntity);
}

public static void deleteKmReadingFromDatabase(KmReadingsDao.Entity kmReadingEntity, Context context)
{
  KmReadingsDao kmDbInterface = new KmReadingsDao(context);
  kmDbInterface.delete(kmReadingEntity.getId());
}

/**
 * devKey ties the reading to a WALLBOX row. reading stays null until it is set or loaded, and
 * fillRowData requires it.
 */
public static class Entity extends AbstractDao.Entity
{

  public String devKey;
  public KilometerReading reading;

  @Override
  public String toString()
  {
    return "Entity [devKey=" + devKey + ", reading=" + reading + "]";
  }

}

}
