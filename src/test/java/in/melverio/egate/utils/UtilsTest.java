/*
 * Checks how Utils.unitsDisplay turns a scope and a list of unit names into one label.
 */
package in.melverio.egate.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void unitsDisplayByScope() {
        assertEquals("All Units", Utils.unitsDisplay("common", Collections.<String>emptyList()));
        assertEquals("Society", Utils.unitsDisplay("society", Arrays.asList("A-101")));
        // For "units", an empty list gives "", one name shows alone, and more show the first plus
        // how many others, so three names give "A-101 + 2".
        assertEquals("", Utils.unitsDisplay("units", Collections.<String>emptyList()));
        assertEquals("A-101", Utils.unitsDisplay("units", Arrays.asList("A-101")));
        assertEquals("A-101 + 2", Utils.unitsDisplay("units", Arrays.asList("A-101", "A-102", "B-201")));
        // An unknown scope comes back unchanged.
        assertEquals("visitors", Utils.unitsDisplay("visitors", Collections.<String>emptyList()));
    }
}
