package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Jira's query context (not served here). */
public class QueryCreationContextImpl implements QueryCreationContext {
    private final ApplicationUser user;

    /**
     * Unlike Jira, this drops overrideSecurity instead of keeping it.
     */
    public QueryCreationContextImpl(ApplicationUser user, boolean overrideSecurity) {
        this.user = user;
    }

    public ApplicationUser getApplicationUser() {
        return user;
    }
}
