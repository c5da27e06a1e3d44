/*
 * Writes recent tracking samples to an authenticated caller as plain text, one line per sample:
 * source id, timestamp, latitude, longitude and display name, separated by semicolons.
 * handleRequest checks the remote user, reads an optional age limit and a company prefix, and then
 * works through the sources in the shared TrackStore. It passes every source, or only the one
 * named by the path info, to output. output drops samples older than the limit and sources whose
 * name lacks the prefix. getDisplayName then swaps the stored user name for the user's display
 * name when the UserManager knows that user.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.belmetix.jira.plugins.mapit.tracking.Sample;
import no.belmetix.jira.plugins.mapit.tracking.Source;
import no.belmetix.jira.plugins.mapit.tracking.TrackStore;

import org.apache.log4j.Logger;

public class TrackOutputHandler extends GenericRequestHandler {
    private Logger log = Logger.getLogger(TrackOutputHandler.class);

    private UserManager userManager;

    public TrackOutputHandler(UserManager userManager) throws Exception {
        this.userManager = userManager;
    }

    @Override
    public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {

        PrintWriter out = response.getWriter();
        // Unauthenticated callers get one error line and false. The writer is closed here because
        // this return happens before the try/finally below.
        if (request.getRemoteUser() == null) {
            out.println("Error: User session not authenticated!");
            out.flush();
            out.close();
            return false;
        }

        // The default is 12 hours, or 43200 seconds. A missing or non-numeric maxAge makes
        // parseInt throw, and the catch keeps this default.
        int maxAgeInSeconds = 12 * 60 * 60;
        try {
            maxAgeInSeconds = Integer.parseInt(request.getParameter("maxAge"));
        } catch (Exception e) {
        }

        try {
            //in case different companies uses mapit on the same jira server, their usernames start with companyId and '-'
            String companyId = request.getParameter("companyId") + "-";

            log.debug("Getting track items for companyid: " + companyId);

            // if pathinfo is set, return only that specific source id.
            String sourceId = null;
            if (request.getPathInfo() != null) {
                // A path of "/abc" selects source "abc". A bare "/" yields null, which falls
                // through to listing every source.
                sourceId = request.getPathInfo().length() > 1 ? request.getPathInfo().substring(1) : null;
            }
            if (sourceId == null || sourceId.length() < 1) {
                for (Source source : TrackStore.getInstance().getSources()) {
                    output(out, source, maxAgeInSeconds, companyId);
                }
            } else {
                Source source = TrackStore.getInstance().getSourceById(sourceId);
                if (source != null) {
                    output(out, source, maxAgeInSeconds, companyId);
                }
            }
        } catch (Exception e) {
            // Any failure while writing ends the output early but still reports true, and the
            // finally block closes the writer.
            return true;
        } finally {
            out.flush();
            out.close();
        }

        return true;
    }

    private void output(PrintWriter out, Source source, int maxAgeInSeconds, String companyId) {
        long timeNow = System.currentTimeMillis();

        for (Sample sample : source.getSamples()) {
            // check if the sample is too old
            if ((int) ((timeNow - sample.getTimestamp()) / 1000) > maxAgeInSeconds) {
                continue;
            }

            // The prefix check runs per sample, so a matching source prints one line for each
            // sample that is fresh enough.
            if (source.getName() != null && source.getName().startsWith(companyId)) {
                log.debug("Valid tracking found for name: " + source.getName());
                out.println(source.getId() + ";" + sample.getTimestamp() + ";" + sample.getLatitude() + ";"
                        + sample.getLongitude() + ";" + getDisplayName(source.getName().replace(companyId, "")));
            }
        }
    }

    private String getDisplayName(String strName) {
        // When no user has this name, the name itself is shown.
        ApplicationUser user = userManager.getUserByName(strName);
        if (user == null) {
            return strName;
        }
        return user.getDisplayName();
    }

}
