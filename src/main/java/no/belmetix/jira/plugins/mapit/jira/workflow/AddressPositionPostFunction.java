/*
 * Looks up coordinates for the text in an issue's address field through one of three web geocoding
 * services and writes them into the configured latitude and longitude custom fields. The
 * constructor resolves the three fields and the service key once from application properties.
 * execute checks that configuration, the overwrite argument and the address, then picks a lookup
 * method. Each lookup makes an HTTP request, returns null on a non-200 status or a JSONException,
 * reshapes the response text into one JSON object and returns a two-element array of latitude then
 * longitude; readAll is shared by all three.
 */
package no.belmetix.jira.plugins.mapit.jira.workflow;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

import no.belmetix.jira.plugins.mapit.Constants;

import org.apache.log4j.Logger;

public class AddressPositionPostFunction extends AbstractJiraFunctionProvider {
    private static final Logger log = Logger.getLogger(AddressPositionPostFunction.class);
    private final CustomField latField;
    private final CustomField lonField;
    private final CustomField addresField;
    private final String searchEngineKey;

    /**
     * The latt/longt text that the GeocodeXyz lookup treats as "no position"; when either
     * coordinate equals it, both slots of the result stay null, so isLatLongValid rejects the
     * result.
     */
    private static final String GEOCODE_XYZ_NO_VALUE = "0.00000";

    /**
     * Fields are resolved only here, so a property that names no existing field leaves that field
     * null and execute then skips every issue.
     */
    public AddressPositionPostFunction(CustomFieldManager customFieldManager,
                                       ApplicationProperties applicationProperties) {
        latField = customFieldManager.getCustomFieldObject(applicationProperties
                .getString("paramConfigCustomfieldLatitudeCoordinate"));
        lonField = customFieldManager.getCustomFieldObject(applicationProperties
                .getString("paramConfigCustomfieldLongitudeCoordinate"));
        addresField = customFieldManager.getCustomFieldObject(applicationProperties
                .getString("paramConfigCustomfieldAddress"));
        // Read with getText rather than getString; execute compares it to two keys, and a null or
        // any other value selects OpenStreetMap.
        searchEngineKey = applicationProperties.getText("paramMapSettingsDefaultPowersearchSource");
    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        MutableIssue issue = getIssue(transientVars);
        String issueKey = issue.getKey();

        if (addresField == null || latField == null || lonField == null) {
            log.debug("Mapit (AddressPositionPostFunction): skipping post function because address, latitude or longitude (customfield) was not configured (Mapit General configuration)");
            return;
        }

        // The overwrite argument matters only when both coordinates already have values; if either
        // is empty the position is always filled. A missing argument logs an error and stops, and
        // any value other than exactly "true" keeps the old position.
        if (latField.hasValue(issue) && lonField.hasValue(issue)) {
            String overwrite = (String) args.get("overwrite_previous_position");
            if (overwrite == null) {
                log.error("Mapit (AddressPositionPostFunction): Set issue position from address not configured whether to overwrite existing position or not");
                return;
            }
            if (!overwrite.equals("true")) {
                log.debug("Mapit (AddressPositionPostFunction): skipping post function because overwrite is false and lat or long contains values");
                return;
            }
        }

        // IOExceptions from the lookups and runtime errors while parsing are logged here and not
        // rethrown, so execute never raises a WorkflowException for them and the issue keeps its
        // previous position.
        try {
            String address = addresField.getValueFromIssue(issue);
            if (log.isDebugEnabled()) {
                log.debug("Mapit - Execute AddressPositionPostFunction, issue " + issueKey + ", searchEngine: " + searchEngineKey + ", address: " + address);
            }

            // A null or whitespace-only address stops here before any request is made.
            if (address == null || "".equals(address.trim())) {
                if (log.isInfoEnabled()) {
                    log.info("Executing Mapit: The address for searching for new positions latitude and longitude has not been delivered for issue " + issueKey);
                }
                return ;
            }

            String[] latLongs;

            // Any other key, or none saved, falls back to OpenStreetMap.
            if ("GeocodeXyz".equals(searchEngineKey)) {
                latLongs = getGeocodeXyzLatLongPositions(address);
            }
            else if ("Geonorge".equals(searchEngineKey)) {
                latLongs = getGeonorgeLatLongPositions(address);
            }
            else {
                latLongs = getOpenStreetMapLatLongPositions(address);
            }

            // Catches both a null array from a failed request and the two-null array the
            // GeocodeXyz lookup returns for its no-value case.
            if (!isLatLongValid(latLongs)) {
                if (log.isDebugEnabled()) {
                    log.debug("Executing Mapit: Positions latitude and longitude for issue " + issueKey + " was not found for address " + address);
                }
                return ;
            }

            // Values are stored as the strings the service returned, index 0 as latitude and index
            // 1 as longitude.
            issue.setCustomFieldValue(latField, latLongs[0]);
            issue.setCustomFieldValue(lonField, latLongs[1]);

            if (log.isDebugEnabled()) {
                log.debug("Executing Mapit: Set issue position lat=" + latLongs[0] + " and lon=" + latLongs[1] + " from address data on " + issueKey);
            }
        }
        catch (Exception e) {
            log.error("Mapit. Positions for issue: " + issueKey + " was not updated, cause: " + e.getMessage(), e);
        }
    }

