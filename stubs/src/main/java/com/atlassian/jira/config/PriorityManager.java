package com.atlassian.jira.config;

import com.atlassian.jira.issue.priority.Priority;

import java.util.List;

/** Stand-in for Jira's priority manager (not served here): the data file's priorities. */
public class PriorityManager {
    private final List<Priority> priorities;

    public PriorityManager(List<Priority> priorities) {
        this.priorities = priorities;
    }

    public List<Priority> getPriorities() {
        return priorities;
    }
}
