package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;

import java.util.Collection;
import java.util.List;

/** Stand-in for Jira's status manager (not served here): the data file's statuses. */
public class StatusManager {
    private final List<Status> statuses;

    public StatusManager(List<Status> statuses) {
        this.statuses = statuses;
    }

    public Collection<Status> getStatuses() {
        return statuses;
    }
}
