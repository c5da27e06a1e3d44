package com.atlassian.plugin;

/** Stand-in for the plug-in framework's plug-in (not served here): key, name and version. */
public class Plugin {
    private final String key;
    private final String name;
    private final PluginInformation information;

    public Plugin(String key, String name, String version) {
        this.key = key;
        this.name = name;
        this.information = new PluginInformation(version);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public PluginInformation getPluginInformation() {
        return information;
    }
}
