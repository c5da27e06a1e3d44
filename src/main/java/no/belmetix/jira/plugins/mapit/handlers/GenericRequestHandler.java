/*
 * Base class the map plugin's handlers extend. Its handleRequest writes a fixed marker line and
 * returns false, so a subclass that does not override it reports every request as unhandled.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GenericRequestHandler implements RequestHandler {

    /**
     * This logger is static and shared by all subclasses, and JiraGroupsHandler logs through it.
     */
    protected static final Logger log = Logger.getLogger(GenericRequestHandler.class);
    
    public GenericRequestHandler() throws Exception {
    }
    
    @Override
    public String[] validParameterNames() {
        return new String[] { "<TODO: list valid parameter names>" };
    }

    @Override
    public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        PrintWriter out = response.getWriter();
        out.println("AbstractRequestHandler");
        out.close();
        return false;
    }
    
}
