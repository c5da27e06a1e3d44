/*
 * Answers a request for an installed plugin's version, looked up by the "key" parameter, as a
 * small JSON object. Any other action is left to other handlers by returning false.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.plugin.PluginAccessor;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class UtilsHandler extends GenericRequestHandler {
	private static final Logger log = Logger.getLogger(UtilsHandler.class);
 
	private static final String ACTION_GET_PLUGIN_VERSION = "get_plugin_version";
	
	private final PluginAccessor pluginAccessor;
	
	public UtilsHandler(PluginAccessor pluginAccessor) throws Exception {
		this.pluginAccessor = pluginAccessor;
	}
	
	/**
	 * A single empty-string name.
	 */
	public String[] validParameterNames() {
		return new String[] { "" };
	}

	/**
	 * A failed lookup, such as an unknown key, writes an empty body but still returns true. The
	 * writer is closed on both paths.
	 */
	public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();			
		response.setContentType("application/json");

    	String action = request.getParameter("action");
		if (ACTION_GET_PLUGIN_VERSION.equals(action)) {
			try {
			    String key = request.getParameter("key");
				out.write("{ \"version\": \"" + pluginAccessor.getPlugin(key).getPluginInformation().getVersion() + "\" }");
			} catch (Exception e) {
				out.write("");
			}
			out.close();
			return true;
		}
	
		out.close();
    	return false;
    }
}
