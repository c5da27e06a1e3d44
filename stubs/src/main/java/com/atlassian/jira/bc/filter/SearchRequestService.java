package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Jira's filter service (not served here): a saved filter by id, if it is shared or the caller owns it. */
public class SearchRequestService {
    private final SearchRequestManager manager;

    public SearchRequestService(SearchRequestManager manager) {
        this.manager = manager;
    }

    public SearchRequest getFilter(JiraServiceContext context, Long id) {
        SearchRequest filter = manager.getSearchRequestById(id);
        ApplicationUser user = context.getLoggedInApplicationUser();
        return filter != null && (filter.isShared() || user != null && user.getName().equals(filter.getOwner())) ? filter : null;
    }
}
