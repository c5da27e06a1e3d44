/*
 * Answers a map search: the query text and a centre point arrive as request parameters, and
 * project keys named in the text narrow the search to those projects, or else every project the
 * current user can see is searched. The constructor loads the searchable index fields from an
 * application property or a bundled JSON file into projectSearchFields, which searchProject later
 * reads. Each project is queried through the Lucene issue index, and the hits from all projects
 * are ranked by distance from the centre weighted by relevance. The result is written as one JSON
 * object.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;

public class SearchHandler extends GenericRequestHandler {
	
	private Logger log = Logger.getLogger(SearchHandler.class);

	private ApplicationProperties applicationProperties;
        /**
         * Index field names that hold each issue's latitude and longitude; the constructor
         * replaces these defaults with values from application properties.
         */
        private String latCustomField = "latCustomField";
        private String lonCustomField = "lonCustomField";
        private String customerSearchConfig = "";
	private JSONArray config;
	/**
	 * Filled by loadConfigFile from the first config entry, keyed by its upper-cased project name;
	 * searchProject reads it under the key DEFAULT.
	 */
	private Map<String, String[]> projectSearchFields;
	private User currentUser;
	ProjectService projectService;

	public SearchHandler(ApplicationProperties applicationProperties,
                ServletContext context, User currentUser, ProjectService projectService) throws Exception {
        
		this.applicationProperties = applicationProperties;
                this.currentUser = currentUser;
		this.projectService = projectService;
                // Neither property value is checked here; the names are used as they are when
                // coordinates are read from each hit document.
                this.latCustomField = applicationProperties.getString("paramConfigCustomfieldLatitudeCoordinate");
                this.lonCustomField = applicationProperties.getString("paramConfigCustomfieldLongitudeCoordinate");
                this.customerSearchConfig = applicationProperties.getText("paramConfigDefaultSearchConfig");
		// A missing or empty stored config falls back to search-config.json from the servlet
		// context; otherwise the stored text is parsed as the JSON array.
		if (this.customerSearchConfig == null || this.customerSearchConfig.length() == 0) {
			this.loadConfigFile(context, true);
		} else {
			this.loadConfigFile(context,false);
		}
	}

	/**
	 * Any failure, such as a missing resource, malformed JSON or an absent fields array, is logged
	 * and swallowed, which leaves config or projectSearchFields unset.
	 */
	private void loadConfigFile(final ServletContext context, boolean useFile) {
		try {
			StringBuffer json = new StringBuffer();
			if (useFile) {
				final BufferedReader reader = new BufferedReader(
						new InputStreamReader(context.getResourceAsStream("search-config.json")));
				String line = null;
				while ((line = reader.readLine()) != null) {
					json.append(line).append("\r\n");
				}
				reader.close();
				
				this.config = new JSONArray(json.toString());
			} else {
				this.config = new JSONArray(this.customerSearchConfig);
			}
			this.projectSearchFields = new HashMap<String, String[]>();
			
			// Only the first object is used; for example
			// [{"project":"default","fields":[{"id":"summary"},{"id":"description"}]}] yields the
			// entry DEFAULT with the fields summary and description.
			JSONObject obj = this.config.getJSONObject(0);
			JSONArray fields = obj.getJSONArray("fields");
			String[] searchFields = new String[fields.length()];
			for (int f = 0; f < fields.length(); f++) {
				this.logToDebug("fields.getJSONObject(f).getString(id): " + fields.getJSONObject(f).getString("id"));
				searchFields[f] = fields.getJSONObject(f).getString("id");
			}
			this.logToDebug("legger til i projectSearchFields: " + obj.getString("project").toUpperCase() + " felter: " + searchFields);
			this.projectSearchFields.put(obj.getString("project").toUpperCase(), searchFields);
			
			this.logToDebug("loadConfigFile config.toString(): " + this.config.toString());
		} catch (Exception ex) {
			this.log.error("loadConfigFile -> Error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Set before delegating, so the header is present even when the search answers "{}" after
		// an error.
		response.addHeader("Content-Type", "application/json");
		
		return this.handleSearchRequest(request, response);
	}

	private boolean handleSearchRequest(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException {

		// The cap applies to each project search on its own, so the merged list can hold up to
		// maxResults issues per searched project.
		final int maxResults = 1000;

		// A missing or non-numeric lat or lon makes parseDouble throw here, before anything is
		// written, and the exception is not caught in this method.
		final double centerLat = Double.parseDouble(request.getParameter("lat"));
		final double centerLon = Double.parseDouble(request.getParameter("lon"));

		final String searchString = request.getParameter("q");

		// check users project list/privilege
		Set<String> projectKeys = new HashSet<String>();
		// The current user is resolved again by name through the user manager; the keys of the
		// projects they can see bound both keyword detection and the default search scope.
		ServiceOutcome<List<Project>> allProjects = projectService.getAllProjects(ComponentAccessor.getUserManager().getUserByName(this.currentUser.getName()));
		for (Project pr : allProjects.getReturnedValue()) {
			projectKeys.add(pr.getKey());
		}
		
		List<IssueContainer> sortedIssues = new ArrayList<IssueContainer>();
		String theActualSearchString = searchString.trim();
                // A query with spaces becomes one quoted phrase, e.g. water leak becomes "water
                // leak", so the query parser matches the words as a phrase rather than separately.
                if(searchString.contains(" ")) {
                    theActualSearchString = "\"" + searchString.trim() + "\"";
                }
		Set<String> projectsToSearch = getProjectsToSearch(searchString, projectKeys);

		// When the text names none of the visible projects, all of them are searched.
		if (projectsToSearch.size() > 0) {
			sortedIssues = search(projectsToSearch, theActualSearchString, centerLat, centerLon, maxResults);
		} else {
                        sortedIssues = search(projectKeys, theActualSearchString, centerLat, centerLon, maxResults);
		}

		try {

			final JSONArray issues = new JSONArray();

			// The order from search is kept, so the JSON array lists the best-ranked issue first.
			for (final IssueContainer ic : sortedIssues) {
				issues.put(ic.issue);
			}

			final JSONObject resp = new JSONObject();
			resp.put("total", issues.length());
			resp.put("issues", issues);

			final PrintWriter out = response.getWriter();

			out.println(resp.toString());

			out.close();
			return true;
		} catch (Exception ex) {
			this.log.error(ex.getMessage(), ex);
			// On failure the answer is an empty JSON object and false is returned.
			response.getOutputStream().println("{}");
		}

		return false;
	}

        /**
         * Splits on single spaces and upper-cases each word before matching, so proj and PROJ both
         * select project PROJ; words that are not visible keys are ignored, and an empty query
         * yields an empty set.
         */
        private Set<String> getProjectsToSearch(String searchString, Set<String> projectKeys) {
		Set<String> projects = new HashSet<>();
		
		String buf[] = searchString.split(" ");
		if (buf != null && buf.length > 0) {
			for (int i = 0; i < buf.length; i++) {
				if (projectKeys.contains(buf[i].toUpperCase())) {
					projects.add(buf[i].toUpperCase());
				}
			}
		}
		return projects;
	}

	/**
	 * Strips the project keys from the query, then gathers the hits of each project and sorts them
	 * all together, ascending by score.
	 */
	private List<IssueContainer> search(final Set<String> projectKeys, String searchString, final double centerLat, final double centerLon,
			final int maxResults) {
            
            this.logToDebug("Searchstring: " + searchString);
            // Each key and the spaces after it are removed, then a space left before a closing
            // quote is dropped: with key PROJ, the quoted text "water leak PROJ" becomes "water
            // leak " and then "water leak".
            for (String key : projectKeys) {
                // the key is a word of its own, in any case, anywhere in the (quoted) search string
                searchString = searchString.replaceAll("(?i)(?<![^\\s\"])" + key + "(?![^\\s\"])\\s*", "").replaceAll("\\s+\"$", "\"").trim();
            }
		this.logToDebug("Searchstring after replace: " + searchString + " Centerlat: " + centerLat + " Centerlon: "
				+ centerLon + " MaxResults: " + maxResults);

		List<IssueContainer> sortedIssues = new ArrayList<IssueContainer>();

		for (String projectKey : projectKeys) {
			sortedIssues.addAll(searchProject(projectKey, searchString, centerLat, centerLon, maxResults));
		}
		
		// Lower scores sort first; issues without coordinates carry the 1,000,000 m default
		// distance and so tend to sort after located ones.
		Collections.sort(sortedIssues, new Comparator<IssueContainer>() {

			public int compare(final IssueContainer o1, final IssueContainer o2) {
				return Double.compare(o1.score, o2.score);
			}
		});
		
		return sortedIssues;
	}

	
	private Collection<IssueContainer> searchProject(final String project, final String searchString, final double centerLat,
			final double centerLon, final int maxResults) {

		// The issue index searcher is fetched for every project searched, and every project uses
		// the field list stored under DEFAULT.
		SearchProviderFactory searchProviderFactory = ComponentAccessor
				.getComponentOfType(SearchProviderFactory.class);
		IndexSearcher issueSearcher = searchProviderFactory.getSearcher("issues");

		Map<String, SearchHandler.IssueContainer> results = searchProject(issueSearcher, project, this.projectSearchFields.get("DEFAULT"), searchString, centerLat, centerLon,
				maxResults);

		// The map is keyed by issue key, so an issue that appears in several hits is returned
		// once.
		return results.values();
	}

	/**
	 * Both the field query and the project query must match. When the parsed query finds nothing,
	 * a second query is built term by term; each hit then becomes JSON with its coordinates and a
	 * ranking score.
	 */
	private Map<String, IssueContainer> searchProject(final IndexSearcher searcher, final String project, String[] searchFields,
			String searchString, final double centerLat, final double centerLon, final int maxResults) {


		final Map<String, IssueContainer> issues = new HashMap<String, IssueContainer>();

                this.logToDebug("searchstring = " + searchString + " searchFields = " + (searchFields==null?"searchfields is null":searchFields.toString()) + " ProjectToSearch: " + project);
                
		if (this.log.isDebugEnabled() && searchFields!=null && searchFields.length > 0) {
			this.logToDebug("SearchFields that is sent to lucine:");
			for (int i = 0; i < searchFields.length; i++) {
				this.logToDebug("searchFields: " + searchFields[i]);
			}
		}
                
		try {

			// The analyzer tokenises the text for every configured field; a parse error such as an
			// unbalanced quote jumps to the outer catch, and the project then contributes no
			// issues.
			Query queryForFields = new MultiFieldQueryParser(searchFields, new StandardAnalyzer()).parse(searchString);
			// Limits hits to documents whose projkey field matches this project.
			Query queryForProject = new QueryParser("projkey", new StandardAnalyzer()).parse(project);
				
                        BooleanQuery bq = new BooleanQuery.Builder()
                                .add(queryForFields, BooleanClause.Occur.MUST)
                                .add(queryForProject, BooleanClause.Occur.MUST)
                                .build();

			// full text search
			TopDocs results = searcher.search(bq, maxResults);
			ScoreDoc[] hits = results.scoreDocs;

			this.logToDebug("QueryParser hits.length = " + hits.length);
			if (hits.length == 0) {
                            
				// fall back to term/wildcard search: every term must match at least one field
                                this.logToDebug("Using WildcardQuery or TermQuery for " + searchString);
                                BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
                                booleanQueryBuilder.add(queryForProject, BooleanClause.Occur.MUST);

                                String[] termbuf = searchString.trim().split(" ");
                                for (int i=0; i<termbuf.length; i++) {
                                    // Quotes are stripped because these terms are not analyzed:
                                    // they match only the exact indexed form, including case.
                                    String t = termbuf[i].replaceAll("\"", "");
                                    BooleanQuery.Builder booleanSubQueryBuilder = new BooleanQuery.Builder();
                                    for (int j = 0; j<searchFields.length; j++) {
                                    
                                        // A term with ? or * becomes a wildcard query, e.g. leak*
                                        // matches leaks and leakage; any other term becomes an
                                        // exact term query.
                                        if (t.contains("?") || t.contains("*")) {
                                            this.logToDebug("Using WildcardQuery with fields: " + searchFields[j] + " Term: " + t);
                                            WildcardQuery tq = new WildcardQuery(new Term(searchFields[j], t));
                                            booleanSubQueryBuilder.add(tq, BooleanClause.Occur.SHOULD);
                                        } else {
                                            this.logToDebug("Using TermQuery with fields: " + searchFields[j] + " Term: " + t);
                                            TermQuery tq = new TermQuery(new Term(searchFields[j], t));
                                            booleanSubQueryBuilder.add(tq, BooleanClause.Occur.SHOULD);
                                        }
                                    }
                                    booleanQueryBuilder.add(booleanSubQueryBuilder.build(), BooleanClause.Occur.MUST);
                                }
				results = searcher.search(booleanQueryBuilder.build(), maxResults);
				hits = results.scoreDocs;
			}

			this.logToDebug("hits = " + hits.length);

			// The search was already capped at maxResults, so len equals hits.length.
			final int len = Math.min(maxResults, hits.length);
			for (int i = 0; i < len; i++) {
				Document doc = searcher.doc(hits[i].doc);

				try {
					JSONObject issue = new JSONObject();
					issue.put("key", doc.get("key"));
					issue.put("project", doc.get("projkey"));

					// Every configured field appears in the JSON, as an empty string when the
					// document lacks it, so clients always get the same set of keys.
					for (int j = 0; j < searchFields.length; j++) {
						String fld = doc.get(searchFields[j]);
						if (fld == null) {
							fld = "";
						}

						issue.put(searchFields[j], fld);
					}

					// calculate issue.distance
					double w = 1000000;

					try {
                                            String strLat = doc.get(this.latCustomField);
                                            String strLon = doc.get(this.lonCustomField);
                                            // Decimal commas become points, e.g. 59,91 becomes
                                            // 59.91, so parseDouble accepts values stored with a
                                            // comma.
                                            if (strLat!=null && strLat.indexOf(',')!=-1) {
                                                strLat = strLat.replace(",", ".");
                                            }
                                            if (strLon!=null && strLon.indexOf(',')!=-1) {
                                                strLon = strLon.replace(",", ".");
                                            }
                                        
						// A missing coordinate reaches parseDouble as null and throws; the catch
						// below then keeps w at its default and leaves lat and lon out of the
						// JSON.
						double lat = Double.parseDouble(strLat);
						double lon = Double.parseDouble(strLon);

						w = this.distanceBetween(centerLat, centerLon, lat, lon);

						issue.put("lat", lat);
						issue.put("lon", lon);
					} catch (Exception ex) {
						// ignore, use default values
					}

					this.logToDebug("Search handler is adding issue to list: " + issue.toString());
					// The score scales the distance by the top relevance over this hit's
					// relevance: with w = 2000 m, a max score of 4 and a hit score of 2, the score
					// is 2000 × 4 / 2 = 4000, so a hit half as relevant counts as twice as far
					// away.
					issues.put(doc.get("key"), new IssueContainer(issue, w * results.getMaxScore() / hits[i].score));
				} catch (Exception ex) {
					// A hit whose JSON cannot be built is skipped, and the remaining hits are
					// still processed.
					this.logToDebug("Skip " + doc.get("key"));
				}
			}

		} catch (Exception ex) {
			this.log.error("searchProject -> Error: " + ex.getMessage(), ex);
		}

		return issues;
	}

	/**
	 * Great-circle distance in meters (haversine formula).
	 * @param latitudeFrom
	 * @param longitudeFrom
	 * @param latitudeTo
	 * @param longitudeTo
	 * @return distance in meters
	 */
	private double distanceBetween(final double latitudeFrom, final double longitudeFrom, final double latitudeTo,
			final double longitudeTo) {

		// The radius is in meters, and M_RAD converts degrees to radians.
		double EARTH_RADIUS = 6367250;
		double M_RAD = 0.017453292519943295;

		double lat1 = latitudeFrom * M_RAD;
		double lat2 = latitudeTo * M_RAD;
		double lon1 = longitudeFrom * M_RAD;
		double lon2 = longitudeTo * M_RAD;

		double dlon = lon2 - lon1;
		double dlat = lat2 - lat1;

		double Sin1 = Math.sin(dlat * 0.5);
		double Sin2 = Math.sin(dlon * 0.5);

		double a = Sin1 * Sin1 + Math.cos(lat1) * Math.cos(lat2) * Sin2 * Sin2;

		// Clamping at 1 keeps asin defined when rounding pushes the root just above 1. Example:
		// one degree of latitude at the same longitude gives a ≈ 7.6e-5 and a distance of about
		// 111,130 m.
		return EARTH_RADIUS * 2.0 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/**
	 * Pairs an issue's JSON with its ranking score; a lower score sorts earlier.
	 */
	private class IssueContainer {

		JSONObject issue;
		double score;

		public IssueContainer(final JSONObject issue, final double score) {
			this.issue = issue;
			this.score = score;
		}
	}
        
        /**
         * Skips the debug call when debug logging is off.
         */
        private void logToDebug(String messageToLog) {
            if (this.log.isDebugEnabled()) {
                this.log.debug(messageToLog);
            }
        }
}
