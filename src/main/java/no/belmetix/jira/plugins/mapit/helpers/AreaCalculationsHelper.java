package no.belmetix.jira.plugins.mapit.helpers;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.MultipleCustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.util.json.JSONObject;
import com.google.gson.Gson;

import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.belmetix.jira.plugins.mapit.handlers.UpdateAreaHandler;
import no.belmetix.jira.plugins.mapit.jira.workflow.JsonAreas;

import org.apache.log4j.Logger;
import org.jhotdraw.geom.Polygon2D;

/**
 * Static helpers that find which project component area contains a map point, and set a dropdown
 * field from a per-component mapping.
 */
public class AreaCalculationsHelper {

    private static final Logger log = Logger.getLogger(AreaCalculationsHelper.class);

    // check if a coordinate position [lat, long] is in one of the polygon areas for a project
    public static Long getAreaComponentIdForPos(Point2D point, String jsonAreasForProject) {
        // Stays null when no area contains the point; callers receive null in that case.
        Long compId = null;

        // key: componentid, value: area size
        Map<Long, Double> inAreas = new HashMap<>();
        Gson g = new Gson();

        // get all areas for a project
        JsonAreas[] jsonAreas = g.fromJson(jsonAreasForProject, JsonAreas[].class);

        // loop thru all areas for a project to see if the point to check is inside one of the polygons
        for (int i = 0; i < jsonAreas.length; i++) {
            JsonAreas jsonArea = jsonAreas[i];

            // get the component id and name
            String componentId = jsonArea.getProperties().getComponentId();
            String componentName = jsonArea.getProperties().getComponentName();

            // create a polygon of the points to check for this area
            Polygon2D polygon = new Polygon2D.Float();
            List<Polygon2D> holes = new ArrayList<>();

            // The first ring of an area is its outline, each further ring a hole in it.
            List<List<List<Float>>> coordinates = jsonArea.getGeometry().getCoordinates();

            // loop through the point arrays inside coordinates
            for (int j = 0; j < coordinates.size(); j++) {
                Polygon2D ring = j == 0 ? polygon : new Polygon2D.Float();
                if (j > 0) {
                    holes.add(ring);
                }

                // get all lat/long sets for a polygon area
                List<List<Float>> lists = coordinates.get(j);

                // add all lat/longs to a polygon
                for (int p = 0; p < lists.size(); p++) {
                    List<Float> floats = lists.get(p);

                    // first lat, then long
                    Float lat = floats.get(1);
                    Float lon = floats.get(0);

                    ring.addPoint(lat, lon);
                }
            }

            // check if the point lies inside this polygon and not in one of its holes
            if (polygon.contains(point) && holes.stream().noneMatch(hole -> hole.contains(point))) {
                // calculate size of area, less its holes
                Double area = getPolygonArea(polygon) - holes.stream().mapToDouble(AreaCalculationsHelper::getPolygonArea).sum();
                // save what is the component id and how large it is
                logToDebug("Point " + point.toString() + " is inside polygon area " + componentName + " with component id: " + componentId + " and area: " + area);
                // Throws NumberFormatException if the component id is not numeric. A repeated
                // component id overwrites the area stored earlier.
                inAreas.put(Long.parseLong(componentId), area);
            } else {
                logToDebug("Point " +point.toString() + " is outside polygon area " + componentName + " with component id: " + componentId);
            }
        }

        // pick the smallest area if the point is inside many components
        if (inAreas.size() > 0) {
            // The comparison is strict, so when two areas are equal the first one met in HashMap
            // order wins, and that order is not defined.
            Double latestArea = null;
            for (HashMap.Entry<Long, Double> pair : inAreas.entrySet()) {
                if (latestArea == null) {
                    latestArea = pair.getValue();
                    compId = pair.getKey();
                }else if(latestArea > pair.getValue()) {
                    latestArea = pair.getValue();
                    compId = pair.getKey();
                }
            }
        }

        return compId;
    }

