/*
 * Implements UnitDao against the unit table using Room's runtime helpers. The constructor builds
 * two reusable pieces bound to the same database: an insertion adapter that writes rows with
 * INSERT OR REPLACE, and a shared DELETE statement. insertAll and deleteAll each run inside a
 * transaction. getUnits runs a plain query and copies every row of the cursor into a new Unit,
 * sorted by name.
 */
package in.melverio.egate.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import in.melverio.egate.data.Unit;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class UnitDao_Impl implements UnitDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfUnit;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public UnitDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // A row whose id already exists is replaced rather than rejected, so reinserting a fetched
    // list refreshes those rows in place.
    this.__insertionAdapterOfUnit = new EntityInsertionAdapter<Unit>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `unit`(`id`,`block`,`name`,`intercom`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Unit value) {
        // Placeholders are 1-based and follow the column order in the INSERT. Nullable strings
        // need an explicit bindNull.
        stmt.bindLong(1, value.id);
        if (value.block == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.block);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.intercom == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.intercom);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM unit";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<Unit> units) {
    // One transaction makes the whole list commit or roll back together. If insert throws,
    // setTransactionSuccessful is skipped, so endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUnit.insert(units);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back for reuse even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Unit> getUnits() {
    final String _sql = "SELECT * FROM unit ORDER BY name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once before the loop. A missing column throws here instead of
      // reading the wrong data.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfBlock = _cursor.getColumnIndexOrThrow("block");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfIntercom = _cursor.getColumnIndexOrThrow("intercom");
      final List<Unit> _result = new ArrayList<Unit>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Unit _item;
        _item = new Unit();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.block = _cursor.getString(_cursorIndexOfBlock);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.intercom = _cursor.getString(_cursorIndexOfIntercom);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
