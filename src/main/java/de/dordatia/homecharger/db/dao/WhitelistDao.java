package de.dordatia.homecharger.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import de.dordatia.homecharger.controller.StateController;
import de.dordatia.homecharger.db.AbstractDao;
import de.dordatia.homecharger.json.dto.WhitelistEntry;

import java.util.ArrayList;
import java.util.List;

public final class WhitelistDao extends AbstractDao<WhitelistDao.Entity> {

  /**
   * UID is UNIQUE across the whole table, not per DEV_KEY, so one uid cannot be stored twice even
   * for different wallboxes. MASTER holds 0 or 1.
   */
  public static final String CREATE_SQL =
      "CREATE TABLE WHITELIST ( _id INTEGER PRIMARY KEY AUTOINCREMENT, DEV_KEY TEXT, NAME TEXT, UID TEXT UNIQUE, MASTER SHORT, FOREIGN KEY(DEV_KEY) REFERENCES WALLBOX(DEV_KEY));";

  /** Table columns. */
  private static final String DEV_KEY = "DEV_KEY";
  private static final String NAME = "NAME";
  private static final String UID = "UID";
  private static final String MASTER = "MASTER";

  private static final String[] COLUMNS = { "_id", DEV_KEY, NAME, UID, MASTER };

  public WhitelistDao(final Context context) throws SQLException {
    super(context, "WHITELIST", COLUMNS);
  }

  /**
   * @param entity see {@link #fillRowData(AbstractDao.Entity)}.
   * @return see {@link #fillRowData(AbstractDao.Entity)}.
   * @see de.dordatia.homecharger.db.AbstractDao#fillRowData(de.dordatia.homecharger.db.AbstractDao.Entity).
   */
  @Override
  protected ContentValues fillRowData(final WhitelistDao.Entity entity) {
    final ContentValues cv = new ContentValues();
    cv.put(DEV_KEY, entity.devKey);
    cv.put(NAME, entity.entry.name);
    cv.put(UID, entity.entry.uid);
    // Stored as 1 or 0. refreshContainer reads any non-zero value back as true.
    cv.put(MASTER, entity.entry.master ? 1 : 0);
    return cv;
  }

  /**
   * @param entity see {@link #refreshContainer(AbstractDao.Entity, Cursor)}.
   * @param row see {@link #refreshContainer(AbstractDao.Entity, Cursor)}.
   * @see de.dordatia.homecharger.db.AbstractDao#refreshContainer(de.dordatia.homecharger.db.AbstractDao.Entity, Cursor).
   */
  @Override
  protected void refreshContainer(final WhitelistDao.Entity entity, final Cursor row) {
    // Columns are looked up by name, so the order of COLUMNS does not matter, but the cursor must
    // contain every column read here.
    entity.devKey = row.getString(row.getColumnIndex(DEV_KEY));
    entity.entry = new WhitelistEntry(row.getString(row.getColumnIndex(NAME)), row.getString(row.getColumnIndex(UID)), row.getInt(row.getColumnIndex(MASTER)) != 0);
  }

  /**
   * @param devKey the wallbox identity.
   * @return see
   *         {@link AbstractDao#loadList(String[], String, String[], String)}.
   */
  public Cursor loadFromDevice(final String devKey) {
    // This method does not close the returned cursor; the caller must close it.
    return loadList(COLUMNS, DEV_KEY + "=?", new String[] { devKey }, null);
  }

  /**
   * Inserts a sequence of whitelist entries into the database table.
   * 
   * @param entries a list of entries.
   * @param doDelete if set to {@code true} all previous inserted entries were
   *          deleted.
   */
  public void insert(final List<WhitelistEntry> entries, final boolean doDelete) {   
    // One entity is reused for every row and only its entry is replaced. This works because
    // fillRowData builds a new ContentValues on each call. The rows belong to the current wallbox.
    final WhitelistDao.Entity entity = new WhitelistDao.Entity();
    entity.devKey = StateController.getInstance(false).getWallboxDeviceKey();
    // The delete and all inserts commit together. If any step throws, setTransactionSuccessful is
    // skipped and endTransaction rolls everything back, so the old entries remain.
    getDbCon().beginTransaction();
    try {
      if(doDelete) {
        deleteAll();
      }
      for (final WhitelistEntry entry : entries) {
        entity.entry = entry;
        this.insert(entity);
      }
      getDbCon().setTransactionSuccessful();
    } finally {
      getDbCon().endTransaction();
    }
  }

  /**
   * Restores all whitelist entries from the database.
   * 
   * @return a list containing all stored whitelist entries.
   */
  public List<WhitelistEntry> loadAllEntries() {
    final List<WhitelistEntry> result = new ArrayList<WhitelistEntry>();
    // With no selection, rows of every wallbox are returned. An empty table gives an empty list.
    final Cursor col = loadList(COLUMNS, null, null, null);
    if (col.moveToFirst()) {
      do {
        final WhitelistDao.Entity entity = new WhitelistDao.Entity();
        refreshContainer(entity, col);
        result.add(entity.entry);
      } while (col.moveToNext());
    }
    col.close();
    return result;
  }

  /**
   * @return true if at least one entries is stored to the whitelist table, otherwise false.
   */
  public boolean hasStoredEntries() {
    return count() > 0;
  }
  
  /**
   * Wrapper class for reading data from the database.
   */
  public static class Entity extends AbstractDao.Entity {

    public String devKey;
    public WhitelistEntry entry;

    /**
     * @return the string representation of the entity object. 
     * @see java.lang.Object#toString().
     */
    @Override
    public String toString() {
      return "Entity [devKey=" + devKey + ", entry=" + entry + "]";
    }
  }
}
