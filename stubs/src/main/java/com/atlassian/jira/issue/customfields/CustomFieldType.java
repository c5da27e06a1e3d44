package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

/** Stand-in for Jira's custom field type (not served here): its key; options come from the configuration. */
public class CustomFieldType implements MultipleCustomFieldType {
    private final String key;

    public CustomFieldType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Options getOptions(FieldConfig config, Object context) {
        return config == null ? null : config.getOptions();
    }
}
