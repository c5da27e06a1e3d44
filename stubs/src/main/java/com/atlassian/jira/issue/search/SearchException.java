package com.atlassian.jira.issue.search;

/** Stand-in for Jira's search exception (not served here). */
public class SearchException extends Exception {
    public SearchException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
