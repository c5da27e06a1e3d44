/*
 * Holds the shared string keys and defaults for the map plugin: keys under which global settings,
 * per-user preferences and map settings are stored, handler names, ready-made JSON bodies, default
 * map position and search engines, and base search URLs that JVM system properties can replace.
 * MapItIssueQuery reads several PARAM_CONFIG_* keys through ApplicationProperties.getString and
 * bounds its result size with MAX_NUMBER_OF_LOADED_ISSUES. Every setting is stored and compared as
 * a string, so flags are tested against the literal "true" rather than parsed as booleans.
 */
package no.belmetix.jira.plugins.mapit;

public class Constants {

	/**
	 * Global configuration keys. Their stored values are plain strings, so a reader must compare
	 * them as text, as MapItIssueQuery does with "true" and "utm".
	 */
	public static final String PARAM_CONFIG_CAN_CREATE_ISSUE = "paramConfigCanCreateIssue";
	public static final String PARAM_CONFIG_CAN_MOVE_ISSUE = "paramConfigCanMoveIssue";
	public static final String PARAM_CONFIG_MOVE_ISSUE_PERMISSION_GROUPS = "paramConfigMoveIssuePermissionGroups";
	public static final String PARAM_CONFIG_COPY_ADDRESS_PROJECTS = "paramConfigCopyAddressProjects";
	/**
	 * The stored values of these two keys are names of issue index fields that hold coordinates;
	 * MapItIssueQuery loads those fields from each matching document, but only when the map mode
	 * is not "utm".
	 */
	public static final String PARAM_CONFIG_CUSTOMFIELD_LATITUDE_COORDINATE = "paramConfigCustomfieldLatitudeCoordinate";
	public static final String PARAM_CONFIG_CUSTOMFIELD_LONGITUDE_COORDINATE = "paramConfigCustomfieldLongitudeCoordinate";
	public static final String PARAM_CONFIG_CUSTOMFIELD_ADDRESS = "paramConfigCustomfieldAddress";
	public static final String PARAM_CONFIG_AREA_HANDLING = "paramConfigAreaHandling";
	/**
	 * Read by MapItIssueQuery only when the stored map mode equals MAP_MODE_UTM; its value names
	 * the index field holding the UTM position.
	 */
	public static final String PARAM_CONFIG_CUSTOMFIELD_UTM = "paramConfigCustomfieldUTM";
	/**
	 * MapItIssueQuery treats exactly "utm" as UTM mode; any other value, a missing value or a
	 * failed read gives lat-long mode.
	 */
	public static final String PARAM_CONFIG_MAP_MODE = "paramConfigMapMode";
	public static final String PARAM_CONFIG_DEBUG_CONSOLE = "paramConfigDebugConsole";
	public static final String PARAM_CONFIG_KML_SUPPORT = "paramConfigKmlSupport";
	public static final String PARAM_CONFIG_DEFAULT_DASHBOARD_ID = "paramConfigDefaultDashboardId";
	public static final String PARAM_CONFIG_STATUSID_ICON_MAPPING = "paramConfigStatusIdIconMapping";
	public static final String PARAM_CONFIG_DEFAULT_SEARCH_CONFIG = "paramConfigDefaultSearchConfig";
	public static final String PARAM_CONFIG_ISSUE_FIELDS_ON_MAP = "paramConfigIssueFieldsOnMap";
	public static final String PARAM_CONFIG_ISSUE_FIELDS_ON_MAP_ONHOVER = "paramConfigIssueFieldsOnMapHover";

