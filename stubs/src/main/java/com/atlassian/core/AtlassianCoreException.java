package com.atlassian.core;

/** Stand-in for atlassian-core's checked exception (not served here). */
public class AtlassianCoreException extends Exception {
    public AtlassianCoreException(String message) {
        super(message);
    }
}
