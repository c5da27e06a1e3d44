/*
 * Loads the plug-in's admin screens over HTTP as admin and checks three things: their forms post
 * to the mapdata servlet with the expected commands, two info pages link both configuration
 * screens, and only a GET from a logged-in user is accepted.
 */
package no.belmetix.jira.plugins.mapit;

import static no.belmetix.jira.plugins.mapit.TestHost.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class AdminScreensTest {

    /**
     * Asserts status 200 before handing back the body, so a screen that fails to load stops the
     * test here rather than at a later, less telling contains check.
     */
    static String screen(String alias) throws Exception {
        HttpResponse<String> page = request("admin", "GET", "/secure/admin/" + alias + ".jspa");
        assertEquals(200, page.statusCode());
        return page.body();
    }

    @Test
    public void configurationScreensPostToTheServletCommands() throws Exception {
        String general = screen("GeneralConfigurationMapItAdmin");
        assertTrue(general.contains("action=\"/jira/plugins/servlet/mapdata\""));
        assertTrue(general.contains("name=\"cmd\" value=\"generalConfiguration\""));
        assertTrue(general.contains("name=\"paramConfigCustomfieldLatitudeCoordinate\""));
        assertTrue(general.contains("'?cmd=generalConfiguration&action=get'"));
        String map = screen("MapSettingsMapItAdmin");
        assertTrue(map.contains("name=\"action\" value=\"set_param\""));
        assertTrue(map.contains("<option value=\"paramMapSettingsDefaultZoomLevel\">"));
        assertTrue(map.contains("name=\"cmd\" value=\"mapsource\""));
        assertTrue(map.contains("'?cmd=mapSettings&action=get'"));
    }

    @Test
    public void gettingStartedAndUpdatedLinkTheConfigurationScreens() throws Exception {
        for (String alias : new String[] {"GettingStarted", "Updated"}) {
            String page = screen(alias);
            assertTrue(page.contains("<h1>"));
            assertTrue(page.contains("href=\"/jira/secure/admin/GeneralConfigurationMapItAdmin.jspa\""));
            assertTrue(page.contains("href=\"/jira/secure/admin/MapSettingsMapItAdmin.jspa\""));
        }
    }

    @Test
    public void screensTakeGetOnlyAndAskAnonymousToLogIn() throws Exception {
        assertEquals(405, request("admin", "POST", "/secure/admin/GeneralConfigurationMapItAdmin.jspa").statusCode());
        HttpResponse<String> anonymous = request(null, "GET", "/secure/admin/GettingStarted.jspa");
        assertEquals(401, anonymous.statusCode());
        // The challenge must start with Basic, matching the Basic Authorization header that
        // TestHost sends for named users.
        assertTrue(anonymous.headers().firstValue("WWW-Authenticate").get().startsWith("Basic"));
    }
}
