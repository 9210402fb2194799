/*
 * Declares access to the resident table. Inserts replace any conflicting row. There is a full
 * delete, and a listing ordered by unit then name that can be filtered by one LIKE pattern.
 */
package in.melverio.egate.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import in.melverio.egate.data.Resident;

import java.util.List;

@Dao
public interface ResidentDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Resident> residents);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Resident resident);

    @Query("DELETE FROM resident")
    void deleteAll();

    @Query("SELECT * FROM resident ORDER BY unit, name")
    List<Resident> getResidents();

    /**
     * The same pattern is tested against all four columns and used exactly as given, so any % or _
     * wildcards must already be in the query.
     */
    @Query("SELECT * FROM resident WHERE name LIKE :query OR mobile LIKE :query OR unit LIKE :query OR vehicles LIKE :query ORDER BY unit, name")
    List<Resident> getResidentsWithQuery(String query);
}
