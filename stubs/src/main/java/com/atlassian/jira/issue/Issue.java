package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;

import java.util.Collection;

/** Stand-in for Jira's issue (not served here): the members the plug-in reads. */
public interface Issue {
    Long getId();

    String getKey();

    Project getProjectObject();

    Long getProjectId();

    Object getCustomFieldValue(CustomField field);

    Collection<ProjectComponent> getComponents();

    Collection<Attachment> getAttachments();
}