    // get the size of a polygon
    public static double getPolygonArea(Polygon2D polygon) {
        int i, j, npoints = polygon.npoints;
        double area = 0.0d;
        i = 0;
        // Start j at the last vertex so the first term joins the last vertex back to the first,
        // closing the ring.
        j = npoints - 1;
        int counter = 0;
        double totalConveter = 5.1004942880600005E08;
        double[] coords = new double[6];
        // The extra slot leaves room for a closing segment if the iterator emits one. Only the
        // first npoints entries enter the sum.
        double[] X = new double[polygon.npoints + 1];
        double[] Y = new double[polygon.npoints + 1];
        PathIterator pathIterator = polygon.getPathIterator(null);
        while (!pathIterator.isDone()) {
            pathIterator.currentSegment(coords);
            X[counter] = coords[0];
            Y[counter++] = coords[1];
            pathIterator.next();
        }

        for (i = 0; i < npoints; i++) {
            area +=  (X[j] + X[i])*(Y[j] - Y[i]);
            j = i;  //j is previous vertex to i
        }
        // Example: the unit square (0,0),(1,0),(1,1),(0,1) sums to -2, giving |-2/2| = 1, which is
        // then multiplied by the factor.
        return Math.abs(totalConveter*area/2.0);
    }

    // get the component id for a point on a map
    public static Long getInAreaComponentId(Issue issue, String jsonAreasForProject, CustomField latField, CustomField lonField) {
        if(issue!=null) {
            Object rawlat = issue.getCustomFieldValue(latField);
            Object rawlon = issue.getCustomFieldValue(lonField);

            if (rawlat != null && rawlon != null) {
                if(CoordinatesHelper.isLatLongValid(rawlat.toString(), rawlon.toString())) {
                    Float latFloat = Float.parseFloat(rawlat.toString());
                    Float lonFloat = Float.parseFloat(rawlon.toString());
                    // The point is built as (lat, lon) to match the axis order used for the
                    // polygons.
                    Point2D point = new Point2D.Float(latFloat, lonFloat);

                    // check all the polygons if the issue lies inside and return the correct component id
                    return getAreaComponentIdForPos(point, jsonAreasForProject);
                }else{
                    logToDebug("Coordinates lat/long are not valid for issue: " + issue.getKey());
                }
            } else {
                logToDebug("Coordinates lat/long are not valid for issue: " + issue.getKey());
            }
        }

        return null;
    }

    // set field with certain mappd value based on component id for issue
    public static void setFieldBasedOnAreaMapping(MutableIssue issue, ProjectComponent projectComponent, CustomField customfieldToUpdate, JSONObject componentMappingConfigJson) {
        // projectComponent must not be null because its id is read here. The field is left
        // unchanged when the mapping has no value or no option matches.
        String startLocationValue = UpdateAreaHandler.getCustomfieldValueBasedOnComponentMapping(String.valueOf(projectComponent.getId()), componentMappingConfigJson);

        if (startLocationValue != null && customfieldToUpdate != null) {
            // get option to actually set custom field
            Option option = getOption(issue, startLocationValue, customfieldToUpdate);
            if (option != null) {
                // set custom field with value
                issue.setCustomFieldValue(customfieldToUpdate, option);
            }
        }
    }

    // get a option on a multi custom field dropdown based on text and a jira issue
    public static Option getOption(MutableIssue issue, String valueToGetIdFor, CustomField customfieldToUpdate) {
        if(valueToGetIdFor != null && customfieldToUpdate != null) {
            FieldConfig customFieldConfig = customfieldToUpdate.getRelevantConfig(issue);
            // The field's type must implement MultipleCustomFieldType, or this cast throws
            // ClassCastException.
            MultipleCustomFieldType mcft = (MultipleCustomFieldType) customfieldToUpdate.getCustomFieldType();
            Options ops = mcft.getOptions(customFieldConfig, null);

            if (ops != null) {
                for (Option option : ops) {
                    if (option.getValue().equalsIgnoreCase(valueToGetIdFor)) {
                        return option;
                    }
                }
            }
        }
        return null;
    }

    private static void logToDebug(String message) {
        if (log.isDebugEnabled()) {
            log.debug(message);
        }
    }

}
