package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Jira's service call context (not served here): who calls. */
public interface JiraServiceContext {
    ApplicationUser getLoggedInApplicationUser();
}
