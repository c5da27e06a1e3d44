/*
 * Reassigns project components, and optionally a mapped option custom field, to a project's open
 * issues according to which stored area polygon contains each issue's coordinates. handleRequest
 * loads the area list and the component-to-option mapping from project properties and looks up the
 * project's default component. It then searches for non-closed issues: either all of them, or only
 * those on changed-area or default components plus those with no component. For each issue it asks
 * AreaCalculationsHelper for the containing component and falls back to the default when there is
 * none. The issue is updated only when its component or mapped option value differs. Afterwards
 * every area's changed flag is cleared and the area list is written back to the project property.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.belmetix.jira.plugins.mapit.helpers.AreaCalculationsHelper;
import no.belmetix.jira.plugins.mapit.helpers.ProjectComponentsHelper;
import no.belmetix.jira.plugins.mapit.jira.workflow.JsonAreas;

import org.apache.log4j.Logger;

public class UpdateAreaHandler extends GenericRequestHandler {
    /**
     * Compared against each area's componentChanged string; any other value, including null,
     * counts as unchanged.
     */
    public static final String STRING_TRUE = "true";

    /**
     * These keys describe the mapping JSON: a top-level customfieldId, plus a componentMappings
     * array whose objects pair a componentId with a customfieldValue option text.
     */
    public static final String STRING_JSON_KEY_COMPONENT_MAPPINGS = "componentMappings";
    public static final String STRING_JSON_KEY_COMPONENT_ID = "componentId";
    public static final String STRING_JSON_KEY_CUSTOMFIELD_VALUE = "customfieldValue";
    public static final String STRING_JSON_KEY_CUSTOMFIELD_ID = "customfieldId";

    private static Logger log = Logger.getLogger(UpdateAreaHandler.class);

    /**
     * Project property key for the JSON array of area polygons. handleRequest reads it and
     * resetChangedComponentFlag rewrites it.
     */
    public static final String AREA_COMPONENT = "area_component";
    public static final String AREA_DEFAULT_COMPONENT = "default_component";
    /**
     * Project property key for the component-to-option mapping JSON described by the keys above.
     */
    public static final String AREA_PROPERTY_KEY_COMPONENT_MAPPING_TO_CUSTOMFIELD = "area_component_to_customfield_mapping";
    /**
     * Every property read and write, search and issue update runs as this user.
     */
    private ApplicationUser applicationUser;
    private ProjectService projectService;
    private ProjectPropertyService projectPropertyService;
    private IssueService issueService;
    private SearchService searchService;
    private CustomFieldManager customFieldManager;

    /**
     * Coordinate fields resolved in the constructor and handed to AreaCalculationsHelper. They
     * stay null when the manager or properties are missing.
     */
    private CustomField latField = null;
    private CustomField lonField = null;

    /**
     * Issue keys for the debug summary. They are recreated on each request and filled only while
     * debug logging is enabled.
     */
    private List<String> updatedIsseues;
    private List<String> skippedIsseues;

    public UpdateAreaHandler(ApplicationUser applicationUser,
                             ProjectService projectService, ProjectPropertyService projectPropertyService, IssueService issueService,
                             SearchService searchService, CustomFieldManager customFieldManager, ApplicationProperties applicationProperties) throws Exception {
        this.applicationUser = applicationUser;
        this.projectService = projectService;
        this.projectPropertyService = projectPropertyService;
        this.issueService = issueService;
        this.searchService = searchService;
        this.customFieldManager = customFieldManager;

        if (customFieldManager != null && applicationProperties != null) {
            this.latField = customFieldManager.getCustomFieldObject(
                    applicationProperties.getString("paramConfigCustomfieldLatitudeCoordinate"));
            this.lonField = customFieldManager.getCustomFieldObject(
                    applicationProperties.getString("paramConfigCustomfieldLongitudeCoordinate"));
        }
    }

    @Override
    public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) {
        long startTime = System.currentTimeMillis();

        // Fresh lists per call, so keys from an earlier request on this instance are not counted
        // again.
        updatedIsseues = new ArrayList<>();
        skippedIsseues = new ArrayList<>();

        String checkAllIssues = request.getParameter("checkAllIssues");

        // A missing or non-numeric projectId makes parseLong throw NumberFormatException, which is
        // not caught in this method.
        Long projectId = Long.parseLong(request.getParameter("projectId"));
        ProjectService.GetProjectResult getProjectResult = projectService.getProjectById(projectId);
        Project project = getProjectResult.getProject();
        String projectKey = project.getKey();
        logToDebug("UpdateAreaHandler is called for project " + projectKey + "checkAllIssues: " + checkAllIssues);

        String jsonAreasForProject = null;
        String jsonComponentMapping = null;
        Gson g = new Gson();
        JsonAreas[] jsonAreas = null;

        JSONObject componentMappingConfigJson = null;
        String customFieldToUpdate = null;
        try {
            // Any failure while reading or parsing is logged and processing continues with
            // whatever was loaded before the failure; the rest stays null.
            jsonAreasForProject = getProjectProperty(projectId, AREA_COMPONENT);
            logToDebug("jsonAreasForProject" + jsonAreasForProject);

            // Gson returns null for null input, so a project without the area property leaves
            // jsonAreas null.
            jsonAreas = g.fromJson(jsonAreasForProject, JsonAreas[].class);

            jsonComponentMapping = getProjectProperty(projectId, AREA_PROPERTY_KEY_COMPONENT_MAPPING_TO_CUSTOMFIELD);
            if (jsonComponentMapping != null) {
                logToDebug("jsonComponentMapping: " + jsonComponentMapping);
                componentMappingConfigJson = new JSONObject(jsonComponentMapping);
                // customFieldToUpdate stays null when there is no mapping property. It becomes ""
                // when the mapping has no customfieldId key.
                customFieldToUpdate = getCustomfieldToMapId(componentMappingConfigJson);
            }
        } catch (Exception ex) {
            log.error("Exception when getting areas for project " + projectKey + " ErrorMsg: " + ex.getMessage(), ex);
        }

        ProjectComponent projectDefault = ProjectComponentsHelper.getProjectComponent(projectId, projectPropertyService,
                applicationUser, project);

        // Issues are processed only when at least one area exists or a default component is set.
        // An empty area array with no default skips all work.
        if ((jsonAreas != null && jsonAreas.length > 0) || (projectDefault != null)) {
            logToDebug("Mapit - UpdateAreaHandler areas are: " + jsonAreasForProject);
            List<Long> polyChangedCompList = new ArrayList<Long>();

            // Boolean.valueOf is true only for "true", ignoring case. A missing or other value
            // restricts the search to changed components.
            if (Boolean.valueOf(checkAllIssues) == false) {
                addChangedComponentsToList(jsonAreas, polyChangedCompList, projectDefault);
            }

            List<Issue> issueList = getIssues(projectKey, polyChangedCompList, checkAllIssues);

            logToDebug("UpdateAreaHandler total number of issues to update for projectKey: " + projectKey + " is: " +
                    issueList.size());

            // This field can be null. addOptionValueToInnputParams then skips option updates but
            // component changes still go through.
            CustomField customfieldToAddMappedDataTo = customFieldManager.getCustomFieldObject(customFieldToUpdate);
            for (int i = 0; i < issueList.size(); i++) {
                Issue issue = issueList.get(i);

                // The issue is fetched again through IssueService as this user to obtain the
                // MutableIssue that the update calls need.
                IssueService.IssueResult issueResult = issueService.getIssue(applicationUser, issue.getId());
                MutableIssue mutableIssue = issueResult.getIssue();

                logToDebug("UpdateAreaHandler checking issue " + mutableIssue.getKey());

                // New input parameters per issue, so component or option values set for one issue
                // never carry over to the next.
                IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();

                // check existing area for this issue
                Long recalculatedInComponentId = AreaCalculationsHelper.getInAreaComponentId(issue, jsonAreasForProject,
                        latField, lonField);

                // check of any of the found areas now contains this issue
                if (recalculatedInComponentId != null) {
                    ProjectComponent component = ProjectComponentsHelper.getComponent(project,
                            String.valueOf(recalculatedInComponentId));

                    // The component differs, so setComponentIds sends only this id, and the mapped
                    // option is added on top when the component can be resolved.
                    if (!issueAlreadyHasSameComponent(recalculatedInComponentId, mutableIssue)) {
                        issueInputParameters.setComponentIds(recalculatedInComponentId);

                        // If the component cannot be resolved, the component id is still written
                        // but no option value is added.
                        if (component != null) {
                            addOptionValueToInnputParams(component, mutableIssue, issueInputParameters, componentMappingConfigJson,
                                    customfieldToAddMappedDataTo);
                        }

                        updateIssueArea(mutableIssue, issueInputParameters);
                    } else {

                        // The component is unchanged, so the issue is saved only if the mapped
                        // option value would change.
                        if (component != null) {
                            if (addOptionValueToInnputParams(component, mutableIssue, issueInputParameters, componentMappingConfigJson,
                                    customfieldToAddMappedDataTo)) {
                                updateIssueArea(mutableIssue, issueInputParameters);
                            }
                        }
                    }
                } // then check if the default project component should be applied to this issue
                else if (projectDefault != null) {
                    // The default branch follows the same rule. Example: an issue outside every
                    // area whose only component is already the default is saved only when its
                    // mapped option differs.
                    if (!issueAlreadyHasSameComponent(projectDefault.getId(), mutableIssue)) {

                        addOptionValueToInnputParams(projectDefault, mutableIssue, issueInputParameters, componentMappingConfigJson,
                                customfieldToAddMappedDataTo);

                        issueInputParameters.setComponentIds(projectDefault.getId());
                        updateIssueArea(mutableIssue, issueInputParameters);

                        logToDebug("Issue " + issue.getKey() + " was not in any area. Setting it to default:  " +
                                projectDefault.getId() + " Name: " + projectDefault.getName());
                    } else {
                        if (addOptionValueToInnputParams(projectDefault, mutableIssue, issueInputParameters, componentMappingConfigJson,
                                                                                                                        customfieldToAddMappedDataTo)) {
                            updateIssueArea(mutableIssue, issueInputParameters);
                        }
                    }
                } else {
                    logToDebug("Issue " + issue.getKey() + " was not in any area and default does not exist");
                }

                // With debug on, every processed issue that updateIssueArea did not record ends up
                // in the skipped list.
                if (log.isDebugEnabled() && !updatedIsseues.contains(issue.getKey())) {
                    skippedIsseues.add(issue.getKey());
                }
            }
            // when checking the areas and updating the issues, make sure we reset the
            // component changed flag before returning
            resetChangedComponentFlag(projectId, g, jsonAreas);

            logStatusArraysIfEnabled();
            long endTime = System.currentTimeMillis();
            long duration = (endTime - startTime);

            logToDebug("Seconds to loop and recalculate " + issueList.size() + " issues is " +
                    duration + " ms / " + TimeUnit.MILLISECONDS.toSeconds(duration) + " seconds");

        } else {
            logToDebug("No areas or default component is set on project");
        }

        return true;
    }

    private void logStatusArraysIfEnabled() {
        if (log.isDebugEnabled()) {
            logToDebug("We updated  " + updatedIsseues.size() + " issues, and skipped:  " + skippedIsseues.size());
            logToDebug("Updated issue keys:  " + updatedIsseues.toString());
            logToDebug("Skipped issue keys:  " + skippedIsseues.toString());
        }
    }

    /**
     * Adds the option mapped to this component to the input parameters and returns true only when
     * it did. Example: mapping 10001 to "North" with the issue currently at "South" sets North's
     * option id and returns true. A current value of "north" matches ignoring case and returns
     * false.
     */
    private boolean addOptionValueToInnputParams(ProjectComponent component, MutableIssue mutableIssue,
                                              IssueInputParameters issueInputParameters, JSONObject componentMappingConfigJson,
                                              CustomField customfieldToAddMappedDataTo) {
        String mappingValueValue = getCustomfieldValueBasedOnComponentMapping(String.valueOf(component.getId()),
                componentMappingConfigJson);

        // An empty mapping value covers a missing mapping config, an unmapped component or a JSON
        // error in the lookup.
        if (mappingValueValue == null || mappingValueValue.isEmpty() || customfieldToAddMappedDataTo == null) {
            logToDebug("mapping value or customfield did not exists, skipping update, skipping update -> startLocation for issue: " + mutableIssue.getKey());
            return false;
        }

        logToDebug("addOptionValueToInnputParams for issue: " + mutableIssue.getKey() + " found " +
                   mappingValueValue + " for " + component.getName());

        Object value = customfieldToAddMappedDataTo.getValue(mutableIssue);
        // The field's current value is read as a single Option; a field holding another value type
        // would throw ClassCastException here.
        String currentValue = value!= null  ? ((Option) value).getValue() : null;

        // AreaCalculationsHelper turns the mapped text into an Option of this field for this
        // issue, or null when none fits.
        Option option = AreaCalculationsHelper.getOption(mutableIssue, mappingValueValue, customfieldToAddMappedDataTo);

        if (option != null &&
            (currentValue == null || !currentValue.equalsIgnoreCase(option.getValue())) ) {
            // The option is submitted by its id, as a one-element string array.
            String[] options = new String[]{String.valueOf(option.getOptionId())};

            logToDebug("adding customfield option to " + customfieldToAddMappedDataTo.getId());
            issueInputParameters.addCustomFieldValue(customfieldToAddMappedDataTo.getId(), options);
            logToDebug("addOptionValueToInnputParams added option for issue: " + mutableIssue.getKey() +
                       " params: " + issueInputParameters.toString());
            return true;
        } else {
            logToDebug("optionToSet is null or startLocation values are the same, skipping update -> startLocation: " + mappingValueValue +
                    " CurrentValue: " + currentValue);
        }
        return false;
    }

    // collects the ids of the components whose areas changed, plus the default component
    private void addChangedComponentsToList(JsonAreas[] jsonAreas, List<Long> polyChangedCompList,
                                            ProjectComponent projectDefault) {
        // Only areas whose flag is exactly "true" add their component id. Example: flags "true",
        // "false" and null on components 1, 2 and 3 add just 1.
        if (jsonAreas != null) {
            for (int i = 0; i < jsonAreas.length; i++) {
                JsonAreas jsonArea = jsonAreas[i];

                String componentId = jsonArea.getProperties().getComponentId();

                // get the changed flag for this component
                String componentChanged = jsonArea.getProperties().getComponentChanged();

                if (STRING_TRUE.equals(componentChanged)) {
                    // Long.valueOf throws on a missing or non-numeric component id, and that
                    // exception leaves handleRequest.
                    polyChangedCompList.add(Long.valueOf(componentId));
                }
            }
        }

        // The default component is always included, so issues currently on it are searched again,
        // since a changed area may now contain them.
        if (shouldWeAddDefaultComponent(projectDefault, polyChangedCompList)) {
            polyChangedCompList.add(projectDefault.getId());
        }
    }

    /**
     * True only for an existing default not already in the list, which keeps the list free of
     * duplicates.
     */
    private boolean shouldWeAddDefaultComponent(ProjectComponent projectDefault, List<Long> polyChangedCompList) {
        return (projectDefault != null) && (!polyChangedCompList.contains(projectDefault.getId()));
    }

    /**
     * Sets every area's flag to "false" on the parsed objects and serialises the whole array back
     * into the area property. Nothing is written for a null or empty array.
     */
    private void resetChangedComponentFlag(Long projectId, Gson g, JsonAreas[] jsonAreas) {
        if (jsonAreas == null) {
            return;
        }
        for (int i = 0; i < jsonAreas.length; i++) {
            JsonAreas jsonArea = jsonAreas[i];

            jsonArea.getProperties().setComponentChanged("false");
        }

        if (jsonAreas.length > 0) {
            String clearedJsons = g.toJson(jsonAreas);
            EntityPropertyService.PropertyInput propertyInput = new EntityPropertyService.PropertyInput(clearedJsons,
                    AREA_COMPONENT);

            EntityPropertyService.SetPropertyValidationResult setPropertyValidationResult = projectPropertyService
                    .validateSetProperty(applicationUser, projectId, propertyInput);

            // If validation fails, the message is logged only at debug level and the stored flags
            // stay as they were.
            if (setPropertyValidationResult.isValid()) {
                projectPropertyService.setProperty(applicationUser, setPropertyValidationResult);
                logToDebug("Updated property: " + clearedJsons);
            } else {
                logToDebug("Propupdate is not valid");
            }
        }
    }

    /**
     * True when any of the issue's components has this id, so an issue holding several components
     * counts as matching if one of them matches.
     */
    private boolean issueAlreadyHasSameComponent(Long recalculatedInComponentId, MutableIssue mutableIssue) {
        Collection<ProjectComponent> currentIssueComponents = mutableIssue.getComponents();

        for (ProjectComponent component :  currentIssueComponents) {
            if (component.getId().equals(recalculatedInComponentId)) {
                logToDebug(mutableIssue.getKey() + " has same component(" +
                        component.getName() + "), skipping update on it.");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the raw JSON text of the property, or null when the project has no such property.
     */
    private String getProjectProperty(Long projectId, String propertyKey) {
        EntityPropertyService.PropertyResult propertyResult = projectPropertyService.getProperty(applicationUser,
                projectId, propertyKey);

        io.atlassian.fugue.Option<EntityProperty> entityProp = propertyResult.getEntityProperty();
        return entityProp.isDefined() ? entityProp.get().getValue() : null;
    }

    @Override
    public String[] validParameterNames() {
        // Returns a single empty string as the list of valid parameter names.
        return new String[] { "" };
    }

    /**
     * Copies the changed-component ids into an array for the JQL in clause and runs an unlimited
     * search as this user.
     */
    private List<Issue> getIssues(String projectKey, List<Long> polyChangedCompList, String checkAllIssues) {
        long startTime = System.currentTimeMillis();
        Long[] components = new Long[polyChangedCompList.size()];
        int i = 0;
        for (Long changedComponentArea : polyChangedCompList) {
            components[i] = changedComponentArea;
            i++;
        }

        logToDebug("getIssues called for prokectKey: " + projectKey);

        JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();

        Query query = getQueryToUse(projectKey, checkAllIssues, components, jqlClauseBuilder);

        PagerFilter pagerFilter = PagerFilter.getUnlimitedFilter();

        SearchResults searchResults = null;
        try {
            logToDebug("getIssues query to execute: " + query.toString());
            // A SearchException is logged and rethrown as IllegalStateException, which aborts the
            // whole request.
            searchResults = searchService.search(applicationUser, query, pagerFilter);
        } catch (SearchException e) {
            log.error("Mapit - UpdateAreaHandler getIssues problems: " + e.getMessage(), e);
            throw new IllegalStateException(e);
        }
        long endTime = System.currentTimeMillis();
        long duration = (endTime - startTime);

        logToDebug("getIssues execution time: " + duration + " ms / " + TimeUnit.MILLISECONDS.toSeconds(duration) + " seconds");
        return searchResults != null ? searchResults.getResults() : new ArrayList<Issue>();
    }

    private Query getQueryToUse(String projectKey, String checkAllIssues, Long[] components, JqlClauseBuilder jqlClauseBuilder) {
        // Issues with these statuses are never searched, so they are neither moved nor updated.
        String[] statusesToSkip = new String[]{"PC_ISSUESTATUS_CLOSED",
                                               "PC_ISSUESTATUS_RESOLVED",
                                               "PC_ISSUESTATUS_REJECTED"};

        // Full check: every issue in the project outside the skipped statuses.
        if (Boolean.valueOf(checkAllIssues)) {
            return jqlClauseBuilder.project(projectKey).and().status().notIn(statusesToSkip).buildQuery();
        }
        // Partial check: only issues on one of the given components, or issues with no component
        // at all, so unassigned issues are always reconsidered.
        return jqlClauseBuilder.project(projectKey)
                .and()
                .status().notIn(statusesToSkip)
                .and()
                .sub()
                .component()
                .in(components)
                .or()
                .componentIsEmpty()
                .endsub()
                .buildQuery();
    }

    /**
     * An update that fails validation is logged with its errors and, with debug on, is later
     * counted as skipped.
     */
    private void updateIssueArea(MutableIssue mutableIssue, IssueInputParameters issueInputParameters) {
        IssueService.UpdateValidationResult updateValidationResult = issueService.validateUpdate(applicationUser,
                mutableIssue.getId(), issueInputParameters);
        if (updateValidationResult.isValid()) {
            issueService.update(applicationUser, updateValidationResult);
            updateStatusArrays(mutableIssue.getKey());
            logToDebug("Mapit - UpdateAreaHandler updated mutableIssue " + mutableIssue.getId());
        } else {
            log.error("Failed to update componentid for issue id: " + mutableIssue.getKey() + "/" + mutableIssue.getId() +
                    " Error messages: " + updateValidationResult.getErrorCollection().getErrors().toString());
        }
    }

    /**
     * Recording happens only under debug logging, matching the skipped-list check in
     * handleRequest.
     */
    private void updateStatusArrays(String keyToAdd) {
        if (log.isDebugEnabled()) {
            updatedIsseues.add(keyToAdd);
        }
    }

    private void logToDebug(String message) {
        if (log.isDebugEnabled()) {
            log.debug(message);
        }
    }

    /**
     * Scans componentMappings in order and returns the customfieldValue of the first entry whose
     * componentId equals the given id. It returns "" for a null config, a missing key, no match or
     * a JSON error.
     */
    public static String getCustomfieldValueBasedOnComponentMapping(String componentId,
                                                                    JSONObject componentMappingConfigJson) {
        String componentMatch = "";
        if (componentMappingConfigJson == null || !componentMappingConfigJson.has(STRING_JSON_KEY_COMPONENT_MAPPINGS)) {
            return componentMatch;
        }

        try {
            JSONArray componentMappings = componentMappingConfigJson.getJSONArray(STRING_JSON_KEY_COMPONENT_MAPPINGS);
            for (int i = 0; i < componentMappings.length(); i++) {
                JSONObject componentData = componentMappings.getJSONObject(i);

                // Ids are compared as strings, so the stored componentId must be written in the
                // same decimal form as String.valueOf of the component id.
                if (componentId.equals(componentData.getString(STRING_JSON_KEY_COMPONENT_ID))) {
                    componentMatch = componentData.getString(STRING_JSON_KEY_CUSTOMFIELD_VALUE);
                    break;
                }
            }

        } catch (JSONException e) {
            log.error("getCustomfieldValueBasedOnComponentMapping -> JSONException: " + e.getMessage(), e);
        }

        return componentMatch;
    }

    /**
     * Returns the customfieldId text from the mapping config, or "" when the config is null, lacks
     * the key or cannot be read.
     */
    public static String getCustomfieldToMapId(JSONObject componentMappingConfigJson) {
        String componentMatch = "";
        try {
            if (componentMappingConfigJson == null || !componentMappingConfigJson.has(STRING_JSON_KEY_CUSTOMFIELD_ID)) {
                return componentMatch;
            }
            
           return componentMappingConfigJson.getString(STRING_JSON_KEY_CUSTOMFIELD_ID);   
        } catch (JSONException e) {
            log.error("getCustomfieldToMapId -> JSONException: " + e.getMessage(), e);
        }

        return componentMatch;
    }
}
