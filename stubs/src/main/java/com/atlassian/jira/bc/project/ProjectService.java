/*
 * getProjectById gives only a null project for an unknown id, with none of the error collection
 * that Jira's result carries.
 */
package com.atlassian.jira.bc.project;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for Jira's project service (not served here): the data file's projects. */
public class ProjectService {
    private final List<Project> projects;

    public ProjectService(List<Project> projects) {
        this.projects = projects;
    }

    public ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user) {
        return new ServiceOutcome<>(projects.stream().filter(p -> p.canBrowse(user)).collect(Collectors.toList()));
    }

    public GetProjectResult getProjectById(Long id) {
        return new GetProjectResult(projects.stream().filter(p -> p.getId().equals(id)).findFirst().orElse(null));
    }

    public static class GetProjectResult {
        private final Project project;

        GetProjectResult(Project project) {
            this.project = project;
        }

        public Project getProject() {
            return project;
        }
    }
}
