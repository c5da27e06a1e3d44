/*
 * Assigns a project component to an issue during a workflow transition, based on which of the
 * project's drawn areas contains the issue's latitude/longitude point. The constructor resolves
 * the two coordinate custom fields from application properties. execute then reads the
 * coordinates, loads the project's component-to-field mapping and area polygons, and asks
 * AreaCalculationsHelper for the area component containing the point. It sets that component, plus
 * any mapped field value, on the issue. Missing coordinates, no matching area, an unknown
 * component id or an exception all fall back to setDefaultComponentIfExists.
 */
package no.belmetix.jira.plugins.mapit.jira.workflow;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.WorkflowException;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.opensymphony.module.propertyset.PropertySet;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.belmetix.jira.plugins.mapit.handlers.UpdateAreaHandler;
import no.belmetix.jira.plugins.mapit.helpers.AreaCalculationsHelper;
import no.belmetix.jira.plugins.mapit.helpers.ProjectComponentsHelper;

import org.apache.log4j.Logger;

import rufus.lzstring4java.LZString;

public class AreaPostFunction extends AbstractJiraFunctionProvider {

	private static final Logger log = Logger
			.getLogger(AreaPostFunction.class);

	/**
	 * Set once in the constructor. Both stay null when either constructor argument is null;
	 * execute then exits before touching the issue.
	 */
	private CustomField latField = null;
	private CustomField lonField = null;

	private CustomFieldManager customFieldManager;

