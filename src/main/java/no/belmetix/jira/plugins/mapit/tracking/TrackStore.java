/*
 * Keeps every tracked Source in one process-wide map keyed by source id, reached only through
 * getInstance; requests create sources on first report, read copies, and prune old samples across
 * all sources on demand.
 */
package no.belmetix.jira.plugins.mapit.tracking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The plug-in's one in-memory store of tracked sources, by source id.
 */
public class TrackStore {

	/** Samples are kept this long; trackoutput shows 12 hours by default. */
	public static final long MAX_SAMPLE_AGE_MILLIS = TimeUnit.HOURS.toMillis(24);

	private static final TrackStore INSTANCE = new TrackStore();

	private final Map<String, Source> sources = new ConcurrentHashMap<String, Source>();

	private TrackStore() {
	}

	public static TrackStore getInstance() {
		return INSTANCE;
	}

	public Source getSourceById(String id) {
		// ConcurrentHashMap rejects null keys, so a null id is answered with null instead of an
		// exception.
		return id == null ? null : sources.get(id);
	}

	public Source createNewOrGetExistingSource(String id) {
		return sources.computeIfAbsent(id, Source::new);
	}

	public Collection<Source> getSources() {
		return new ArrayList<Source>(sources.values());
	}

	public void cleanupOldSamplesIfNecessary() {
		// Cut-off example: at now = 100,000,000 ms it is 13,600,000 ms, and Source drops only
		// samples strictly older, so one stamped exactly at the cut-off stays.
		long oldest = System.currentTimeMillis() - MAX_SAMPLE_AGE_MILLIS;
		for (Source source : sources.values()) {
			source.removeSamplesOlderThan(oldest);
		}
	}
}
