package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

/** Stand-in for Jira's saved filter (not served here): owner, query and whether others may see it. */
public class SearchRequest {
    private final String owner;
    private final Query query;
    private final boolean shared;

    public SearchRequest(String owner, Query query, boolean shared) {
        this.owner = owner;
        this.query = query;
        this.shared = shared;
    }

    public String getOwner() {
        return owner;
    }

    public Query getQuery() {
        return query;
    }

    public boolean isShared() {
        return shared;
    }
}
