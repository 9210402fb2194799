/*
 * Declares the Room database for the unit, visitor, staff and resident tables and gives out one
 * shared instance. getDatabase builds it lazily under the class lock, and destroyInstance closes
 * it and clears the field so the next getDatabase call builds a new one.
 */
package in.melverio.egate;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import in.melverio.egate.dao.ResidentDao;
import in.melverio.egate.dao.StaffDao;
import in.melverio.egate.dao.UnitDao;
import in.melverio.egate.dao.VisitorDao;
import in.melverio.egate.data.Resident;
import in.melverio.egate.data.Staff;
import in.melverio.egate.data.Unit;
import in.melverio.egate.data.Visitor;

/**
 * Version 13 must match the number that AppDatabase_Impl passes to RoomOpenHelper.Delegate, and
 * any version bump must be reflected there too.
 */
@Database(entities = {Unit.class, Visitor.class, Staff.class, Resident.class}, exportSchema = false, version = 13)
public abstract class AppDatabase extends RoomDatabase {
    public abstract UnitDao unitDao();
    public abstract VisitorDao visitorDao();
    public abstract StaffDao staffDao();
    public abstract ResidentDao residentDao();

    private static AppDatabase sInstance;
    // The method is synchronized, so two threads calling at once cannot each build a separate
    // instance.
    public static synchronized AppDatabase getDatabase(Context context) {
        if (sInstance == null) {
            sInstance =
                    Room.databaseBuilder(context, AppDatabase.class, "egate.db")
                            .fallbackToDestructiveMigration()
                            .build();
        }
        return sInstance;
    }
    public static void destroyInstance() {
        sInstance.close();
        sInstance = null;
    }
}
