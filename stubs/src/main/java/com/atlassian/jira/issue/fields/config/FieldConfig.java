package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.customfields.option.Options;

/** Stand-in for Jira's field configuration (not served here): the field's options. */
public class FieldConfig {
    private final Options options;

    public FieldConfig(Options options) {
        this.options = options;
    }

    public Options getOptions() {
        return options;
    }
}
