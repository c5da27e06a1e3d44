package com.atlassian.plugin;

/** Stand-in for the plug-in framework's plug-in information (not served here): the version. */
public class PluginInformation {
    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
