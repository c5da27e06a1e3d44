package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

/** Stand-in for Jira's option-holding field type (not served here). */
public interface MultipleCustomFieldType {
    Options getOptions(FieldConfig config, Object context);
}
