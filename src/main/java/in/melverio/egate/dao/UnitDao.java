/*
 * Declares access to the unit table: a bulk insert that replaces conflicting rows, a full delete,
 * and a listing sorted by name.
 */
package in.melverio.egate.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import in.melverio.egate.data.Unit;

import java.util.List;

@Dao
public interface UnitDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Unit> units);

    @Query("DELETE FROM unit")
    void deleteAll();

    @Query("SELECT * FROM unit ORDER BY name")
    List<Unit> getUnits();

}
