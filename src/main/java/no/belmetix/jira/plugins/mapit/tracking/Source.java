package no.belmetix.jira.plugins.mapit.tracking;

import java.util.ArrayList;
import java.util.List;

/**
 * A tracked device (for example a phone by its IMEI) and the positions it has reported.
 */
public class Source {

	private final String id;
	private String name;
	private final List<Sample> samples = new ArrayList<Sample>();

	public Source(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public synchronized String getName() {
		return name;
	}

	public synchronized void setName(String name) {
		this.name = name;
	}

	public synchronized void addSample(long timestamp, double latitude, double longitude) {
		samples.add(new Sample(timestamp, latitude, longitude));
	}

	/** A copy, so that callers may iterate while new samples arrive. */
	public synchronized List<Sample> getSamples() {
		return new ArrayList<Sample>(samples);
	}

	synchronized void removeSamplesOlderThan(long oldestTimestamp) {
		samples.removeIf(sample -> sample.getTimestamp() < oldestTimestamp);
	}
}
