/*
 * Stores a tracked device's position, sent as request parameters, in the shared TrackStore. The
 * device is looked up by its imei value and created on first contact. Its name is then set from
 * the name parameter and it gets one sample of time, latitude and longitude, after which the store
 * may prune old samples.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.belmetix.jira.plugins.mapit.tracking.Source;
import no.belmetix.jira.plugins.mapit.tracking.TrackStore;

import org.apache.log4j.Logger;

public class TrackInputHandler extends GenericRequestHandler{

	private Logger log = Logger.getLogger(TrackInputHandler.class);

	public TrackInputHandler() throws Exception {

	}

	public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {

		final PrintWriter out = response.getWriter();

		// Every failure, such as a missing or non-numeric latitude, is logged and still answers
		// true with an empty body, so callers cannot tell a dropped sample from a stored one.
		try {
                        String nameReqRaw = request.getParameter("name");
			this.log.debug("TrackInputHandler -> Position input from user: " + nameReqRaw);

			final String sourceId = request.getParameter("imei");

                        long timestamp = 0;
			final double lat = Double.parseDouble(request.getParameter("latitude"));
			final double lon = Double.parseDouble(request.getParameter("longitude"));

			try {
				// A parse failure leaves timestamp at 0, and the check below also catches negative
				// values.
				timestamp = Long.parseLong(request.getParameter("time"));
			} catch (Exception e) {
			}
			// fall back to the current time when the time is missing or invalid
			if (timestamp <= 0) {
				timestamp = System.currentTimeMillis();
			}
                        
			final TrackStore ts = TrackStore.getInstance();
			Source source = ts.getSourceById(sourceId);
			if (source == null) {

				// The source is looked up first, so one is created only when none exists for this
				// id.
				source = ts.createNewOrGetExistingSource(sourceId);
				this.log.info("Created new TrackStore source for id: " + sourceId);
			}

			// The name is overwritten with every sample, and it is set to null when the parameter
			// is absent.
			source.setName(nameReqRaw);
			source.addSample(timestamp, lat, lon);

			// Cleanup is requested after each stored sample; TrackStore decides whether anything
			// is pruned.
			ts.cleanupOldSamplesIfNecessary();

			this.log.info("Created/Updated " + sourceId + ": " + timestamp + ", " + lat + ", " + lon);

		} catch (final Exception ex) {
			this.log.error(ex.getMessage());
                        return true;
		} finally {

			// The writer is flushed and closed on every path, so the empty response is always
			// sent.
			out.flush();
			out.close();
		}
		return true;
	}
}
