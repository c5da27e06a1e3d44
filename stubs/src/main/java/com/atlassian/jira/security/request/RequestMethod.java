package com.atlassian.jira.security.request;

/** Stand-in for Jira's HTTP request methods (not served here). */
public enum RequestMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS
}
