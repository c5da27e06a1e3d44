/*
 * Seeds and restores the default set of map sources kept by MapEntityService. addMapSources adds
 * the defaults only when the store is empty, then sets osm as the default map. The restore action
 * empties the store first and then calls addMapSources; that order is what makes a restore reseed.
 * Every request, whatever its action, is answered with an empty JSON object.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.belmetix.jira.plugins.mapit.entities.MapEntityService;

public class MapSourceHandler extends GenericRequestHandler {

	/**
	 * Values written to the type field of the seeded entities.
	 */
	private final String TYPE_WMS = "WMS";
	private final String TYPE_PROVIDED = "Provided";
	private final String TYPE_LEAFLET_PROVIDER = "LeafletProvider";

	private final MapEntityService mapEntityService;
	private final PluginAccessor pluginAccessor;
	private final ApplicationProperties applicationProperties;	
    private final String ACTION_RESTORE = "restore";

	public MapSourceHandler(MapEntityService mapEntityService,
							PluginAccessor pluginAccessor,
							ApplicationProperties applicationProperties) throws Exception {
		this.mapEntityService = mapEntityService;
		this.pluginAccessor = pluginAccessor;
		this.applicationProperties = applicationProperties;
	}

	@Override
	public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("application/json");
		String action = request.getParameter("action");

		// Without deleteAll first, addMapSources would find existing entities and add nothing.
		if (ACTION_RESTORE.equals(action)) {
			mapEntityService.deleteAll();
			addMapSources();
		} 
		
		// The reply is the same '{}' for every action, an unknown one included.
		out.write("{}");
		out.close();
		return true;
	}

	public void addMapSources() {

		try {
			// Seeding happens only on an empty store, so a second call adds no duplicates.
			if(mapEntityService.all().size() == 0) {
				log.debug("MapIt: Add maps sources.");

				// Nineteen sources are added in this order: nine built-in or leaflet-provider
				// entries, then ten further leaflet-provider entries. Only osm is shown by
				// default; the first argument is the map id and the second the display name.
				mapEntityService.add("osm", "OpenStreetMap", TYPE_PROVIDED, "https://openstreet.org", true, "");
				mapEntityService.add("bingAerial", "Bing Aerial", TYPE_PROVIDED, "", false, "");
				mapEntityService.add("bingRoad", "Bing Road", TYPE_PROVIDED, "", false, "");

				mapEntityService.add("OpenStreetMap.DE", "OpenStreetMap German Style", TYPE_LEAFLET_PROVIDER, "https://openstreetmap.org", false, "");
				mapEntityService.add("OpenStreetMap.France", "OpenStreetMap France", TYPE_LEAFLET_PROVIDER, "https://openstreetmap.org", false, "");
				mapEntityService.add("OpenStreetMap.HOT", "OpenStreetMap H.O.T.", TYPE_LEAFLET_PROVIDER, "https://openstreetmap.org", false, "");
				mapEntityService.add("OpenTopoMap", "OpenTopoMap", TYPE_LEAFLET_PROVIDER, "https://opentopomap.org", false, "");

				mapEntityService.add("topo4", "Topografisk kart", TYPE_PROVIDED, "http://www.statkart.no/", false, "");
				mapEntityService.add("topo4_gray", "Topografisk kart(gråtone)", TYPE_PROVIDED, "http://www.statkart.no/", false, "");

				// Esri services
				mapEntityService.add("Esri.WorldStreetMap", "Esri WorldStreetMap", TYPE_LEAFLET_PROVIDER, "", false, "");
				mapEntityService.add("Esri.DeLorme", "Esri.DeLorme", TYPE_LEAFLET_PROVIDER, "", false, "");
				mapEntityService.add("Esri.WorldTopoMap", "Esri.WorldTopoMap", TYPE_LEAFLET_PROVIDER, "", false, "");
				mapEntityService.add("Esri.WorldImagery", "Esri.WorldImagery", TYPE_LEAFLET_PROVIDER, "", false, "");
				mapEntityService.add("Esri.WorldTerrain", "Esri.WorldTerrain", TYPE_LEAFLET_PROVIDER, "", false, "");
				mapEntityService.add("Esri.WorldShadedRelief", "Esri.WorldShadedRelief", TYPE_LEAFLET_PROVIDER, "", false, "");
				mapEntityService.add("Esri.WorldPhysical", "Esri.WorldPhysical", TYPE_LEAFLET_PROVIDER, "", false, "");
				mapEntityService.add("Esri.OceanBasemap", "Esri.OceanBasemap", TYPE_LEAFLET_PROVIDER, "", false, "");
				mapEntityService.add("Esri.NatGeoWorldMap", "Esri.NatGeoWorldMap", TYPE_LEAFLET_PROVIDER, "", false, "");
				mapEntityService.add("Esri.WorldGrayCanvas", "Esri.WorldGrayCanvas", TYPE_LEAFLET_PROVIDER, "", false, "");

				// One more source is added when any installed plugin key contains 'powercatch',
				// giving twenty.
				if(isRunningOnPowercatch())
				{
					log.debug("MapIt: Add maps sources for powercatch.");
					mapEntityService.add("offlinemap", "Offline kart", TYPE_PROVIDED, "", false, "");
				}

				// This runs only after every add succeeded; an exception part way leaves the
				// sources added so far and the default map unchanged, and only its message is
				// logged.
				applicationProperties.setText("paramMapSettingsDefaultMap", "osm");
			} else {
				log.debug("Map Sources allredy found");
			}

		} catch(Exception e) {
			log.error("MapIt: error while initiating the maps: " + e.getMessage());
		}
	}

	private boolean isRunningOnPowercatch() {
		Collection<Plugin> plugins = pluginAccessor.getPlugins();
		for (Plugin plugin : plugins ){
			// This is a substring match on each installed plugin key, and the first match returns
			// true.
			if(plugin.getKey().contains("powercatch")){
				return true;
			}
		}
		return false;
	}
}
