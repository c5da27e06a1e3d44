/*
 * Calls each mapdata servlet command over HTTP and checks the exact answer text. Several tests
 * change state that outlives them, such as user preferences, map settings, map sources and tracked
 * samples; the map-source test restores the default list at its end, and tests that depend on the
 * general configuration save it first through configure.
 */
package no.belmetix.jira.plugins.mapit;

import static no.belmetix.jira.plugins.mapit.TestHost.configure;
import static no.belmetix.jira.plugins.mapit.TestHost.request;
import static no.belmetix.jira.plugins.mapit.TestHost.servlet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ServletCommandsTest {

    @Test
    public void noOrUnknownCommandAnswersTheHelpPage() throws Exception {
        // An empty query and an unknown cmd both return the help page, recognised here by its
        // title and by an example command it lists.
        assertTrue(servlet("admin", "").contains("Self Documenting Web Service"));
        assertTrue(servlet("admin", "cmd=nothing").contains("cmd=generalConfiguration&action=get"));
    }

    @Test
    public void anonymousGetsLoginRequiredExceptForTrackInput() throws Exception {
        assertEquals("{\"error\":\"You must log in to access this page.\"}", servlet(null, "cmd=statuses"));
        // trackinput is open to anonymous callers and answers an empty body, while other commands
        // give a JSON error; a user the host does not know, sending credentials, is refused with
        // 401 instead.
        assertEquals("", servlet(null, "cmd=trackinput&imei=anon-1&name=acme-jdoe&latitude=1&longitude=2"));
        assertEquals(401, request("nobody", "GET", "/plugins/servlet/mapdata?cmd=statuses").statusCode());
    }

    @Test
    public void setupTellsNoLicenceAndInstalledModules() throws Exception {
        // Each requested flag answers its own JSON line, the licence first, then the installed
        // modules.
        String[] lines = servlet("admin", "cmd=setup&getLicense&getResourcesInfo").split("\n");
        assertEquals("false", new JSONObject(lines[0]).getString("value"));
        JSONObject modules = new JSONObject(lines[1]).getJSONObject("installed_modules");
        assertEquals("false", modules.getString("powercatch"));
        assertEquals("true", modules.getString("bookit"));
        assertEquals("false", modules.getString("booking"));
    }

    @Test
    public void customFieldsByTypeSortedByName() throws Exception {
        // Entries come ordered by field name, Address, Latitude, Longitude, UTM, which is not id
        // order; date fields such as Due time appear only with includeDates=true.
        assertEquals("{\"customfield_10002\":\"Address\",\"customfield_10000\":\"Latitude\",\"customfield_10001\":\"Longitude\","
                + "\"customfield_10005\":\"UTM\"}", servlet("admin", "cmd=customfields"));
        assertTrue(servlet("admin", "cmd=customfields&includeDates=true").contains("\"customfield_10004\":\"Due time\""));
        assertEquals("{\"customfield_10003\":\"Start location\"}",
                servlet("admin", "cmd=customfields&fieldTypes=com.atlassian.jira.plugin.system.customfieldtypes:select"));
        // Options are not sorted alphabetically; an unknown field id gives an empty array rather
        // than an error.
        assertEquals("[\"Oslo North\",\"Oslo South\",\"Oslo Centre\",\"Depot\",\"West depot\",\"East depot\"]",
                servlet("admin", "cmd=customfields&customFieldAction=getCustomFieldOptions&customFieldId=customfield_10003"));
        assertEquals("[]", servlet("admin", "cmd=customfields&customFieldAction=getCustomFieldOptions&customFieldId=nope"));
    }

    @Test
    public void userPreferencesAreKeptPerUserAndDashboardSettingsMerge() throws Exception {
        // Before anything is saved, the second user's settings are an empty DashboardIds list with
        // HideMenuInfoBox false, held as a JSON string inside the answer.
        assertEquals("{\"MapitUserSetting\":{\"DashboardIds\":[],\"HideMenuInfoBox\":false}}",
                new JSONObject(servlet("jdoe", "cmd=userPreferences&action=get")).getString("paramMapitUserSettings"));
        String set = "cmd=userPreferences&action=set_preference&param=paramMapitUserSettings&dashboardId=";
        servlet("jdoe", set + "10010&dashboardSettings=zoom9");
        servlet("jdoe", set + "10011&dashboardSettings=zoom3");
        servlet("jdoe", set + "10010&dashboardSettings=zoom12");
        servlet("jdoe", set + "1&dashboardSettings=zoom5");
        // Trace of the four saves: 10010 gets zoom9, 10011 gets zoom3, then 10010 again replaces
        // zoom9 with zoom12 in its first place, and 1 gets zoom5 appended, giving three entries in
        // first-save order.
        assertEquals("[{\"10010\":\"zoom12\"},{\"10011\":\"zoom3\"},{\"1\":\"zoom5\"}]", new JSONObject(new JSONObject(servlet("jdoe",
                "cmd=userPreferences&action=get")).getString("paramMapitUserSettings")).getJSONObject("MapitUserSetting")
                .getJSONArray("DashboardIds").toString());

        servlet("jdoe", "cmd=userPreferences&action=set_preference&param=paramUserPrefZoomLevel&value=7");
        assertEquals("{\"paramUserPrefZoomLevel\":\"7\"}", servlet("jdoe", "cmd=userPreferences&action=get_preference&param=paramUserPrefZoomLevel"));
        // Preferences are per user: admin reads an empty value for the key the second user set to
        // 7.
        assertEquals("{\"paramUserPrefZoomLevel\":\"\"}", servlet("admin", "cmd=userPreferences&action=get_preference&param=paramUserPrefZoomLevel"));
        assertEquals("true", servlet("jdoe", "cmd=userPreferences&action=delete_old_settings"));
        // delete_old_settings answered true and removed the stored preference, which now reads
        // empty.
        assertEquals("{\"paramUserPrefZoomLevel\":\"\"}", servlet("jdoe", "cmd=userPreferences&action=get_preference&param=paramUserPrefZoomLevel"));

        // action=set replaces the whole settings object with the given JSON, dropping the
        // dashboard list saved above.
        servlet("jdoe", "cmd=userPreferences&action=set&paramMapitUserSettings=%7B%22a%22%3A1%7D");
        assertEquals("{\"a\":1}", new JSONObject(servlet("jdoe", "cmd=userPreferences&action=get")).getString("paramMapitUserSettings"));
        assertEquals("10010", servlet("admin", "cmd=userPreferences&action=get_dashboardId"));
        assertEquals("", servlet("jdoe", "cmd=userPreferences&action=get_dashboardId"));
    }

    @Test
    public void generalConfigurationIsSavedAndReadBack() throws Exception {
        // Settings not given keep their defaults, such as paramConfigCanCreateIssue "true" and an
        // empty status icon mapping.
        configure("paramConfigMapMode=lat-long&paramConfigDefaultDashboardId=10010");
        JSONObject config = new JSONObject(servlet("admin", "cmd=generalConfiguration&action=get"));
        assertEquals("customfield_10000", config.getString("paramConfigCustomfieldLatitudeCoordinate"));
        assertEquals("10010", config.getString("paramConfigDefaultDashboardId"));
        assertEquals("true", config.getString("paramConfigCanCreateIssue"));
        assertEquals("{\"mappings\" : []}", config.getString("paramConfigStatusIdIconMapping"));

        assertEquals("true", servlet("admin", "cmd=generalConfiguration&action=verifyDashboard&paramConfigDefaultDashboardId=10010"));
        assertEquals("false", servlet("admin", "cmd=generalConfiguration&action=verifyDashboard&paramConfigDefaultDashboardId=10011"));
        assertEquals("false", servlet("admin", "cmd=generalConfiguration&action=verifyDashboard"));
        // The status list is a JSON array of HTML option strings, each led by a space, so the
        // quotes and the slash in the closing tag arrive escaped.
        assertEquals("[\" <option value=\\\"1\\\">Open<\\/option>\",\" <option value=\\\"3\\\">In Progress<\\/option>\","
                + "\" <option value=\\\"6\\\">Closed<\\/option>\"]", servlet("admin", "cmd=generalConfiguration&action=getStatusList"));
        assertEquals(3, new JSONArray(servlet("admin", "cmd=generalConfiguration&action=getPriorityList")).length());
        // An unknown action answers an empty body rather than an error.
        assertEquals("", servlet("admin", "cmd=generalConfiguration&action=unknown"));
    }

    @Test
    public void mapSettingsHaveDefaultsUntilSet() throws Exception {
        JSONObject settings = new JSONObject(servlet("admin", "cmd=mapSettings&action=get"));
        // Until set, map settings return built-in defaults such as the start latitude and the osm
        // map.
        assertEquals("68.8063592", settings.getString("paramMapSettingsDefaultLatitudeCoordinate"));
        assertEquals("osm", settings.getString("paramMapSettingsDefaultMap"));
        servlet("admin", "cmd=mapSettings&action=set_param&param=paramMapSettingsDefaultZoomLevel&value=9");
        // a general setting is not a map setting
        servlet("admin", "cmd=mapSettings&action=set_param&param=paramConfigMapboxKey&value=pk.other");
        // set_param on mapSettings stores only map keys: the general paramConfigMapboxKey stays
        // empty, while the zoom level is kept as "9".
        assertEquals("", new JSONObject(servlet("admin", "cmd=generalConfiguration&action=get")).getString("paramConfigMapboxKey"));
        assertEquals("9", new JSONObject(servlet("admin", "cmd=mapSettings&action=get")).getString("paramMapSettingsDefaultZoomLevel"));
    }

    @Test
    public void mapSourcesAreStoredAndRestored() throws Exception {
        String entity = "cmd=mapSettingsEntity&action=";
        JSONArray atStart = new JSONArray(servlet("admin", entity + "get"));
        // The default list holds 19 sources with osm first; an added source is appended, so it
        // sits at index 19.
        assertEquals(19, atStart.length());
        assertEquals("osm", atStart.getJSONObject(0).getString("mapId"));

        JSONObject added = new JSONObject(servlet("admin", entity + "add&param-map-settings-mapid=mine&param-map-settings-name=Mine"
                + "&param-map-settings-type=WMS&param-map-settings-source-url=http://maps/wms&param-map-settings-show=true&param-map-settings-options=o"));
        // Adding returns the new source with its generated id, and show=true is echoed as the
        // string "true".
        assertEquals("true", added.getString("show"));
        String id = added.getString("id");
        servlet("admin", entity + "update&id=" + id + "&param-map-settings-mapid=mine2&param-map-settings-name=Mine2&param-map-settings-type=WMS");
        JSONObject updated = new JSONArray(servlet("admin", entity + "get")).getJSONObject(19);
        assertEquals("mine2", updated.getString("mapId"));
        // The update sent no show parameter, and the source reads back false, so a missing flag
        // counts as false rather than keeping the earlier true.
        assertEquals("false", updated.getString("show"));
        servlet("admin", entity + "delete&id=" + id);
        assertEquals(19, new JSONArray(servlet("admin", entity + "get")).length());

        assertEquals("{}", servlet("admin", entity + "delete_all"));
        assertEquals("[]", servlet("admin", entity + "get"));
        // delete_all empties the list and restore brings back the 19 defaults, leaving the state
        // as the test found it.
        assertEquals("{}", servlet("admin", "cmd=mapsource&action=restore"));
        assertEquals(19, new JSONArray(servlet("admin", entity + "get")).length());
    }

    @Test
    public void mapDataProxiesTheUrlWithTheOtherParameters() throws Exception {
        // The geocoder URL is this host's base with /jira replaced, and the q parameter given next
        // to url is passed along with it.
        String url = TestHost.host().getBaseUrl().replace("/jira", "/geocoder/osm/search");
        JSONArray places = new JSONArray(servlet("admin", "cmd=mapdata&url=" + url + "&q=Karl%20Johans%20gate%201,%20Oslo"));
        assertEquals("59.9127", places.getJSONObject(0).getString("lat"));
        // this server's own address is not fetched for the caller
        HttpResponse<String> own = request("admin", "GET", "/plugins/servlet/mapdata?cmd=mapdata&url="
                + TestHost.host().getBaseUrl().replace("127.0.0.1", "localhost") + "/plugins/servlet/mapdata%3Fcmd%3Dstatuses");
        // Pointing url at the servlet itself through localhost, with its query percent-encoded
        // into the url value, answers 502 with an empty body.
        assertEquals(502, own.statusCode());
        assertEquals("", own.body());
    }

    @Test
    public void trackSamplesAreShownPerCompanyAndSource() throws Exception {
        long now = System.currentTimeMillis();
        // Each name is a company id, a dash, then the rest: t-1 and t-3 start with the first
        // company's id, and t-2 and t-4 start with "other", though t-4's name contains the same id
        // later.
        servlet(null, "cmd=trackinput&imei=t-1&name=acme-jdoe&latitude=59.9&longitude=10.7&time=" + now);
        servlet(null, "cmd=trackinput&imei=t-2&name=other-x&latitude=60&longitude=11");
        servlet(null, "cmd=trackinput&imei=t-3&name=acme-old&latitude=61&longitude=12&time=" + (now - 3600_000));
        servlet(null, "cmd=trackinput&imei=t-4&name=other-acme-van&latitude=62&longitude=13");
        String acme = servlet("admin", "cmd=trackoutput&companyId=acme");
        // An output line is id;time;latitude;longitude;name, where the name field is not the raw
        // name sent with the sample.
        assertTrue(acme.contains("t-1;" + now + ";59.9;10.7;John Doe"));
        assertTrue(acme.contains("t-3;"));
        assertFalse(acme.contains("t-2;"));
        assertFalse(acme.contains("t-4;"));
        // t-3 was stamped 3,600,000 ms before now, so maxAge=60 leaves it out while the default
        // age keeps it.
        assertFalse(servlet("admin", "cmd=trackoutput&companyId=acme&maxAge=60").contains("t-3;"));
        // A source id after the servlet path limits output to that source, and only when the
        // company id matches its name: "other" gives the t-2 line, the first company an empty
        // body.
        assertEquals("t-2", request("admin", "GET", "/plugins/servlet/mapdata/t-2?cmd=trackoutput&companyId=other").body().split(";")[0]);
        assertEquals("", request("admin", "GET", "/plugins/servlet/mapdata/t-2?cmd=trackoutput&companyId=acme").body());
    }

    @Test
    public void utilsGroupsAndStatuses() throws Exception {
        // The version comes as a small JSON text; an unknown plug-in key gives an empty body.
        assertEquals("{ \"version\": \"1.0.0\" }", servlet("admin", "cmd=utils&action=get_plugin_version&key=no.belmetix.jira.plugins.mapit.mapit-plugin"));
        assertEquals("", servlet("admin", "cmd=utils&action=get_plugin_version&key=none"));
        assertEquals("[\"jira-administrators\",\"jira-users\",\"field-crew\"]", servlet("admin", "cmd=jiragroups&action=get_all_groups"));
        assertEquals("[\"jira-users\",\"field-crew\"]", servlet("admin", "cmd=jiragroups&action=get_user_groups&username=jdoe"));
        // An unknown user gets an empty array, not an error.
        assertEquals("[]", servlet("admin", "cmd=jiragroups&action=get_user_groups&username=nobody"));
        JSONObject open = new JSONArray(servlet("admin", "cmd=statuses")).getJSONObject(0);
        assertEquals("Open", open.getString("name"));
        assertEquals("1", open.getString("id"));
    }

    @Test
    public void redirectOpensTheDashboardOrTheGadget() throws Exception {
        String base = TestHost.host().getBaseUrl();
        configure("paramConfigDefaultDashboardId=10010");
        HttpResponse<String> byKey = request("admin", "GET", "/plugins/servlet/mapdata?cmd=redirect&selectedIssueKey=MAP-1");
        assertEquals(302, byKey.statusCode());
        // A selected issue key opens the saved default dashboard with issuekey added, answered as
        // a 302 with the full URL in Location.
        assertEquals(base + "/secure/Dashboard.jspa?selectPageId=10010&issuekey=MAP-1", byKey.headers().firstValue("Location").get());
        String byId = request("admin", "GET", "/plugins/servlet/mapdata?cmd=redirect&createNewPosition=true"
                + "&returnUrl=%2Fbrowse%2FMAP-2%3FselectedIssueId%3D10002").headers().firstValue("Location").get();
        // Without a key, the issue id 10002 in returnUrl's selectedIssueId is turned into its key
        // MAP-2, and createNewPosition=true is carried into the link; a returnUrl with no id gives
        // 404.
        assertEquals(base + "/secure/Dashboard.jspa?selectPageId=10010&issuekey=MAP-2&createNewPosition=true", byId);
        assertEquals(404, request("admin", "GET", "/plugins/servlet/mapdata?cmd=redirect&returnUrl=%2Fbrowse%2FMAP-2").statusCode());

        configure("paramConfigDefaultDashboardId=");
        // With no default dashboard saved, the redirect goes to the gadget page, carrying the
        // issue key and a gadget URL under this host.
        assertTrue(request("admin", "GET", "/plugins/servlet/mapdata?cmd=redirect&selectedIssueKey=MAP-1").headers().firstValue("Location").get()
                .startsWith(base + "/plugins/servlet/gadgets/ifr?container=atlassian&issuekey=MAP-1&url=" + base + "/rest/gadgets/"));
    }
}
