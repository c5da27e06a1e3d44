package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Stand-in for Jira's JQL clause builder (not served here): it writes the JQL text of the calls made. */
public class JqlClauseBuilder {
    private final StringBuilder jql;
    private String field;

    JqlClauseBuilder(String start) {
        jql = new StringBuilder(start);
    }

    private JqlClauseBuilder append(String text) {
        jql.append(text);
        return this;
    }

    private static String quote(Object value) {
        return "\"" + String.valueOf(value).replace("\"", "\\\"") + "\"";
    }

    private JqlClauseBuilder list(String operator, Object[] values) {
        return append(field + " " + operator + " (" + Arrays.stream(values).map(JqlClauseBuilder::quote)
                .collect(Collectors.joining(", ")) + ")");
    }

    public JqlClauseBuilder attachmentsExists(boolean exists) {
        return append(exists ? "attachments is not EMPTY" : "attachments is EMPTY");
    }

    public JqlClauseBuilder project(String projectKey) {
        return append("project = " + quote(projectKey));
    }

    /**
     * Jira returns a separate condition builder here; this stub only records the field that later
     * in and notIn calls use.
     */
    public JqlClauseBuilder status() {
        field = "status";
        return this;
    }

    public JqlClauseBuilder component() {
        field = "component";
        return this;
    }

    public JqlClauseBuilder componentIsEmpty() {
        return append("component is EMPTY");
    }

    public JqlClauseBuilder in(Object... values) {
        return list("in", values);
    }

    public JqlClauseBuilder notIn(Object... values) {
        return list("not in", values);
    }

    public JqlClauseBuilder and() {
        return append(" AND ");
    }

    public JqlClauseBuilder or() {
        return append(" OR ");
    }

    public JqlClauseBuilder sub() {
        return append("(");
    }

    public JqlClauseBuilder endsub() {
        return append(")");
    }

    public JqlClauseBuilder addClause(Clause clause) {
        return append("(" + clause + ")");
    }

    /**
     * Unlike Jira's clause tree, this only wraps the JQL text written so far.
     */
    public Clause buildClause() {
        return new Clause(jql.toString());
    }

    public Query buildQuery() {
        return new Query(jql.toString());
    }
}
