package com.atlassian.jira.project;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Stand-in for Jira's project (not served here): key, components, entity properties and who may browse it. */
public class Project {
    private final Long id;
    private final String key;
    private final String name;
    private final List<ProjectComponent> components;
    private final Map<String, String> properties;
    private final List<String> browseGroups;

    public Project(Long id, String key, String name, List<ProjectComponent> components,
                   Map<String, String> properties, List<String> browseGroups) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.components = components;
        this.properties = properties;
        this.browseGroups = browseGroups;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Collection<ProjectComponent> getProjectComponents() {
        return Collections.unmodifiableList(components);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /** No browse groups listed: everyone may browse. */
    public boolean canBrowse(ApplicationUser user) {
        // Jira's Project has no such check, because browsing follows the permission scheme there.
        // Here, with no groups listed, even a null user passes.
        return browseGroups.isEmpty()
                || (user != null && user.getGroups().stream().anyMatch(browseGroups::contains));
    }
}
