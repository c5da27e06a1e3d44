/*
 * parseQuery wraps the text in a Query without checking it, and search ignores the pager and
 * returns every hit the user may browse, unlike Jira, which reports JQL errors and returns only
 * the requested page.
 */
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.query.LuceneQueryBuilder;
import com.atlassian.jira.jql.query.QueryCreationContextImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ScoreDoc;

/** Stand-in for Jira's search service (not served here): JQL over the host's issue index. */
public class SearchService {
    private final SearchProviderFactory searchProviderFactory;
    private final LuceneQueryBuilder luceneQueryBuilder;
    private final IssueManager issueManager;

    public SearchService(SearchProviderFactory searchProviderFactory, LuceneQueryBuilder luceneQueryBuilder,
                         IssueManager issueManager) {
        this.searchProviderFactory = searchProviderFactory;
        this.luceneQueryBuilder = luceneQueryBuilder;
        this.issueManager = issueManager;
    }

    public ParseResult parseQuery(ApplicationUser user, String jql) {
        return new ParseResult(new Query(jql));
    }

    public SearchResults search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException {
        try {
            IndexSearcher searcher = searchProviderFactory.getSearcher(SearchProviderFactory.ISSUE_INDEX);
            org.apache.lucene.search.Query lucene = query.getWhereClause() == null ? new MatchAllDocsQuery()
                    : luceneQueryBuilder.createLuceneQuery(new QueryCreationContextImpl(user, false), query.getWhereClause());
            List<Issue> issues = new ArrayList<>();
            for (ScoreDoc hit : searcher.search(lucene, Math.max(1, searcher.getIndexReader().maxDoc())).scoreDocs) {
                MutableIssue issue = issueManager.getIssueObject(searcher.doc(hit.doc).get("key"));
                if (issue != null && issue.getProjectObject().canBrowse(user)) {
                    issues.add(issue);
                }
            }
            return new SearchResults(issues);
        } catch (Exception e) {
            throw new SearchException(e);
        }
    }

    public static class ParseResult {
        private final Query query;

        ParseResult(Query query) {
            this.query = query;
        }

        public Query getQuery() {
            return query;
        }
    }
}