	public static final String PARAM_CONFIG_USE_HTTP_SERVLET = "paramConfigUseHttpServlet";
	public static final String PARAM_CONFIG_USE_ROUTE = "paramConfigUseRoute";
	public static final String PARAM_CONFIG_MAPBOX_KEY = "paramConfigMapboxKey";
	public static final String PARAM_CONFIG_INSIGHT_LATITUDE = "paramConfigInsightLatitude";
	public static final String PARAM_CONFIG_INSIGHT_LONGITUDE = "paramConfigInsightLongitude";
	public static final String PARAM_CONFIG_USE_INSIGHT = "paramConfigUseInsight";
	public static final String PARAM_CONFIG_USE_INSIGHT_QUICK_SEARCH = "paramConfigUseInsightQuickSearch";
	public static final String PARAM_CONFIG_AUTOMATIC_REFRESH_INTERVAL = "paramConfigAutomaticRefreshInterval";
	public static final String PARAM_CONFIG_AUTOMATIC_REFRESH = "paramConfigAutomaticRefresh";
	public static final String PARAM_CONFIG_PRIORITYID_ICON_MAPPING = "paramConfigPriorityIdIconMapping";
	public static final String PARAM_CONFIG_ENABLE_PRIORITY_MAPPING = "paramConfigEnablePriorityMapping";
	/**
	 * Only the exact stored string "true" makes MapItIssueQuery check browse permission per issue;
	 * any other value, including none, skips the check.
	 */
	public static final String PARAM_CONFIG_ENABLE_PERMISSIONS = "paramConfigEnablePermissions";

	/**
	 * Per-user preference keys, kept separate from the global PARAM_CONFIG_* keys above.
	 */
	public static final String PARAM_USER_PREF_MAP_CENTER_COORDINATES = "paramUserPrefMapCenterCoordinates";
	public static final String PARAM_USER_PREF_ZOOM_LEVEL = "paramUserPrefZoomLevel";
	public static final String PARAM_USER_PREF_MAP_SOURCES = "paramUserPrefMapSources";
	public static final String PARAM_USER_PREF_ACTIVE_LAYERS = "paramUserPrefActivateLayers";
	public static final String PARAM_USER_PREF_CACHE_CONTROL = "paramUserPrefCacheControl";
	public static final String PARAM_USER_DISABLED_CACHE_CONTROL = "paramUserHasDisabledCacheControl";
	public static final String PARAM_USER_MAPIT_SETTINGS = "paramMapitUserSettings";

	/**
	 * Keys for map settings; the DEFAULT_* constants further down hold the matching fallback
	 * values.
	 */
	public static final String PARAM_MAP_SETTINGS_DEFAULT_ZOOM_LEVEL = "paramMapSettingsDefaultZoomLevel";
	public static final String PARAM_MAP_SETTINGS_DEFAULT_LATITUDE_COORDINATE = "paramMapSettingsDefaultLatitudeCoordinate";
	public static final String PARAM_MAP_SETTINGS_DEFAULT_LONGITUDE_COORDINATE = "paramMapSettingsDefaultLongitudeCoordinate";
	public static final String PARAM_MAP_SETTINGS_DEFAULT_UTM = "paramMapSettingsDefaultUTM";
	public static final String PARAM_MAP_SETTINGS_DEFAULT_MAP = "paramMapSettingsDefaultMap";
	public static final String PARAM_MAP_SETTINGS_DEFAULT_POWERSEARCH_SOURCE = "paramMapSettingsDefaultPowersearchSource";
	public static final String PARAM_MAP_SETTINGS_MAP_KEYS = "paramSettingsMapKeys";

	public static final String PARAM_MAP_SETTINGS_OSM_FILTER_ENABLE = "paramSettingsOsmFilterEnable";
	/**
	 * Kept as the string "false" rather than a boolean, in line with settings being stored as
	 * text.
	 */
	public static final String PARAM_MAP_SETTINGS_OSM_FILTER_ENABLE_DEFAULT = "false";

	public static final String PARAM_MAP_SETTINGS_SEARCH_ENGINE_API_KEYS = "paramSearchEngineApiKeys";

	public static final String JSON_CONTENT_TYPE = "application/json";
	public static final String HTML_CONTENT_TYPE = "text/html";

	public static final String STRING_CMD = "cmd";

	/**
	 * Ready-made response bodies; the value is the quoted string "false" or "true", not a JSON
	 * boolean, so clients must compare text.
	 */
	public static final String JSON_FALSE = "{\"value\": \"false\"}";
	public static final String JSON_TRUE = "{\"value\": \"true\"}";

