package com.atlassian.jira.user.preferences;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Jira's user preferences manager (not served here): preferences per user name. */
public class UserPreferencesManager {
    private final Map<String, ExtendedPreferences> preferences = new ConcurrentHashMap<>();

    public ExtendedPreferences getExtendedPreferences(ApplicationUser user) {
        return preferences.computeIfAbsent(user.getName(), name -> new ExtendedPreferences());
    }
}
