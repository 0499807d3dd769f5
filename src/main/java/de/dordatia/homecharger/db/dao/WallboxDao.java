/*
 * Persists known charging stations in the WALLBOX table, one row per station with network address,
 * names, pins and vehicle settings. fillRowData and refreshContainer map an Entity to and from a
 * row. The static loaders build a temporary WallboxDao, query by UUID, name or IP, and return the
 * first match or null. Each constructor call recompiles the shared count statement, so
 * countWallboxes depends on a WallboxDao having been created earlier. createFromSsdpSearchResponse
 * turns a network discovery reply into an unsaved Entity.
 */
package de.dordatia.homecharger.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import static android.provider.BaseColumns._ID;

import de.dordatia.homecharger.db.AbstractDao;
import de.dordatia.homecharger.pairing.SSDPSearchResponse;

public final class WallboxDao extends AbstractDao<WallboxDao.Entity>
{

private static final String TABLE_NAME = "WALLBOX";
private static final String TAG = WallboxDao.class.getSimpleName();

private static final String UUID = "UUID";

private static final String DEV_KEY = "DEV_KEY";
private static final String IP = "IP";
private static final String PORT = "PORT";
private static final String NAME = "NAME";
private static final String PIN = "PIN";
private static final String PIN2 = "PIN2";
private static final String WIFI_SSID = "WIFI_SSID";
private static final String VEHICLE_MANAGEMENT_ENABLED = "VEHICLE_MANAGEMENT_ENABLED";
private static final String VEHICLE_TYPE = "VEHICLE_TYPE";
private static final String NAME_CHANGED = "NAME_CHANGED";
private static final String AUTOSTART = "AUTOSTART";
/**
* Query used to fire a SQL query to get the {@link WallboxDao#countWallboxes()}
* count.
*/
private static final String SQL_COUNT = "SELECT COUNT(1) FROM " + TABLE_NAME;

/**
* Static instance used for {@link WallboxDao#countWallboxes()}
*/
private static SQLiteStatement sSqlCount;

private static final String[] COLUMNS = {_ID, UUID, DEV_KEY, IP, PORT, NAME, PIN, PIN2, AUTOSTART, VEHICLE_MANAGEMENT_ENABLED, VEHICLE_TYPE, WIFI_SSID, NAME_CHANGED};
/**
 * UUID and DEV_KEY are unique, so each station appears once. DEV_KEY is the column that
 * KM_READINGS references.
 */
public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + UUID + " TEXT UNIQUE," + DEV_KEY
                                        + " TEXT UNIQUE," + IP + " TEXT," + PORT + " INTEGER," + NAME + " TEXT," + PIN + " TEXT," + PIN2 + " TEXT,"
                                        + VEHICLE_MANAGEMENT_ENABLED + " INTEGER," + VEHICLE_TYPE + " BOOLEAN," + WIFI_SSID + " TEXT," + NAME_CHANGED
                                        + " BOOLEAN," + AUTOSTART + " BOOLEAN);";

public WallboxDao(Context context) throws SQLException
{
  super(context, TABLE_NAME, COLUMNS);

  sSqlCount = getDbCon().compileStatement(SQL_COUNT);
}

@Override
protected ContentValues fillRowData(WallboxDao.Entity entity)
{
  ContentValues values = new ContentValues();
  values.put(UUID, entity.uuid);
  values.put(DEV_KEY, entity.devkey);
  values.put(IP, entity.ip);
  values.put(PORT, entity.port);
  values.put(NAME, entity.name);
  values.put(PIN, entity.pin);
  values.put(PIN2, entity.pin2);
  // The boolean fields are stored as 1 or 0, and refreshContainer reads them back by comparing
  // with 1.
  values.put(VEHICLE_MANAGEMENT_ENABLED, entity.vehicleManagementEnabled);
  values.put(VEHICLE_TYPE, entity.vehicleType);
  values.put(WIFI_SSID, entity.wifiSSID);
  values.put(NAME_CHANGED, entity.nameChanged);
  values.put(AUTOSTART, entity.autostart);
  return values;
}

@Override
public void refreshContainer(Entity entity, Cursor cursor)
{
  // Does not set the row id; each loader sets it from _ID before calling this.
  entity.uuid = cursor.getString(cursor.getColumnIndex(UUID));
  entity.devkey = cursor.getString(cursor.getColumnIndex(DEV_KEY));
  entity.ip = cursor.getString(cursor.getColumnIndex(IP));
  entity.port = cursor.getInt(cursor.getColumnIndex(PORT));
  entity.name = cursor.getString(cursor.getColumnIndex(NAME));
  entity.pin = cursor.getString(cursor.getColumnIndex(PIN));
  entity.pin2 = cursor.getString(cursor.getColumnIndex(PIN2));
  entity.vehicleManagementEnabled = cursor.getInt(cursor.getColumnIndex(VEHICLE_MANAGEMENT_ENABLED)) == 1;
  entity.vehicleType = cursor.getInt(cursor.getColumnIndex(VEHICLE_TYPE));
  entity.wifiSSID = cursor.getString(cursor.getColumnIndex(WIFI_SSID));
  entity.nameChanged = cursor.getInt(cursor.getColumnIndex(NAME_CHANGED)) == 1;
  entity.autostart = cursor.getInt(cursor.getColumnIndex(AUTOSTART)) == 1;
}

public Cursor loadAllOrderByName()
{
  // Returns an open cursor sorted by name; the caller must close it.
  return loadList(COLUMNS, null, null, NAME + " ASC");
}

/**
* Get the number of saved wallboxes
*
*/
public static int countWallboxes()
{
  try
  {
    // COUNT always yields one row, so the catch branch is only a fallback. The long result is
    // narrowed to int.
    return (int) sSqlCount.simpleQueryForLong();
  }
  catch (SQLiteDoneException sqlE)
  {
    return 0;
  }
}

public static WallboxDao.Entity loadWallboxByUuid(Context context, String uuid)
{
  Cursor cursor = null;
  try
  {
    WallboxDao wallboxDao = new WallboxDao(context);
    // UUID is unique, so at most one row matches.
    cursor = getDbCon().query(TABLE_NAME, wallboxDao.getColumnNames(), UUID + " = ?", new String[] {uuid}, null, null, null);
    if (cursor.moveToFirst())
    {
      final WallboxDao.Entity entity = new WallboxDao.Entity();
      entity.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
      wallboxDao.refreshContainer(entity, cursor);
      return entity;
    }
    else
    {
      return null;
    }

  }
  catch (SQLException exception)
  {
    Log.e(TAG, "loadWallboxByUuid(): Unable to locate Wallbox with uuid " + uuid, exception);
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

public static WallboxDao.Entity loadWallboxByName(Context context, String name)
{
  Cursor cursor = null;
  try
  {
    WallboxDao wallboxDao = new WallboxDao(context);
    // NAME is not unique, and the query has no ORDER BY, so with duplicate names any one matching
    // row may be returned.
    cursor = getDbCon().query(TABLE_NAME, wallboxDao.getColumnNames(), String.format("%s = ?", NAME), new String[] {name}, null, null, null);
    if (cursor.moveToFirst())
    {
      final WallboxDao.Entity entity = new WallboxDao.Entity();
      entity.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
      wallboxDao.refreshContainer(entity, cursor);
      return entity;
    }
    else
    {
      return null;
    }

  }
  catch (SQLException exception)
  {
    Log.e(TAG, String.format("loadWallboxByUuid(): Unable to locate Wallbox with name %s", name), exception);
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

public static WallboxDao.Entity loadWallboxByIp(Context context, String ip)
{
  Cursor cursor = null;
  try
  {
    WallboxDao wallboxDao = new WallboxDao(context);
    // IP is not unique either, so the first returned row wins if stations share an address.
    cursor = getDbCon().query(TABLE_NAME, wallboxDao.getColumnNames(), IP + " = ?", new String[] {ip}, null, null, null);
    if (cursor.moveToFirst())
    {
      final WallboxDao.Entity entity = new WallboxDao.Entity();
      entity.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
      wallboxDao.refreshContainer(entity, cursor);
      return entity;
    }
    else
    {
      return null;
    }

  }
  catch (SQLException exception)
  {
    Log.e(TAG, "loadWallboxByIp(): Unable to locate Wallbox with ip " + ip, exception);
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

public static WallboxDao.Entity createFromSsdpSearchResponse(SSDPSearchResponse ssdpSearchResponse)
{
  Entity entity = new Entity();
  // The serial number becomes the device key. The pins start as empty strings, and the boolean and
  // vehicle fields keep their Java defaults, false and 0.
  entity.devkey = ssdpSearchResponse.getSerialNumber();
  entity.uuid = ssdpSearchResponse.getUuid();
  entity.ip = ssdpSearchResponse.getIpAddress();
  entity.port = ssdpSearchResponse.getPort();
  entity.name = ssdpSearchResponse.getName();
  entity.pin = "";
  entity.pin2 = "";

  return entity;
}


public static class Entity extends AbstractDao.Entity
{
public String uuid;
public String devkey;
public String ip;
public int port;
public String name;
public String pin;
public String pin2;
public boolean autostart;
public boolean vehicleManagementEnabled;
public int vehicleType;
public String wifiSSID;
public boolean nameChanged;

@Override
public String toString()
{
  return String.format("Entity [uuid=%s, devkey=%s, ip=%s, port=%d, name=%s, pin=%s, pin2=%s, autostart=%b, vehicleManagementEnabled=%b, vehicleType=%d, wifiSSID=%s, nameChanged=%b]", uuid, devkey, ip, port, name, pin,
                 pin2, autostart, vehicleManagementEnabled, vehicleType, wifiSSID, nameChanged);
}

@Override
public boolean equals(Object obj)
{
  // Two entities are equal when their uuids match, whatever their other fields hold. this.uuid
  // must be non-null, and any non-Entity argument falls back to the inherited comparison.
  if (obj instanceof Entity)
  {
    return this.uuid.equals(((Entity) obj).uuid);
  }
  return super.equals(obj);
}
}


}
