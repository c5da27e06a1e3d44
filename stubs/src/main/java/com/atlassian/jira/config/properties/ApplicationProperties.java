package com.atlassian.jira.config.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Optional;

/** Stand-in for Jira's application properties (not served here): string and text values in one map. */
public class ApplicationProperties {
    private final Map<String, Optional<String>> values = new ConcurrentHashMap<>();

    public String getString(String key) {
        return key == null ? null : values.getOrDefault(key, Optional.empty()).orElse(null);
    }

    public void setString(String key, String value) {
        values.put(key, Optional.ofNullable(value));
    }

    public String getText(String key) {
        return getString(key);
    }

    public void setText(String key, String value) {
        setString(key, value);
    }
}
