/*
 * Declares access to the staff table. Inserts replace conflicting rows, and there is a full
 * delete. Five reads all sort by seen_at newest first, then by name. They filter by an exact id,
 * by one LIKE pattern across name, mobile, unit_names and categories, by the integer isIn status,
 * or by pattern and status together.
 */
package in.melverio.egate.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import in.melverio.egate.data.Staff;

import java.util.List;

@Dao
public interface StaffDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Staff> staffList);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Staff staff);

    @Query("DELETE FROM staff")
    void deleteAll();

    @Query("SELECT * FROM staff ORDER BY seen_at DESC, name ASC")
    List<Staff> getStaffList();

    /**
     * An exact id match, so at most the row or rows holding that id are returned.
     */
    @Query("SELECT * FROM staff WHERE (id =:query) ORDER BY seen_at DESC, name ASC")
    List<Staff> getStaffListById(long query);

    @Query("SELECT * FROM staff WHERE (name LIKE :query OR mobile LIKE :query OR unit_names LIKE :query OR categories LIKE :query) ORDER BY seen_at DESC, name ASC")
    List<Staff> getStaffListWithQuery(String query);

    /**
     * The parentheses make the status test apply to every LIKE alternative; without them, a name
     * match could return staff of either status.
     */
    @Query("SELECT * FROM staff WHERE isIn=:status AND (name LIKE :query OR mobile LIKE :query OR unit_names LIKE :query OR categories LIKE :query) ORDER BY seen_at DESC, name ASC")
    List<Staff> getStaffListWithQueryStatus(String query, int status);

    @Query("SELECT * FROM staff WHERE isIn=:status ORDER BY seen_at DESC, name ASC")
    List<Staff> getStaffListWithStatus(int status);
}
