package com.atlassian.jira.issue.status;

/** Stand-in for Jira's issue status (not served here): id and name. */
public class Status {
    private final String id;
    private final String name;

    public Status(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameTranslation() {
        return name;
    }
}
