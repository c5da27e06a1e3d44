package com.atlassian.jira.issue.search;

import java.util.Map;

/** Stand-in for Jira's saved filter store (not served here): the data file's filters by id. */
public class SearchRequestManager {
    private final Map<Long, SearchRequest> filters;

    public SearchRequestManager(Map<Long, SearchRequest> filters) {
        this.filters = filters;
    }

    public SearchRequest getSearchRequestById(Long id) {
        return filters.get(id);
    }
}
