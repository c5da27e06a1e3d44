/*
 * Reads and writes map settings kept as text values in the application properties. get returns all
 * nine settings as one JSON object, each read with a fallback when unset. set_param stores one
 * value, but only for a name listed in MAP_SETTINGS. Any other action, or a set_param for an
 * unlisted or missing name, closes the writer and returns false.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.belmetix.jira.plugins.mapit.Constants;

import org.apache.log4j.Logger;

public class MapSettingsHandler extends GenericRequestHandler {

	private static final Logger log = Logger.getLogger(MapSettingsHandler.class);
	public final static String ACTION_SET_PARAM = "set_param";
	public final static String ACTION_GET = "get";
	public final static String PARAM_NAME = "param";
	public final static String PARAM_VALUE = "value";
	// the settings that set_param may change, as get reads them
	public final static List<String> MAP_SETTINGS = Arrays.asList("paramMapSettingsDefaultZoomLevel",
			"paramMapSettingsDefaultLatitudeCoordinate", "paramMapSettingsDefaultLongitudeCoordinate", "paramMapSettingsDefaultMap",
			"paramSettingsMapKeys", "paramMapSettingsDefaultUTM", "paramMapSettingsDefaultPowersearchSource",
			"paramSearchEngineApiKeys", "paramSettingsOsmFilterEnable");

	private ApplicationProperties applicationProperties;
	
	public MapSettingsHandler(ApplicationProperties applicationProperties) throws Exception {
		this.applicationProperties = applicationProperties;  
	}
	
	@Override
	public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("application/json");
		String action = request.getParameter("action");
		
		if (ACTION_GET.equals(action)) {
			String json = getJson();
			out.write(json);
		} else if (ACTION_SET_PARAM.equals(action) && MAP_SETTINGS.contains(request.getParameter(PARAM_NAME))) {
			setParamValue(request);
		} else {
			out.close();
			return false;
		}
		
		out.close();
		return true;
	}

	private String getJson() {
		// The nine reads fill the list in a fixed order, and the puts below address them by index
		// 0 to 8, so adding or moving a setting means changing both places together.
		List<String> appProp = new ArrayList<String>();
		appProp.add(applicationProperties.getText("paramMapSettingsDefaultZoomLevel"));
		appProp.add(applicationProperties.getText("paramMapSettingsDefaultLatitudeCoordinate"));
		appProp.add(applicationProperties.getText("paramMapSettingsDefaultLongitudeCoordinate"));
		appProp.add(applicationProperties.getText("paramMapSettingsDefaultMap"));
		appProp.add(applicationProperties.getText("paramSettingsMapKeys"));
		appProp.add(applicationProperties.getText("paramMapSettingsDefaultUTM"));
		appProp.add(applicationProperties.getText("paramMapSettingsDefaultPowersearchSource"));
		appProp.add(applicationProperties.getText("paramSearchEngineApiKeys"));
		appProp.add(applicationProperties.getText("paramSettingsOsmFilterEnable"));
		
		JSONObject jsonObject = new JSONObject();
		try {
			// Every setting but paramSettingsMapKeys falls back when null or empty; for example an
			// unset zoom level gives Constants.DEFAULT_ZOOM_LEVEL, and an unset default map gives
			// 'OpenStreetMap'.
			jsonObject.put("paramMapSettingsDefaultZoomLevel", appProp.get(0) != null && !"".equals(appProp.get(0)) ? appProp.get(0) : Constants.DEFAULT_ZOOM_LEVEL);
			jsonObject.put("paramMapSettingsDefaultLatitudeCoordinate", appProp.get(1) != null && !"".equals(appProp.get(1)) ? appProp.get(1) : Constants.DEFAULT_LATITUDE_COORDINATE);
			jsonObject.put("paramMapSettingsDefaultLongitudeCoordinate", appProp.get(2) != null && !"".equals(appProp.get(2)) ? appProp.get(2) : Constants.DEFAULT_LONGITUDE_COORDINATE);
			jsonObject.put("paramMapSettingsDefaultMap", appProp.get(3) != null && !"".equals(appProp.get(3)) ? appProp.get(3) : "OpenStreetMap");
			// Only null is replaced here, with an empty string, so a stored empty value is
			// returned as it is.
			jsonObject.put("paramSettingsMapKeys", appProp.get(4) == null ? "" : appProp.get(4));
			jsonObject.put("paramMapSettingsDefaultUTM", appProp.get(5) != null && !"".equals(appProp.get(5)) ? appProp.get(5) : Constants.DEFAULT_UTM);
			jsonObject.put("paramMapSettingsDefaultPowersearchSource", appProp.get(6) != null && !"".equals(appProp.get(6)) ? appProp.get(6) : "OpenStreetMap");
			// With no value stored, the fallback is the setting's own name as a string.
			jsonObject.put("paramSearchEngineApiKeys", appProp.get(7) != null && !"".equals(appProp.get(7)) ? appProp.get(7) : "paramSearchEngineApiKeys");
			jsonObject.put("paramSettingsOsmFilterEnable", appProp.get(8) != null && !"".equals(appProp.get(8)) ? appProp.get(8) : "false");
		} catch (JSONException e) {
			// The JSONException is logged and the object built so far is returned, which can then
			// lack the later keys.
			log.error(e);
		}
		return jsonObject.toString();
	}
	
	private void setParamValue(HttpServletRequest request) {
		// A missing value parameter passes null on to setText.
		applicationProperties.setText(request.getParameter(PARAM_NAME), request.getParameter(PARAM_VALUE));
	}
	
}
