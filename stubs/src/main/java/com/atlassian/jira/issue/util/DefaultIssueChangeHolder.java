package com.atlassian.jira.issue.util;

/** Stand-in for Jira's change holder (not served here): the plug-in collects nothing in it. */
public class DefaultIssueChangeHolder {
}
