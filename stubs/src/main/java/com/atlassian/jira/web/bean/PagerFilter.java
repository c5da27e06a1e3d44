package com.atlassian.jira.web.bean;

/** Stand-in for Jira's result pager (not served here): only the unlimited one is used. */
public class PagerFilter {
    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter();
    }
}
