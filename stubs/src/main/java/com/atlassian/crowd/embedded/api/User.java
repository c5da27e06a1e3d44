package com.atlassian.crowd.embedded.api;

/** Stand-in for Crowd's directory user (not served here): the members the plug-in calls. */
public interface User {
    String getName();
}
