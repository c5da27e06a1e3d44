package com.atlassian.query;

import com.atlassian.query.clause.Clause;

/** Stand-in for Jira's query (not served here): JQL text with its where clause. */
public class Query {
    private final String jql;

    public Query(String jql) {
        this.jql = jql == null ? "" : jql.trim();
    }

    /** The JQL without its ORDER BY part; null when nothing is left: all issues. */
    public Clause getWhereClause() {
        String where = jql.replaceFirst("(?is)^(.*?)\\s*\\border\\s+by\\b.*$", "$1");
        return where.isEmpty() ? null : new Clause(where);
    }

    public String getQueryString() {
        return jql;
    }

    @Override
    public String toString() {
        return jql;
    }
}
