package com.atlassian.query;

import com.atlassian.query.clause.Clause;

/** Stand-in for Jira's query (not served here): JQL text with its where clause. */
public class Query {
    private final String jql;

    public Query(String jql) {
        this.jql = jql == null ? "" : jql.trim();
    }

    /** null for an empty query: all issues. */
    public Clause getWhereClause() {
        return jql.isEmpty() ? null : new Clause(jql);
    }

    public String getQueryString() {
        return jql;
    }

    @Override
    public String toString() {
        return jql;
    }
}
