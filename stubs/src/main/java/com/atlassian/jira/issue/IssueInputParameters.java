/*
 * Holds only component ids and custom field values, whereas Jira's issue input covers every issue
 * field.
 */
package com.atlassian.jira.issue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Jira's issue input (not served here): component ids and custom field values to set. */
public class IssueInputParameters {
    private Long[] componentIds;
    private final Map<String, String[]> customFieldValues = new LinkedHashMap<>();

    public IssueInputParameters setComponentIds(Long... componentIds) {
        this.componentIds = componentIds;
        return this;
    }

    public IssueInputParameters addCustomFieldValue(String fieldId, String... values) {
        customFieldValues.put(fieldId, values);
        return this;
    }

    public Long[] getComponentIds() {
        return componentIds;
    }

    public Map<String, String[]> getCustomFieldValues() {
        return customFieldValues;
    }

    @Override
    public String toString() {
        return "components=" + Arrays.toString(componentIds) + " fields=" + customFieldValues.keySet();
    }
}
