package no.belmetix.jira.plugins.mapit.helpers;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;

import io.atlassian.fugue.Option;

import org.apache.log4j.Logger;

/**
 * Reads the default component setting from a project property and looks up components by id.
 */
public class ProjectComponentsHelper {

    private static final Logger log = Logger.getLogger(ProjectComponentsHelper.class);
    public static final String STRING_DEFAULT_COMPONENT = "defaultComponent";
    public static final String STRING_ID = "id";

    // get default project component for a project based on the settings for the default project
    public static ProjectComponent getProjectComponent(Long projectId,
                                                       ProjectPropertyService projectPeopertyService,
                                                       ApplicationUser user,
                                                       Project project) {

        JSONObject defaultComponentJson = null;
        JSONObject compValue = null;
        ProjectComponent projectDefault = null;

        try {
            // The property is expected to hold JSON shaped like {"defaultComponent": {"id":
            // "..."}}. projectId and project should refer to the same project, because the
            // property is read by id and the component is searched in project.
            String defaultJsonArea = getProjectProperty(projectId, "default_component", projectPeopertyService, user);

            defaultComponentJson = defaultJsonArea != null ? new JSONObject(defaultJsonArea) : null;
            if (defaultComponentJson != null) {
                // A missing key or malformed JSON ends up in the catch below, so the method then
                // returns null.
                compValue = defaultComponentJson.getJSONObject(STRING_DEFAULT_COMPONENT);
                projectDefault = compValue != null ? getComponent(project, compValue.getString(STRING_ID)) : null;
            }
        } catch (Exception e) {
            log.error("Could not parse default component data or it does not exist: " + e.getMessage(), e);
        }
        return projectDefault;
    }

    // get a project property with a value for a mapping
    public static String getProjectProperty(Long projectId, String propertyKey, ProjectPropertyService projectPeopertyService, ApplicationUser user) {
        // Returns null when there is no result or no entity property.
        EntityPropertyService.PropertyResult propertyResult = projectPeopertyService.getProperty(user, projectId, propertyKey);

        // check for valid results
        if (isProjectPropertyEmpty(propertyResult)) {
            return null;
        }

        Option<EntityProperty> entityProp = propertyResult.getEntityProperty();

        return getProjectPropertiyValue(entityProp);
    }

    // check if a project property for mapping config is empty
    private static boolean isProjectPropertyEmpty(EntityPropertyService.PropertyResult propertyResult) {
        return propertyResult == null || propertyResult.getEntityProperty() == null;
    }

    // get a value for a project property
    private static String getProjectPropertiyValue(Option<EntityProperty> entityProp) {
        // The fugue Option may be empty; getOrNull is used so that an empty value yields null
        // without an exception.
        return entityProp != null && entityProp.getOrNull() != null ? entityProp.get().getValue() : null;
    }

    // get a project component (children object of a project) based on component id
    public static ProjectComponent getComponent(Project project, String componentIdToGet) {
        try {
            if (isProjectComponentAndIdToGetValid(project, componentIdToGet)) {        // check that params are ok

                for (ProjectComponent projectComponent : project.getProjectComponents()) {

                    // Ids are compared as strings, so componentIdToGet must be the decimal form of
                    // the component id.
                    if (componentIdToGet.equalsIgnoreCase(projectComponent.getId().toString())) {
                        return projectComponent;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            log.error("Exception when in getComponent: " + e.getMessage(), e);
            return null;
        }
    }

    // check if there is a project component to get and that the id to get by is not empty
    private static boolean isProjectComponentAndIdToGetValid(Project project, String componentIdToGet) {
        return project != null && project.getProjectComponents() != null && componentIdToGet != null;
    }

}
