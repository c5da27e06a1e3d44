package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Jira's custom field manager (not served here): the data file's fields. */
public class CustomFieldManager {
    private final List<CustomField> fields;

    public CustomFieldManager(List<CustomField> fields) {
        this.fields = fields;
    }

    public List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(fields);
    }

    public CustomField getCustomFieldObject(String id) {
        return fields.stream().filter(f -> f.getId().equals(id)).findFirst().orElse(null);
    }
}
