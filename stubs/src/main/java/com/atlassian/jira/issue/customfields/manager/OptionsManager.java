package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

/** Stand-in for Jira's options manager (not served here): the options of a configuration. */
public class OptionsManager {
    public Options getOptions(FieldConfig config) {
        return config.getOptions();
    }
}
