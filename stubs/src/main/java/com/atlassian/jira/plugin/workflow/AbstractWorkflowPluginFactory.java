package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Jira's post-function factory base (not served here): picks the screen's parameters by resource name. */
public abstract class AbstractWorkflowPluginFactory {
    public static final String RESOURCE_VIEW = "view";
    public static final String RESOURCE_INPUT = "input-parameters";
    public static final String RESOURCE_EDIT = "edit-parameters";

    protected abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

    protected abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    protected abstract void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    public Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
        Map<String, Object> params = new HashMap<>();
        if (RESOURCE_INPUT.equals(resourceName)) {
            getVelocityParamsForInput(params);
        } else if (RESOURCE_EDIT.equals(resourceName)) {
            getVelocityParamsForEdit(params, descriptor);
        } else if (RESOURCE_VIEW.equals(resourceName)) {
            getVelocityParamsForView(params, descriptor);
        }
        return params;
    }

    /** A form value is a String[] of one element; anything else is refused. */
    protected String extractSingleParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value instanceof String[] && ((String[]) value).length == 1) {
            return ((String[]) value)[0];
        }
        throw new IllegalArgumentException("Expected one value for " + key);
    }
}
