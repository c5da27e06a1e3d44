/*
 * Writes every issue status from the constants manager as a JSON array of objects holding each
 * status's id, name and translated name.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatusHandler extends GenericRequestHandler{

	private ConstantsManager constantsManager;
	
	public StatusHandler(ConstantsManager constantsManager) throws Exception {

		this.constantsManager = constantsManager;
	}
	
	@Override
	public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {

		final PrintWriter out = response.getWriter();
		response.setContentType("application/json");

		// On any failure the body becomes an empty array and false is returned; the finally block
		// closes the writer on both paths.
		try {

			out.write(getAllStatuses().toString());
		} catch (final Exception ex) {
			this.log.error(ex.getMessage(), ex);
			out.write("[]");

			return false;
		} finally {

			out.close();
		}

		return true;
	}

	/**
	 * Keeps the order of the manager's collection; a failed put throws JSONException up to
	 * handleRequest.
	 */
	private JSONArray getAllStatuses() throws JSONException {
		final JSONArray jsArray = new JSONArray();
		final Collection<Status> statuses = constantsManager.getStatuses(); 

		for (Status status : statuses) {

			final JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", status.getId());
			jsonObject.put("name", status.getName());
			jsonObject.put("nameTranslation", status.getNameTranslation());
			
			jsArray.put(jsonObject);
		}
		
		return jsArray;
	}
}
