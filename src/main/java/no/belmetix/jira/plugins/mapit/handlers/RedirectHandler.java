/*
 * Sends the browser to a map view for one issue. handleRequest takes the issue key from
 * selectedIssueKey. Failing that, it reads selectedIssueId from the query of the returnUrl
 * parameter and looks the issue up by that id, replying 404 when no key results. getUrlToOpen
 * builds the target on the base URL from getJiraBaseUrl. It gives a dashboard page when a default
 * dashboard id is stored, and otherwise the gadget iframe servlet pointing at the plugin's gadget
 * XML.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Redirects the user to the map view for the selected issue.
 */
public class RedirectHandler extends GenericRequestHandler {
	public static final String PARAM_SELECTED_ISSUE_KEY = "selectedIssueKey";
	public static final String PARAM_SELECTED_ISSUE_ID = "selectedIssueId";
	public static final String PARAM_RETURN_URL = "returnUrl";
	public static final String PARAM_CREATE_NEW_POSITION = "createNewPosition";

	/**
	 * Appended to the base URL and inserted unencoded as the url parameter of the gadget iframe
	 * address.
	 */
	public final static String MAPIT_GADGET_XML_REST_URL =
			"/rest/gadgets/1.0/g/no.belmetix.jira.plugins.mapit.mapit-plugin:mapit-gadget/no/belmetix/jira/plugins/mapit/mapit-gadget.xml";

	private final ApplicationProperties applicationProperties;
	private final IssueManager issueManager;
	
	public RedirectHandler(ApplicationProperties applicationProperties,
						   IssueManager issueManager) throws Exception {
		this.applicationProperties = applicationProperties;
		this.issueManager = issueManager;
	}
	
	@Override
	public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html");

		String issueKey = request.getParameter(PARAM_SELECTED_ISSUE_KEY);
		
		if (issueKey == null) {
			String returnUrl = request.getParameter(PARAM_RETURN_URL);
			// For example, a returnUrl of '/x?selectedIssueId=10001' gives the id '10001'.
			String issueId = returnUrl != null ? getParamValueFromUrl(returnUrl, PARAM_SELECTED_ISSUE_ID) : null;
			
			// Long.valueOf throws NumberFormatException for a non-numeric id, which is not caught
			// here; an id with no issue gives null and so the 404 below.
			MutableIssue issue = issueId != null ? issueManager.getIssueObject(Long.valueOf(issueId)) : null;
			issueKey = issue != null ? issue.getKey() : null;
		}
		
		if (issueKey != null) {
			String jiraBaseUrl = getJiraBaseUrl(request);
			// Only the exact string 'true' turns the flag on.
			boolean createNewPosition = "true".equals(request.getParameter(PARAM_CREATE_NEW_POSITION));
			response.sendRedirect(getUrlToOpen(jiraBaseUrl, issueKey, createNewPosition));
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}

		return true;
	}

	private String getUrlToOpen(String jiraBaseUrl, String issueKey, boolean createNewPosition) {
		// Only the key is encoded; the dashboard id and base URL are inserted as they are.
		issueKey = URLEncoder.encode(issueKey, StandardCharsets.UTF_8);
		String dashboardId = applicationProperties.getString("paramConfigDefaultDashboardId");
		String urlToOpen;

		if (dashboardId != null && !"".equals(dashboardId)) {
			urlToOpen = jiraBaseUrl + "/secure/Dashboard.jspa" +
						"?selectPageId=" + dashboardId + "&issuekey=" + issueKey;

		} else {
			urlToOpen = jiraBaseUrl + "/plugins/servlet/gadgets/ifr" +
						"?container=atlassian&issuekey=" + issueKey +
						"&url=" + jiraBaseUrl + MAPIT_GADGET_XML_REST_URL;
		}

		// Both URL forms already carry a query, so the flag is appended with '&'.
		if (createNewPosition) {
			urlToOpen += "&createNewPosition=true";
		}

		return urlToOpen;
	}

	private static String getJiraBaseUrl(HttpServletRequest request) {
	    String scheme = request.getScheme();
	    String serverName = request.getServerName();
	    int serverPort = request.getServerPort();
	    String contextPath = request.getContextPath();

	    StringBuilder url =  new StringBuilder();

	    url.append(scheme).append("://").append(serverName);

	    if (serverPort != 80 && serverPort != 443) {
	        url.append(":").append(serverPort);
	    }

	    url.append(contextPath);
	    return url.toString();
	}

	private String getParamValueFromUrl(String url, String paramName) {
		// With no '?', indexOf returns -1 and the whole string is parsed as the query;
		// URLEncodedUtils decodes names and values as UTF-8.
		List<NameValuePair> pairs = URLEncodedUtils.parse(url.substring(url.indexOf('?') + 1), StandardCharsets.UTF_8);
		String value = null;

		// The first pair with a matching name wins, and null is returned when none matches.
		for (NameValuePair pair : pairs) {
			if(paramName.equals(pair.getName())) {
				value = pair.getValue();
				break;
			}
		}

		return value;
	}
}
