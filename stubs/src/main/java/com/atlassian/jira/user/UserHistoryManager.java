package com.atlassian.jira.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for Jira's user history (not served here): each user's history items, by user name. */
public class UserHistoryManager {
    private final Map<String, List<UserHistoryItem>> history;

    public UserHistoryManager(Map<String, List<UserHistoryItem>> history) {
        this.history = history;
    }

    public List<UserHistoryItem> getHistory(String type, ApplicationUser user) {
        List<UserHistoryItem> items = new ArrayList<>();
        for (UserHistoryItem item : history.getOrDefault(user.getName(), new ArrayList<>())) {
            if (item.getType().equals(type)) {
                items.add(item);
            }
        }
        return items;
    }
}
