package no.belmetix.jira.plugins.mapit.helpers;

/**
 * Checks of map coordinates given as text.
 */
public class CoordinatesHelper {

    // both must be numbers, latitude within +-90 and longitude within +-180
    public static boolean isLatLongValid(String lat, String lon) {
        try {
            double latitude = Double.parseDouble(lat);
            double longitude = Double.parseDouble(lon);
            return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }
}
