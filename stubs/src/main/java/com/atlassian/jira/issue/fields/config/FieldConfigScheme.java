package com.atlassian.jira.issue.fields.config;

/** Stand-in for Jira's field configuration scheme (not served here): one configuration. */
public class FieldConfigScheme {
    private final FieldConfig config;

    public FieldConfigScheme(FieldConfig config) {
        this.config = config;
    }

    public FieldConfig getOneAndOnlyConfig() {
        return config;
    }
}
