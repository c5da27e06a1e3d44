package com.atlassian.upm.api.license.entity;

import io.atlassian.fugue.Option;

/** Stand-in for a plug-in licence (not served here): nothing in the host issues one. */
public interface PluginLicense {
    boolean isValid();

    boolean isEvaluation();

    Option<LicenseError> getError();
}