	public AreaPostFunction(CustomFieldManager cfm,
			ApplicationProperties appProps) {
		// With a null manager or properties nothing is assigned, so positionCustomFieldsDontExist
		// returns true on every execute.
		if ((cfm != null) && (appProps != null)) {
			this.customFieldManager = cfm;
			latField = cfm
					.getCustomFieldObject(appProps
							.getString("paramConfigCustomfieldLatitudeCoordinate"));
			lonField = cfm
					.getCustomFieldObject(appProps
							.getString("paramConfigCustomfieldLongitudeCoordinate"));
		}

	}

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps)
			throws WorkflowException {
		// The guard comes first because getCustomFieldValue below reads both fields.
		if (positionCustomFieldsDontExist()) {
			log.error("Mapit - AreaPostFunction: Mapit has no lat/lon fields set, aborting AreaPostfuntion.");
			return;
		}
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext()
				.getLoggedInUser();
		ProjectPropertyService projectPeopertyService = ComponentAccessor
				.getComponent(ProjectPropertyService.class);
		MutableIssue issue = getIssue(transientVars);

		Project projectObject = issue.getProjectObject();
		Long projectId = issue.getProjectId();
		// A new empty list is made on each run, so setComponent later sets the issue's components
		// to just the chosen component.
		List<ProjectComponent> componentsHolder = new ArrayList<ProjectComponent>();
		Object rawlat = issue.getCustomFieldValue(latField);
		Object rawlon = issue.getCustomFieldValue(lonField);

		String jsonComponentMapping = null;
		JSONObject componentMappingConfigJson = null;
		String customFieldToUpdate = null;
		CustomField customfieldToAddMappedDataTo = null;
		
		// Mapping failures are logged and swallowed. The mapping JSON and target field then stay
		// null and are passed on as null, so component assignment still goes ahead.
		try {
			jsonComponentMapping = ProjectComponentsHelper.getProjectProperty(projectId, "area_component_to_customfield_mapping", projectPeopertyService, user);
			logToDebug("jsonComponentMapping: " + jsonComponentMapping);
			if(jsonComponentMapping != null) {
				componentMappingConfigJson = new JSONObject(jsonComponentMapping);
				customFieldToUpdate = UpdateAreaHandler.getCustomfieldToMapId(componentMappingConfigJson);
				customfieldToAddMappedDataTo = customFieldManager.getCustomFieldObject(customFieldToUpdate);
			}
		} catch(Exception ex) {
			log.error("Mapit - AreaPostFunction:exception when parsing AREA_PROPERTY_KEY_COMPONENT_MAPPING_TO_CUSTOMFIELD for projectId: " + projectId + " Stored JSON: " + jsonComponentMapping, ex);
		}

		// Without both coordinates there is no point to test, so only the default component is
		// applied.
		if (rawlat == null || rawlon == null) {
			setDefaultComponentIfExists(user, projectPeopertyService, issue,
					projectObject, projectId, componentsHolder, args, customfieldToAddMappedDataTo, componentMappingConfigJson);
			return;
		}
		// Field values are parsed through their string form. The point's x holds the latitude and
		// its y the longitude, in that order, when passed to getAreaComponentIdForPos.
		Float latFloat = Float.parseFloat(rawlat.toString());
		Float lonFloat = Float.parseFloat(rawlon.toString());
		logToDebug("Mapit - AreaPostFunction: issues location is: "
				+ latFloat + " " + lonFloat);
		Point2D point = new Point2D.Float(latFloat, lonFloat);
		try {
			String jsonAreasForProject = ProjectComponentsHelper
					.getProjectProperty(projectId, "area_component",
							projectPeopertyService, user);
			// A value holding the key compressedPolygons is read as a wrapper object. Its
			// compressedPolygons entry is LZString text encoded for URI components, and it is
			// decompressed into plain polygon JSON. The check needs the key at index 2 or later;
			// in {"compressedPolygons":...} it sits at index 2.
			if (jsonAreasForProject.indexOf("compressedPolygons") > 1) {
				// unzip json polygons string
				JSONObject jsonAreasForProjectCompressed = new JSONObject(
						jsonAreasForProject);
				jsonAreasForProject = LZString
						.decompressFromEncodedURIComponent(jsonAreasForProjectCompressed
								.getString("compressedPolygons"));
			}

			logToDebug("Mapit - AreaPostFunction: drawn Areas for project "
					+ projectId + " are: " + jsonAreasForProject);
			// A null id means the point lies in none of the drawn areas.
			Long componentId = AreaCalculationsHelper.getAreaComponentIdForPos(
					point, jsonAreasForProject);
			logToDebug("Mapit - AreaPostFunction: area component issue is: "
					+ componentId);
			if ((componentId != null)) {
				// The component is looked up by the id as a string. A null result means the area
				// refers to no component of this project, and the default is used instead.
				ProjectComponent projectComponent = ProjectComponentsHelper
						.getComponent(projectObject, String.valueOf(componentId));
				if (projectComponent != null) {
					// Sets any mapped custom field value for this component, then makes it the
					// issue's only component.
					AreaCalculationsHelper.setFieldBasedOnAreaMapping(issue, projectComponent, customfieldToAddMappedDataTo, componentMappingConfigJson);
					componentsHolder.add(projectComponent);
					issue.setComponent(componentsHolder);
					logChangedByInfoMessage(args, issue);
					logToDebug("Mapit - AreaPostFunction: updated issue with component: "
							+ projectComponent.toString());
				} else {
					logToDebug("Mapit - AreaPostFunction: found no component matching area we are in. (component id: " + componentId + ")");
					setDefaultComponentIfExists(user, projectPeopertyService,
							issue, projectObject, projectId, componentsHolder, args, customfieldToAddMappedDataTo, componentMappingConfigJson);
				}
			} else {
				setDefaultComponentIfExists(user, projectPeopertyService,
						issue, projectObject, projectId, componentsHolder, args, customfieldToAddMappedDataTo, componentMappingConfigJson);
				logToDebug("Mapit - AreaPostFunction: issue location is outside non or any defined area(s) for project, using default component if set.");
			}
		} catch (Exception ex) {
			// Any failure in loading, decompressing or matching areas still ends in the
			// default-component fallback.
			log.error(
					"Mapit - AreaPostFunction:exception when trying to get area property for project "
							+ projectId + " errormsg: " + ex.getMessage(), ex);
			setDefaultComponentIfExists(user, projectPeopertyService, issue,
					projectObject, projectId, componentsHolder, args, customfieldToAddMappedDataTo, componentMappingConfigJson);
		}

	}

	/**
	 * Records the issue key with the transition's messageField argument at info level.
	 */
	private void logChangedByInfoMessage(Map args, MutableIssue issue) {
		if (log.isInfoEnabled())
			log.info(issue.getKey() + " is updated: "
					+ args.get("messageField"));
	}

	private boolean positionCustomFieldsDontExist() {
		return (latField == null || lonField == null);
	}

	/**
	 * Looks up the project's default component through the helper. When one is returned, it is
	 * added to the list, set on the issue and used for the mapped field. When none is returned,
	 * the issue is left unchanged.
	 */
	private void setDefaultComponentIfExists(ApplicationUser user,
			ProjectPropertyService projectPeopertyService, MutableIssue issue,
			Project projectObject, Long projectId,
			List<ProjectComponent> componentsHolder, Map args, CustomField customfieldToAddMappedDataTo, JSONObject componentMappingConfigJson) {
		ProjectComponent projectDefault = ProjectComponentsHelper
				.getProjectComponent(projectId, projectPeopertyService,
						user, projectObject);
		if (projectDefault != null) {
			componentsHolder.add(projectDefault);
			issue.setComponent(componentsHolder);
			AreaCalculationsHelper.setFieldBasedOnAreaMapping(issue, projectDefault, customfieldToAddMappedDataTo, componentMappingConfigJson);
			logChangedByInfoMessage(args, issue);
		}
	}

	private void logToDebug(String message) {
		if (log.isDebugEnabled())
			log.debug(message);
	}
	
	
}
