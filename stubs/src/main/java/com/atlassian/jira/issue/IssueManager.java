package com.atlassian.jira.issue;

import java.util.Map;

/** Stand-in for Jira's issue manager (not served here): the host's issues by key and by id. */
public class IssueManager {
    private final Map<String, MutableIssue> issuesByKey;

    public IssueManager(Map<String, MutableIssue> issuesByKey) {
        this.issuesByKey = issuesByKey;
    }

    public MutableIssue getIssueObject(String key) {
        return key == null ? null : issuesByKey.get(key);
    }

    public MutableIssue getIssueByCurrentKey(String key) {
        return getIssueObject(key);
    }

    public MutableIssue getIssueObject(Long id) {
        return issuesByKey.values().stream().filter(i -> i.getId().equals(id)).findFirst().orElse(null);
    }
}
