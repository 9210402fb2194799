/*
 * Checks Visitor.parse on two visit objects. One has every optional field filled; the other is a
 * scheduled visit whose optional parts are null, empty or absent. REQUIRED holds the fields both
 * share, and each test appends its own before parsing. The asserts pin how units become display
 * names, the per-unit approval lookup, time parsing, the defaults chosen for absent values and the
 * display strings.
 */
package in.melverio.egate.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisitorTest {
    /**
     * Fields both visits share; the empty reason, vehicle and notes values are part of what must
     * parse.
     */
    private static final String REQUIRED = "\"id\": 3, \"name\": \"Deepak Verma\", \"mobile\": \"+919899999999\","
            + " \"gender\": \"M\", \"category\": \"Relative\", \"reason\": \"\", \"updated_at\": \"20261218T100000+0000\","
            + " \"vehicle_type\": \"\", \"vehicle_no\": \"\", \"notes\": \"\"";

    @Test
    public void parsesAVisitWithAllItsParts() throws Exception {
        Visitor visitor = Visitor.parse(new JSONObject("{" + REQUIRED + ", \"status\": \"out\", \"unit_for\": \"units\","
                + " \"professional_id\": 2, \"code\": \"482913\", \"coming_from\": \"Indiranagar\","
                + " \"units\": [{\"id\": 102, \"block\": \"A\", \"name\": \"102\", \"approval\": \"approved\"},"
                + " {\"id\": 302, \"name\": \"Clubhouse\"}],"
                + " \"in_time\": \"20261218T100000+0000\", \"in_gate\": \"Main Gate\", \"in_rec_by\": \"Ravi Kumar\","
                + " \"out_time\": \"20261218T110000+0000\", \"out_gate\": \"Main Gate\", \"out_rec_by\": \"Ravi Kumar\","
                + " \"photo\": {\"thumbnail\": \"http://localhost/t.jpg\"}, \"photo_id\": 5,"
                + " \"photo_time\": \"20261218T100000+0000\"}"));

        assertEquals(2, visitor.professionalId);
        // A unit with a block shows as block-name, "A-102"; one without a block shows its name
        // alone.
        assertEquals(Arrays.asList("A-102", "Clubhouse"), visitor.unitNames);
        assertEquals("approved", visitor.approvalStatus(102));
        // Unit 101 is not in this visit, and the lookup gives "" rather than null.
        assertEquals("", visitor.approvalStatus(101));
        // In and out times are 10:00 and 11:00 UTC, so the difference in millis divided by 60000
        // gives 60 minutes.
        assertEquals(60, (visitor.getOutTime().getMillis() - visitor.getInTime().getMillis()) / 60000);
        // Status "out" displays upper-cased.
        assertEquals("OUT", visitor.getStatusDisplay());
        assertEquals("http://localhost/t.jpg", visitor.photoUrl);
        assertEquals(5, visitor.photoId);
        assertEquals("482913", visitor.getCode());
    }

    @Test
    public void parsesAScheduledVisitWithoutItsOptionalParts() throws Exception {
        Visitor visitor = Visitor.parse(new JSONObject("{" + REQUIRED + ", \"status\": \"sched\", \"unit_for\": \"society\","
                + " \"professional_id\": null, \"in_time\": null, \"photo\": {}, \"photo_id\": 5}"));

        // A null professional_id becomes -1.
        assertEquals(-1, visitor.professionalId);
        assertNull(visitor.getInTime());
        assertNull(visitor.inGate);
        assertNull(visitor.photoUrl);
        // With an empty photo object photoId is -1, although photo_id is 5.
        assertEquals(-1, visitor.photoId);
        // coming_from and code are absent and read as "", while a null in_time and an absent
        // in_gate give null.
        assertEquals("", visitor.comingFrom);
        assertEquals("", visitor.getCode());
        assertEquals("SCHED", visitor.getStatusDisplay());
        // An empty vehicle_type displays as "None".
        assertEquals("None", visitor.getVehicleTypeDisplay());
    }
}
