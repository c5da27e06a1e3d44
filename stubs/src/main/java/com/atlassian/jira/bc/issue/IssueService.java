/*
 * Every method ignores the user, so no permission is checked, unlike Jira's issue service;
 * getIssue gives a result holding a null issue for an unknown id instead of reporting an error.
 */
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for Jira's issue service (not served here): reads the host's issues and applies
 * component ids and option ids to them, then has the host store (reindex) the issue.
 */
public class IssueService {
    private final IssueManager issueManager;
    private final CustomFieldManager customFieldManager;
    private final Consumer<MutableIssue> store;

    public IssueService(IssueManager issueManager, CustomFieldManager customFieldManager, Consumer<MutableIssue> store) {
        this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
        this.store = store;
    }

    public IssueResult getIssue(ApplicationUser user, Long id) {
        return new IssueResult(issueManager.getIssueObject(id));
    }

    public IssueInputParameters newIssueInputParameters() {
        return new IssueInputParameters();
    }

    public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters input) {
        UpdateValidationResult result = new UpdateValidationResult(issueManager.getIssueObject(issueId));
        ErrorCollection errors = result.getErrorCollection();
        if (result.issue == null) {
            errors.addError("issue", "No issue " + issueId);
            return result;
        }
        if (input.getComponentIds() != null) {
            for (Long id : input.getComponentIds()) {
                result.issue.getProjectObject().getProjectComponents().stream().filter(c -> c.getId().equals(id))
                        .findFirst().ifPresentOrElse(result.components::add, () -> errors.addError("components", "No component " + id));
            }
        }
        // A custom field value is accepted only when its first string equals an option id from the
        // field's config for the issue, whereas Jira converts the value according to the field's
        // type.
        for (Map.Entry<String, String[]> entry : input.getCustomFieldValues().entrySet()) {
            CustomField field = customFieldManager.getCustomFieldObject(entry.getKey());
            Option option = field == null ? null : field.getRelevantConfig(result.issue).getOptions().stream()
                    .filter(o -> String.valueOf(o.getOptionId()).equals(entry.getValue()[0])).findFirst().orElse(null);
            if (option == null) {
                errors.addError(entry.getKey(), "No option " + entry.getValue()[0]);
            } else {
                result.options.put(field, option);
            }
        }
        return result;
    }

    public IssueResult update(ApplicationUser user, UpdateValidationResult result) {
        if (!result.components.isEmpty()) {
            result.issue.setComponent(result.components);
        }
        result.options.forEach(result.issue::setCustomFieldValue);
        store.accept(result.issue);
        return new IssueResult(result.issue);
    }

    public static class IssueResult {
        private final MutableIssue issue;

        IssueResult(MutableIssue issue) {
            this.issue = issue;
        }

        public MutableIssue getIssue() {
            return issue;
        }
    }

    public static class UpdateValidationResult {
        private final MutableIssue issue;
        private final List<ProjectComponent> components = new ArrayList<>();
        private final Map<CustomField, Option> options = new java.util.LinkedHashMap<>();
        private final ErrorCollection errors = new ErrorCollection();

        UpdateValidationResult(MutableIssue issue) {
            this.issue = issue;
        }

        public boolean isValid() {
            return errors.getErrors().isEmpty();
        }

        public ErrorCollection getErrorCollection() {
            return errors;
        }
    }
}
