/*
 * Runs the plug-in's workflow post functions on single issues through the host's
 * WorkflowTransition endpoint and reads the issue it returns. Position comes from a geocoded
 * address or an image's GPS data, and component plus option come from the area holding the issue.
 * The geocoding engine is a map setting, so tests set it before transitions, and each transition
 * saves the general configuration first.
 */
package no.belmetix.jira.plugins.mapit;

import static no.belmetix.jira.plugins.mapit.TestHost.configure;
import static no.belmetix.jira.plugins.mapit.TestHost.request;
import static no.belmetix.jira.plugins.mapit.TestHost.servlet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import no.belmetix.jira.plugins.mapit.jira.workflow.PositionPostFunctionFactory;

import org.json.JSONObject;
import org.junit.Test;

public class WorkflowFunctionsTest {

    static JSONObject transition(String issue, String function, String form) throws Exception {
        configure("");
        // The form string is appended as it is, so callers start it with an ampersand when they
        // pass parameters.
        return new JSONObject(request("admin", "POST", "/secure/WorkflowTransition?issue=" + issue + "&function=" + function + form).body());
    }

    static String position(JSONObject issue) {
        JSONObject fields = issue.getJSONObject("customFields");
        // optString gives an empty string for a missing field, so "," means neither coordinate is
        // set.
        return fields.optString("customfield_10000") + "," + fields.optString("customfield_10001");
    }

    static String component(JSONObject issue) {
        return issue.getJSONArray("components").length() == 0 ? "" : issue.getJSONArray("components").getJSONObject(0).getString("name");
    }

    static void searchEngine(String engine) throws Exception {
        // With engine null the value parameter is left out entirely; the first assertion below
        // shows the address is still geocoded then.
        servlet("admin", "cmd=mapSettings&action=set_param&param=paramMapSettingsDefaultPowersearchSource" + (engine == null ? "" : "&value=" + engine));
    }

    @Test
    public void addressIsGeocodedByTheSearchEngineOfTheMapSettings() throws Exception {
        searchEngine(null);
        assertEquals("59.9127,10.7461", position(transition("WF-1", "address-position-function", "")));
        searchEngine("Geonorge");
        assertEquals("59.9127,10.7461", position(transition("WF-2", "address-position-function", "")));
        searchEngine("GeocodeXyz");
        assertEquals("59.9127,10.7461", position(transition("WF-3", "address-position-function", "")));
    }

    @Test
    public void unknownOrMissingAddressLeavesThePosition() throws Exception {
        for (String engine : new String[] {"OpenStreetMap", "Geonorge", "GeocodeXyz"}) {
            searchEngine(engine);
            // An address no engine knows leaves both fields empty, and WF-5 ends the same way.
            assertEquals(",", position(transition("WF-4", "address-position-function", "")));
        }
        assertEquals(",", position(transition("WF-5", "address-position-function", "")));
        // without the position fields set up the function is skipped
        servlet("admin", "cmd=generalConfiguration&action=set&paramConfigCustomfieldAddress=customfield_10002");
        assertEquals(200, request("admin", "POST", "/secure/WorkflowTransition?issue=WF-4&function=address-position-function").statusCode());
    }

    @Test
    public void addressOverwritesAPositionOnlyWhenAsked() throws Exception {
        searchEngine("OpenStreetMap");
        // WF-6 already holds 1,1, which stays unless overwrite_previous_position=true is given;
        // false acts like leaving the parameter out.
        assertEquals("1,1", position(transition("WF-6", "address-position-function", "")));
        assertEquals("1,1", position(transition("WF-6", "address-position-function", "&overwrite_previous_position=false")));
        assertEquals("59.9127,10.7461", position(transition("WF-6", "address-position-function", "&overwrite_previous_position=true")));
    }

    @Test
    public void newestImageWithGpsDataSetsThePosition() throws Exception {
        // the newest attachment is no image and is passed over
        assertEquals("60.2,5.2", position(transition("WF-7", "image-position-function", "")));
        // WF-8 already has a position, so its image's 60.1,5.1 is applied only with overwrite on.
        assertEquals("1,1", position(transition("WF-8", "image-position-function", "")));
        assertEquals("60.1,5.1", position(transition("WF-8", "image-position-function", "&overwrite_previous_position=true")));
    }

    @Test
    public void areaGivesItsComponentAndMappedOption() throws Exception {
        JSONObject west = transition("WF-9", "area-function", "");
        assertEquals("West", component(west));
        // Inside the West area the issue takes that component and the option West depot; WF-10
        // lies in no area and gets the default component Main with option Depot, and WF-11 also
        // ends with Main.
        assertEquals("West depot", west.getJSONObject("customFields").getString("customfield_10003"));
        JSONObject outside = transition("WF-10", "area-function", "");
        assertEquals("Main", component(outside));
        assertEquals("Depot", outside.getJSONObject("customFields").getString("customfield_10003"));
        assertEquals("Main", component(transition("WF-11", "area-function", "")));
    }

    @Test
    public void compressedAreasAreReadToo() throws Exception {
        // Areas stored compressed are read as well: ZIP-1 falls in Zone A, while ZIP-2 gets Zone
        // default.
        assertEquals("Zone A", component(transition("ZIP-1", "area-function", "")));
        assertEquals("Zone default", component(transition("ZIP-2", "area-function", "")));
    }

    @Test
    public void configurationScreensShowTheOverwriteChoice() throws Exception {
        String view = "/secure/WorkflowFunctionView?function=address-position-function&resource=";
        assertTrue(request("admin", "GET", view + "view&overwrite_previous_position=true").body().contains("overwrite an existing position: true"));
        String input = request("admin", "GET", view + "input-parameters").body();
        assertTrue(input.contains("name=\"overwrite_previous_position\""));
        // The input screen's checkbox starts unchecked, and the edit screen checks it when the
        // parameter is true; an unknown function gives 404.
        assertFalse(input.contains("checked"));
        assertTrue(request("admin", "GET", view + "edit-parameters&overwrite_previous_position=true").body().contains("checked=\"checked\""));
        assertEquals(404, request("admin", "GET", "/secure/WorkflowFunctionView?function=none&resource=view").statusCode());
        // For empty input, the factory's descriptor parameters default the flag to the string
        // "false".
        assertEquals("false", new PositionPostFunctionFactory().getDescriptorParams(new HashMap<>()).get("overwrite_previous_position"));
    }
}
