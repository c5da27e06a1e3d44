/*
 * Returns Jira group names as a JSON array of strings, chosen by the action parameter. The names
 * are either every group found by the group picker search or the groups of one named user. An
 * unknown action, an empty result or an exception all produce []. Only an exception makes
 * handleRequest return false.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.util.json.JSONArray;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JiraGroupsHandler extends GenericRequestHandler {
	
	/* Possible actions */
    public static final String ACTION_GET_ALL_GROUPS = "get_all_groups";
    public static final String ACTION_GET_USER_GROUPS = "get_user_groups";

    private GroupManager groupManager;

    /* Constructor with parameters */
    public JiraGroupsHandler(GroupManager groupManager) throws Exception {
        this.groupManager = groupManager;
    }

    /** 
     * Handle incoming request and execute specified action.
     * @return true if action exists and has been successfully executed, false otherwise.
     */
    @Override
    public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        String action = request.getParameter("action");
        
        // This stays null for a missing or unknown action. That case falls through to the []
        // branch and still returns true, unlike GeneralConfigurationHandler, which returns false.
        List<String> groupNamesList = null;
        try {
            /* Execute action if valid. Return action specific value (if any) which is printed on out (below) */
	        if (ACTION_GET_ALL_GROUPS.equals(action)) {
	        	groupNamesList = getAllJiraGroupNames();
	        } else if (ACTION_GET_USER_GROUPS.equals(action)) {
	        	String userName = request.getParameter("username");
	        	// The names are copied into an ArrayList so the JSONArray can be built from a
	        	// List. The username is taken straight from the request.
	        	groupNamesList = new ArrayList<String>(groupManager.getGroupNamesForUser(userName));
	        }
	        if (groupNamesList != null && groupNamesList.size() > 0) {
		        JSONArray jsArray = new JSONArray(groupNamesList);
				out.write(jsArray.toString());
	        } else {
	        	out.write("[]");
	        }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            out.write("[]");
            return false;
        } finally {
	        // The finally block runs on every path, including the error return, so the writer is
	        // closed whichever branch wrote the body.
	        out.close();
        }
        return true;
    }
    
    /* Return list of all groups */
    private List<String> getAllJiraGroupNames () {
		// The search service is looked up through ComponentAccessor on each call rather than
		// injected like GroupManager. The names keep the order in which the search returns the
		// groups.
		GroupPickerSearchService groupSearch = ComponentAccessor.getComponentOfType(GroupPickerSearchService.class);
        List<Group> groupList = new ArrayList<Group>();
        groupList.addAll(groupSearch.findGroups(""));
        
        List<String> groupNamesList = new LinkedList<String>();
        for (Group group : groupList) {
        	groupNamesList.add(group.getName());
        }
        return groupNamesList;
    }
}
