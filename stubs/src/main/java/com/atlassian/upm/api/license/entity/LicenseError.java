package com.atlassian.upm.api.license.entity;

/** Stand-in for the plug-in licence errors (not served here). */
public enum LicenseError {
    EXPIRED, USER_MISMATCH, TYPE_MISMATCH, VERSION_MISMATCH
}
