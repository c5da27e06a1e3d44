/*
 * Serves JSON for managing stored map entities, with the action parameter choosing add, get,
 * update, delete or delete_all, each passed on to MapEntityService. mapEntityToMap turns entities
 * into string maps. add returns the new entity as one JSON object through Gson, and get returns
 * all entities as a JSON array built by listMapToJsonString. The other three actions reply with an
 * empty object, and an unknown or missing action writes no body. In each case that does not throw,
 * the writer is closed and true is returned.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.belmetix.jira.plugins.mapit.entities.MapEntity;
import no.belmetix.jira.plugins.mapit.entities.MapEntityService;

public class MapSettingsEntityHandler extends GenericRequestHandler {

	public final static String ACTION_ADD = "add";
    public final static String ACTION_DELETE = "delete";
    public final static String ACTION_DELETE_ALL = "delete_all";
    public final static String ACTION_GET = "get";
	public final static String ACTION_UPDATE = "update";

	private final MapEntityService mapEntityService;
	
	public MapSettingsEntityHandler(MapEntityService mapEntityService) throws Exception {
		this.mapEntityService = mapEntityService;
	}

	@Override
	public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("application/json");
		String action = request.getParameter("action");

		// These are separate ifs rather than else-ifs, but the action values all differ, so at
		// most one branch runs.
		if (ACTION_ADD.equals(action)) {
			// show is true only for the exact string 'true'; any other value or a missing
			// parameter gives false.
			MapEntity addedMapEntity = mapEntityService.add(
					request.getParameter("param-map-settings-mapid"),
					request.getParameter("param-map-settings-name"),
					request.getParameter("param-map-settings-type"),
					request.getParameter("param-map-settings-source-url"),
					"true".equals(request.getParameter("param-map-settings-show")),
					request.getParameter("param-map-settings-options"));

			Map map = mapEntityToMap(addedMapEntity);

			Gson gson = new Gson();
			String json = gson.toJson(map);
			out.write(json);
		}

		if (ACTION_GET.equals(action)) {
			List<MapEntity> list = mapEntityService.all();

			List<Map> listMaps = new LinkedList<Map>();
			for(MapEntity mapEntity : list) {
				Map map = mapEntityToMap(mapEntity);
				listMaps.add(map);
			}

			String json = listMapToJsonString(listMaps);
			out.write(json);
		}

		if (ACTION_DELETE.equals(action)) {
			// Integer.parseInt throws NumberFormatException for a missing or non-numeric id, and
			// this method does not catch it; update below parses the id the same way.
			mapEntityService.delete(Integer.parseInt(request.getParameter("id")));
			out.write("{}");
		}

		if (ACTION_UPDATE.equals(action)) {
			mapEntityService.update(
					Integer.parseInt(request.getParameter("id")),
					request.getParameter("param-map-settings-mapid"),
					request.getParameter("param-map-settings-name"),
					request.getParameter("param-map-settings-type"),
					request.getParameter("param-map-settings-source-url"),
					"true".equals(request.getParameter("param-map-settings-show")),
					request.getParameter("param-map-settings-options"));
			out.write("{}");
		}

		if (ACTION_DELETE_ALL.equals(action)) {
			mapEntityService.deleteAll();
			out.write("{}");
		}
		
		out.close();
		return true;
	}

	/**
	 * LinkedHashMap keeps insertion order, so the JSON fields come out as id, mapId, name, type,
	 * sourceUrl, apiKey, show, options. apiKey is read from the entity although add and update
	 * here take no api key value.
	 */
	private Map<String, String> mapEntityToMap(MapEntity mapEntity){
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("id", Integer.toString(mapEntity.getID()));
		map.put("mapId", mapEntity.getMapId());
		map.put("name", mapEntity.getName());
		map.put("type", mapEntity.getType());
		map.put("sourceUrl", mapEntity.getSourceUrl());
		map.put("apiKey", mapEntity.getApiKey());
		map.put("show", Boolean.toString(mapEntity.isShow()));
		map.put("options", mapEntity.getOptions());
		return map;
	}

	/**
	 * Each entry is put into a JSONObject one by one; a JSONException is logged, that key is left
	 * out, and the rest of the object is still built.
	 */
	private String listMapToJsonString(List<Map> list){
		JSONArray json_arr = new JSONArray();

		for(Map<String, String> map : list) {
			JSONObject json_obj = new JSONObject();

			for (Map.Entry<String, String> entry : map.entrySet()){
				String key = entry.getKey();
				Object value = entry.getValue();
				try {
					json_obj.put(key, value);
				} catch (JSONException e) {
					log.error(e.getMessage());
				}
			}
			json_arr.put(json_obj);
		}
		return json_arr.toString();
	}
}
