package no.belmetix.jira.plugins.mapit.tracking;

/**
 * One GPS position of a tracked source at a point in time (milliseconds since the epoch).
 */
public class Sample {

	private final long timestamp;
	private final double latitude;
	private final double longitude;

	public Sample(long timestamp, double latitude, double longitude) {
		this.timestamp = timestamp;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
