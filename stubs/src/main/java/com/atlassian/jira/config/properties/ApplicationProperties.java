package com.atlassian.jira.config.properties;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for Jira's application properties (not served here): string and text values in one map. */
public class ApplicationProperties {
    private final Map<String, String> values = Collections.synchronizedMap(new HashMap<>());

    public String getString(String key) {
        return values.get(key);
    }

    public void setString(String key, String value) {
        values.put(key, value);
    }

    public String getText(String key) {
        return getString(key);
    }

    public void setText(String key, String value) {
        setString(key, value);
    }
}
