package com.atlassian.jira.bc.group.search;

import com.atlassian.crowd.embedded.api.Group;

import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for Jira's group search (not served here): groups whose name holds the query. */
public class GroupPickerSearchService {
    private final List<String> groups;

    public GroupPickerSearchService(List<String> groups) {
        this.groups = groups;
    }

    public List<Group> findGroups(String query) {
        String lower = query.toLowerCase();
        return groups.stream().filter(g -> g.toLowerCase().contains(lower)).map(Group::new).collect(Collectors.toList());
    }
}
