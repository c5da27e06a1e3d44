package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;

import java.util.Collection;

/** Stand-in for Jira's constants manager (not served here): the statuses. */
public class ConstantsManager {
    private final StatusManager statusManager;

    public ConstantsManager(StatusManager statusManager) {
        this.statusManager = statusManager;
    }

    public Collection<Status> getStatuses() {
        return statusManager.getStatuses();
    }
}
