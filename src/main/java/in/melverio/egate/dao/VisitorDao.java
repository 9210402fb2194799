/*
 * Declares the Room queries over the visitor table, and Room supplies the implementation from
 * these annotations. The general listing and search queries return only rows with professional_id
 * -1, while getStaffVisitors selects rows by a given professional id. Every list comes newest
 * in_time first.
 */
package in.melverio.egate.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import in.melverio.egate.data.Visitor;

import java.util.List;

@Dao
public interface VisitorDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insertAll(List<Visitor> visitors);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insert(Visitor visitor);

    @Query("DELETE FROM visitor")
    public void deleteAll();

    /**
     * in_time is compared as text, so dt must use the same format as the stored values for string
     * order to match time order. Rows exactly at dt are kept.
     */
    @Query("DELETE FROM visitor WHERE in_time < :dt")
    public void deleteOldVisitors(String dt);

    @Query("SELECT * FROM visitor WHERE professional_id=-1 ORDER BY in_time DESC")
    public List<Visitor> getVisitors();

    @Query("SELECT * FROM visitor WHERE professional_id=:professionalId ORDER BY in_time DESC")
    public List<Visitor> getStaffVisitors(long professionalId);

    /**
     * The same pattern is matched against four columns. The caller must add % wildcards, e.g.
     * "%ram%", or LIKE matches only whole values.
     */
    @Query("SELECT * FROM visitor WHERE professional_id=-1 AND (name LIKE :query OR mobile LIKE :query OR unit_names LIKE :query OR category LIKE :query) ORDER BY in_time DESC")
    public List<Visitor> getVisitorsWithQuery(String query);

    @Query("SELECT * FROM visitor WHERE professional_id=-1 AND status=:status AND (name LIKE :query OR mobile LIKE :query OR unit_names LIKE :query OR category LIKE :query) ORDER BY in_time DESC")
    public List<Visitor> getVisitorsWithQueryStatus(String query, String status);

    @Query("SELECT * FROM visitor WHERE professional_id=-1 AND mobile LIKE :mobile AND name LIKE :name AND in_time > :dt ORDER BY in_time DESC")
    public List<Visitor> getVisitorsWithMobileName(String mobile, String name, String dt);

    @Query("SELECT * FROM visitor WHERE professional_id=-1 AND status=:status ORDER BY in_time DESC")
    public List<Visitor> getVisitorsWithStatus(String status);
}
