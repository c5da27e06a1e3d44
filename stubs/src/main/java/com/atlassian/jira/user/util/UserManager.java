package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

/** Stand-in for Jira's user manager (not served here): users by name. */
public class UserManager {
    private final Map<String, ApplicationUser> users;

    public UserManager(Map<String, ApplicationUser> users) {
        this.users = users;
    }

    public ApplicationUser getUserByName(String name) {
        return name == null ? null : users.get(name);
    }
}
