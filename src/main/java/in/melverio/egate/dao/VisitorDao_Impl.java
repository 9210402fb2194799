/*
 * Stores and loads Visitor records in the local SQLite database through Room, with one write path,
 * two delete paths and six read queries. Writes go through a single insertion adapter that turns
 * each Visitor into 27 positional parameters, converting lists and times to text with the
 * converter classes. The two deletes reuse shared compiled statements and run inside their own
 * transactions. Each read binds its arguments into a pooled RoomSQLiteQuery, walks the cursor and
 * rebuilds Visitor objects with the reverse conversions, then closes the cursor and releases the
 * query. Five of the reads return only rows with professional_id equal to -1, and getStaffVisitors
 * returns only rows whose professional_id matches its argument; every read sorts by in_time,
 * largest first.
 */
package in.melverio.egate.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import in.melverio.egate.data.Visitor;
import in.melverio.egate.utils.DateTimeConverter;
import in.melverio.egate.utils.LongListConverter;
import in.melverio.egate.utils.StringListConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * The insertion adapter field is declared with a raw type, so its insert calls on a List and on a
 * single Visitor produce unchecked warnings that this annotation silences.
 */
@SuppressWarnings("unchecked")
public class VisitorDao_Impl implements VisitorDao {
    /**
     * One database handle shared by every method; the adapter and both shared statements are built
     * against it, and all transactions and cursors come from it.
     */
    private final RoomDatabase db;

    /**
     * Built once in the constructor and used by both insert and insertAll, so the column list and
     * the binding order live in one place.
     */
    private final EntityInsertionAdapter visitorInsertionAdapter;

    /**
     * Reusable holder for the age-based delete; deleteOldVisitors borrows its compiled statement
     * and must give it back after each call.
     */
    private final SharedSQLiteStatement deleteOldVisitorsStatement;

