package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Jira's query context (not served here): who searches. */
public interface QueryCreationContext {
    ApplicationUser getApplicationUser();
}
