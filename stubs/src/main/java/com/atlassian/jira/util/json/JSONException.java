package com.atlassian.jira.util.json;

/** Stand-in for Jira's JSON exception (not served here): checked, as the plug-in catches it. */
public class JSONException extends Exception {
    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
