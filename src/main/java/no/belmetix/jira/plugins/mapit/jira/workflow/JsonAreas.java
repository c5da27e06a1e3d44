package no.belmetix.jira.plugins.mapit.jira.workflow;

import java.util.List;

/**
 * Gson model of one drawn area as the project property "area_component" stores it: a GeoJSON-like
 * feature whose properties name the component and whose polygon rings hold [lon, lat] pairs.
 */
public class JsonAreas {

	// the types are kept so that areas written back (with reset flags) stay whole
	private String type;
	private Properties properties;
	private Geometry geometry;

	public Properties getProperties() {
		return properties;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public static class Properties {
		private String componentId;
		private String componentName;
		private String componentChanged;

		public String getComponentId() {
			return componentId;
		}

		public String getComponentName() {
			return componentName;
		}

		public String getComponentChanged() {
			return componentChanged;
		}

		public void setComponentChanged(String componentChanged) {
			this.componentChanged = componentChanged;
		}
	}

	public static class Geometry {
		private String type;
		private List<List<List<Float>>> coordinates;

		public List<List<List<Float>>> getCoordinates() {
			return coordinates;
		}
	}
}
