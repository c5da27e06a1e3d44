package com.atlassian.jira.issue.customfields.option;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for Jira's option list (not served here). */
public class Options extends ArrayList<Option> {
    public Options(Collection<Option> options) {
        super(options);
    }
}
