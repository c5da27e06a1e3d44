/*
 * Runs a JQL query directly against Jira's Lucene issue index and turns matching documents into
 * small JSON objects for the map. The constructor reads configuration once: the map mode decides
 * whether latitude/longitude or UTM index field names are used, and a flag decides whether browse
 * permission is checked per issue. queryIssues converts the JQL via buildLuceneQuery, searches,
 * loads only the stored fields chosen by getFieldsToLoad, filters by permission, image attachments
 * and project key, and has getIssueJSONObject build each entry, dropping issues without a usable
 * position when positions are requested. Because configuration is captured at construction, later
 * setting changes need a new instance.
 */
package no.belmetix.jira.plugins.mapit;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.jira.jql.query.LuceneQueryBuilder;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.query.QueryCreationContextImpl;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.query.Query;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class MapItIssueQuery {

	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(MapItIssueQuery.class);

	/**
	 * JSON keys and index field names; "type" is the index field read for the issue type, but it
	 * is written out under "issuetype".
	 */
	public static final String STRING_KEY = "key";
	public static final String STRING_SUMMARY = "summary";
	public static final String STRING_STATUS = "status";
	public static final String STRING_PRIORITY = "priority";
	public static final String STRING_ISSUETYPE = "issuetype";
	public static final String STRING_FIELDS = "fields";
	public static final String STRING_ID = "id";
	public static final String STRING_TYPE = "type";
	public static final String STRING_PROJECT = "project";
 
	private IssueManager issueManager;
	private ApplicationProperties applicationProperties;
	private SearchProviderFactory searchProviderFactory;
	private PermissionManager permissionManager;

	/**
	 * In the mode not chosen by the constructor, the unused field keeps this literal value; it is
	 * never read, because every use is gated on isMapModeLatLong.
	 */
	private String latCustomField = "latCustomField";
	private String lonCustomField = "lonCustomField";
	private String utmCustomField = "utmCustomField";

	private boolean isMapModeLatLong;
	
	boolean enablePermissions;
	
	public MapItIssueQuery(ApplicationProperties applicationProperties, IssueManager issueManager, SearchProviderFactory searchProviderFactory, PermissionManager permissionManager) {
		this.issueManager = issueManager;
		this.applicationProperties = applicationProperties;

		// Must run after applicationProperties is assigned: earlier, getString would throw, the
		// exception would be swallowed, and the mode would silently fall back to lat-long.
		isMapModeLatLong = isMapModeLatLong();
		
		if(isMapModeLatLong){
			latCustomField = applicationProperties.getString(Constants.PARAM_CONFIG_CUSTOMFIELD_LATITUDE_COORDINATE);
			lonCustomField = applicationProperties.getString(Constants.PARAM_CONFIG_CUSTOMFIELD_LONGITUDE_COORDINATE);
		}else{
			utmCustomField = applicationProperties.getString(Constants.PARAM_CONFIG_CUSTOMFIELD_UTM);
		}
		
		this.searchProviderFactory = searchProviderFactory;
		this.permissionManager = permissionManager;		
		// Only the exact string "true" enables the check; null or "TRUE" leaves it off.
		this.enablePermissions = "true".equals(applicationProperties.getString(Constants.PARAM_CONFIG_ENABLE_PERMISSIONS));

	}

	/**
	 * projectKeys must be non-null, since it is queried for every permitted hit; issues are
	 * returned in hit order.
	 */
	public JSONArray queryIssues(ApplicationUser user, Query query, Set<String> projectKeys, boolean withAttachmentsOnly, boolean includeSummaryField, boolean includePositionalData) throws Exception {
		long startTime = System.currentTimeMillis();

		org.apache.lucene.search.IndexSearcher issueSearcher = searchProviderFactory.getSearcher("issues").get();

		//-- lucene index search, get all matching results
		org.apache.lucene.search.Query finalQuery = buildLuceneQuery(query, null, user, false);
		// A null andQuery and overrideSecurity=false make the query creation context apply the
		// given user's view when the JQL is converted.
		log("final query " + finalQuery.toString());
		
		// At most 3,000,000 score docs are collected; since the load cap below is far smaller,
		// hits[i] stays in range.
		TopDocs results = issueSearcher.search(finalQuery, 3000000);
		ScoreDoc[] hits = results.scoreDocs;

		log("#hits: " + results.totalHits);

		long queryEndTime = System.currentTimeMillis();
		log("Query time: " + (queryEndTime - startTime) / 1000.0 + " sec");

		JSONArray issues = new JSONArray();

		Set<String> fieldsToLoad = getFieldsToLoad(includeSummaryField);
		
		// Loads min(cap, totalHits) documents: 120 hits load 120, 75000 hits load 50000.
		int numberOfIssueToLoad = Math.min(Constants.MAX_NUMBER_OF_LOADED_ISSUES, Float.valueOf(results.totalHits).intValue());
			log("#numberOfIssueToLoad: " + results.totalHits);

		for (int i = 0; i < numberOfIssueToLoad; i++) {
			Document doc = issueSearcher.doc(hits[i].doc, fieldsToLoad);
			String key = doc.get(STRING_KEY);

			// When permissions are disabled, the short-circuit skips both the issue lookup and the
			// permission call.
			if (!enablePermissions || permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issueManager.getIssueByCurrentKey(key), user)) {
				if (withAttachmentsOnly) {
					// removeIf is used for its return value: true when at least one attachment's
					// MIME type starts with "image", e.g. "image/png".
					boolean hasIssueImagesAttachments = issueManager.getIssueObject(key).getAttachments().removeIf(attachment -> attachment.getMimetype().indexOf("image") == 0);
					if (!hasIssueImagesAttachments) continue;
				}
				
				// The project key is the text before the first hyphen, "ABC-123" giving "ABC"; a
				// key without a hyphen makes substring throw, ending the whole query.
				String projectKey = key.substring(0, key.indexOf("-"));
				if (projectKeys.contains(projectKey)) {
					JSONObject issue = getIssueJSONObject(doc, key, includeSummaryField, includePositionalData);
					// Null means the issue has no usable position and is left off the map.
					if (issue != null) {
						issues.put(issue);
					}
				} else {
					log("User dont have permission to see issue: " + key);
				}
			}
		}

		long queryIssuesFinishTime = System.currentTimeMillis();
		log("Time to prepare response: " + (queryIssuesFinishTime - queryEndTime) / 1000.0 + " sec");

		return issues;

	}

	private static void log(String txt) {
		if (log.isDebugEnabled()) log.debug(txt);
	}

	/**
	 * Builds {key, fields:{position fields, status:{id}, priority:{id}, issuetype}, summary?}, or
	 * returns null to drop the issue.
	 */
	private JSONObject getIssueJSONObject(Document doc, String key, boolean includeSummaryField, boolean includeFieldsWithPosition) throws JSONException {
		JSONObject issue = new JSONObject();
		issue.put(STRING_KEY, key);

		JSONObject fields = new JSONObject();

		String strLat = null;
		String strLon = null;
		String strUtm = null;
		if(includeFieldsWithPosition){

			if(isMapModeLatLong){
				strLat = doc.get(latCustomField);
				strLon = doc.get(lonCustomField);

				if (strLat != null) {
					// Accepts decimal commas: "68,80" becomes "68.80" before parsing.
					strLat = strLat.replace(",", ".");
				}
	
				if (strLon != null) {
					strLon = strLon.replace(",", ".");
				}
				
				try {
					// A missing coordinate makes parseDouble throw and drops the issue; so does
					// unparseable text. Only both values at 0 drop it: lat 0 with lon 5 is kept.
					double lat = Double.parseDouble(strLat);
					double lon = Double.parseDouble(strLon);
	
					if (lat == 0 && lon == 0) return null;
				} catch (Exception skip) {
					return null; //no lat lng position
				}
			}else{
				strUtm = doc.get(utmCustomField);
				// UTM is only checked for presence, not parsed.
				if (strUtm == null) return null;
			}

			if (isMapModeLatLong) {
				// The normalised strings, with dots, are stored under the configured field names.
				fields.put(latCustomField, strLat);
				fields.put(lonCustomField, strLon);
			}else{
				fields.put(utmCustomField, strUtm);
			}
		}

		JSONObject status = new JSONObject();
		status.put(STRING_ID, doc.get(STRING_STATUS));
		fields.put(STRING_STATUS, status);
		
		JSONObject priority = new JSONObject();
		priority.put(STRING_ID, doc.get(STRING_PRIORITY));
		fields.put(STRING_PRIORITY, priority);
		
		// fields is attached before issuetype is added; as the same object is held by reference,
		// the later put still appears in the output.
		issue.put(STRING_FIELDS, fields);

		//issue type is added for all issues
		fields.put(STRING_ISSUETYPE, doc.get(STRING_TYPE));
		
		// Summary goes at the top level of the issue, not inside fields.
		if (includeSummaryField) issue.put(STRING_SUMMARY, doc.get(STRING_SUMMARY)); 

		return issue;

	}

	/**
	 * Position fields are loaded even when positions are not requested, because the set depends
	 * only on the map mode and the summary flag.
	 */
	private Set<String> getFieldsToLoad(boolean includeSummaryField) {
		Set<String> fieldsToLoad = new HashSet<>();

		if (isMapModeLatLong) {
			fieldsToLoad.add(latCustomField);
			fieldsToLoad.add(lonCustomField);
		} else {
			fieldsToLoad.add(utmCustomField);
		}

		fieldsToLoad.add(STRING_KEY);
		fieldsToLoad.add(STRING_STATUS);
		fieldsToLoad.add(STRING_PRIORITY);
		fieldsToLoad.add(STRING_TYPE);
		fieldsToLoad.add(STRING_PROJECT);

		if (includeSummaryField) fieldsToLoad.add(STRING_SUMMARY);

		return fieldsToLoad;
	}
	
	/**
	 * Outcomes: a where clause that converts gives its query, ANDed with andQuery when one is
	 * given; no where clause, or a null conversion, gives andQuery; if that is null,
	 * MatchAllDocsQuery. So JQL with no condition, as queryIssues calls it, matches every indexed
	 * issue, which is then capped at 50000.
	 */
	private org.apache.lucene.search.Query buildLuceneQuery(Query searchQuery, org.apache.lucene.search.Query andQuery, ApplicationUser searchUser, boolean overrideSecurity) throws SearchException {
        String jqlSearchQuery = searchQuery.toString();
        org.apache.lucene.search.Query query;
        org.apache.lucene.search.Query updatedQuery;
        if (searchQuery.getWhereClause() != null)
        {
            QueryCreationContext context = new QueryCreationContextImpl(searchUser, overrideSecurity);
            LuceneQueryBuilder luceneQueryBuilder = ComponentAccessor.getComponentOfType(LuceneQueryBuilder.class);
            query = luceneQueryBuilder.createLuceneQuery(context, searchQuery.getWhereClause());
            if (query != null)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("JQL query: " + jqlSearchQuery);
                }
                if (andQuery != null)
                {
                    // Both clauses are MUST, so a document must match the extra query and the JQL.
                    updatedQuery = (new org.apache.lucene.search.BooleanQuery.Builder()).add(andQuery, BooleanClause.Occur.MUST).add(query, BooleanClause.Occur.MUST).build();
                } else
                {
                    updatedQuery = query;
                }
            } else if (log.isDebugEnabled())
            {
                // This branch and the next both fall back to andQuery; they differ only in the
                // debug message.
                log.debug("Got a null query from the JQL Query.");
                updatedQuery = andQuery;
            } else
            {
                updatedQuery = andQuery;
            }
        } else
        {
            updatedQuery = andQuery;
        }
        if (updatedQuery == null){
        	updatedQuery = new MatchAllDocsQuery();
        }
        if (log.isDebugEnabled())
        {
            log.debug("JQL lucene query: " + updatedQuery);
        }
        return updatedQuery;
    }

	/**
	 * Any failure to read the property counts as lat-long, as does any value other than exactly
	 * "utm".
	 */
	private boolean isMapModeLatLong() {
		try {
			if(Constants.MAP_MODE_UTM.equals(applicationProperties.getString(Constants.PARAM_CONFIG_MAP_MODE))){
				return false;
			}
			
		} catch (Exception skip) {
		}
		return true;
		
	}

}