    public static String[] getGeonorgeLatLongPositions(String address) throws IOException {

        BufferedReader bufferedReader = null;
        InputStream inputStream = null;

        try {
            // The address is URL-encoded as UTF-8 and appended directly to the base URL, so the
            // constant must end where the query value begins.
            URL url = new URL(Constants.SEARCHENGINE_URL_GEONORGE + URLEncoder.encode(address, "UTF-8"));

            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

            httpConnection.connect();

            // Returning before getInputStream means the finally block finds both streams null and
            // closes nothing.
            if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            inputStream = httpConnection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

            String geonorgeJSONData = readAll(bufferedReader);

            // replace the outer characters of the response with braces
            geonorgeJSONData =  (geonorgeJSONData != null && geonorgeJSONData.length() > 0) ? "{" + geonorgeJSONData.substring(1, geonorgeJSONData.length() - 1) + "}" : "{}";

            // For a body that is already an object, such as {"adresser":[...]}, replacing the
            // first and last characters with braces gives the same text; an empty body becomes {},
            // so getJSONArray below throws a JSONException and the method returns null.
            JSONObject json = new JSONObject(geonorgeJSONData);

            JSONArray addressResultsArray = json.getJSONArray("adresser");

            if (addressResultsArray.length() <= 0) {
                return null;
            }

            // only the first result is used
            JSONObject firstFoundAddress = addressResultsArray.getJSONObject(0);

            // Coordinates come from the first hit's representasjonspunkt object; a missing key
            // throws a JSONException and is treated as not found.
            JSONObject representasjonspunkt = firstFoundAddress.getJSONObject("representasjonspunkt");

            String latitude = representasjonspunkt.getString("lat");

            String longitude = representasjonspunkt.getString("lon");

            return new String[]{latitude, longitude};
        }
        catch (JSONException e) {
            log.info("Coordinates [latitude/longitude] for address: " + address + " not found by Geonorge service, cause: " + e.getMessage(), e);
            return null;
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }


    public static String[] getOpenStreetMapLatLongPositions(String address) throws IOException {

        BufferedReader bufferedReader = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(Constants.SEARCHENGINE_URL_OSM + URLEncoder.encode(address, "UTF-8"));

            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

            httpConnection.connect();

            if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            inputStream = httpConnection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

            String osmJSONData = readAll(bufferedReader);

            // strip the surrounding array brackets to get the single result object
            osmJSONData = osmJSONData.substring(1, osmJSONData.length() - 1);

            // The response is expected to be an array, so [{"lat":"..","lon":".."}] becomes the
            // single object inside it; an empty array [] becomes an empty string, which fails to
            // parse and returns null. An empty body makes substring throw
            // StringIndexOutOfBoundsException, which is not a JSONException and so reaches
            // execute's catch.
            JSONObject json = new JSONObject(osmJSONData);

            String latitude = json.getString("lat");
            String longitude = json.getString("lon");

            return new String[]{latitude, longitude};
        }
        catch (JSONException e) {
            log.error("Coordinates [latitude/longitude] for address: " + address + " not found with OpenStreetMap service, cause: " + e.getMessage(), e);
            return null;
        }
        finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public static String[] getGeocodeXyzLatLongPositions(String address) throws IOException {

        BufferedReader bufferedReader = null;
        InputStream inputStream = null;

        try {
            // The json=1 flag is appended after the encoded address, so this service is asked for
            // a JSON body.
            URL url = new URL(Constants.SEARCHENGINE_URL_GEOCODE_XYZ + URLEncoder.encode(address, "UTF-8") + "?json=1");

            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

            httpConnection.connect();

            if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            String latitude = null;
            String longitude = null;

            inputStream = httpConnection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

            String geocodeXyzJSONData = readAll(bufferedReader);

            // replace the outer characters of the response with braces
            geocodeXyzJSONData = (geocodeXyzJSONData != null && geocodeXyzJSONData.length() > 0) ? "{" + geocodeXyzJSONData.substring(1, geocodeXyzJSONData.length() - 1) + "}" : "{}";

            JSONObject json = new JSONObject(geocodeXyzJSONData);

            String latt = json.getString("latt");
            String longt = json.getString("longt");

            // Both coordinates must differ from the no-value text; if either matches, an array of
            // two nulls is returned rather than null, and execute treats both the same way.
            if (!GEOCODE_XYZ_NO_VALUE.equals(latt) && !GEOCODE_XYZ_NO_VALUE.equals(longt) ) {
                latitude = latt;
                longitude = longt;
            }

            return new String[]{latitude, longitude};
        }
        catch (JSONException e) {
            log.error("Coordinates [latitude/longitude] for address: " + address + " not found with GeocodeXyz service, cause: " + e.getMessage(), e);
            return null;
        }
        finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Reads one char at a time until read returns -1 and keeps the whole body in memory; the
     * reader already decodes UTF-8, so each value is a full UTF-16 unit.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    /**
     * Checks only that the array and both entries are non-null; the strings are not parsed or
     * range-checked before being written to the fields.
     */
    private boolean isLatLongValid(String[] latLongs) {
        return latLongs != null && latLongs[0] != null && latLongs[1] != null;
    }
}
