package com.atlassian.jira.user;

/** Stand-in for Jira's user history entry (not served here): what a user viewed and when. */
public class UserHistoryItem {
    public static final String DASHBOARD = "Dashboard";

    private final String type;
    private final String entityId;
    private final long lastViewed;

    public UserHistoryItem(String type, String entityId, long lastViewed) {
        this.type = type;
        this.entityId = entityId;
        this.lastViewed = lastViewed;
    }

    public String getType() {
        return type;
    }

    public String getEntityId() {
        return entityId;
    }

    public long getLastViewed() {
        return lastViewed;
    }
}