	/**
	 * Template for String.format: the error message replaces %s inside the quotes.
	 */
	public static final String JIRA_ERROR_JSON = "{error:\"%s\"}";

	/**
	 * Handler names; HANDLER_JIRA_GROUPS and HANDLER_STATUSES further down belong to the same set.
	 */
	public static final String HANDLER_SETUP = "setup";
	public static final String HANDLER_CUSTOMFIELDS = "customfields";
	public static final String HANDLER_GENERALCONFIGURATION = "generalConfiguration";
	public static final String HANDLER_USERPREFERENCES = "userPreferences";
	public static final String HANDLER_MAPSETTINGS = "mapSettings";
	public static final String HANDLER_MAPSETTINGS_ENTITY = "mapSettingsEntity";
	public static final String HANDLER_MAPDATA = "mapdata";
	public static final String HANDLER_JQL_SEARCH = "jql";
	public static final String HANDLER_SEARCH = "search";
	public static final String HANDLER_TRACK_INPUT = "trackinput";
	public static final String HANDLER_TRACK_OUTPUT = "trackoutput";
	public static final String HANDLER_AREA_UPDATER = "areaupdater";
	public static final String HANDLER_UTILS = "utils";
	public static final String HANDLER_MAP_SOURCE = "mapsource";

	public static final String PARAM_LICENSE = "getLicense";
	public static final String PARAM_RESOURCES_INFO = "getResourcesInfo";

	public static final String HANDLER_REDIRECT = "redirect";

	/**
	 * Defaults are held as strings, in the same form as the stored settings they stand in for when
	 * nothing is configured.
	 */
	public static final String DEFAULT_LATITUDE_COORDINATE = "68.8063592";
	public static final String DEFAULT_LONGITUDE_COORDINATE = "16.5452133";
	public static final String DEFAULT_UTM = "33 N 562337 7633554";
	public static final String DEFAULT_ZOOM_LEVEL = "12";
	public static final String DEFAULT_MAP = "OpenStreetMap";
	public static final String DEFAULT_SEARCH_ENGINE = "OpenStreetMap";

	/**
	 * Search engine identifiers; DEFAULT_SEARCH_ENGINE above names a third engine alongside these
	 * two.
	 */
	public static final String SEARCHENGINE_GEOCODE_XYZ = "GeocodeXyz";
	public static final String SEARCHENGINE_GEONORGE = "Geonorge";

	/**
	 * The only two map modes; MAP_MODE_UTM is the one MapItIssueQuery tests for explicitly.
	 */
	public static final String MAP_MODE_UTM = "utm";
	public static final String MAP_MODE_LAT_LONG = "lat-long";

	public static final String MODULE_POWERCATCH = "powercatch";
	public static final String MODULE_BOOKING = "booking";
	public static final String MODULE_BOOKIT = "bookit";

	// a system property may point a search engine at another address
	public static final String SEARCHENGINE_URL_GEOCODE_XYZ = System.getProperty("mapit.searchengine.url.geocodexyz", "https://geocode.xyz/");
	/**
	 * These values are fixed when the class is initialised, so setting a system property
	 * afterwards has no effect until the class is loaded again.
	 */
	public static final String SEARCHENGINE_URL_GEONORGE = System.getProperty("mapit.searchengine.url.geonorge", "https://ws.geonorge.no/adresser/v1/sok?sok=");
	public static final String SEARCHENGINE_URL_OSM = System.getProperty("mapit.searchengine.url.osm", "https://nominatim.openstreetmap.org/search?format=json&addressdetails=1&referer=Mapit&limit=1&q=");

	public static final String HANDLER_JIRA_GROUPS = "jiragroups";
	public static final String HANDLER_STATUSES = "statuses";

	/**
	 * Upper bound on index documents turned into JSON per query in MapItIssueQuery.queryIssues,
	 * applied before permission and project filtering; with 80000 hits only the first 50000 are
	 * examined, and fewer may be returned.
	 */
	public static final int MAX_NUMBER_OF_LOADED_ISSUES = 50000;

}
