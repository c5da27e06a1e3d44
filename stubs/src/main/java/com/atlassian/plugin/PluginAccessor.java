package com.atlassian.plugin;

import java.util.Collection;
import java.util.List;

/** Stand-in for the plug-in framework's accessor (not served here): the installed plug-ins, all enabled. */
public class PluginAccessor {
    private final List<Plugin> plugins;

    public PluginAccessor(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    public Collection<Plugin> getPlugins() {
        return plugins;
    }

    public Collection<Plugin> getEnabledPlugins() {
        return plugins;
    }

    public Plugin getPlugin(String key) {
        return plugins.stream().filter(p -> p.getKey().equals(key)).findFirst().orElse(null);
    }
}
