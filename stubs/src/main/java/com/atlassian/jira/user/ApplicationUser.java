package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

import java.util.Set;

/** Stand-in for Jira's user (not served here): name, display name, password and groups. */
public class ApplicationUser implements User {
    private final String name;
    private final String displayName;
    private final String password;
    private final Set<String> groups;

    public ApplicationUser(String name, String displayName, String password, Set<String> groups) {
        this.name = name;
        this.displayName = displayName;
        this.password = password;
        this.groups = groups;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public User getDirectoryUser() {
        return this;
    }

    /**
     * Jira's ApplicationUser has neither a password check nor a group list; this stub keeps both
     * on the user.
     */
    public boolean checkPassword(String candidate) {
        return password != null && password.equals(candidate);
    }

    public Set<String> getGroups() {
        return groups;
    }
}
