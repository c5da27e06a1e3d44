package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;

/** Stand-in for Jira's filter service (not served here): a saved filter by id. */
public class SearchRequestService {
    private final SearchRequestManager manager;

    public SearchRequestService(SearchRequestManager manager) {
        this.manager = manager;
    }

    public SearchRequest getFilter(JiraServiceContext context, Long id) {
        return manager.getSearchRequestById(id);
    }
}
