package com.atlassian.jira.jql.builder;

import com.atlassian.query.clause.Clause;

/** Stand-in for Jira's JQL builder entry point (not served here). */
public class JqlQueryBuilder {
    public static JqlClauseBuilder newClauseBuilder() {
        return new JqlClauseBuilder("");
    }

    public static JqlClauseBuilder newClauseBuilder(Clause clause) {
        return new JqlClauseBuilder(clause == null ? "" : "(" + clause + ")");
    }
}
