package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Jira's permission manager (not served here): browsing follows the project's browse groups. */
public class PermissionManager {
    public boolean hasPermission(String permission, Issue issue, ApplicationUser user) {
        return ProjectPermissions.BROWSE_PROJECTS.equals(permission) && issue != null
                && issue.getProjectObject().canBrowse(user);
    }
}
