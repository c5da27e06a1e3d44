/*
 * Serves a Jira user's map preferences as JSON over HTTP, choosing an operation from the "action"
 * request parameter. Each request uses the current user's extended preferences as its store. The
 * main record, under "paramMapitUserSettings", holds a "MapitUserSetting" object with a
 * "DashboardIds" array of single-key objects, one per dashboard, mapping the dashboard id to its
 * setting. That record can be read whole, overwritten whole, or merged one dashboard at a time.
 * Other named preferences are read and written directly, six legacy keys can be removed, and the
 * most recently viewed dashboard id is read from the user's history.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.core.AtlassianCoreException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserHistoryManager;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserPreferencesHandler extends GenericRequestHandler {
	public static final String ACTION_SET = "set";
	public static final String ACTION_SET_SINGLE_PREF = "set_preference";
	public static final String ACTION_GET_DASHBOARD_ID = "get_dashboardId";
	public static final String ACTION_GET_SINGLE_PREF = "get_preference";
	public static final String ACTION_DELETE_OLD_SETTINGS = "delete_old_settings";
	public static final String ACTION_GET = "get";
	
	public static final String PARAM_PREF_NAME= "param";
	public static final String PARAM_PREF_VALUE = "value";
	
	/**
	 * Default record used when no usable settings are stored, giving an empty dashboard list with
	 * the info box shown.
	 */
	public static final String EMPTY_MAPIT_USER_SETTING =
			"{\"MapitUserSetting\": {" +
			"\"DashboardIds\": []," +
			"\"HideMenuInfoBox\": false" +
			"}}";

	private JiraAuthenticationContext jiraAuthenticationContext;
	private UserPreferencesManager userPreferencesManager;
	private UserHistoryManager userHistoryManager;
	
	
	public UserPreferencesHandler(JiraAuthenticationContext jiraAuthenticationContext, UserPreferencesManager userPreferencesManager, UserHistoryManager userHistoryManager) throws Exception {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.userPreferencesManager = userPreferencesManager;
		this.userHistoryManager = userHistoryManager;
	}

	/**
	 * Returns true for any recognised action, even when it fails and only logs the exception, and
	 * false for an unknown or missing action. The finally block flushes and closes the writer on
	 * every path, so nothing can be written after this method returns.
	 */
	public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("application/json");
		ApplicationUser user = jiraAuthenticationContext.getUser();
		// Fetched once and shared by every branch, so all reads and writes in one request hit the
		// same user's preferences.
		ExtendedPreferences extendedPreferences = userPreferencesManager.getExtendedPreferences(user);

		String action = request.getParameter("action");
		
		String json;
		try {
			if (ACTION_GET.equals(action)) {
				json = getJson(extendedPreferences);
				out.write(json);
				return true;
			} else if (ACTION_SET.equals(action)) {
				set(request, extendedPreferences);
				return true;
			} else if (ACTION_SET_SINGLE_PREF.equals(action)) {
				setPreference(request, extendedPreferences);
				return true;
			} else if (ACTION_GET_DASHBOARD_ID.equals(action)) {
				out.write(getLatestViewedDashboardId(user));
				return true;
			} else if (ACTION_GET_SINGLE_PREF.equals(action)) {
				out.write(getOnePrefrenceJson(extendedPreferences, request));
				return true;
			} else if (ACTION_DELETE_OLD_SETTINGS.equals(action)) {
				out.write(String.valueOf(deleteOldSettingValues(extendedPreferences)));
				return true;
			}
		} catch (Exception ex) {
			log.error("Exception thrown in UserPreferencesHandler: " + ex.getMessage(), ex);
			return true;
		} finally {
			if (out != null) {
				out.flush();
				out.close();
			}	
		}
		return false;
	}

	/**
	 * Keeps the entity id of the item with the largest last-viewed time; a later item with an
	 * equal time does not replace an earlier one. For times 100 and 250 the id of the 250 item is
	 * returned, and an empty history returns "".
	 */
	private String getLatestViewedDashboardId(ApplicationUser user) {
		long lastViewedTimeStamp = 0;
		String latestDashboardId = "";
		List<UserHistoryItem> historyItems = userHistoryManager.getHistory(UserHistoryItem.DASHBOARD,user);
        for (UserHistoryItem item : historyItems) {
            if (item.getLastViewed() > lastViewedTimeStamp) {
            	lastViewedTimeStamp = item.getLastViewed();
            	latestDashboardId = item.getEntityId();	
            }
        }
		return latestDashboardId;
	}

	/**
	 * Builds a one-key object named by the "param" parameter, with the stored text or "" if
	 * nothing is stored; if the put fails, the error is logged and "{}" is returned.
	 */
	private String getOnePrefrenceJson(ExtendedPreferences extendedPreferences, HttpServletRequest request) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(request.getParameter(PARAM_PREF_NAME),  emptyIfNull(extendedPreferences.getText(request.getParameter(PARAM_PREF_NAME))));
		} catch (JSONException e) {
			log.error(e);
		}
		
		logToDebug("################## saveDashboardUserSetting -> getJson returning:  " + jsonObject.toString());
		
		return jsonObject.toString();
		
	}
	
	/**
	 * Removes each legacy key only when it currently has a value. A failure stops at that key,
	 * leaving later keys in place, and is reported as false.
	 */
	private boolean deleteOldSettingValues(ExtendedPreferences extendedPreferences) {
		try {
			if (doesPrefrenceExist(extendedPreferences.getText("paramUserPrefMapCenterCoordinates"))) {
				extendedPreferences.remove("paramUserPrefMapCenterCoordinates");
			}
			if (doesPrefrenceExist(extendedPreferences.getText("paramUserPrefZoomLevel"))) {
				extendedPreferences.remove("paramUserPrefZoomLevel");
			}
			if (doesPrefrenceExist(extendedPreferences.getText("paramUserPrefMapSources"))) {
				extendedPreferences.remove("paramUserPrefMapSources");
			}
			if (doesPrefrenceExist(extendedPreferences.getText("paramUserPrefCacheControl"))) {
				extendedPreferences.remove("paramUserPrefCacheControl");
			}
			if (doesPrefrenceExist(extendedPreferences.getText("paramUserHasDisabledCacheControl"))) {
				extendedPreferences.remove("paramUserHasDisabledCacheControl");
			}
			if (doesPrefrenceExist(extendedPreferences.getText("paramUserPrefActivateLayers"))) {
				extendedPreferences.remove("paramUserPrefActivateLayers");
			}	
		} catch (AtlassianCoreException e) {
			log.error("Mapit had some problems when deleting old user settings. " + e.getMessage(), e);
			return false;
		}
		
		return true;

	}

	private boolean doesPrefrenceExist(String valueToCheck) {
		return valueToCheck != null;
	}

	/**
	 * The settings are put as a string, so the client receives the record as an escaped JSON
	 * string inside the outer object and must parse it a second time.
	 */
	private String getJson(ExtendedPreferences extendedPreferences) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("paramMapitUserSettings",  newUserSettingIfEmpty(extendedPreferences.getText("paramMapitUserSettings")));
		} catch (JSONException e) {
			
			log.error("JSONException when getting user prefrences for mapit" + e.getMessage(), e);
		}
		
		logToDebug("################## saveDashboardUserSetting -> getJson returning:  " + jsonObject.toString());
		
		return jsonObject.toString();
	}
	
	/**
	 * Re-parsing normalises stored text to compact JSON; missing or empty text yields the default
	 * record, and text that fails to parse yields "".
	 */
	private String newUserSettingIfEmpty(String settings) {
		try {
			if (settings == null || settings.length() == 0) {
				return new JSONObject(EMPTY_MAPIT_USER_SETTING).toString(); 
			} else {
				return new JSONObject(settings).toString();
			}
		} catch (JSONException e) {
			log.error("JSONException then adding mapit user setting: " + e.getMessage(), e);
			return "";
		}
	}

	/**
	 * Merges one dashboard's setting into the stored record rather than replacing it. Stored text
	 * that is missing, empty, or lacks the "MapitUserSetting" marker is replaced by the default
	 * record. The record is written back only after the merge succeeds, so a JSONException leaves
	 * the stored preference unchanged.
	 */
	private String saveDashboardUserSetting(String dashboardId,
			String dashboardSetting, ExtendedPreferences  extendedPreferences) throws AtlassianCoreException {
			
			JSONObject mapitUserSettingObject = null;
			
			try {
				String existingSettings = extendedPreferences.getText("paramMapitUserSettings");
				
				if (existingSettings == null || existingSettings.length() == 0 || !existingSettings.contains("MapitUserSetting") ) {
					mapitUserSettingObject = new JSONObject(EMPTY_MAPIT_USER_SETTING);
				} else {
					mapitUserSettingObject = new JSONObject(existingSettings);
				}
					
				if (mapitUserSettingObject.has("MapitUserSetting")) {
					addOrUpdateDashboard(dashboardId, dashboardSetting, mapitUserSettingObject);
					extendedPreferences.setText("paramMapitUserSettings", mapitUserSettingObject.toString());
				}
			} catch (JSONException e) {
				log.error("saveDashboardUserSetting -> JSONException when saving dashboard setting: " + e.getMessage(), e);
			}
			logToDebug("saveDashboardUserSetting -> mapitUserSettingObject: " + mapitUserSettingObject);
			return mapitUserSettingObject != null ? mapitUserSettingObject.toString() : "";
	}

	/**
	 * Wraps the setting as {dashboardId: setting} and replaces the matching entry in place or
	 * appends it. With [{"10":"a"}], id "10" and setting "b" gives [{"10":"b"}], while id "20"
	 * gives [{"10":"a"},{"20":"b"}].
	 */
	private void addOrUpdateDashboard(String dashboardId, String dashboardSetting,
			JSONObject mapitUserSettingObject) throws JSONException {
		JSONObject mapitUserSetting = (JSONObject) mapitUserSettingObject.get("MapitUserSetting");
		JSONArray dashboardIds = (JSONArray) mapitUserSetting.get("DashboardIds");
		
        Integer indexOfDashboardToUpdate = getIndexOfDashboardToUpdate(dashboardId, dashboardIds);

		JSONObject settingsObject = new JSONObject();
		settingsObject.put(dashboardId, dashboardSetting);
		
		if (indexOfDashboardToUpdate != null) {
			dashboardIds.put(indexOfDashboardToUpdate, settingsObject);
			logToDebug("updating dasboardSetting");
		} else {
			dashboardIds.put(settingsObject);
			logToDebug("addin new dasboardSetting");
		}
	}

	/**
	 * Returns the index of the first array entry that has the dashboard id as a key, or null when
	 * no entry matches or the array is empty.
	 */
	private Integer getIndexOfDashboardToUpdate(String dashboardId,
			JSONArray dashboardIds) throws JSONException {
		
		Integer indexToUpdate = null;
        JSONObject dashboard;
        String ids;
        for (int i = 0; i < dashboardIds.length(); i++) {
			dashboard =  (JSONObject) dashboardIds.get(i);
			// The key names are used only in the debug message below.
			ids = dashboard.names().toString(); 
			logToDebug("Checking id: " + ids + " for a match against " + dashboardId);
            if (dashboard.has(dashboardId)) {
				indexToUpdate = i;
				logToDebug("########## We have a match");
				logToDebug(dashboard.toString());
				break;
			}
		}
		return indexToUpdate;
	}

	/**
	 * Checking the level first avoids building the message at the logger when debug output is off.
	 */
	private void logToDebug(String s) {
		if (log.isDebugEnabled()) {
			log.debug(s);
		}
	}

	/**
	 * Overwrites the whole record with the raw parameter, without parsing it; an absent parameter
	 * stores "".
	 */
	private void set(HttpServletRequest request, ExtendedPreferences extendedPreferences) {
		try {
			extendedPreferences.setText("paramMapitUserSettings", emptyIfNull(request.getParameter("paramMapitUserSettings")));
		} catch (AtlassianCoreException e) {
			log.error("AtlassianCoreException when saving mapit user settings. " + e.getMessage(), e);
		}
	}

	private void setPreference(HttpServletRequest request, ExtendedPreferences  extendedPreferences) {
		try {
			// The main record name is routed to the per-dashboard merge, so this action cannot
			// overwrite other dashboards' entries.
			if (request.getParameter(PARAM_PREF_NAME).equals("paramMapitUserSettings")) {
				String dashboardId = request.getParameter("dashboardId");
				String dashboardSettings = request.getParameter("dashboardSettings");
				logToDebug("setPreference -> dashboardId " + dashboardId + " dashboardSettings: " + dashboardSettings);
				saveDashboardUserSetting(dashboardId, dashboardSettings, extendedPreferences);
			} else {
				extendedPreferences.setText(request.getParameter(PARAM_PREF_NAME), request.getParameter(PARAM_PREF_VALUE));
			}
			
		} catch (AtlassianCoreException e) {
			log.error("AtlassianCoreException thrown when setting mapti prefrence: " + e.getMessage(), e);
		}			
	}
	
	private String emptyIfNull(String s) {
		return s == null ? "" : s;
	}
	
	private String falseIfNull(String s) {
		return s == null ? "false" : s;
	}
}
