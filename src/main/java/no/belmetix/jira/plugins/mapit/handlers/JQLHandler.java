/*
 * Answers map data requests with the issues that match either a saved filter or a single project,
 * as a JSON object holding a count and the issue list. handleRequest sets the JSON content type
 * and passes the request to handleSearchRequest. That method resolves the calling user and
 * collects the keys of the projects returned for that user. It then builds a Query with
 * getFilterQuery or getProjectQuery and passes the query and those keys to MapItIssueQuery for the
 * per-issue details. A failure once the project keys are collected yields the body {} and a false
 * result.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.belmetix.jira.plugins.mapit.MapItIssueQuery;

import org.apache.log4j.Logger;

public class JQLHandler extends GenericRequestHandler {

	private Logger log = Logger.getLogger(JQLHandler.class);
	
	/**
	 * Built in the constructor from the injected services, and every issue lookup in this class
	 * goes through it.
	 */
	private MapItIssueQuery issueQuery;
	private ProjectService projectService;
	private SearchRequestService searchRequestService;
	private UserManager userManager; 
	private IssueManager issueManager;
	private SearchProviderFactory searchProviderFactory;
	private SearchService searchService;
	private PermissionManager permissionManager;
 	
	public JQLHandler(ApplicationProperties applicationProperties, 
			ProjectService projectService,
			SearchRequestService searchRequestService,
			UserManager userManager,
			IssueManager issueManager,
			SearchProviderFactory searchProviderFactory,
			SearchService searchService,
			PermissionManager permissionManager
			
			) throws Exception {
		this.issueQuery = new MapItIssueQuery(applicationProperties, issueManager, searchProviderFactory, permissionManager);
		this.projectService = projectService;
		this.searchRequestService = searchRequestService;
		this.userManager = userManager;
		this.searchService = searchService;
	}

	@Override
	public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (log.isDebugEnabled()) log.debug("request = " + request.getRequestURI());
        response.addHeader("Content-Type", "application/json");
		return handleSearchRequest(request, response);
	}

    /* Returns all issues, filtered on the JQL */
	private boolean handleSearchRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Identity comes from the request's principal, resolved by name to a Jira user. That user
		// scopes the project list, the filter lookup and the JQL parsing.
		String userName = request.getUserPrincipal().getName();
		// Boolean.valueOf is true only for the text true, in any letter case. A missing or
		// different value, such as yes, means false and turns the attachment restriction off.
		boolean withAttachmentsOnly = Boolean.valueOf(request.getParameter("attachments"));
		PrintWriter out = response.getWriter();
		ApplicationUser user = userManager.getUserByName(userName);
		
		Set<String> projectKeys = new HashSet<String>();
		ServiceOutcome<List<Project>> allProjects = projectService.getAllProjects(user);
		
        // Only keys are kept. The set removes duplicates and is passed to queryIssues on both the
        // filter path and the project path.
        for (Project project : allProjects.getReturnedValue()) {
            projectKeys.add(project.getKey());
        }
        try {
        	String filter = request.getParameter("filter");
        	JSONArray issues;
        	// The filter parameter takes precedence, and when it is present the project and
        	// issueTypesNotInSubtask parameters are ignored. A non-numeric filter id throws inside
        	// the try and ends in the {} response.
        	if (filter != null) {
        		// Step 1. Load filter and convert the returned string into a com.atlassian.query.Query
    			long filterId = Long.parseLong(filter);

	        	// Step 2. Run MapItIssueQuery.queryIssues to get all the relevant details for the issues matching the query.
				issues = issueQuery.queryIssues(user, getFilterQuery(user, filterId, withAttachmentsOnly), projectKeys, withAttachmentsOnly, false, true);
        	} else {
        		String issueTypesNotInSubtask = request.getParameter("issueTypesNotInSubtask");
        		// Only the exact lower-case text true enables the subtask exclusion here, unlike
        		// the case-insensitive attachments flag. This path always passes false for the
        		// attachment restriction.
        		issues = issueQuery.queryIssues(user, getProjectQuery(request.getParameter("project"), user, "true".equals(issueTypesNotInSubtask)), projectKeys, false, true, false);
        	}

			//Create result of total issues and all issues.
	        JSONObject resp = new JSONObject();
	        // Three matching issues give {"total":3,"issues":[...]}. The total is the length of
	        // the returned array, not a separate count from the search.
	        resp.put("total", issues.length());
	        resp.put("issues", issues);
	
			out.println(resp.toString());
			out.close();
			return true;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // The error body is the empty object {}, so a client can tell failure from success by
            // the missing total and issues keys.
            out.println("{}");
            return false;
        }
	}

    /* Returns the Query of the loaded filterId, optionally restricted to issues with attachments */
	private Query getFilterQuery(ApplicationUser user, long filterId, boolean withAttachmentsOnly) {
		// Load filter and convert the returned string into a com.atlassian.query.Query
		long timestampStart = System.currentTimeMillis();
		// The filter is fetched through a service context built for the calling user.
		JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(user);
		SearchRequest searchRequest = searchRequestService.getFilter(jiraServiceContext, filterId);
		
		Query query;
		if(withAttachmentsOnly) {
			Query filterQuery = searchRequest.getQuery();
			// and add to this filter query "attachment is not empty"
			JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();
			jqlClauseBuilder.attachmentsExists(true);
			Clause attachmentsExistsClause = jqlClauseBuilder.buildClause();
			// combine the filter  query with the new clause above
			Clause filterQueryWhere = filterQuery.getWhereClause();
			// A new builder is seeded with the filter's where clause and then joined with AND to
			// the attachment clause, which keeps the filter's conditions intact. A filter on
			// project ABC becomes a query that requires both that project and existing
			// attachments.
			JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newClauseBuilder(filterQueryWhere);
			clauseBuilder.and().addClause(attachmentsExistsClause);
			query = clauseBuilder.buildQuery();
		} else {
			query = searchRequest.getQuery();
		}
		long timestampEnd = System.currentTimeMillis();
    	// Elapsed milliseconds are divided by 1000.0 so the log shows seconds, for example 250 ms
    	// prints as 0.25 sec.
    	if (log.isDebugEnabled()) log.debug("getFilterQuery[" + query.getQueryString() + "] readtime: " + ((timestampEnd-timestampStart)/1000.0) + " sec");
		return query;
    }

    /* Returns a Query for all issues in the given project */
	private Query getProjectQuery(String projectKey, ApplicationUser user, boolean issueTypesNotInSubtask) {

		// Create JQL and parse it
		String queryString = "project=" + projectKey;
		// The key is joined into the text without quoting. Project ABC with the flag gives
		// project=ABC and issuetype not in subtaskIssueTypes(), and a missing project parameter
		// gives project=null.
		if (issueTypesNotInSubtask) {
			queryString += " and issuetype not in subtaskIssueTypes()";
		}
        // Parsing runs as the given user, and the resulting Query is what queryIssues receives in
        // place of a filter's query.
        return searchService.parseQuery(user, queryString).getQuery();
	}
}
