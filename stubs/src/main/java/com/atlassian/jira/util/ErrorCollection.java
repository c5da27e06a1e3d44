package com.atlassian.jira.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Jira's error collection (not served here): errors by field. */
public class ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<>();

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public Map<String, String> getErrors() {
        return errors;
    }
}
