package com.atlassian.jira.user.preferences;

import com.atlassian.core.AtlassianCoreException;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Jira's user preferences (not served here): one user's text values, in memory. */
public class ExtendedPreferences {
    private final Map<String, String> values = new HashMap<>();

    public synchronized String getText(String key) {
        return values.get(key);
    }

    public synchronized void setText(String key, String value) throws AtlassianCoreException {
        values.put(key, value);
    }

    public synchronized void remove(String key) throws AtlassianCoreException {
        values.remove(key);
    }
}
