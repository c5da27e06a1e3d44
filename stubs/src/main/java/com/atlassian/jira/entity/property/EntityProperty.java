package com.atlassian.jira.entity.property;

/** Stand-in for Jira's entity property (not served here): a stored JSON text. */
public class EntityProperty {
    private final String value;

    public EntityProperty(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
