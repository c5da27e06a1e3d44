package com.atlassian.jira.workflow;

/** Stand-in for Jira's workflow exception (not served here): an osworkflow WorkflowException. */
public class WorkflowException extends com.opensymphony.workflow.WorkflowException {
    public WorkflowException(String message) {
        super(message);
    }
}
