/*
 * Jira's CustomField picks the configuration that matches the issue's context. This stub ignores
 * the issue and always returns its one configuration.
 */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;

import java.util.Collections;
import java.util.List;

/** Stand-in for Jira's custom field (not served here): id, name, type and one configuration. */
public class CustomField {
    private final String id;
    private final String name;
    private final CustomFieldType type;
    private final FieldConfig config;

    public CustomField(String id, String name, CustomFieldType type, FieldConfig config) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.config = config;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CustomFieldType getCustomFieldType() {
        return type;
    }

    public List<FieldConfigScheme> getConfigurationSchemes() {
        return Collections.singletonList(new FieldConfigScheme(config));
    }

    public FieldConfig getRelevantConfig(Issue issue) {
        return config;
    }

    public Object getValue(Issue issue) {
        return issue.getCustomFieldValue(this);
    }

    public boolean hasValue(Issue issue) {
        Object value = getValue(issue);
        return value != null && !value.toString().isEmpty();
    }

    public String getValueFromIssue(Issue issue) {
        Object value = getValue(issue);
        return value == null ? null : value.toString();
    }

    /**
     * Unlike Jira, this persists nothing and records nothing in the holder; the new value only
     * goes into the issue's value map.
     */
    public void updateValue(Object layoutItem, MutableIssue issue, ModifiedValue value, DefaultIssueChangeHolder holder) {
        if (value != null) {
            issue.getCustomFieldValues().put(id, value.getNewValue());
        }
    }
}
