package com.atlassian.jira.web.action;

/** Stand-in for Jira's webwork action base (not served here): execute() answers doExecute()'s result. */
public class JiraWebActionSupport {
    public static final String INPUT = "input";
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";

    public String execute() throws Exception {
        return doExecute();
    }

    protected String doExecute() throws Exception {
        return SUCCESS;
    }
}
