package com.atlassian.jira.issue.priority;

/** Stand-in for Jira's issue priority (not served here): id and name. */
public class Priority {
    private final String id;
    private final String name;

    public Priority(String id, String name) {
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
