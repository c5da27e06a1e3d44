package no.belmetix.jira.plugins.mapit.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.geom.Point2D;

import org.junit.Test;

public class AreaCalculationsHelperTest {

    // a large square (component 10) holding a small one (component 20), as [lon, lat] rings
    static final String AREAS = "[" + area(10, "Big", 10, 59, 11, 60) + "," + area(20, "Small", 10.4, 59.4, 10.6, 59.6) + "]";

    static String area(int componentId, String name, double lon1, double lat1, double lon2, double lat2) {
        return "{\"type\":\"Feature\",\"properties\":{\"componentId\":\"" + componentId + "\",\"componentName\":\"" + name
                + "\",\"componentChanged\":\"true\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[["
                + lon1 + "," + lat1 + "],[" + lon2 + "," + lat1 + "],[" + lon2 + "," + lat2 + "],[" + lon1 + "," + lat2 + "]]]}}";
    }

    @Test
    public void smallestAreaHoldingThePointWins() {
        assertEquals(Long.valueOf(20), AreaCalculationsHelper.getAreaComponentIdForPos(new Point2D.Float(59.5f, 10.5f), AREAS));
        assertEquals(Long.valueOf(10), AreaCalculationsHelper.getAreaComponentIdForPos(new Point2D.Float(59.1f, 10.1f), AREAS));
    }

    @Test
    public void pointOutsideEveryAreaHasNoComponent() {
        assertNull(AreaCalculationsHelper.getAreaComponentIdForPos(new Point2D.Float(61f, 10.5f), AREAS));
    }
}
