/*
 * Serves the map plugin's settings endpoint. handleRequest reads the "action" parameter and hands
 * off to one of five private routines, and it writes a body for every action except "set". The
 * settings live in Jira's ApplicationProperties under keys named like the request parameters. set
 * copies request parameters into those properties, and getJson reads them back, filling in a
 * default for any key never stored. verifyDashboard looks for the plugin's gadget among the
 * gadgets on a dashboard, and the two list actions turn Jira's statuses and priorities into HTML
 * option strings for a form.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GeneralConfigurationHandler extends GenericRequestHandler {

	/**
	 * verifyDashboard compares this by exact string equality against the ASCII form of each gadget
	 * URI. A URI that differs in any character, such as one with a scheme and host in front, does
	 * not count as a match.
	 */
	public static final String MAPIT_GADGET_NAME = "rest/gadgets/1.0/g/no.belmetix.jira.plugins.mapit.mapit-plugin:mapit-gadget/no/belmetix/jira/plugins/mapit/mapit-gadget.xml";
	
	/**
	 * This instance field hides the static log inherited from GenericRequestHandler, so messages
	 * from this class go to a logger named after it rather than after the base class.
	 */
	private Logger log = Logger.getLogger(GeneralConfigurationHandler.class);

    /* Possible actions */
    public static final String ACTION_SET = "set";
    public static final String ACTION_GET = "get";
    /**
     * This action is answered with the bare text true or false rather than a JSON object, even
     * though the content type is set to JSON.
     */
    public static final String ACTION_VERIFY = "verifyDashboard";
    public static final String ACTION_GET_STATUS_LIST = "getStatusList";
    public static final String ACTION_GET_PRIORITY_LIST = "getPriorityList";

    /**
     * Every setting is kept here. A save request through set and a later load request through
     * getJson connect only through this store.
     */
    private ApplicationProperties applicationProperties;
    private PortletConfigurationManager portletConfigurationManager;
    private StatusManager statusManager;
    private PriorityManager priorityManager;

    
    /* Constructor */
    public GeneralConfigurationHandler(ApplicationProperties applicationProperties,
    		PortletConfigurationManager portletConfigurationManager,
    		StatusManager statusManager,
    		PriorityManager priorityManager
    		) throws Exception {
        this.applicationProperties = applicationProperties;
        this.portletConfigurationManager = portletConfigurationManager;
        this.statusManager = statusManager;
        this.priorityManager = priorityManager;
    }

    /**
     * Returns true when the action was recognised, false otherwise. Action matching is
     * case-sensitive. A missing or unknown action writes nothing and returns false. The set action
     * also writes no body but still returns true.
     */
    @Override
    public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        String action = request.getParameter("action");

        if (ACTION_GET.equals(action)) {
            String json = getJson();
            out.write(json);
        } else if (ACTION_SET.equals(action)) {
            set(request);
        } else if (ACTION_VERIFY.equals(action)) {
            String responseValue = verifyDashboard(request);
            out.write(responseValue);
        } else if (ACTION_GET_STATUS_LIST.equals(action)) {
            JSONArray responseValue = getAllStatuses(request);
            out.write(responseValue.toString());
        } else if (ACTION_GET_PRIORITY_LIST.equals(action)) {
        	JSONArray responseValue = getAllPriorities(request);
            out.write(responseValue.toString());
        } else {
            // The writer is closed here as well because this early return skips the shared close
            // below.
            out.close();
            return false;
        }
        out.close();
        return true;
    }

    /* Returns all statuses in Jira */
    private JSONArray getAllStatuses(HttpServletRequest request) {
        JSONArray jsonArray = new JSONArray();

        Collection<Status> statuses = statusManager.getStatuses();
        for (Status status : statuses) {
            // Each array element is an HTML option string, not an object. A status with id 3 and
            // translated name In Progress becomes ` <option value="3">In Progress</option>`,
            // leading space included. Elements follow the order of the collection that
            // StatusManager returns.
            String option = " <option value=\"" + status.getId() + "\">" + status.getNameTranslation() + "</option>";
            jsonArray.put(option);
        }
        return jsonArray;
    }

    /* Returns all priorities in Jira */
    private JSONArray getAllPriorities(HttpServletRequest request) {
        JSONArray jsonArray = new JSONArray();

        Collection<Priority> priorities = priorityManager.getPriorities();
        for (Priority priority : priorities) {
            // The format is the same as the status list, built from PriorityManager's priorities,
            // each with its id as the value and its translated name as the text.
            String option = " <option value=\"" + priority.getId() + "\">" + priority.getNameTranslation() + "</option>";
            jsonArray.put(option);
        }
        return jsonArray;
    }


    /*
    Check if mapit is added to selected dashboard.
    Returns String with value true/false.
     */
    private String verifyDashboard(HttpServletRequest request) {
        // This starts as null so the loop only ever sets it to true. The null check after the loop
        // turns "no match seen" into false, so the final toString never runs on null.
        Boolean hasMapit = null;
        // The id is read from this request's parameters, not from the stored property of the same
        // name that set writes.
        String dashboardID = request.getParameter("paramConfigDefaultDashboardId");
        
        try {
            // A missing or non-numeric id makes Long.valueOf throw NumberFormatException. The
            // catch below turns that into the answer false instead of an error.
            Long portalPage = Long.valueOf(dashboardID);

            List<PortletConfiguration> portletConfigurationList = portletConfigurationManager.getByPortalPage(portalPage);
            // The loop does not stop at the first match. Every gadget on the page is checked, and
            // its URI is logged when debug is on.
            for (PortletConfiguration portletConfiguration : portletConfigurationList) {
                if (log.isDebugEnabled()) log.debug("gadget.URI: " + portletConfiguration.getGadgetURI().toString());
                if (portletConfiguration.getGadgetURI().toASCIIString().equals(MAPIT_GADGET_NAME)) {
                    hasMapit = true;
                }
            }
            if (hasMapit == null) {
                hasMapit = false;
            }
            if (log.isDebugEnabled()) log.debug("Did we find mapit on dashboard: " + hasMapit);
        } catch (Exception ex) {
            log.error("Exception when checking dashboard for mapit: " + ex.getMessage(), ex);
            // Any failure here, including a failed lookup of the page's gadgets, is reported as
            // false, the same answer as a dashboard without the gadget.
            return "false";
        }
        return hasMapit.toString();
    }
    
    /* Saves the Jira plugin properties */
    private void set(HttpServletRequest request) {
    	// Each parameter is passed on exactly as getParameter returns it, so a request that omits
    	// a field passes null for that key. A save therefore needs to send every field it means to
    	// keep.
    	applicationProperties.setString("paramConfigCanCreateIssue", request.getParameter("paramConfigCanCreateIssue"));
    	applicationProperties.setString("paramConfigCanMoveIssue", request.getParameter("paramConfigCanMoveIssue"));
    	applicationProperties.setString("paramConfigMoveIssuePermissionGroups", request.getParameter("paramConfigMoveIssuePermissionGroups"));
    	applicationProperties.setString("paramConfigCopyAddressProjects", request.getParameter("paramConfigCopyAddressProjects"));
    	applicationProperties.setString("paramConfigCustomfieldAddress", request.getParameter("paramConfigCustomfieldAddress"));
    	applicationProperties.setString("paramConfigCustomfieldUTM", request.getParameter("paramConfigCustomfieldUTM"));
    	applicationProperties.setString("paramConfigMapMode", request.getParameter("paramConfigMapMode"));
    	applicationProperties.setString("paramConfigCustomfieldLatitudeCoordinate", request.getParameter("paramConfigCustomfieldLatitudeCoordinate"));
    	applicationProperties.setString("paramConfigCustomfieldLongitudeCoordinate", request.getParameter("paramConfigCustomfieldLongitudeCoordinate"));
    	applicationProperties.setString("paramConfigDebugConsole", request.getParameter("paramConfigDebugConsole"));
    	applicationProperties.setString("paramConfigKmlSupport", request.getParameter("paramConfigKmlSupport"));
    	// Keys written with setText are read back with getText in getJson, and keys written with
    	// setString are read with getString. Every key saved here follows that pairing, so keep it
    	// when adding a key.
    	applicationProperties.setText("paramConfigIssueFieldsOnMap", request.getParameter("paramConfigIssueFieldsOnMap"));
    	applicationProperties.setText("paramConfigIssueFieldsOnMapHover", request.getParameter("paramConfigIssueFieldsOnMapHover"));
    	applicationProperties.setText("paramConfigAutomaticRefreshInterval", request.getParameter("paramConfigAutomaticRefreshInterval"));
    	applicationProperties.setText("paramConfigAutomaticRefresh", request.getParameter("paramConfigAutomaticRefresh"));
        applicationProperties.setString("paramConfigDefaultDashboardId", request.getParameter("paramConfigDefaultDashboardId"));
        applicationProperties.setText("paramConfigStatusIdIconMapping", request.getParameter("paramConfigStatusIdIconMapping"));
        applicationProperties.setText("paramConfigPriorityIdIconMapping", request.getParameter("paramConfigPriorityIdIconMapping"));
        applicationProperties.setString("paramConfigEnablePriorityMapping", request.getParameter("paramConfigEnablePriorityMapping"));
        applicationProperties.setString("paramConfigEnablePermissions", request.getParameter("paramConfigEnablePermissions"));

        // This is the only guarded key. When the parameter is absent, the previously stored search
        // configuration is left untouched instead of being passed null.
        if (request.getParameter("paramConfigDefaultSearchConfig") != null)
        	applicationProperties.setText("paramConfigDefaultSearchConfig", request.getParameter("paramConfigDefaultSearchConfig"));
        applicationProperties.setString("paramConfigUseHttpServlet", request.getParameter("paramConfigUseHttpServlet"));
        applicationProperties.setString("paramConfigAreaHandling", request.getParameter("paramConfigAreaHandling"));
        applicationProperties.setString("paramConfigUseRoute", request.getParameter("paramConfigUseRoute"));
        applicationProperties.setString("paramConfigMapboxKey", request.getParameter("paramConfigMapboxKey"));
		applicationProperties.setString("paramConfigInsightLatitude", request.getParameter("paramConfigInsightLatitude"));
    	applicationProperties.setString("paramConfigInsightLongitude", request.getParameter("paramConfigInsightLongitude"));
    	applicationProperties.setString("paramConfigUseInsight", request.getParameter("paramConfigUseInsight"));
    	applicationProperties.setString("paramConfigUseInsightQuickSearch", request.getParameter("paramConfigUseInsightQuickSearch"));
    	
     }

    /* Returns all the Jira plugin properties */
    private String getJson() {
        // Every key that set writes is read here, so a successful response carries all 29 keys,
        // whether or not they were ever saved.
        String canCreateIssue = applicationProperties.getString("paramConfigCanCreateIssue");
        String customfieldAddress = applicationProperties.getString("paramConfigCustomfieldAddress");
        String customfieldLatitudeCoordinate = applicationProperties.getString("paramConfigCustomfieldLatitudeCoordinate");
        String customfieldLongitudeCoordinate = applicationProperties.getString("paramConfigCustomfieldLongitudeCoordinate");
        String debugConsole = applicationProperties.getString("paramConfigDebugConsole");
        String defaultDashboardId = applicationProperties.getString("paramConfigDefaultDashboardId");
        String statusIdIconMapping = applicationProperties.getText("paramConfigStatusIdIconMapping");
        String defaultSearchConfig = applicationProperties.getText("paramConfigDefaultSearchConfig");
        String issueFieldsOnMap = applicationProperties.getText("paramConfigIssueFieldsOnMap");
        String issueFieldsOnMapHover = applicationProperties.getText("paramConfigIssueFieldsOnMapHover");
        String automaticRefresh = applicationProperties.getText("paramConfigAutomaticRefresh");
        String automaticRefreshInterval = applicationProperties.getText("paramConfigAutomaticRefreshInterval");
        String priorityIdIconMapping = applicationProperties.getText("paramConfigPriorityIdIconMapping");
        String enablePriorityMapping = applicationProperties.getString("paramConfigEnablePriorityMapping");
        String canMoveIssue = applicationProperties.getString("paramConfigCanMoveIssue");
        String useHttpServlet = applicationProperties.getString("paramConfigUseHttpServlet");
        String customfieldUTM = applicationProperties.getString("paramConfigCustomfieldUTM");
        String mapMode = applicationProperties.getString("paramConfigMapMode");
        String kmlSupport = applicationProperties.getString("paramConfigKmlSupport");
        String areaHandling = applicationProperties.getString("paramConfigAreaHandling");
        String useRoute = applicationProperties.getString("paramConfigUseRoute");
        String mapboxKey = applicationProperties.getString("paramConfigMapboxKey");
        String insightLongitude = applicationProperties.getString("paramConfigInsightLongitude");
        String insightLatitude = applicationProperties.getString("paramConfigInsightLatitude");
        String useInsight = applicationProperties.getString("paramConfigUseInsight");
        String useInsightQuickSearch = applicationProperties.getString("paramConfigUseInsightQuickSearch");
        String moveIssuePermissionGroups = applicationProperties.getString("paramConfigMoveIssuePermissionGroups");
        String copyAddressProjects = applicationProperties.getString("paramConfigCopyAddressProjects");
		String enablePermissions = applicationProperties.getString("paramConfigEnablePermissions");
        
        JSONObject jsonObject = new JSONObject();
        try {
        	// Defaults are set here unless they already are set in Jira
            jsonObject.put("paramConfigCanCreateIssue", canCreateIssue == null ? "true" : canCreateIssue);
            jsonObject.put("paramConfigCustomfieldAddress", customfieldAddress == null ? "" : customfieldAddress);
            jsonObject.put("paramConfigCustomfieldLatitudeCoordinate", customfieldLatitudeCoordinate == null ? "" : customfieldLatitudeCoordinate);
            jsonObject.put("paramConfigCustomfieldLongitudeCoordinate", customfieldLongitudeCoordinate == null ? "" : customfieldLongitudeCoordinate);
            jsonObject.put("paramConfigDebugConsole", debugConsole == null ? "false" : debugConsole);
            jsonObject.put("paramConfigDefaultDashboardId", defaultDashboardId == null ? "" : defaultDashboardId);
            // Stored values go into the response as JSON strings, so structured settings arrive as
            // text the client must parse again. An unset status mapping is sent as the string
            // {"mappings" : []}, while an unset priority mapping below is sent as [], which is a
            // different shape.
            jsonObject.put("paramConfigStatusIdIconMapping", statusIdIconMapping == null ? "{\"mappings\" : []}" : statusIdIconMapping);
            jsonObject.put("paramConfigDefaultSearchConfig", defaultSearchConfig == null ? "" : defaultSearchConfig);
            jsonObject.put("paramConfigIssueFieldsOnMap", issueFieldsOnMap == null ? "{}" : issueFieldsOnMap);
            jsonObject.put("paramConfigIssueFieldsOnMapHover", issueFieldsOnMapHover == null ? "{}" : issueFieldsOnMapHover);
            jsonObject.put("paramConfigAutomaticRefresh", automaticRefresh == null ? "false" : automaticRefresh);
            jsonObject.put("paramConfigAutomaticRefreshInterval", automaticRefreshInterval == null ? "" : automaticRefreshInterval);
            jsonObject.put("paramConfigPriorityIdIconMapping", priorityIdIconMapping == null ? "[]" : priorityIdIconMapping);
            jsonObject.put("paramConfigEnablePriorityMapping", enablePriorityMapping == null ? "false" : enablePriorityMapping);
            jsonObject.put("paramConfigCanMoveIssue", canMoveIssue == null ? "false" : canMoveIssue);
            jsonObject.put("paramConfigUseHttpServlet", useHttpServlet == null ? "false" : useHttpServlet);
            jsonObject.put("paramConfigCustomfieldUTM", customfieldUTM == null ? "" : customfieldUTM);
			jsonObject.put("paramConfigMapMode", mapMode == null ? "" : mapMode);
            jsonObject.put("paramConfigKmlSupport", kmlSupport == null ? "false" : kmlSupport);
            jsonObject.put("paramConfigAreaHandling", areaHandling == null ? "false" : areaHandling);
            jsonObject.put("paramConfigUseRoute", useRoute == null ? "false" : useRoute);
            jsonObject.put("paramConfigMapboxKey", mapboxKey == null ? "" : mapboxKey);
			jsonObject.put("paramConfigInsightLongitude", insightLongitude == null ? "" : insightLongitude);
            jsonObject.put("paramConfigInsightLatitude", insightLatitude == null ? "" : insightLatitude);
			jsonObject.put("paramConfigUseInsight", useInsight == null ? "false" : useInsight);
			jsonObject.put("paramConfigUseInsightQuickSearch", useInsightQuickSearch == null ? "false" : useInsightQuickSearch);
			jsonObject.put("paramConfigMoveIssuePermissionGroups", moveIssuePermissionGroups == null ? "" : moveIssuePermissionGroups);
			jsonObject.put("paramConfigCopyAddressProjects", copyAddressProjects == null ? "" : copyAddressProjects);
			jsonObject.put("paramConfigEnablePermissions", enablePermissions == null ? "false" : enablePermissions);
        } catch (JSONException e) {
            log.error(e.getMessage(), e);
            // On a JSONException the error is only logged, and null is returned instead of a JSON
            // body.
            return null;
        }

        return jsonObject.toString();
    }
}
