package standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * The stand-in host's webwork route, /secure/admin/ALIAS.jspa: a logged-in user only; the action
 * is created, run, and the view of its result rendered with Velocity. A method the action does
 * not support is refused.
 */
public class ActionServlet extends HttpServlet {
    private final Map<String, PluginDescriptor.Action> actions;
    private final JiraAuthenticationContext authenticationContext;
    private final Views views;

    ActionServlet(Map<String, PluginDescriptor.Action> actions, JiraAuthenticationContext authenticationContext, Views views) {
        this.actions = actions;
        this.authenticationContext = authenticationContext;
        this.views = views;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        PluginDescriptor.Action action = actions.get(path.replaceFirst("^/", "").replaceFirst("\\.jspa$", ""));
        if (action == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (authenticationContext.getLoggedInUser() == null) {
            AuthFilter.challenge(response);
            return;
        }
        try {
            Class<?> type = Class.forName(action.className);
            SupportedMethods supported = type.getAnnotation(SupportedMethods.class);
            if (supported != null && Arrays.stream(supported.value()).noneMatch(m -> m == RequestMethod.valueOf(request.getMethod()))) {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }
            // The request's parameters are never set on the action before execute(), as Jira's
            // webwork sets them through the action's setters, so the action runs with the values
            // its constructor gives it.
            JiraWebActionSupport instance = (JiraWebActionSupport) PluginDescriptor.create(action.className);
            String view = action.views.get(instance.execute());
            VelocityContext context = new VelocityContext();
            context.put("action", instance);
            context.put("baseurl", request.getContextPath());
            response.setContentType("text/html");
            views.render(view, context, response.getWriter());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
