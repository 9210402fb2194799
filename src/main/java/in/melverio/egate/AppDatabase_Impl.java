/*
 * Room-style implementation of AppDatabase that builds the SQLite open helper and the DAO objects.
 * createOpenHelper wraps a RoomOpenHelper delegate that creates, drops and validates the four
 * tables, runs registered open and create callbacks, and keeps the schema hash.
 * createInvalidationTracker names the tables whose changes observers are told about. Each DAO
 * getter creates its DAO once, on first call, using double-checked locking on a volatile field,
 * and reuses it afterwards.
 */
package in.melverio.egate;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import in.melverio.egate.dao.ResidentDao;
import in.melverio.egate.dao.ResidentDao_Impl;
import in.melverio.egate.dao.StaffDao;
import in.melverio.egate.dao.StaffDao_Impl;
import in.melverio.egate.dao.UnitDao;
import in.melverio.egate.dao.UnitDao_Impl;
import in.melverio.egate.dao.VisitorDao;
import in.melverio.egate.dao.VisitorDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class AppDatabase_Impl extends AppDatabase {
  // The field is volatile so that a thread reading it without the lock sees either null or a fully
  // constructed DAO, never a partly built one.
  private volatile UnitDao _unitDao;

  private volatile VisitorDao _visitorDao;

  private volatile StaffDao _staffDao;

  private volatile ResidentDao _residentDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version 13 here must equal the @Database version in AppDatabase. The hash passed as the
    // last argument is compared by RoomOpenHelper with the hash stored in room_master_table, so a
    // schema change without a new hash fails on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(13) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Primitive fields map to INTEGER NOT NULL (id, professional_id, photoId), while the other
        // columns allow NULL; validateMigration below expects exactly these types and nullability.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `unit` (`id` INTEGER NOT NULL, `block` TEXT, `name` TEXT, `intercom` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `visitor` (`id` INTEGER NOT NULL, `name` TEXT, `mobile` TEXT, `gender` TEXT, `status` TEXT, `category` TEXT, `reason` TEXT, `unitFor` TEXT, `professional_id` INTEGER NOT NULL, `unit_ids` TEXT, `unit_names` TEXT, `approval_list` TEXT, `in_time` TEXT, `out_time` TEXT, `updated_at` TEXT, `inGate` TEXT, `outGate` TEXT, `inRecBy` TEXT, `outRecBy` TEXT, `vehicleType` TEXT, `vehicleNo` TEXT, `photoUrl` TEXT, `photoId` INTEGER NOT NULL, `photo_time` TEXT, `notes` TEXT, `comingFrom` TEXT, `code` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `staff` (`id` INTEGER NOT NULL, `name` TEXT, `firstName` TEXT, `lastName` TEXT, `mobile` TEXT, `gender` TEXT, `vendor` TEXT, `status` TEXT, `unitFor` TEXT, `photoUrl` TEXT, `unit_ids` TEXT, `unit_names` TEXT, `categories` TEXT, `isIn` INTEGER, `seen_at` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `resident` (`id` INTEGER NOT NULL, `name` TEXT, `mobile` TEXT, `gender` TEXT, `category` TEXT, `unit` TEXT, `intercom` TEXT, `vehicles` TEXT, `photoUrl` TEXT, PRIMARY KEY(`id`))");
        // This table holds the schema hash that RoomOpenHelper reads back on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id with INSERT OR REPLACE keeps a single row, so recreating the tables
        // overwrites the hash instead of adding a second one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0e11207b2aad2c2f3a37de85da386f3b\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the four entity tables are dropped; room_master_table survives, and createAllTables
        // then replaces its single row.
        _db.execSQL("DROP TABLE IF EXISTS `unit`");
        _db.execSQL("DROP TABLE IF EXISTS `visitor`");
        _db.execSQL("DROP TABLE IF EXISTS `staff`");
        _db.execSQL("DROP TABLE IF EXISTS `resident`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were added to the builder, and
        // AppDatabase.getDatabase adds none.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker is set up before the registered
        // callbacks run, so those callbacks already find a working, tracked connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Called after a migration. For each table it builds the expected TableInfo and compares it
      // with what TableInfo.read finds in the file, and on any difference it throws
      // IllegalStateException showing both. In TableInfo.Column(name, type, notNull, pk), a pk of
      // 1 means the first primary key column and 0 means the column is not in the key. For
      // example, a migration that left visitor.code as INTEGER would read back INTEGER instead of
      // TEXT, so the comparison fails.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The initial map capacity equals the column count (four here, 27 for visitor, 15 for
        // staff, 9 for resident); a column added to the CREATE statement must also be added here.
        final HashMap<String, TableInfo.Column> _columnsUnit = new HashMap<String, TableInfo.Column>(4);
        _columnsUnit.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsUnit.put("block", new TableInfo.Column("block", "TEXT", false, 0));
        _columnsUnit.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsUnit.put("intercom", new TableInfo.Column("intercom", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUnit = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUnit = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUnit = new TableInfo("unit", _columnsUnit, _foreignKeysUnit, _indicesUnit);
        final TableInfo _existingUnit = TableInfo.read(_db, "unit");
        // TableInfo.equals also compares the empty foreign key and index sets, so an extra index
        // on the real table fails validation too.
        if (! _infoUnit.equals(_existingUnit)) {
          throw new IllegalStateException("Migration didn't properly handle unit(in.melverio.egate.data.Unit).\n"
                  + " Expected:\n" + _infoUnit + "\n"
                  + " Found:\n" + _existingUnit);
        }
        final HashMap<String, TableInfo.Column> _columnsVisitor = new HashMap<String, TableInfo.Column>(27);
        _columnsVisitor.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsVisitor.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsVisitor.put("mobile", new TableInfo.Column("mobile", "TEXT", false, 0));
        _columnsVisitor.put("gender", new TableInfo.Column("gender", "TEXT", false, 0));
        _columnsVisitor.put("status", new TableInfo.Column("status", "TEXT", false, 0));
        _columnsVisitor.put("category", new TableInfo.Column("category", "TEXT", false, 0));
        _columnsVisitor.put("reason", new TableInfo.Column("reason", "TEXT", false, 0));
        _columnsVisitor.put("unitFor", new TableInfo.Column("unitFor", "TEXT", false, 0));
        // notNull is true because the CREATE statement declares professional_id NOT NULL; the two
        // must agree or validation throws.
        _columnsVisitor.put("professional_id", new TableInfo.Column("professional_id", "INTEGER", true, 0));
        _columnsVisitor.put("unit_ids", new TableInfo.Column("unit_ids", "TEXT", false, 0));
        _columnsVisitor.put("unit_names", new TableInfo.Column("unit_names", "TEXT", false, 0));
        _columnsVisitor.put("approval_list", new TableInfo.Column("approval_list", "TEXT", false, 0));
        _columnsVisitor.put("in_time", new TableInfo.Column("in_time", "TEXT", false, 0));
        _columnsVisitor.put("out_time", new TableInfo.Column("out_time", "TEXT", false, 0));
        _columnsVisitor.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0));
        _columnsVisitor.put("inGate", new TableInfo.Column("inGate", "TEXT", false, 0));
        _columnsVisitor.put("outGate", new TableInfo.Column("outGate", "TEXT", false, 0));
        _columnsVisitor.put("inRecBy", new TableInfo.Column("inRecBy", "TEXT", false, 0));
        _columnsVisitor.put("outRecBy", new TableInfo.Column("outRecBy", "TEXT", false, 0));
        _columnsVisitor.put("vehicleType", new TableInfo.Column("vehicleType", "TEXT", false, 0));
        _columnsVisitor.put("vehicleNo", new TableInfo.Column("vehicleNo", "TEXT", false, 0));
        _columnsVisitor.put("photoUrl", new TableInfo.Column("photoUrl", "TEXT", false, 0));
        // photoId is also declared INTEGER NOT NULL in createAllTables, so it is marked notNull
        // here.
        _columnsVisitor.put("photoId", new TableInfo.Column("photoId", "INTEGER", true, 0));
        _columnsVisitor.put("photo_time", new TableInfo.Column("photo_time", "TEXT", false, 0));
        _columnsVisitor.put("notes", new TableInfo.Column("notes", "TEXT", false, 0));
        _columnsVisitor.put("comingFrom", new TableInfo.Column("comingFrom", "TEXT", false, 0));
        _columnsVisitor.put("code", new TableInfo.Column("code", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVisitor = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVisitor = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVisitor = new TableInfo("visitor", _columnsVisitor, _foreignKeysVisitor, _indicesVisitor);
        final TableInfo _existingVisitor = TableInfo.read(_db, "visitor");
        if (! _infoVisitor.equals(_existingVisitor)) {
          throw new IllegalStateException("Migration didn't properly handle visitor(in.melverio.egate.data.Visitor).\n"
                  + " Expected:\n" + _infoVisitor + "\n"
                  + " Found:\n" + _existingVisitor);
        }
        final HashMap<String, TableInfo.Column> _columnsStaff = new HashMap<String, TableInfo.Column>(15);
        _columnsStaff.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsStaff.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsStaff.put("firstName", new TableInfo.Column("firstName", "TEXT", false, 0));
        _columnsStaff.put("lastName", new TableInfo.Column("lastName", "TEXT", false, 0));
        _columnsStaff.put("mobile", new TableInfo.Column("mobile", "TEXT", false, 0));
        _columnsStaff.put("gender", new TableInfo.Column("gender", "TEXT", false, 0));
        _columnsStaff.put("vendor", new TableInfo.Column("vendor", "TEXT", false, 0));
        _columnsStaff.put("status", new TableInfo.Column("status", "TEXT", false, 0));
        _columnsStaff.put("unitFor", new TableInfo.Column("unitFor", "TEXT", false, 0));
        _columnsStaff.put("photoUrl", new TableInfo.Column("photoUrl", "TEXT", false, 0));
        _columnsStaff.put("unit_ids", new TableInfo.Column("unit_ids", "TEXT", false, 0));
        _columnsStaff.put("unit_names", new TableInfo.Column("unit_names", "TEXT", false, 0));
        _columnsStaff.put("categories", new TableInfo.Column("categories", "TEXT", false, 0));
        // isIn is a nullable INTEGER in the staff CREATE statement, so notNull is false, unlike
        // id.
        _columnsStaff.put("isIn", new TableInfo.Column("isIn", "INTEGER", false, 0));
        _columnsStaff.put("seen_at", new TableInfo.Column("seen_at", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStaff = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStaff = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStaff = new TableInfo("staff", _columnsStaff, _foreignKeysStaff, _indicesStaff);
        final TableInfo _existingStaff = TableInfo.read(_db, "staff");
        if (! _infoStaff.equals(_existingStaff)) {
          throw new IllegalStateException("Migration didn't properly handle staff(in.melverio.egate.data.Staff).\n"
                  + " Expected:\n" + _infoStaff + "\n"
                  + " Found:\n" + _existingStaff);
        }
        final HashMap<String, TableInfo.Column> _columnsResident = new HashMap<String, TableInfo.Column>(9);
        // Only id is a key column in resident; all other resident columns are nullable TEXT.
        _columnsResident.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsResident.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsResident.put("mobile", new TableInfo.Column("mobile", "TEXT", false, 0));
        _columnsResident.put("gender", new TableInfo.Column("gender", "TEXT", false, 0));
        _columnsResident.put("category", new TableInfo.Column("category", "TEXT", false, 0));
        _columnsResident.put("unit", new TableInfo.Column("unit", "TEXT", false, 0));
        _columnsResident.put("intercom", new TableInfo.Column("intercom", "TEXT", false, 0));
        _columnsResident.put("vehicles", new TableInfo.Column("vehicles", "TEXT", false, 0));
        _columnsResident.put("photoUrl", new TableInfo.Column("photoUrl", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysResident = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesResident = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoResident = new TableInfo("resident", _columnsResident, _foreignKeysResident, _indicesResident);
        final TableInfo _existingResident = TableInfo.read(_db, "resident");
        if (! _infoResident.equals(_existingResident)) {
          throw new IllegalStateException("Migration didn't properly handle resident(in.melverio.egate.data.Resident).\n"
                  + " Expected:\n" + _infoResident + "\n"
                  + " Found:\n" + _existingResident);
        }
      }
    }, "0e11207b2aad2c2f3a37de85da386f3b");
    // The file name comes from the configuration that Room built from the name given in
    // AppDatabase ("egate.db"), and the callback above handles create, upgrade and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The returned helper does not open the file yet; the create, upgrade and open callbacks fire
    // on its first database access.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the CREATE statements exactly, or writes to a table will not notify
    // observers of that table.
    return new InvalidationTracker(this, "unit","visitor","staff","resident");
  }

  @Override
  public UnitDao unitDao() {
    // The fast path reads the volatile field without locking once the DAO exists.
    if (_unitDao != null) {
      return _unitDao;
    } else {
      // All four getters lock on this, so creating one DAO briefly blocks the first call to the
      // others.
      synchronized(this) {
        // The second null check stops a thread that waited for the lock from replacing a DAO that
        // another thread has just created.
        if(_unitDao == null) {
          _unitDao = new UnitDao_Impl(this);
        }
        return _unitDao;
      }
    }
  }

  @Override
  public VisitorDao visitorDao() {
    // Same double-checked pattern as unitDao, guarding the visitor DAO.
    if (_visitorDao != null) {
      return _visitorDao;
    } else {
      synchronized(this) {
        if(_visitorDao == null) {
          _visitorDao = new VisitorDao_Impl(this);
        }
        return _visitorDao;
      }
    }
  }

  @Override
  public StaffDao staffDao() {
    // Same double-checked pattern as unitDao, guarding the staff DAO.
    if (_staffDao != null) {
      return _staffDao;
    } else {
      synchronized(this) {
        if(_staffDao == null) {
          _staffDao = new StaffDao_Impl(this);
        }
        return _staffDao;
      }
    }
  }

  @Override
  public ResidentDao residentDao() {
    // Same double-checked pattern as unitDao; each DAO takes this database so it can run its
    // queries through the shared open helper.
    if (_residentDao != null) {
      return _residentDao;
    } else {
      synchronized(this) {
        if(_residentDao == null) {
          _residentDao = new ResidentDao_Impl(this);
        }
        return _residentDao;
      }
    }
  }
}
