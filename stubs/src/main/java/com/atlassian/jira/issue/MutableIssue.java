/*
 * getField reads type, status and the other plain fields from a map, a member Jira's issue lacks,
 * and modified fields are never cleared here, whereas Jira's issue can clear them with
 * resetModifiedFields.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Jira's issue (not served here): the host's stored issue, with its custom field
 * values by field id, components, attachments and the fields changed since it was last stored.
 */
public class MutableIssue implements Issue {
    private final Long id;
    private final String key;
    private final Project project;
    private final Map<String, String> fields;
    private final Map<String, Object> customFieldValues;
    private List<ProjectComponent> components;
    private final List<Attachment> attachments;
    private final Map<String, ModifiedValue> modifiedFields = new HashMap<>();

    /** fields: type, status, priority, summary and description, by those names. */
    public MutableIssue(Long id, String key, Project project, Map<String, String> fields,
                        Map<String, Object> customFieldValues, List<ProjectComponent> components,
                        List<Attachment> attachments) {
        this.id = id;
        this.key = key;
        this.project = project;
        this.fields = fields;
        this.customFieldValues = customFieldValues;
        this.components = components;
        this.attachments = attachments;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Project getProjectObject() {
        return project;
    }

    public Long getProjectId() {
        return project.getId();
    }

    public String getField(String name) {
        return fields.get(name);
    }

    public Object getCustomFieldValue(CustomField field) {
        return field == null ? null : customFieldValues.get(field.getId());
    }

    public Map<String, Object> getCustomFieldValues() {
        return customFieldValues;
    }

    public void setCustomFieldValue(CustomField field, Object value) {
        modifiedFields.put(field.getId(), new ModifiedValue(customFieldValues.get(field.getId()), value));
        customFieldValues.put(field.getId(), value);
    }

    public Map<String, ModifiedValue> getModifiedFields() {
        return modifiedFields;
    }

    public Collection<ProjectComponent> getComponents() {
        return new ArrayList<>(components);
    }

    public void setComponent(Collection<ProjectComponent> components) {
        this.components = new ArrayList<>(components);
    }

    /** A copy: callers may change the list they get. */
    public Collection<Attachment> getAttachments() {
        return new ArrayList<>(attachments);
    }
}
