/*
 * Implements ResidentDao over a RoomDatabase. An insertion adapter binds each Resident's nine
 * fields to an INSERT OR REPLACE statement, and a shared statement clears the table. Each write
 * runs inside a transaction that is begun and ended on the database, and an error rolls back the
 * whole call. The two read methods acquire a pooled query, map each cursor row back into a new
 * Resident, and release the cursor and query in finally. The vehicles list is stored as one string
 * through VehicleListConverter, and that string is also what the search pattern is matched
 * against.
 */
package in.melverio.egate.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import in.melverio.egate.data.Resident;
import in.melverio.egate.data.Vehicle;
import in.melverio.egate.utils.VehicleListConverter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class ResidentDao_Impl implements ResidentDao {
  /**
   * The single database all methods run against; transactions and queries go through it.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused by both insert methods; it owns the insert statement text and the
   * field-to-placeholder binding.
   */
  private final EntityInsertionAdapter __insertionAdapterOfResident;

  /**
   * Acquired and released on each deleteAll call, so repeated calls reuse one compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ResidentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfResident = new EntityInsertionAdapter<Resident>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes below, 1 to 9; adding a column means
        // changing both. OR REPLACE removes any existing row with a conflicting key before
        // inserting.
        return "INSERT OR REPLACE INTO `resident`(`id`,`name`,`mobile`,`gender`,`category`,`unit`,`intercom`,`vehicles`,`photoUrl`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Resident value) {
        stmt.bindLong(1, value.id);
        // Each nullable string is bound as SQL NULL when null instead of being passed to
        // bindString; the same pattern repeats for every text column.
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.mobile == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.mobile);
        }
        if (value.gender == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.gender);
        }
        if (value.category == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.category);
        }
        if (value.unit == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.unit);
        }
        if (value.intercom == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.intercom);
        }
        final String _tmp;
        // The vehicle list is flattened to one string; a null result is stored as NULL in the
        // vehicles column.
        _tmp = VehicleListConverter.listToStr(value.vehicles);
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp);
        }
        if (value.photoUrl == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.photoUrl);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM resident";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<Resident> residents) {
    // One transaction covers the whole list: if any row fails, setTransactionSuccessful is skipped
    // and endTransaction rolls back every row of this call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfResident.insert(residents);
      __db.setTransactionSuccessful();
    } finally {
      // Ending in finally ensures the database is never left inside an open transaction after an
      // exception.
      __db.endTransaction();
    }
  }

  @Override
  public void insert(Resident resident) {
    __db.beginTransaction();
    try {
      // A single insert is also wrapped, matching insertAll, so a failure leaves no partial write.
      __insertionAdapterOfResident.insert(resident);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released after it ends, in finally, so
    // it returns to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The number of deleted rows is returned by this call but not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Resident> getResidents() {
    final String _sql = "SELECT * FROM resident ORDER BY unit, name";
    // Zero arguments: the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved by name once, before the loop; getColumnIndexOrThrow throws
      // if the table lacks a column.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
      final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
      final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("category");
      final int _cursorIndexOfUnit = _cursor.getColumnIndexOrThrow("unit");
      final int _cursorIndexOfIntercom = _cursor.getColumnIndexOrThrow("intercom");
      final int _cursorIndexOfVehicles = _cursor.getColumnIndexOrThrow("vehicles");
      final int _cursorIndexOfPhotoUrl = _cursor.getColumnIndexOrThrow("photoUrl");
      // Capacity comes from the row count; an empty table yields an empty list, never null.
      final List<Resident> _result = new ArrayList<Resident>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Resident _item;
        _item = new Resident();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.name = _tmpName;
        final String _tmpMobile;
        _tmpMobile = _cursor.getString(_cursorIndexOfMobile);
        _item.mobile = _tmpMobile;
        final String _tmpGender;
        _tmpGender = _cursor.getString(_cursorIndexOfGender);
        _item.gender = _tmpGender;
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        _item.category = _tmpCategory;
        final String _tmpUnit;
        _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
        _item.unit = _tmpUnit;
        final String _tmpIntercom;
        _tmpIntercom = _cursor.getString(_cursorIndexOfIntercom);
        _item.intercom = _tmpIntercom;
        final List<Vehicle> _tmpVehicles;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfVehicles);
        // The stored string, NULL included, goes through the converter to rebuild the list.
        _tmpVehicles = VehicleListConverter.listFromStr(_tmp);
        _item.vehicles = _tmpVehicles;
        final String _tmpPhotoUrl;
        _tmpPhotoUrl = _cursor.getString(_cursorIndexOfPhotoUrl);
        _item.photoUrl = _tmpPhotoUrl;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query in finally frees them even if mapping a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Resident> getResidentsWithQuery(String query) {
    final String _sql = "SELECT * FROM resident WHERE name LIKE ? OR mobile LIKE ? OR unit LIKE ? OR vehicles LIKE ? ORDER BY unit, name";
    // Four placeholders, one for each LIKE test, and each is bound to the same query value.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // A null query binds NULL; in SQL, LIKE NULL is never true, so every condition fails and an
    // empty list comes back.
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 2;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 3;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 4;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    // From here the column lookup and row mapping match getResidents exactly.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
      final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
      final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("category");
      final int _cursorIndexOfUnit = _cursor.getColumnIndexOrThrow("unit");
      final int _cursorIndexOfIntercom = _cursor.getColumnIndexOrThrow("intercom");
      final int _cursorIndexOfVehicles = _cursor.getColumnIndexOrThrow("vehicles");
      final int _cursorIndexOfPhotoUrl = _cursor.getColumnIndexOrThrow("photoUrl");
      final List<Resident> _result = new ArrayList<Resident>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Resident _item;
        _item = new Resident();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.name = _tmpName;
        final String _tmpMobile;
        _tmpMobile = _cursor.getString(_cursorIndexOfMobile);
        _item.mobile = _tmpMobile;
        final String _tmpGender;
        _tmpGender = _cursor.getString(_cursorIndexOfGender);
        _item.gender = _tmpGender;
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        _item.category = _tmpCategory;
        final String _tmpUnit;
        _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
        _item.unit = _tmpUnit;
        final String _tmpIntercom;
        _tmpIntercom = _cursor.getString(_cursorIndexOfIntercom);
        _item.intercom = _tmpIntercom;
        final List<Vehicle> _tmpVehicles;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfVehicles);
        _tmpVehicles = VehicleListConverter.listFromStr(_tmp);
        _item.vehicles = _tmpVehicles;
        final String _tmpPhotoUrl;
        _tmpPhotoUrl = _cursor.getString(_cursorIndexOfPhotoUrl);
        _item.photoUrl = _tmpPhotoUrl;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
