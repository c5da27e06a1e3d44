package com.atlassian.jira.util.io;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for Jira's stream callback (not served here). */
public interface InputStreamConsumer<T> {
    T withInputStream(InputStream input) throws IOException;
}
