/*
 * Generic table access on one shared SQLite helper, with each subclass supplying a table name, a
 * column list and two mappers: fillRowData turns an entity into ContentValues, and
 * refreshContainer fills an entity from a cursor row. Rows are keyed by _id, and an Entity whose
 * mId is 0 counts as unsaved, so persistData inserts it and keeps the generated id, and otherwise
 * updates that row. The constructor stores the Database singleton in a static field, so every DAO
 * shares it and close() closes it for all of them. A DAO must be constructed before the static
 * getDbCon is called.
 */
package de.dordatia.homecharger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.Serializable;

/**
 * Abstract base class of the DB Access Objects (DAO).<br/>
 * Provides all elementary database functions: insert, update, read,
 * delete, delete_all.<br/>
 * Specific operations to derived classes.
 */
public abstract class AbstractDao<H extends AbstractDao.Entity>
{
    public static final String ID = "_id";

    private static final String TAG = AbstractDao.class.getSimpleName();

    private static final String WHERE_ID_EQUALS = ID + " = ?";
    private static final String SQL_COUNT = "SELECT COUNT(1) FROM ";

    /**
     * Static and reassigned by each constructor, which stores the same singleton each time;
     * getDbCon reads it without a null check.
     */
    protected static Database mDb;
    private final String tablename;
    private final String[] columns;
    protected SQLiteStatement mSqlCount;

    public AbstractDao(Context context, String tablename, String[] columns)
            throws SQLException
    {
        this.tablename = tablename;
        this.columns = columns;

        SQLiteDatabase db = null;
        try
        {
            mDb = Database.getInstance(context);
            db = mDb.getReadableDatabase();
            // Compiled once per DAO so count() reuses the statement. If setup fails, the opened
            // database is closed and the SQLException is rethrown to the caller.
            mSqlCount = db.compileStatement(SQL_COUNT + tablename);
        }
        catch (SQLException e)
        {
            if (db != null)
            {
                db.close();
            }

            throw e;
        }
    }

    public void close() {
        mDb.close();
    }

    public static SQLiteDatabase getDbCon() {
        return mDb.getWritableDatabase();
    }

    /**
     * List of objects to a <A>query</A> for a column with WHERE
     * <code>selection</code>=<code>selectionArgs</code> results.
     */
    public Cursor loadList(String[] columns, String selection,
                           String[] selectionArgs, String sortOrder)
    {

        SQLiteDatabase db = getDbCon();
        // Returns an open cursor that the caller must close. A null selection matches every row,
        // and a null columns array selects all columns.
        return db.query(tablename, columns, selection, selectionArgs, null,
                null, sortOrder);
    }

    /**
     * Called only with a cursor already moved to a row that holds the getColumnNames columns;
     * implementations read from it but must not close it.
     */
    protected abstract void refreshContainer(final H container,
                                             Cursor c);

    public boolean refresh(long id, H bean) {
        if (bean == null)
        {
            return false;
        }
        Cursor c = null;
        try
        {
            // Returns false for a null bean, no matching row or an SQLException. The bean's mId is
            // set only when the row exists.
            c = getDbCon().query(tablename, getColumnNames(),
                    WHERE_ID_EQUALS, new String[]{String.valueOf(id)}, null,
                    null, null);

            if (c.moveToFirst())
            {
                bean.mId = id;
                refreshContainer(bean, c);
            } else
            {
                return false;
            }
        }
        catch (SQLException e)
        {
            Log.e(TAG, "refresh(): Unable to locate Simple with id " + id, e);
            return false;
        }
        finally
        {
            // Runs on each path, including the early return false, so the cursor is never left
            // open.
            if (c != null)
            {
                c.close();
            }
        }
        return true;
    }

    public long count()
    {
        long count;
        try
        {
            // COUNT normally yields one row; a done exception, meaning no row came back, is mapped
            // to 0.
            count = mSqlCount.simpleQueryForLong();
        }
        catch (SQLiteDoneException e)
        {
            count = 0;
        }
        return count;
    }

    public boolean persistData(H bean) throws SQLException {
        boolean ret = true;
        if (bean == null)
        {
            return false;
        }
        ContentValues cv = fillRowData(bean);
        // Example: a new entity with mId 0 is inserted and gets the generated id, say 5; a second
        // call then updates row 5 and returns false if no row matched. insertOrThrow throws rather
        // than returning -1.
        if (bean.isTransient())
        {
            bean.mId = getDbCon().insertOrThrow(tablename, null, cv);
        } else
        {
            ret = getDbCon().update(tablename, cv, WHERE_ID_EQUALS,
                    new String[]{String.valueOf(bean.mId)}) > 0;
        }
        return ret;
    }

    /**
     * Unlike persistData, this neither checks nor sets the bean's id, so a bean that already has
     * an id still produces a new row.
     */
    public long insert(H bean) throws SQLException {
        ContentValues cv = fillRowData(bean);
        return getDbCon().insertOrThrow(tablename, null, cv);
    }

    public int update(long id, H bean) {
        // An id of 0 means no stored row, so nothing is written and 0 rows are reported.
        if (id == 0)
        {
            Log.w(TAG, "update(): id required for update.");
            return 0;
        }

        ContentValues cv = fillRowData(bean);
        return getDbCon().update(tablename, cv, WHERE_ID_EQUALS,
                new String[]{String.valueOf(id)});
    }

    public boolean delete(long id)
    {
        // True only when exactly one row was removed; a missing id gives false.
        return getDbCon().delete(tablename, WHERE_ID_EQUALS,
                new String[]{String.valueOf(id)}) == 1;
    }

    public int deleteAll() {
        // A null where clause removes every row of this DAO's table only.
        return getDbCon().delete(tablename, null, null);
    }

    /**
     * Maps the values of the container to the table columns. <br>
     * <br>
     * To be implemented by the derived classes.
     */
    protected abstract ContentValues fillRowData(H bean);

    public String[] getColumnNames()
    {
        return columns;
    }

    public static abstract class Entity implements Serializable
    {
        /**
         * Package-private so that refresh and persistData can set it directly. AUTOINCREMENT ids
         * start at 1, so 0 safely marks an unsaved row.
         */
        long mId;

        public boolean isTransient()
        {
            return mId == 0;
        }

        public long getId()
        {
            return mId;
        }

        public void setId(long id)
        {
            mId = id;
        }
    }

}
