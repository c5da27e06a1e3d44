package com.atlassian.jira.security.groups;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collection;
import java.util.Collections;

/** Stand-in for Jira's group manager (not served here): a user's groups from the data file. */
public class GroupManager {
    private final UserManager userManager;

    public GroupManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public Collection<String> getGroupNamesForUser(String userName) {
        ApplicationUser user = userManager.getUserByName(userName);
        return user == null ? Collections.emptySet() : user.getGroups();
    }
}
