package com.atlassian.jira.bc;

/** Stand-in for Jira's service outcome (not served here): the value a service returns. */
public class ServiceOutcome<T> {
    private final T value;

    public ServiceOutcome(T value) {
        this.value = value;
    }

    public T getReturnedValue() {
        return value;
    }
}
