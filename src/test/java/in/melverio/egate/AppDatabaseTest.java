/*
 * Writes units, staff, a resident with a vehicle and a visitor to the app database. It then checks
 * that the staff queries filter and order as expected and that the resident is found by vehicle
 * number. Finally it clears the database and checks that the four tables are empty, making every
 * database call through inBackground.
 */
package in.melverio.egate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import in.melverio.egate.data.Resident;
import in.melverio.egate.data.Staff;
import in.melverio.egate.data.Unit;
import in.melverio.egate.data.Vehicle;
import in.melverio.egate.data.Visitor;
import in.melverio.egate.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

public class AppDatabaseTest extends AppTestCase {

    private static Unit unit(long id, String block, String name) {
        Unit unit = new Unit(id, name);
        unit.block = block;
        return unit;
    }

    /**
     * Builds a staff row whose mobile, unit id and unit name derive from the id: for id 1 they are
     * "+91980000001", 101 and "101". A null isIn also leaves seenAt null, and millis are zeroed so
     * the time read back can be compared with the one written.
     */
    private static Staff staff(long id, String name, Boolean isIn, int hoursAgo, String category) {
        Staff staff = new Staff();
        staff.id = id;
        staff.name = name;
        staff.mobile = "+9198000000" + id;
        staff.isIn = isIn;
        staff.seenAt = isIn == null ? null : new DateTime().minusHours(hoursAgo).withMillisOfSecond(0);
        staff.categories.add(category);
        staff.unitIds.add(100 + id);
        staff.unitNames.add("10" + id);
        return staff;
    }

    private static List<String> names(List<Staff> staff) {
        List<String> names = new ArrayList<>();
        for (Staff s : staff) {
            names.add(s.name);
        }
        return names;
    }

    @Test
    public void eachStoreKeepsRowsAndGivesThemBackByItsQueries() throws Exception {
        AppDatabase db = database();
        Resident resident = new Resident();
        resident.id = 1;
        resident.name = "Farhan Ali";
        resident.unit = "B-201";
        Vehicle vehicle = new Vehicle();
        vehicle.regNo = "KA05XY9876";
        resident.vehicles = Arrays.asList(vehicle);
        Staff maid = staff(1, "Lakshmi Devi", true, 2, "Maid");
        Visitor visitor = new Visitor();
        visitor.id = 7;
        visitor.name = "Priya Nair";
        visitor.status = Visitor.IN;
        visitor.inTime = new DateTime();

        inBackground(() -> {
            db.unitDao().insertAll(Arrays.asList(unit(2, "B", "201"), unit(1, "A", "101")));
            db.staffDao().insertAll(Arrays.asList(maid, staff(2, "Raju Singh", false, 24, "Driver"),
                    staff(3, "Mohan Lal", null, 0, "Gardener")));
            db.residentDao().insert(resident);
            db.visitorDao().insert(visitor);
            return null;
        });

        assertEquals("101", inBackground(() -> db.unitDao().getUnits()).get(0).name);
        // The order follows seen_at descending: 2 hours ago, then 24 hours ago, then the row with
        // no time, since NULL sorts last in a descending order.
        assertEquals(Arrays.asList("Lakshmi Devi", "Raju Singh", "Mohan Lal"),
                names(inBackground(() -> db.staffDao().getStaffList())));
        // Status 1 and 0 match isIn stored as 1 or 0; the staff member with a null isIn is in
        // neither list.
        assertEquals(Arrays.asList("Lakshmi Devi"), names(inBackground(() -> db.staffDao().getStaffListWithStatus(1))));
        assertEquals(Arrays.asList("Raju Singh"), names(inBackground(() -> db.staffDao().getStaffListWithStatus(0))));
        assertEquals(Arrays.asList("Mohan Lal"),
                names(inBackground(() -> db.staffDao().getStaffListWithQuery("%garden%"))));
        // SQLite LIKE ignores ASCII case, so "%r%" also matches a capital R; status 0 limits the
        // result to the one staff member stored as out.
        assertEquals(Arrays.asList("Raju Singh"),
                names(inBackground(() -> db.staffDao().getStaffListWithQueryStatus("%r%", 0))));
        Staff stored = inBackground(() -> db.staffDao().getStaffListById(1)).get(0);
        assertEquals(maid.seenAt.getMillis(), stored.seenAt.getMillis());
        assertEquals(Arrays.asList(101L), stored.unitIds);
        assertEquals("Maid", stored.categories.get(0));
        // A null isIn reads back as null, not false.
        assertNull(inBackground(() -> db.staffDao().getStaffListById(3)).get(0).isIn);
        List<Resident> found = inBackground(() -> db.residentDao().getResidentsWithQuery("%KA05%"));
        assertEquals("KA05XY9876", found.get(0).vehicles.get(0).regNo);

        inBackground(() -> {
            Utils.clearDb(db, false);
            return null;
        });
        // Each table's list must be empty after clearDb.
        assertTrue(inBackground(() -> db.unitDao().getUnits().isEmpty()));
        assertTrue(inBackground(() -> db.staffDao().getStaffList().isEmpty()));
        assertTrue(inBackground(() -> db.residentDao().getResidents().isEmpty()));
        assertTrue(inBackground(() -> db.visitorDao().getVisitors().isEmpty()));
    }
}
