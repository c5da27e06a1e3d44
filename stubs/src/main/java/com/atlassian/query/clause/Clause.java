package com.atlassian.query.clause;

/** Stand-in for Jira's JQL clause (not served here): the clause's JQL text. */
public class Clause {
    private final String jql;

    public Clause(String jql) {
        this.jql = jql;
    }

    @Override
    public String toString() {
        return jql;
    }
}
