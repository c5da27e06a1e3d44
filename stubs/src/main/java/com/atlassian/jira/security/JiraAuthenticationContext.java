package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Jira's authentication context (not served here): the logged-in user of the request thread. */
public class JiraAuthenticationContext {
    private final ThreadLocal<ApplicationUser> user = new ThreadLocal<>();

    public ApplicationUser getUser() {
        return user.get();
    }

    public ApplicationUser getLoggedInUser() {
        return user.get();
    }

    public void setLoggedInUser(ApplicationUser loggedIn) {
        user.set(loggedIn);
    }
}
