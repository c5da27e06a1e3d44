package com.atlassian.jira.issue.customfields.option;

/** Stand-in for Jira's select option (not served here): id and value. */
public class Option {
    private final Long optionId;
    private final String value;

    public Option(Long optionId, String value) {
        this.optionId = optionId;
        this.value = value;
    }

    public Long getOptionId() {
        return optionId;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
