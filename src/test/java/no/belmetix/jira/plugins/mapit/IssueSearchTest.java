/*
 * Runs the servlet's jql, search and areaupdater commands and checks which issue keys come back
 * for each user, filter, project and setting. Each test first saves the general configuration
 * through configure, because the saved configuration outlives a test and would otherwise leak in
 * from whichever test ran before. After an area update, the project's area_component property is
 * read back to count the areas marked unchanged.
 */
package no.belmetix.jira.plugins.mapit;

import static no.belmetix.jira.plugins.mapit.TestHost.configure;
import static no.belmetix.jira.plugins.mapit.TestHost.servlet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class IssueSearchTest {

    /**
     * Collecting into a TreeSet sorts and de-duplicates the keys, so answers compare as strings
     * like "[MAP-1, MAP-2]" whatever order the servlet listed them in.
     */
    static TreeSet<String> keys(String answer) {
        TreeSet<String> keys = new TreeSet<>();
        JSONArray issues = new JSONObject(answer).getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++) {
            keys.add(issues.getJSONObject(i).getString("key"));
        }
        return keys;
    }

    /**
     * Returns null when the key is absent, so a caller's following getJSONObject or getString
     * fails with a NullPointerException rather than an assertion message.
     */
    static JSONObject issue(JSONObject answer, String key) {
        JSONArray issues = answer.getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++) {
            if (issues.getJSONObject(i).getString("key").equals(key)) {
                return issues.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void filterIssuesWithTheirPosition() throws Exception {
        configure("paramConfigEnablePermissions=false");
        JSONObject answer = new JSONObject(servlet("admin", "cmd=jql&filter=10201"));
        assertEquals(4, answer.getInt("total"));
        assertEquals("[MAP-1, MAP-2, MAP-4, SEC-1]", keys(answer.toString()).toString());
        JSONObject mapOne = issue(answer, "MAP-1").getJSONObject("fields");
        // Field values arrive as strings, so the latitude reads "59.95", not a number.
        assertEquals("59.95", mapOne.getString("customfield_10000"));
        assertEquals("1", mapOne.getJSONObject("status").getString("id"));
        assertEquals("1", mapOne.getString("issuetype"));
        // The second user gets three of the four keys, without SEC-1, although permissions are off
        // in this test.
        assertEquals("[MAP-1, MAP-2, MAP-4]", keys(servlet("jdoe", "cmd=jql&filter=10201")).toString());
    }

    @Test
    public void attachmentsOnlyKeepsIssuesWithImages() throws Exception {
        configure("");
        assertEquals("[MAP-1]", keys(servlet("admin", "cmd=jql&filter=10200&attachments=true")).toString());
        assertEquals("[MAP-1]", keys(servlet("admin", "cmd=jql&filter=10201&attachments=true")).toString());
        // jdoe's filter is not shared
        assertEquals("[MAP-1]", keys(servlet("jdoe", "cmd=jql&filter=10206&attachments=true")).toString());
        // For admin the second user's filter answers an empty object, the same "{}" that the
        // unknown filter 999 gives below.
        assertEquals("{}", servlet("admin", "cmd=jql&filter=10206&attachments=true"));
    }

    @Test
    public void permissionsDropIssuesTheUserMayNotBrowse() throws Exception {
        configure("paramConfigEnablePermissions=true");
        // With permissions on, the same filter still gives admin all four keys while the second
        // user again lacks SEC-1.
        assertEquals("[MAP-1, MAP-2, MAP-4, SEC-1]", keys(servlet("admin", "cmd=jql&filter=10201")).toString());
        assertEquals("[MAP-1, MAP-2, MAP-4]", keys(servlet("jdoe", "cmd=jql&filter=10201")).toString());
    }

    @Test
    public void utmModeUsesTheUtmField() throws Exception {
        configure("paramConfigMapMode=utm&paramConfigCustomfieldUTM=customfield_10005");
        JSONObject answer = new JSONObject(servlet("admin", "cmd=jql&filter=10200"));
        // The answer carries the configured UTM field's value as one string, and only the one
        // issue of filter 10200.
        assertEquals("32V 597000 6643000", answer.getJSONArray("issues").getJSONObject(0).getJSONObject("fields").getString("customfield_10005"));
        assertEquals(1, answer.getInt("total"));
    }

    @Test
    public void projectIssuesWithSummariesAndWithoutSubtasks() throws Exception {
        configure("");
        JSONObject answer = new JSONObject(servlet("admin", "cmd=jql&project=MAP"));
        assertEquals("[MAP-1, MAP-2, MAP-3, MAP-4]", keys(answer.toString()).toString());
        assertTrue(answer.toString().contains("\"summary\":\"Graffiti on the wall\""));
        // issueTypesNotInSubtask=true drops MAP-4 from the project's four issues.
        assertEquals("[MAP-1, MAP-2, MAP-3]", keys(servlet("admin", "cmd=jql&project=MAP&issueTypesNotInSubtask=true")).toString());
        assertEquals("{}", servlet("admin", "cmd=jql&filter=999"));
    }

    @Test
    public void searchFindsIssuesOfTheUsersProjects() throws Exception {
        configure("");
        // Search takes the query and the caller's position; the first hit is the one nearest 59.9,
        // 10.7, and each hit carries key, project, summary and lat at its top level rather than
        // under fields.
        JSONObject found = new JSONObject(servlet("admin", "cmd=search&q=lamp&lat=59.9&lon=10.7"));
        assertEquals("[MAP-1, MAP-4]", keys(found.toString()).toString());
        JSONObject nearest = found.getJSONArray("issues").getJSONObject(0);
        assertEquals("MAP-1", nearest.getString("key"));
        assertEquals("MAP", nearest.getString("project"));
        assertEquals("Broken street light", nearest.getString("summary"));
        assertEquals(59.95, nearest.getDouble("lat"), 1e-9);
        assertEquals("[SEC-1]", keys(servlet("admin", "cmd=search&q=secret&lat=59.9&lon=10.7")).toString());
        // The issue matching "secret" is found for admin but not for the second user.
        assertEquals("[]", keys(servlet("jdoe", "cmd=search&q=secret&lat=59.9&lon=10.7")).toString());
        // Adding the other project's key SEC to "lamp" finds nothing, while adding "map" keeps
        // both hits.
        assertEquals("[]", keys(servlet("admin", "cmd=search&q=SEC%20lamp&lat=59.9&lon=10.7")).toString());
        assertEquals("[MAP-1, MAP-4]", keys(servlet("admin", "cmd=search&q=lamp%20map&lat=59.9&lon=10.7")).toString());
    }

    @Test
    public void searchListsTheMoreRelevantOfTwoEquallyNearIssuesFirst() throws Exception {
        configure("");
        // both are half a degree away; only "zone" is a word in ZIP-1's summary
        JSONObject found = new JSONObject(servlet("admin", "cmd=search&q=zone&lat=62&lon=8.5"));
        assertEquals("ZIP-1", found.getJSONArray("issues").getJSONObject(0).getString("key"));
        assertEquals("ZIP-2", found.getJSONArray("issues").getJSONObject(1).getString("key"));
    }

    @Test
    public void searchFallsBackToTermsInAnyField() throws Exception {
        configure("");
        // the phrase is not in one field, but each word is in one
        assertEquals("[MAP-1]", keys(servlet("admin", "cmd=search&q=harbour%20street&lat=59.9&lon=10.7")).toString());
    }

    @Test
    public void savedSearchConfigReplacesTheFilesFields() throws Exception {
        configure("");
        assertEquals("[]", keys(servlet("admin", "cmd=search&q=karl&lat=59.9&lon=10.7")).toString());
        // Saving a search config makes "karl", which found nothing above, match WF-1, whose
        // customfield_10002 holds the street address.
        servlet("admin", "cmd=generalConfiguration&action=set&" + TestHost.POSITION_FIELDS
                + "&paramConfigDefaultSearchConfig=%5B%7B%22project%22%3A%22default%22%2C%22fields%22%3A%5B%7B%22id%22%3A%22customfield_10002%22%7D%5D%7D%5D");
        JSONObject found = new JSONObject(servlet("admin", "cmd=search&q=karl&lat=59.9&lon=10.7"));
        assertTrue(keys(found.toString()).contains("WF-1"));
        assertEquals("Karl Johans gate 1, Oslo", issue(found, "WF-1").getString("customfield_10002"));
        // Clears the saved search config again, since the host and its configuration are shared
        // with later tests.
        configure("");
    }

    @Test
    public void areaUpdaterSetsComponentsOfChangedAreasAndResetsTheirFlags() throws Exception {
        configure("");
        servlet("admin", "cmd=areaupdater&projectId=10000");
        // After one updater run for project 10000, filters 10203, 10204 and 10205 each hold one of
        // MAP-1, MAP-2 and MAP-4.
        assertEquals("[MAP-1]", keys(servlet("admin", "cmd=jql&filter=10203")).toString());
        assertEquals("[MAP-2]", keys(servlet("admin", "cmd=jql&filter=10204")).toString());
        assertEquals("[MAP-4]", keys(servlet("admin", "cmd=jql&filter=10205")).toString());
        IssueManager issues = ComponentAccessor.getComponent(IssueManager.class);
        CustomFieldManager fields = ComponentAccessor.getComponent(CustomFieldManager.class);
        assertEquals("Oslo Centre", issues.getIssueObject("MAP-1").getCustomFieldValue(fields.getCustomFieldObject("customfield_10003")).toString());
        assertEquals("Depot", issues.getIssueObject("MAP-3").getCustomFieldValue(fields.getCustomFieldObject("customfield_10003")).toString());
        String areas = ComponentAccessor.getComponent(ProjectPropertyService.class).getProperty(null, 10000L, "area_component")
                .getEntityProperty().get().getValue();
        // Counts occurrences by splitting: text holding the marker three times between other text
        // splits into four parts, 4 − 1 = 3; String.split drops trailing empty parts, which does
        // not matter here as the stored JSON ends in a closing bracket.
        assertEquals(3, areas.split("\"componentChanged\":\"false\"").length - 1);

        // MAP-2 moves into North; only a check of all issues looks at South's issues again
        MutableIssue mapTwo = issues.getIssueObject("MAP-2");
        mapTwo.setCustomFieldValue(fields.getCustomFieldObject("customfield_10000"), "59.93");
        servlet("admin", "cmd=areaupdater&projectId=10000");
        // A plain rerun leaves MAP-2 in filter 10204 after its latitude change;
        // checkAllIssues=true moves it out, into 10202.
        assertEquals("[MAP-2]", keys(servlet("admin", "cmd=jql&filter=10204")).toString());
        servlet("admin", "cmd=areaupdater&projectId=10000&checkAllIssues=true");
        assertEquals("[]", keys(servlet("admin", "cmd=jql&filter=10204")).toString());
        assertEquals("[MAP-2]", keys(servlet("admin", "cmd=jql&filter=10202")).toString());
    }

    @Test
    public void areaUpdaterGivesTheDefaultComponentAndItsOptionWhenAProjectHasNoAreas() throws Exception {
        configure("");
        // Project 10020 has no areas, so DEP-1 gets component Yard and the option Depot in
        // customfield_10003.
        servlet("admin", "cmd=areaupdater&projectId=10020");
        MutableIssue issue = ComponentAccessor.getComponent(IssueManager.class).getIssueObject("DEP-1");
        assertEquals("Yard", issue.getComponents().iterator().next().getName());
        assertEquals("Depot", String.valueOf(issue.getCustomFieldValue(ComponentAccessor.getComponent(CustomFieldManager.class)
                .getCustomFieldObject("customfield_10003"))));
    }
}
