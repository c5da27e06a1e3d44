package com.atlassian.jira.permission;

/** Stand-in for Jira's project permission keys (not served here). */
public final class ProjectPermissions {
    public static final String BROWSE_PROJECTS = "BROWSE_PROJECTS";

    private ProjectPermissions() {
    }
}
