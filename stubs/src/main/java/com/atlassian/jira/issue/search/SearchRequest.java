package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

/** Stand-in for Jira's saved filter (not served here): owner and query. */
public class SearchRequest {
    private final String owner;
    private final Query query;

    public SearchRequest(String owner, Query query) {
        this.owner = owner;
        this.query = query;
    }

    public String getOwner() {
        return owner;
    }

    public Query getQuery() {
        return query;
    }
}
