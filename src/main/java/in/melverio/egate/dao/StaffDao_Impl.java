/*
 * Stores and reads staff rows in the local SQLite table through Room. An insertion adapter binds a
 * Staff to an INSERT OR REPLACE, a shared statement empties the table, and each read builds a
 * RoomSQLiteQuery that the common query method turns into Staff objects. List fields are kept as
 * text through LongListConverter and StringListConverter, seen_at through DateTimeConverter, and
 * the nullable isIn as 1, 0 or NULL. Every list comes back with the newest seen_at first, then
 * sorted by name, and each write runs in its own transaction.
 */
package in.melverio.egate.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import in.melverio.egate.data.Staff;
import in.melverio.egate.utils.DateTimeConverter;
import in.melverio.egate.utils.LongListConverter;
import in.melverio.egate.utils.StringListConverter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class StaffDao_Impl implements StaffDao {
  private final RoomDatabase __db;

  /**
   * Shared by insert and insertAll; OR REPLACE means a staff member with an existing id overwrites
   * that row instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfStaff;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public StaffDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStaff = new EntityInsertionAdapter<Staff>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `staff`(`id`,`name`,`firstName`,`lastName`,`mobile`,`gender`,`vendor`,`status`,`unitFor`,`photoUrl`,`unit_ids`,`unit_names`,`categories`,`isIn`,`seen_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Staff value) {
        stmt.bindLong(1, value.id);
        // These twelve values fill placeholders 2 to 13 in order, so their order must match the
        // column list after id: name lands in 2 and categories in 13.
        final String[] _texts = {value.name, value.firstName, value.lastName, value.mobile,
            value.gender, value.vendor, value.status, value.unitFor, value.photoUrl,
            LongListConverter.listToStr(value.unitIds),
            StringListConverter.listToStr(value.unitNames),
            StringListConverter.listToStr(value.categories)};
        for (int _i = 0; _i < _texts.length; _i++) {
          if (_texts[_i] == null) {
            stmt.bindNull(_i + 2);
          } else {
            stmt.bindString(_i + 2, _texts[_i]);
          }
        }
        // A null isIn stays NULL rather than 0, so a staff member never marked in or out is
        // matched by neither status query.
        if (value.isIn == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.isIn ? 1 : 0);
        }
        final String _tmp = DateTimeConverter.toTimestamp(value.seenAt);
        if (_tmp == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM staff";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<Staff> staffList) {
    // One transaction covers the whole list: if any row fails, none are kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfStaff.insert(staffList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(Staff staff) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfStaff.insert(staff);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is borrowed from the shared pool and returned in finally, after the
    // transaction ends.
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
  public List<Staff> getStaffList() {
    // SQLite sorts NULL lowest, so with DESC any staff without seen_at come after all others; ties
    // are broken by name.
    final String _sql = "SELECT * FROM staff ORDER BY seen_at DESC, name ASC";
    return query(RoomSQLiteQuery.acquire(_sql, 0));
  }

  @Override
  public List<Staff> getStaffListById(long query) {
    final String _sql = "SELECT * FROM staff WHERE (id =?) ORDER BY seen_at DESC, name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, query);
    return query(_statement);
  }

  @Override
  public List<Staff> getStaffListWithQuery(String query) {
    final String _sql = "SELECT * FROM staff WHERE (name LIKE ? OR mobile LIKE ? OR unit_names LIKE ? OR categories LIKE ?) ORDER BY seen_at DESC, name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    bindQuery(_statement, 1, query);
    return query(_statement);
  }

  @Override
  public List<Staff> getStaffListWithQueryStatus(String query, int status) {
    final String _sql = "SELECT * FROM staff WHERE isIn=? AND (name LIKE ? OR mobile LIKE ? OR unit_names LIKE ? OR categories LIKE ?) ORDER BY seen_at DESC, name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    // Status takes placeholder 1, so the search text starts at 2.
    _statement.bindLong(1, status);
    bindQuery(_statement, 2, query);
    return query(_statement);
  }

  @Override
  public List<Staff> getStaffListWithStatus(int status) {
    final String _sql = "SELECT * FROM staff WHERE isIn=? ORDER BY seen_at DESC, name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, status);
    return query(_statement);
  }

  /** Binds the search text to the four LIKE arguments that start at firstIndex. */
  private static void bindQuery(RoomSQLiteQuery _statement, int firstIndex, String query) {
    // The caller supplies the wildcards, for example "%garden%", and the text is not escaped. A
    // null query binds NULL, and LIKE against NULL is never true, so then nothing matches.
    for (int _argIndex = firstIndex; _argIndex < firstIndex + 4; _argIndex++) {
      if (query == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, query);
      }
    }
  }

  /**
   * Column positions are looked up by name once, and then each cursor row becomes a new Staff. The
   * cursor is closed and the pooled query released in finally, even when a conversion throws.
   */
  private List<Staff> query(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
      final int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
      final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
      final int _cursorIndexOfVendor = _cursor.getColumnIndexOrThrow("vendor");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfUnitFor = _cursor.getColumnIndexOrThrow("unitFor");
      final int _cursorIndexOfPhotoUrl = _cursor.getColumnIndexOrThrow("photoUrl");
      final int _cursorIndexOfUnitIds = _cursor.getColumnIndexOrThrow("unit_ids");
      final int _cursorIndexOfUnitNames = _cursor.getColumnIndexOrThrow("unit_names");
      final int _cursorIndexOfCategories = _cursor.getColumnIndexOrThrow("categories");
      final int _cursorIndexOfIsIn = _cursor.getColumnIndexOrThrow("isIn");
      final int _cursorIndexOfSeenAt = _cursor.getColumnIndexOrThrow("seen_at");
      final List<Staff> _result = new ArrayList<Staff>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Staff _item;
        _item = new Staff();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
        _item.lastName = _cursor.getString(_cursorIndexOfLastName);
        _item.mobile = _cursor.getString(_cursorIndexOfMobile);
        _item.gender = _cursor.getString(_cursorIndexOfGender);
        _item.vendor = _cursor.getString(_cursorIndexOfVendor);
        _item.status = _cursor.getString(_cursorIndexOfStatus);
        _item.unitFor = _cursor.getString(_cursorIndexOfUnitFor);
        _item.photoUrl = _cursor.getString(_cursorIndexOfPhotoUrl);
        _item.unitIds = LongListConverter.listFromStr(_cursor.getString(_cursorIndexOfUnitIds));
        _item.unitNames = StringListConverter.listFromStr(_cursor.getString(_cursorIndexOfUnitNames));
        _item.categories = StringListConverter.listFromStr(_cursor.getString(_cursorIndexOfCategories));
        // Mirrors the binding: NULL reads back as null, and any non-zero number as true.
        if (_cursor.isNull(_cursorIndexOfIsIn)) {
          _item.isIn = null;
        } else {
          _item.isIn = _cursor.getInt(_cursorIndexOfIsIn) != 0;
        }
        _item.seenAt = DateTimeConverter.fromTimestamp(_cursor.getString(_cursorIndexOfSeenAt));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