    /**
     * Reusable holder for the delete without a filter, borrowed and returned by deleteAll the same
     * way.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Only builds the statement holders and runs no SQL itself; each holder supplies its SQL
     * through createQuery.
     */
    public VisitorDao_Impl(RoomDatabase db) {
        this.db = db;
        this.visitorInsertionAdapter = new EntityInsertionAdapter<Visitor>(db) {
            @Override
            public String createQuery() {
                // The column list and the placeholder list both have 27 entries, and bind fills
                // them by position, so adding, removing or reordering a column means changing this
                // string and every index in bind together. On a key conflict, OR REPLACE removes
                // the existing row and writes the new one, so inserting a visitor that is already
                // stored overwrites it instead of failing.
                return "INSERT OR REPLACE INTO `visitor`(`id`,`name`,`mobile`,`gender`,`status`,`category`,`reason`,`unitFor`,`professional_id`,`unit_ids`,`unit_names`,`approval_list`,`in_time`,`out_time`,`updated_at`,`inGate`,`outGate`,`inRecBy`,`outRecBy`,`vehicleType`,`vehicleNo`,`photoUrl`,`photoId`,`photo_time`,`notes`,`comingFrom`,`code`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Visitor value) {
                // The id goes in as an integer at position 1 and is read back later with getLong.
                stmt.bindLong(1, value.id);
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
                if (value.status == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.status);
                }
                if (value.category == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.category);
                }
                if (value.reason == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.reason);
                }
                if (value.unitFor == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.unitFor);
                }
                // Position 9 holds professionalId as an integer. The read queries split rows on
                // this column: -1 marks the general visitor set, and any other value is looked up
                // through getStaffVisitors.
                stmt.bindLong(9, value.professionalId);
                final String _tmp;
                // The list of unit ids is stored as one text value produced by LongListConverter,
                // and the reads rebuild it with listFromStr; a null result from the converter
                // stores NULL.
                _tmp = LongListConverter.listToStr(value.unitIds);
                if (_tmp == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, _tmp);
                }
                final String _tmp_1;
                // Unit names are flattened to one string by StringListConverter.
                // getVisitorsWithQuery and getVisitorsWithQueryStatus later match their LIKE
                // pattern against this whole stored string, not against each name separately.
                _tmp_1 = StringListConverter.listToStr(value.unitNames);
                if (_tmp_1 == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, _tmp_1);
                }
                final String _tmp_2;
                // The approval list is stored the same way at position 12 and restored by
                // StringListConverter.listFromStr when read.
                _tmp_2 = StringListConverter.listToStr(value.approvalList);
                if (_tmp_2 == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, _tmp_2);
                }
                final String _tmp_3;
                // in_time is stored as whatever text DateTimeConverter.toTimestamp returns. The
                // sorting, the cutoff in deleteOldVisitors and the lower bound in
                // getVisitorsWithMobileName all compare these stored values, so they depend on
                // this text form.
                _tmp_3 = DateTimeConverter.toTimestamp(value.inTime);
                if (_tmp_3 == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, _tmp_3);
                }
                final String _tmp_4;
                // out_time and, below, updated_at use the same conversion; a null time becomes
                // NULL in the column.
                _tmp_4 = DateTimeConverter.toTimestamp(value.outTime);
                if (_tmp_4 == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, _tmp_4);
                }
                final String _tmp_5;
                _tmp_5 = DateTimeConverter.toTimestamp(value.updatedAt);
                if (_tmp_5 == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, _tmp_5);
                }
                if (value.inGate == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.inGate);
                }
                if (value.outGate == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.outGate);
                }
                if (value.inRecBy == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.inRecBy);
                }
                if (value.outRecBy == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.outRecBy);
                }
                if (value.vehicleType == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.vehicleType);
                }
                if (value.vehicleNo == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.vehicleNo);
                }
                if (value.photoUrl == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.photoUrl);
                }
                // photoId is bound as an integer at position 23, between the photo URL and the
                // photo time.
                stmt.bindLong(23, value.photoId);
                final String _tmp_6;
                // photo_time uses the same time-to-text conversion as in_time.
                _tmp_6 = DateTimeConverter.toTimestamp(value.photoTime);
                if (_tmp_6 == null) {
                    stmt.bindNull(24);
                } else {
                    stmt.bindString(24, _tmp_6);
                }
                if (value.notes == null) {
                    stmt.bindNull(25);
                } else {
                    stmt.bindString(25, value.notes);
                }
                if (value.comingFrom == null) {
                    stmt.bindNull(26);
                } else {
                    stmt.bindString(26, value.comingFrom);
                }
                // code fills position 27, the last placeholder, which is why the query string ends
                // with exactly 27 question marks.
                if (value.code == null) {
                    stmt.bindNull(27);
                } else {
                    stmt.bindString(27, value.code);
                }
            }
        };
        this.deleteOldVisitorsStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Uses a strict comparison: a row whose in_time equals the bound value is kept,
                // and only rows with a smaller value are removed.
                final String _query = "DELETE FROM visitor WHERE in_time < ?";
                return _query;
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Has no WHERE clause, so every visitor row is removed, including rows for any
                // professional_id.
                final String _query = "DELETE FROM visitor";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(List<Visitor> visitors) {
        db.beginTransaction();
        try {
            visitorInsertionAdapter.insert(visitors);
            // Marks the transaction for commit only after every row has been written; without this
            // call endTransaction would roll back even on success.
            db.setTransactionSuccessful();
        } finally {
            // Runs on success and on failure, so the transaction opened above is always closed and
            // never left open on the shared connection.
            db.endTransaction();
        }
    }

    @Override
    public void insert(Visitor visitor) {
        db.beginTransaction();
        try {
            visitorInsertionAdapter.insert(visitor);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteOldVisitors(String currentTime) {
        // Borrows the compiled statement before the transaction starts; the finally block must
        // return it on every path.
        final SupportSQLiteStatement _stmt = deleteOldVisitorsStatement.acquire();
        db.beginTransaction();
        try {
            if (currentTime == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, currentTime);
            }
            // The number of deleted rows is returned by executeUpdateDelete but not used, so
            // callers cannot tell whether anything was removed.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Returned after the transaction ends, so the next caller of deleteOldVisitors can
            // reuse the same compiled statement and bind a new value.
            deleteOldVisitorsStatement.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public List<Visitor> getVisitors() {
        final String _sql = "SELECT * FROM visitor WHERE professional_id=-1 ORDER BY in_time DESC";
        // Takes a pooled query object sized for zero arguments, matching the placeholder-free SQL;
        // it must be released once the cursor has been read.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = db.query(_statement);
        try {
            // Column positions are looked up by name once, before the loop, since SELECT * takes
            // its column order from the table; a missing column throws IllegalArgumentException
            // here, before any row is read.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
            final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("category");
            final int _cursorIndexOfReason = _cursor.getColumnIndexOrThrow("reason");
            final int _cursorIndexOfUnitFor = _cursor.getColumnIndexOrThrow("unitFor");
            final int _cursorIndexOfProfessionalId = _cursor.getColumnIndexOrThrow("professional_id");
            final int _cursorIndexOfUnitIds = _cursor.getColumnIndexOrThrow("unit_ids");
            final int _cursorIndexOfUnitNames = _cursor.getColumnIndexOrThrow("unit_names");
            final int _cursorIndexOfApprovalList = _cursor.getColumnIndexOrThrow("approval_list");
            final int _cursorIndexOfInTime = _cursor.getColumnIndexOrThrow("in_time");
            final int _cursorIndexOfOutTime = _cursor.getColumnIndexOrThrow("out_time");
            final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
            final int _cursorIndexOfInGate = _cursor.getColumnIndexOrThrow("inGate");
            final int _cursorIndexOfOutGate = _cursor.getColumnIndexOrThrow("outGate");
            final int _cursorIndexOfInRecBy = _cursor.getColumnIndexOrThrow("inRecBy");
            final int _cursorIndexOfOutRecBy = _cursor.getColumnIndexOrThrow("outRecBy");
            final int _cursorIndexOfVehicleType = _cursor.getColumnIndexOrThrow("vehicleType");
            final int _cursorIndexOfVehicleNo = _cursor.getColumnIndexOrThrow("vehicleNo");
            final int _cursorIndexOfPhotoUrl = _cursor.getColumnIndexOrThrow("photoUrl");
            final int _cursorIndexOfPhotoId = _cursor.getColumnIndexOrThrow("photoId");
            final int _cursorIndexOfPhotoTime = _cursor.getColumnIndexOrThrow("photo_time");
            final int _cursorIndexOfNotes = _cursor.getColumnIndexOrThrow("notes");
            final int _cursorIndexOfComingFrom = _cursor.getColumnIndexOrThrow("comingFrom");
            final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
            // Sizes the list to the row count in advance, so adding the rows does not need to grow
            // it.
            final List<Visitor> _result = new ArrayList<Visitor>(_cursor.getCount());
            // The cursor starts before the first row, so each moveToNext lands on the next row; an
            // empty result skips the loop and returns an empty list, not null.
            while (_cursor.moveToNext()) {
                final Visitor _item;
                _item = new Visitor();
                // The three integer columns use getLong, which gives 0 for a NULL value, while the
                // text columns give null.
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.mobile = _cursor.getString(_cursorIndexOfMobile);
                _item.gender = _cursor.getString(_cursorIndexOfGender);
                _item.status = _cursor.getString(_cursorIndexOfStatus);
                _item.category = _cursor.getString(_cursorIndexOfCategory);
                _item.reason = _cursor.getString(_cursorIndexOfReason);
                _item.unitFor = _cursor.getString(_cursorIndexOfUnitFor);
                _item.professionalId = _cursor.getLong(_cursorIndexOfProfessionalId);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfUnitIds);
                // The stored text goes straight to LongListConverter.listFromStr; a NULL column
                // reaches the converter as null.
                _item.unitIds = LongListConverter.listFromStr(_tmp);
                final List<String> _tmp_1;
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfUnitNames);
                _tmp_1 = StringListConverter.listFromStr(_tmp_2);
                _item.unitNames = _tmp_1;
                final List<String> _tmp_3;
                final String _tmp_4;
                _tmp_4 = _cursor.getString(_cursorIndexOfApprovalList);
                _tmp_3 = StringListConverter.listFromStr(_tmp_4);
                _item.approvalList = _tmp_3;
                final String _tmp_6;
                _tmp_6 = _cursor.getString(_cursorIndexOfInTime);
                // Each stored time is turned back into the Visitor's time type by
                // DateTimeConverter.fromTimestamp, the reverse of the conversion used in bind.
                _item.inTime = DateTimeConverter.fromTimestamp(_tmp_6);
                final String _tmp_8;
                _tmp_8 = _cursor.getString(_cursorIndexOfOutTime);
                _item.outTime = DateTimeConverter.fromTimestamp(_tmp_8);
                final String _tmp_10;
                _tmp_10 = _cursor.getString(_cursorIndexOfUpdatedAt);
                _item.updatedAt = DateTimeConverter.fromTimestamp(_tmp_10);
                _item.inGate = _cursor.getString(_cursorIndexOfInGate);
                _item.outGate = _cursor.getString(_cursorIndexOfOutGate);
                _item.inRecBy = _cursor.getString(_cursorIndexOfInRecBy);
                _item.outRecBy = _cursor.getString(_cursorIndexOfOutRecBy);
                _item.vehicleType = _cursor.getString(_cursorIndexOfVehicleType);
                _item.vehicleNo = _cursor.getString(_cursorIndexOfVehicleNo);
                _item.photoUrl = _cursor.getString(_cursorIndexOfPhotoUrl);
                _item.photoId = _cursor.getLong(_cursorIndexOfPhotoId);
                final String _tmp_12;
                _tmp_12 = _cursor.getString(_cursorIndexOfPhotoTime);
                _item.photoTime = DateTimeConverter.fromTimestamp(_tmp_12);
                _item.notes = _cursor.getString(_cursorIndexOfNotes);
                _item.comingFrom = _cursor.getString(_cursorIndexOfComingFrom);
                _item.code = _cursor.getString(_cursorIndexOfCode);
                _result.add(_item);
            }
            // The list holds fully built objects, so it stays usable after the cursor is closed in
            // the finally block.
            return _result;
        } finally {
            // Closing the cursor before releasing the query frees the result set first; both run
            // even when a column lookup throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Visitor> getVisitorsWithQuery(String query) {
        final String _sql = "SELECT * FROM visitor WHERE professional_id=-1 AND (name LIKE ? OR mobile LIKE ? OR unit_names LIKE ? OR category LIKE ?) ORDER BY in_time DESC";
        // Four arguments, one for each LIKE placeholder, numbered from 1 in the order they appear
        // in the SQL.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
        int _argIndex = 1;
        // A null query binds NULL to every placeholder; LIKE NULL is never true, so the result is
        // an empty list rather than every row.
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
        // Runs the filtered read; rows are mapped exactly as in getVisitors, so any column added
        // to the table needs a matching line in every read method.
        final Cursor _cursor = db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
            final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("category");
            final int _cursorIndexOfReason = _cursor.getColumnIndexOrThrow("reason");
            final int _cursorIndexOfUnitFor = _cursor.getColumnIndexOrThrow("unitFor");
            final int _cursorIndexOfProfessionalId = _cursor.getColumnIndexOrThrow("professional_id");
            final int _cursorIndexOfUnitIds = _cursor.getColumnIndexOrThrow("unit_ids");
            final int _cursorIndexOfUnitNames = _cursor.getColumnIndexOrThrow("unit_names");
            final int _cursorIndexOfApprovalList = _cursor.getColumnIndexOrThrow("approval_list");
            final int _cursorIndexOfInTime = _cursor.getColumnIndexOrThrow("in_time");
            final int _cursorIndexOfOutTime = _cursor.getColumnIndexOrThrow("out_time");
            final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
            final int _cursorIndexOfInGate = _cursor.getColumnIndexOrThrow("inGate");
            final int _cursorIndexOfOutGate = _cursor.getColumnIndexOrThrow("outGate");
            final int _cursorIndexOfInRecBy = _cursor.getColumnIndexOrThrow("inRecBy");
            final int _cursorIndexOfOutRecBy = _cursor.getColumnIndexOrThrow("outRecBy");
            final int _cursorIndexOfVehicleType = _cursor.getColumnIndexOrThrow("vehicleType");
            final int _cursorIndexOfVehicleNo = _cursor.getColumnIndexOrThrow("vehicleNo");
            final int _cursorIndexOfPhotoUrl = _cursor.getColumnIndexOrThrow("photoUrl");
            final int _cursorIndexOfPhotoId = _cursor.getColumnIndexOrThrow("photoId");
            final int _cursorIndexOfPhotoTime = _cursor.getColumnIndexOrThrow("photo_time");
            final int _cursorIndexOfNotes = _cursor.getColumnIndexOrThrow("notes");
            final int _cursorIndexOfComingFrom = _cursor.getColumnIndexOrThrow("comingFrom");
            final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
            // Rows come out already filtered to professional_id -1 and sorted by descending
            // in_time, and they are added in that order.
            final List<Visitor> _result = new ArrayList<Visitor>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Visitor _item;
                _item = new Visitor();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.mobile = _cursor.getString(_cursorIndexOfMobile);
                _item.gender = _cursor.getString(_cursorIndexOfGender);
                _item.status = _cursor.getString(_cursorIndexOfStatus);
                _item.category = _cursor.getString(_cursorIndexOfCategory);
                _item.reason = _cursor.getString(_cursorIndexOfReason);
                _item.unitFor = _cursor.getString(_cursorIndexOfUnitFor);
                _item.professionalId = _cursor.getLong(_cursorIndexOfProfessionalId);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfUnitIds);
                // The unit ids are rebuilt from their stored text, which is the same text the LIKE
                // on unit_names never inspects; only unit_names takes part in the search.
                _item.unitIds = LongListConverter.listFromStr(_tmp);
                final List<String> _tmp_1;
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfUnitNames);
                _tmp_1 = StringListConverter.listFromStr(_tmp_2);
                _item.unitNames = _tmp_1;
                final List<String> _tmp_3;
                final String _tmp_4;
                _tmp_4 = _cursor.getString(_cursorIndexOfApprovalList);
                _tmp_3 = StringListConverter.listFromStr(_tmp_4);
                _item.approvalList = _tmp_3;
                final String _tmp_6;
                _tmp_6 = _cursor.getString(_cursorIndexOfInTime);
                _item.inTime = DateTimeConverter.fromTimestamp(_tmp_6);
                final String _tmp_8;
                _tmp_8 = _cursor.getString(_cursorIndexOfOutTime);
                _item.outTime = DateTimeConverter.fromTimestamp(_tmp_8);
                final String _tmp_10;
                _tmp_10 = _cursor.getString(_cursorIndexOfUpdatedAt);
                _item.updatedAt = DateTimeConverter.fromTimestamp(_tmp_10);
                _item.inGate = _cursor.getString(_cursorIndexOfInGate);
                _item.outGate = _cursor.getString(_cursorIndexOfOutGate);
                _item.inRecBy = _cursor.getString(_cursorIndexOfInRecBy);
                _item.outRecBy = _cursor.getString(_cursorIndexOfOutRecBy);
                _item.vehicleType = _cursor.getString(_cursorIndexOfVehicleType);
                _item.vehicleNo = _cursor.getString(_cursorIndexOfVehicleNo);
                _item.photoUrl = _cursor.getString(_cursorIndexOfPhotoUrl);
                _item.photoId = _cursor.getLong(_cursorIndexOfPhotoId);
                final String _tmp_12;
                _tmp_12 = _cursor.getString(_cursorIndexOfPhotoTime);
                _item.photoTime = DateTimeConverter.fromTimestamp(_tmp_12);
                _item.notes = _cursor.getString(_cursorIndexOfNotes);
                _item.comingFrom = _cursor.getString(_cursorIndexOfComingFrom);
                _item.code = _cursor.getString(_cursorIndexOfCode);
                _result.add(_item);
            }
            // An empty list means that no row with professional_id -1 matched any of the four
            // columns.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Visitor> getVisitorsWithStatus(String status) {
        final String _sql = "SELECT * FROM visitor WHERE professional_id=-1 AND status=? ORDER BY in_time DESC";
        // A single argument slot for the status placeholder.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (status == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, status);
        }
        final Cursor _cursor = db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
            final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("category");
            final int _cursorIndexOfReason = _cursor.getColumnIndexOrThrow("reason");
            final int _cursorIndexOfUnitFor = _cursor.getColumnIndexOrThrow("unitFor");
            final int _cursorIndexOfProfessionalId = _cursor.getColumnIndexOrThrow("professional_id");
            final int _cursorIndexOfUnitIds = _cursor.getColumnIndexOrThrow("unit_ids");
            final int _cursorIndexOfUnitNames = _cursor.getColumnIndexOrThrow("unit_names");
            final int _cursorIndexOfApprovalList = _cursor.getColumnIndexOrThrow("approval_list");
            final int _cursorIndexOfInTime = _cursor.getColumnIndexOrThrow("in_time");
            final int _cursorIndexOfOutTime = _cursor.getColumnIndexOrThrow("out_time");
            final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
            final int _cursorIndexOfInGate = _cursor.getColumnIndexOrThrow("inGate");
            final int _cursorIndexOfOutGate = _cursor.getColumnIndexOrThrow("outGate");
            final int _cursorIndexOfInRecBy = _cursor.getColumnIndexOrThrow("inRecBy");
            final int _cursorIndexOfOutRecBy = _cursor.getColumnIndexOrThrow("outRecBy");
            final int _cursorIndexOfVehicleType = _cursor.getColumnIndexOrThrow("vehicleType");
            final int _cursorIndexOfVehicleNo = _cursor.getColumnIndexOrThrow("vehicleNo");
            final int _cursorIndexOfPhotoUrl = _cursor.getColumnIndexOrThrow("photoUrl");
            final int _cursorIndexOfPhotoId = _cursor.getColumnIndexOrThrow("photoId");
            final int _cursorIndexOfPhotoTime = _cursor.getColumnIndexOrThrow("photo_time");
            final int _cursorIndexOfNotes = _cursor.getColumnIndexOrThrow("notes");
            final int _cursorIndexOfComingFrom = _cursor.getColumnIndexOrThrow("comingFrom");
            final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
            // The row count is known before the loop, so the list is sized once even for large
            // result sets.
            final List<Visitor> _result = new ArrayList<Visitor>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Visitor _item;
                _item = new Visitor();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.mobile = _cursor.getString(_cursorIndexOfMobile);
                _item.gender = _cursor.getString(_cursorIndexOfGender);
                _item.status = _cursor.getString(_cursorIndexOfStatus);
                _item.category = _cursor.getString(_cursorIndexOfCategory);
                _item.reason = _cursor.getString(_cursorIndexOfReason);
                _item.unitFor = _cursor.getString(_cursorIndexOfUnitFor);
                _item.professionalId = _cursor.getLong(_cursorIndexOfProfessionalId);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfUnitIds);
                _item.unitIds = LongListConverter.listFromStr(_tmp);
                final List<String> _tmp_1;
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfUnitNames);
                _tmp_1 = StringListConverter.listFromStr(_tmp_2);
                _item.unitNames = _tmp_1;
                final List<String> _tmp_3;
                final String _tmp_4;
                _tmp_4 = _cursor.getString(_cursorIndexOfApprovalList);
                _tmp_3 = StringListConverter.listFromStr(_tmp_4);
                _item.approvalList = _tmp_3;
                final String _tmp_6;
                _tmp_6 = _cursor.getString(_cursorIndexOfInTime);
                _item.inTime = DateTimeConverter.fromTimestamp(_tmp_6);
                final String _tmp_8;
                _tmp_8 = _cursor.getString(_cursorIndexOfOutTime);
                _item.outTime = DateTimeConverter.fromTimestamp(_tmp_8);
                final String _tmp_10;
                _tmp_10 = _cursor.getString(_cursorIndexOfUpdatedAt);
                _item.updatedAt = DateTimeConverter.fromTimestamp(_tmp_10);
                _item.inGate = _cursor.getString(_cursorIndexOfInGate);
                _item.outGate = _cursor.getString(_cursorIndexOfOutGate);
                _item.inRecBy = _cursor.getString(_cursorIndexOfInRecBy);
                _item.outRecBy = _cursor.getString(_cursorIndexOfOutRecBy);
                _item.vehicleType = _cursor.getString(_cursorIndexOfVehicleType);
                _item.vehicleNo = _cursor.getString(_cursorIndexOfVehicleNo);
                _item.photoUrl = _cursor.getString(_cursorIndexOfPhotoUrl);
                _item.photoId = _cursor.getLong(_cursorIndexOfPhotoId);
                final String _tmp_12;
                _tmp_12 = _cursor.getString(_cursorIndexOfPhotoTime);
                _item.photoTime = DateTimeConverter.fromTimestamp(_tmp_12);
                _item.notes = _cursor.getString(_cursorIndexOfNotes);
                _item.comingFrom = _cursor.getString(_cursorIndexOfComingFrom);
                _item.code = _cursor.getString(_cursorIndexOfCode);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Visitor> getVisitorsWithQueryStatus(String query, String status) {
        final String _sql = "SELECT * FROM visitor WHERE professional_id=-1 AND status=? AND (name LIKE ? OR mobile LIKE ? OR unit_names LIKE ? OR category LIKE ?) ORDER BY in_time DESC";
        // Five slots: one for status and four copies of the search text.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
        // Position 1 belongs to status; swapping it with the query bindings would compare status
        // against the search pattern.
        int _argIndex = 1;
        if (status == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, status);
        }
        _argIndex = 2;
        // If either argument is null, its comparisons are never true, so a null status or a null
        // query gives an empty list.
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
        _argIndex = 5;
        if (query == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, query);
        }
        final Cursor _cursor = db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
            final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("category");
            final int _cursorIndexOfReason = _cursor.getColumnIndexOrThrow("reason");
            final int _cursorIndexOfUnitFor = _cursor.getColumnIndexOrThrow("unitFor");
            final int _cursorIndexOfProfessionalId = _cursor.getColumnIndexOrThrow("professional_id");
            final int _cursorIndexOfUnitIds = _cursor.getColumnIndexOrThrow("unit_ids");
            final int _cursorIndexOfUnitNames = _cursor.getColumnIndexOrThrow("unit_names");
            final int _cursorIndexOfApprovalList = _cursor.getColumnIndexOrThrow("approval_list");
            final int _cursorIndexOfInTime = _cursor.getColumnIndexOrThrow("in_time");
            final int _cursorIndexOfOutTime = _cursor.getColumnIndexOrThrow("out_time");
            final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
            final int _cursorIndexOfInGate = _cursor.getColumnIndexOrThrow("inGate");
            final int _cursorIndexOfOutGate = _cursor.getColumnIndexOrThrow("outGate");
            final int _cursorIndexOfInRecBy = _cursor.getColumnIndexOrThrow("inRecBy");
            final int _cursorIndexOfOutRecBy = _cursor.getColumnIndexOrThrow("outRecBy");
            final int _cursorIndexOfVehicleType = _cursor.getColumnIndexOrThrow("vehicleType");
            final int _cursorIndexOfVehicleNo = _cursor.getColumnIndexOrThrow("vehicleNo");
            final int _cursorIndexOfPhotoUrl = _cursor.getColumnIndexOrThrow("photoUrl");
            final int _cursorIndexOfPhotoId = _cursor.getColumnIndexOrThrow("photoId");
            final int _cursorIndexOfPhotoTime = _cursor.getColumnIndexOrThrow("photo_time");
            final int _cursorIndexOfNotes = _cursor.getColumnIndexOrThrow("notes");
            final int _cursorIndexOfComingFrom = _cursor.getColumnIndexOrThrow("comingFrom");
            final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
            // The loop below fills each Visitor column by column, in the same field order as the
            // other reads.
            final List<Visitor> _result = new ArrayList<Visitor>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Visitor _item;
                _item = new Visitor();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.mobile = _cursor.getString(_cursorIndexOfMobile);
                _item.gender = _cursor.getString(_cursorIndexOfGender);
                _item.status = _cursor.getString(_cursorIndexOfStatus);
                _item.category = _cursor.getString(_cursorIndexOfCategory);
                _item.reason = _cursor.getString(_cursorIndexOfReason);
                _item.unitFor = _cursor.getString(_cursorIndexOfUnitFor);
                _item.professionalId = _cursor.getLong(_cursorIndexOfProfessionalId);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfUnitIds);
                _item.unitIds = LongListConverter.listFromStr(_tmp);
                final List<String> _tmp_1;
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfUnitNames);
                _tmp_1 = StringListConverter.listFromStr(_tmp_2);
                _item.unitNames = _tmp_1;
                final List<String> _tmp_3;
                final String _tmp_4;
                _tmp_4 = _cursor.getString(_cursorIndexOfApprovalList);
                _tmp_3 = StringListConverter.listFromStr(_tmp_4);
                _item.approvalList = _tmp_3;
                final String _tmp_6;
                _tmp_6 = _cursor.getString(_cursorIndexOfInTime);
                _item.inTime = DateTimeConverter.fromTimestamp(_tmp_6);
                final String _tmp_8;
                _tmp_8 = _cursor.getString(_cursorIndexOfOutTime);
                _item.outTime = DateTimeConverter.fromTimestamp(_tmp_8);
                final String _tmp_10;
                _tmp_10 = _cursor.getString(_cursorIndexOfUpdatedAt);
                _item.updatedAt = DateTimeConverter.fromTimestamp(_tmp_10);
                _item.inGate = _cursor.getString(_cursorIndexOfInGate);
                _item.outGate = _cursor.getString(_cursorIndexOfOutGate);
                _item.inRecBy = _cursor.getString(_cursorIndexOfInRecBy);
                _item.outRecBy = _cursor.getString(_cursorIndexOfOutRecBy);
                _item.vehicleType = _cursor.getString(_cursorIndexOfVehicleType);
                _item.vehicleNo = _cursor.getString(_cursorIndexOfVehicleNo);
                _item.photoUrl = _cursor.getString(_cursorIndexOfPhotoUrl);
                _item.photoId = _cursor.getLong(_cursorIndexOfPhotoId);
                final String _tmp_12;
                _tmp_12 = _cursor.getString(_cursorIndexOfPhotoTime);
                _item.photoTime = DateTimeConverter.fromTimestamp(_tmp_12);
                _item.notes = _cursor.getString(_cursorIndexOfNotes);
                _item.comingFrom = _cursor.getString(_cursorIndexOfComingFrom);
                _item.code = _cursor.getString(_cursorIndexOfCode);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Visitor> getVisitorsWithMobileName(String mobile, String name, String inTime) {
        final String _sql = "SELECT * FROM visitor WHERE professional_id=-1 AND mobile LIKE ? AND name LIKE ? AND in_time > ? ORDER BY in_time DESC";
        // Three arguments, bound in the order the placeholders appear: mobile, name, then inTime.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        // A null mobile or name makes its LIKE test never true, so that call returns no rows.
        if (mobile == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, mobile);
        }
        _argIndex = 2;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        _argIndex = 3;
        // A null inTime compares in_time with NULL, which is never true, so the result is empty
        // whatever the patterns are.
        if (inTime == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, inTime);
        }
        final Cursor _cursor = db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
            final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("category");
            final int _cursorIndexOfReason = _cursor.getColumnIndexOrThrow("reason");
            final int _cursorIndexOfUnitFor = _cursor.getColumnIndexOrThrow("unitFor");
            final int _cursorIndexOfProfessionalId = _cursor.getColumnIndexOrThrow("professional_id");
            final int _cursorIndexOfUnitIds = _cursor.getColumnIndexOrThrow("unit_ids");
            final int _cursorIndexOfUnitNames = _cursor.getColumnIndexOrThrow("unit_names");
            final int _cursorIndexOfApprovalList = _cursor.getColumnIndexOrThrow("approval_list");
            final int _cursorIndexOfInTime = _cursor.getColumnIndexOrThrow("in_time");
            final int _cursorIndexOfOutTime = _cursor.getColumnIndexOrThrow("out_time");
            final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
            final int _cursorIndexOfInGate = _cursor.getColumnIndexOrThrow("inGate");
            final int _cursorIndexOfOutGate = _cursor.getColumnIndexOrThrow("outGate");
            final int _cursorIndexOfInRecBy = _cursor.getColumnIndexOrThrow("inRecBy");
            final int _cursorIndexOfOutRecBy = _cursor.getColumnIndexOrThrow("outRecBy");
            final int _cursorIndexOfVehicleType = _cursor.getColumnIndexOrThrow("vehicleType");
            final int _cursorIndexOfVehicleNo = _cursor.getColumnIndexOrThrow("vehicleNo");
            final int _cursorIndexOfPhotoUrl = _cursor.getColumnIndexOrThrow("photoUrl");
            final int _cursorIndexOfPhotoId = _cursor.getColumnIndexOrThrow("photoId");
            final int _cursorIndexOfPhotoTime = _cursor.getColumnIndexOrThrow("photo_time");
            final int _cursorIndexOfNotes = _cursor.getColumnIndexOrThrow("notes");
            final int _cursorIndexOfComingFrom = _cursor.getColumnIndexOrThrow("comingFrom");
            final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
            // Rows that pass the filter are mapped the same way as in every other read.
            final List<Visitor> _result = new ArrayList<Visitor>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Visitor _item;
                _item = new Visitor();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.mobile = _cursor.getString(_cursorIndexOfMobile);
                _item.gender = _cursor.getString(_cursorIndexOfGender);
                _item.status = _cursor.getString(_cursorIndexOfStatus);
                _item.category = _cursor.getString(_cursorIndexOfCategory);
                _item.reason = _cursor.getString(_cursorIndexOfReason);
                _item.unitFor = _cursor.getString(_cursorIndexOfUnitFor);
                _item.professionalId = _cursor.getLong(_cursorIndexOfProfessionalId);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfUnitIds);
                _item.unitIds = LongListConverter.listFromStr(_tmp);
                final List<String> _tmp_1;
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfUnitNames);
                _tmp_1 = StringListConverter.listFromStr(_tmp_2);
                _item.unitNames = _tmp_1;
                final List<String> _tmp_3;
                final String _tmp_4;
                _tmp_4 = _cursor.getString(_cursorIndexOfApprovalList);
                _tmp_3 = StringListConverter.listFromStr(_tmp_4);
                _item.approvalList = _tmp_3;
                final String _tmp_6;
                _tmp_6 = _cursor.getString(_cursorIndexOfInTime);
                _item.inTime = DateTimeConverter.fromTimestamp(_tmp_6);
                final String _tmp_8;
                _tmp_8 = _cursor.getString(_cursorIndexOfOutTime);
                _item.outTime = DateTimeConverter.fromTimestamp(_tmp_8);
                final String _tmp_10;
                _tmp_10 = _cursor.getString(_cursorIndexOfUpdatedAt);
                _item.updatedAt = DateTimeConverter.fromTimestamp(_tmp_10);
                _item.inGate = _cursor.getString(_cursorIndexOfInGate);
                _item.outGate = _cursor.getString(_cursorIndexOfOutGate);
                _item.inRecBy = _cursor.getString(_cursorIndexOfInRecBy);
                _item.outRecBy = _cursor.getString(_cursorIndexOfOutRecBy);
                _item.vehicleType = _cursor.getString(_cursorIndexOfVehicleType);
                _item.vehicleNo = _cursor.getString(_cursorIndexOfVehicleNo);
                _item.photoUrl = _cursor.getString(_cursorIndexOfPhotoUrl);
                _item.photoId = _cursor.getLong(_cursorIndexOfPhotoId);
                final String _tmp_12;
                _tmp_12 = _cursor.getString(_cursorIndexOfPhotoTime);
                _item.photoTime = DateTimeConverter.fromTimestamp(_tmp_12);
                _item.notes = _cursor.getString(_cursorIndexOfNotes);
                _item.comingFrom = _cursor.getString(_cursorIndexOfComingFrom);
                _item.code = _cursor.getString(_cursorIndexOfCode);
                _result.add(_item);
            }
            // The list is in descending in_time order, so the first element is the match with the
            // largest in_time.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Visitor> getStaffVisitors(long professionalId) {
        final String _sql = "SELECT * FROM visitor WHERE professional_id=? ORDER BY in_time DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The id is a primitive long, so there is no null case to bind, unlike the text arguments
        // of the other queries.
        _statement.bindLong(_argIndex, professionalId);
        final Cursor _cursor = db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
            final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("category");
            final int _cursorIndexOfReason = _cursor.getColumnIndexOrThrow("reason");
            final int _cursorIndexOfUnitFor = _cursor.getColumnIndexOrThrow("unitFor");
            final int _cursorIndexOfProfessionalId = _cursor.getColumnIndexOrThrow("professional_id");
            final int _cursorIndexOfUnitIds = _cursor.getColumnIndexOrThrow("unit_ids");
            final int _cursorIndexOfUnitNames = _cursor.getColumnIndexOrThrow("unit_names");
            final int _cursorIndexOfApprovalList = _cursor.getColumnIndexOrThrow("approval_list");
            final int _cursorIndexOfInTime = _cursor.getColumnIndexOrThrow("in_time");
            final int _cursorIndexOfOutTime = _cursor.getColumnIndexOrThrow("out_time");
            final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
            final int _cursorIndexOfInGate = _cursor.getColumnIndexOrThrow("inGate");
            final int _cursorIndexOfOutGate = _cursor.getColumnIndexOrThrow("outGate");
            final int _cursorIndexOfInRecBy = _cursor.getColumnIndexOrThrow("inRecBy");
            final int _cursorIndexOfOutRecBy = _cursor.getColumnIndexOrThrow("outRecBy");
            final int _cursorIndexOfVehicleType = _cursor.getColumnIndexOrThrow("vehicleType");
            final int _cursorIndexOfVehicleNo = _cursor.getColumnIndexOrThrow("vehicleNo");
            final int _cursorIndexOfPhotoUrl = _cursor.getColumnIndexOrThrow("photoUrl");
            final int _cursorIndexOfPhotoId = _cursor.getColumnIndexOrThrow("photoId");
            final int _cursorIndexOfPhotoTime = _cursor.getColumnIndexOrThrow("photo_time");
            final int _cursorIndexOfNotes = _cursor.getColumnIndexOrThrow("notes");
            final int _cursorIndexOfComingFrom = _cursor.getColumnIndexOrThrow("comingFrom");
            final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
            // An unknown professionalId gives a zero count here and an empty list below.
            final List<Visitor> _result = new ArrayList<Visitor>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Visitor _item;
                _item = new Visitor();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.mobile = _cursor.getString(_cursorIndexOfMobile);
                _item.gender = _cursor.getString(_cursorIndexOfGender);
                _item.status = _cursor.getString(_cursorIndexOfStatus);
                _item.category = _cursor.getString(_cursorIndexOfCategory);
                _item.reason = _cursor.getString(_cursorIndexOfReason);
                _item.unitFor = _cursor.getString(_cursorIndexOfUnitFor);
                _item.professionalId = _cursor.getLong(_cursorIndexOfProfessionalId);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfUnitIds);
                _item.unitIds = LongListConverter.listFromStr(_tmp);
                final List<String> _tmp_1;
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfUnitNames);
                _tmp_1 = StringListConverter.listFromStr(_tmp_2);
                _item.unitNames = _tmp_1;
                final List<String> _tmp_3;
                final String _tmp_4;
                _tmp_4 = _cursor.getString(_cursorIndexOfApprovalList);
                _tmp_3 = StringListConverter.listFromStr(_tmp_4);
                _item.approvalList = _tmp_3;
                final String _tmp_6;
                _tmp_6 = _cursor.getString(_cursorIndexOfInTime);
                _item.inTime = DateTimeConverter.fromTimestamp(_tmp_6);
                final String _tmp_8;
                _tmp_8 = _cursor.getString(_cursorIndexOfOutTime);
                _item.outTime = DateTimeConverter.fromTimestamp(_tmp_8);
                final String _tmp_10;
                _tmp_10 = _cursor.getString(_cursorIndexOfUpdatedAt);
                _item.updatedAt = DateTimeConverter.fromTimestamp(_tmp_10);
                _item.inGate = _cursor.getString(_cursorIndexOfInGate);
                _item.outGate = _cursor.getString(_cursorIndexOfOutGate);
                _item.inRecBy = _cursor.getString(_cursorIndexOfInRecBy);
                _item.outRecBy = _cursor.getString(_cursorIndexOfOutRecBy);
                _item.vehicleType = _cursor.getString(_cursorIndexOfVehicleType);
                _item.vehicleNo = _cursor.getString(_cursorIndexOfVehicleNo);
                _item.photoUrl = _cursor.getString(_cursorIndexOfPhotoUrl);
                _item.photoId = _cursor.getLong(_cursorIndexOfPhotoId);
                final String _tmp_12;
                _tmp_12 = _cursor.getString(_cursorIndexOfPhotoTime);
                _item.photoTime = DateTimeConverter.fromTimestamp(_tmp_12);
                _item.notes = _cursor.getString(_cursorIndexOfNotes);
                _item.comingFrom = _cursor.getString(_cursorIndexOfComingFrom);
                _item.code = _cursor.getString(_cursorIndexOfCode);
                // Each Visitor is a new object with its own converted lists and times; no instance
                // is shared between rows.
                _result.add(_item);
            }
            return _result;
        } finally {
            // Cleanup matches the other reads: close the cursor, then return the pooled query, and
            // do neither again after this call.
            _cursor.close();
            _statement.release();
        }
    }
}
