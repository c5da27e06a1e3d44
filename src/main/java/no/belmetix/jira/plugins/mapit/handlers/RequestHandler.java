package no.belmetix.jira.plugins.mapit.handlers;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles requests to pages and REST calls. Each handler reports the
 * parameter names it supports through validParameterNames().
 */
public interface RequestHandler {

	/** 
	 * Returns an array of parameters that this handler supports.
	 * 
	 * @return An array of parameters to respond to
	 */
	public String[] validParameterNames();	

	/**
	 * Handles the request, including writing the contents to the PrintWriter
	 * 
	 * @param request
	 * @param response
	 * @return True if the request was handled successfully
	 */
	public boolean handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws IOException;
}
