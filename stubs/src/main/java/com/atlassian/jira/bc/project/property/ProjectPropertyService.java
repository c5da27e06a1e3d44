/*
 * The user is ignored and validateSetProperty only checks that the project exists, unlike Jira,
 * which also checks permissions and that the value is valid JSON.
 */
package com.atlassian.jira.bc.project.property;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import io.atlassian.fugue.Option;

/** Stand-in for Jira's project property service (not served here): the projects' properties. */
public class ProjectPropertyService implements EntityPropertyService {
    private final ProjectService projectService;

    public ProjectPropertyService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public PropertyResult getProperty(ApplicationUser user, Long projectId, String key) {
        Project project = projectService.getProjectById(projectId).getProject();
        String value = project == null ? null : project.getProperties().get(key);
        return new PropertyResult(Option.option(value).map(EntityProperty::new));
    }

    public SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long projectId, PropertyInput input) {
        Project project = projectService.getProjectById(projectId).getProject();
        return new SetPropertyValidationResult(project == null ? null : projectId, input);
    }

    public void setProperty(ApplicationUser user, SetPropertyValidationResult result) {
        Project project = projectService.getProjectById(result.getEntityId()).getProject();
        project.getProperties().put(result.getInput().getKey(), result.getInput().getValue());
    }
}
