/*
 * Checks AreaCalculationsHelper.getAreaComponentIdForPos against arrays of GeoJSON features built
 * by area. Each test expects the componentId, as a Long, of the smallest area whose polygon holds
 * the point. A point inside a hole does not count for that area, and the result is null when no
 * area holds the point.
 */
package no.belmetix.jira.plugins.mapit.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.geom.Point2D;

import org.junit.Test;

public class AreaCalculationsHelperTest {

    // a large square (component 10) holding a small one (component 20), as [lon, lat] rings
    static final String AREAS = "[" + area(10, "Big", 10, 59, 11, 60) + "," + area(20, "Small", 10.4, 59.4, 10.6, 59.6) + "]";

    /**
     * Builds one feature whose only ring is the rectangle's four corners, counter-clockwise when
     * lon2 and lat2 are the larger values, with the first corner not repeated at the end;
     * componentId is written as a JSON string.
     */
    static String area(int componentId, String name, double lon1, double lat1, double lon2, double lat2) {
        return "{\"type\":\"Feature\",\"properties\":{\"componentId\":\"" + componentId + "\",\"componentName\":\"" + name
                + "\",\"componentChanged\":\"true\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[["
                + lon1 + "," + lat1 + "],[" + lon2 + "," + lat1 + "],[" + lon2 + "," + lat2 + "],[" + lon1 + "," + lat2 + "]]]}}";
    }

    @Test
    public void smallestAreaHoldingThePointWins() {
        // Points are passed as (latitude, longitude), the reverse of the rings' order: 59.5, 10.5
        // lies in both squares, so the smaller one wins, while 59.1, 10.1 lies only in the big
        // one.
        assertEquals(Long.valueOf(20), AreaCalculationsHelper.getAreaComponentIdForPos(new Point2D.Float(59.5f, 10.5f), AREAS));
        assertEquals(Long.valueOf(10), AreaCalculationsHelper.getAreaComponentIdForPos(new Point2D.Float(59.1f, 10.1f), AREAS));
    }

    @Test
    public void aHoleIsNotPartOfItsArea() {
        // component 10 is a narrow frame: its outline with a large hole, the hole's ring clockwise
        String frame = area(10, "Frame", 10, 59, 11, 60).replace("]]]}}", "]],[[10.1,59.1],[10.1,59.9],[10.9,59.9],[10.9,59.1]]]}}");
        String areas = "[" + frame + "," + area(20, "Square", 10.05, 59.05, 10.75, 59.75) + "]";
        // 59.5, 10.5 falls in the frame's hole, so only the square holds it.
        assertEquals(Long.valueOf(20), AreaCalculationsHelper.getAreaComponentIdForPos(new Point2D.Float(59.5f, 10.5f), areas));
        // the frame (0.36 square degrees) is smaller than the square (0.49)
        assertEquals(Long.valueOf(10), AreaCalculationsHelper.getAreaComponentIdForPos(new Point2D.Float(59.07f, 10.07f), areas));
    }

    @Test
    public void pointOutsideEveryAreaHasNoComponent() {
        // Latitude 61 lies north of both squares, which end at 60.
        assertNull(AreaCalculationsHelper.getAreaComponentIdForPos(new Point2D.Float(61f, 10.5f), AREAS));
    }
}
