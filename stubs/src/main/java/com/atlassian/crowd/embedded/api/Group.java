package com.atlassian.crowd.embedded.api;

/** Stand-in for Crowd's group (not served here): a named group. */
public class Group {
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
