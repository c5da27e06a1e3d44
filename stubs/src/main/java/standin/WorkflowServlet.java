/*
 * Looks up the function module named in the request and creates its factory anew on every request,
 * then either runs the post function and answers the issue as JSON, or renders the requested
 * resource with the factory's Velocity parameters.
 */
package standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in host's workflow routes. POST /secure/WorkflowTransition?issue=KEY&function=MODULE
 * runs a post function on the issue, with the arguments its factory makes of the other form
 * parameters, stores the issue and answers it as JSON. GET /secure/WorkflowFunctionView?function=
 * MODULE&resource=view|input-parameters|edit-parameters renders a function's screen, the other
 * parameters being the stored arguments.
 */
public class WorkflowServlet extends HttpServlet {
    private final Map<String, PluginDescriptor.WorkflowFunction> functions;
    private final IssueManager issueManager;
    private final Consumer<MutableIssue> store;
    private final Views views;

    WorkflowServlet(Map<String, PluginDescriptor.WorkflowFunction> functions, IssueManager issueManager,
                    Consumer<MutableIssue> store, Views views) {
        this.functions = functions;
        this.issueManager = issueManager;
        this.store = store;
        this.views = views;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        PluginDescriptor.WorkflowFunction function = functions.get(request.getParameter("function"));
        if (function == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No workflow function " + request.getParameter("function"));
            return;
        }
        Map<String, Object> form = new HashMap<>(request.getParameterMap());
        form.remove("function");
        try {
            WorkflowPluginFunctionFactory factory = function.factoryClass.isEmpty() ? null
                    : (WorkflowPluginFunctionFactory) PluginDescriptor.create(function.factoryClass);
            if (request.getRequestURI().endsWith("/WorkflowTransition") && "POST".equals(request.getMethod())) {
                transition(request, response, function, factory, form);
            } else if (request.getRequestURI().endsWith("/WorkflowFunctionView")) {
                String resource = request.getParameter("resource");
                form.remove("resource");
                FunctionDescriptor descriptor = new FunctionDescriptor();
                form.forEach((name, values) -> descriptor.getArgs().put(name, ((String[]) values)[0]));
                VelocityContext context = new VelocityContext(factory == null ? new HashMap<>()
                        : new HashMap<String, Object>(factory.getVelocityParams(resource, descriptor)));
                response.setContentType("text/html");
                views.render(function.resources.get(resource), context, response.getWriter());
            } else {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void transition(HttpServletRequest request, HttpServletResponse response, PluginDescriptor.WorkflowFunction function,
                            WorkflowPluginFunctionFactory factory, Map<String, Object> form) throws Exception {
        MutableIssue issue = issueManager.getIssueObject(request.getParameter("issue"));
        if (issue == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No issue " + request.getParameter("issue"));
            return;
        }
        form.remove("issue");
        Map<String, ?> args = factory == null ? Collections.emptyMap() : factory.getDescriptorParams(form);
        FunctionProvider provider = (FunctionProvider) PluginDescriptor.create(function.functionClass);
        // The post function gets only the issue in its transient map and a null property set,
        // whereas Jira's workflow engine passes further transient variables and a property set.
        provider.execute(new HashMap<>(Collections.singletonMap("issue", issue)), new HashMap<>(args), null);
        store.accept(issue);
        JSONObject json = new JSONObject().put("key", issue.getKey());
        JSONArray components = new JSONArray();
        for (ProjectComponent component : issue.getComponents()) {
            components.put(new JSONObject().put("id", component.getId()).put("name", component.getName()));
        }
        JSONObject fields = new JSONObject();
        issue.getCustomFieldValues().forEach((id, value) -> fields.put(id, value.toString()));
        response.setContentType("application/json");
        response.getWriter().print(json.put("components", components).put("customFields", fields));
    }
}
