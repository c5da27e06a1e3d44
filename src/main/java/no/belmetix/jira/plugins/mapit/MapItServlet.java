/*
 * A servlet that routes each GET or POST request to a handler chosen by the "cmd" parameter. The
 * constructor stores the platform services it is given and then registers map sources once through
 * MapSourceHandler; a failure there is only logged. On each request, processRequest builds a fresh
 * handler through createHandler and then checks for a logged-in user. Without one, every command
 * except "trackinput" gets a JSON error carrying a localized message. A known command hands the
 * whole response to its handler, and a missing or unknown command gets an HTML help page. The
 * servlet's fields are only assigned in the constructor, so requests share no mutable state here.
 */
package no.belmetix.jira.plugins.mapit;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryManager;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.belmetix.jira.plugins.mapit.entities.MapEntityService;
import no.belmetix.jira.plugins.mapit.handlers.CustomFieldsHandler;
import no.belmetix.jira.plugins.mapit.handlers.GeneralConfigurationHandler;
import no.belmetix.jira.plugins.mapit.handlers.JQLHandler;
import no.belmetix.jira.plugins.mapit.handlers.JiraGroupsHandler;
import no.belmetix.jira.plugins.mapit.handlers.MapDataHandler;
import no.belmetix.jira.plugins.mapit.handlers.MapSettingsEntityHandler;
import no.belmetix.jira.plugins.mapit.handlers.MapSettingsHandler;
import no.belmetix.jira.plugins.mapit.handlers.MapSourceHandler;
import no.belmetix.jira.plugins.mapit.handlers.RedirectHandler;
import no.belmetix.jira.plugins.mapit.handlers.RequestHandler;
import no.belmetix.jira.plugins.mapit.handlers.SearchHandler;
import no.belmetix.jira.plugins.mapit.handlers.SetupHandler;
import no.belmetix.jira.plugins.mapit.handlers.StatusHandler;
import no.belmetix.jira.plugins.mapit.handlers.TrackInputHandler;
import no.belmetix.jira.plugins.mapit.handlers.TrackOutputHandler;
import no.belmetix.jira.plugins.mapit.handlers.UpdateAreaHandler;
import no.belmetix.jira.plugins.mapit.handlers.UserPreferencesHandler;
import no.belmetix.jira.plugins.mapit.handlers.UtilsHandler;

import org.apache.log4j.Logger;

public class MapItServlet extends HttpServlet
{
    /**
     * Shared by all instances and used for map-source setup errors, handler creation errors and
     * the debug trace of each command.
     */
    private static final Logger log = Logger.getLogger(MapItServlet.class);

    /**
     * Used only to localize the login-required message sent to anonymous callers.
     */
    private final I18nHelper i18nHelper;
	private final JiraAuthenticationContext authenticationContext;
    private final UserPreferencesManager userPreferencesManager;
    private final CustomFieldManager customFieldManager;
    private final ApplicationProperties applicationProperties;
    /**
     * Passed only to SetupHandler for the "setup" command.
     */
    private final PluginLicenseManager pluginLicenseManager;
    /**
     * Used once at construction to register map sources, and again per request by the
     * "mapSettingsEntity" and "mapsource" handlers.
     */
    private final MapEntityService mapEntityService;

    /**
     * The remaining services are not final, but this class assigns them only in the constructor;
     * each one is handed to the handlers that need it.
     */
    private IssueService issueService;

    private ProjectPropertyService projectPropertyService;

    private SearchProviderFactory searchProviderFactory;

    private SearchService searchService;

    private OptionsManager optionsManager;

    private PluginAccessor pluginAccessor;

    private GroupManager groupManager;

    private ConstantsManager constantsManager;

    private PermissionManager permissionManager;

    private IssueManager issueManager;

    private ProjectService projectService;

    private PortletConfigurationManager portletConfigurationManager;

    private StatusManager statusManager;

    private PriorityManager priorityManager;

    private UserHistoryManager userHistoryManager;

    private SearchRequestService searchRequestService;
    private UserManager userManager;


    /**
     * Every dependency arrives as a constructor argument. Map sources are registered as the last
     * step, after all fields are set. Because addMapSources catches its own exceptions, a failure
     * there still leaves a usable servlet.
     */
    public MapItServlet(I18nHelper i18nHelper, JiraAuthenticationContext authenticationContext, UserPreferencesManager userPreferencesManager,
                        CustomFieldManager customFieldManager, ApplicationProperties applicationProperties,
                        PluginLicenseManager pluginLicenseManager, MapEntityService mapEntityService,
                        PortletConfigurationManager portletConfigurationManager,
                        StatusManager statusManager, PriorityManager priorityManager, ProjectService projectService,
                        IssueService issueService, UserHistoryManager userHistoryManager, UserManager userManager,
                        ProjectPropertyService projectPropertyService, SearchService searchService,
                        PluginAccessor pluginAccessor,
                        SearchRequestService searchRequestService, IssueManager issueManager,
                        SearchProviderFactory searchProviderFactory, OptionsManager optionsManager,
                        GroupManager groupManager, ConstantsManager constantsManager, PermissionManager permissionManager) throws Exception
    {
        this.i18nHelper = i18nHelper;
		this.authenticationContext = authenticationContext;
        this.userPreferencesManager = userPreferencesManager;
        this.customFieldManager = customFieldManager;
        this.applicationProperties = applicationProperties;
        this.pluginLicenseManager = pluginLicenseManager;
        this.mapEntityService = mapEntityService;
        this.portletConfigurationManager = portletConfigurationManager;
        this.statusManager = statusManager;
        this.priorityManager = priorityManager;
        this.projectService = projectService;
        this.issueService = issueService;
        this.userHistoryManager = userHistoryManager;
        this.userManager = userManager;
        this.projectPropertyService = projectPropertyService;
        this.searchService = searchService;
        this.pluginAccessor = pluginAccessor;
        this.searchRequestService = searchRequestService;
        this.issueManager = issueManager;
        this.searchProviderFactory = searchProviderFactory;
        this.optionsManager = optionsManager;
        this.groupManager = groupManager;
        this.constantsManager = constantsManager;
        this.permissionManager = permissionManager;
        addMapSources(mapEntityService, pluginAccessor, applicationProperties);
    }

    /**
     * Wraps MapSourceHandler.addMapSources so that any exception during startup registration
     * cannot abort construction.
     */
    private void addMapSources(MapEntityService mapEntityService, PluginAccessor pluginAccessor,
                               ApplicationProperties applicationProperties)
    {

        try
        {
            MapSourceHandler handler = new MapSourceHandler(mapEntityService, pluginAccessor, applicationProperties);
            handler.addMapSources();

        } catch (Exception e)
        {
            // The error is logged and swallowed, so requests are still served even if no map
            // sources were added.
            log.error("Mapit. Error for init map sources.", e);
        }
    }

    /**
     * The handler is built before the login check, so its constructor runs even for anonymous
     * callers, and receives a null user where it takes one. Only after the check does the handler,
     * the login error or the help page write the response.
     */
    private void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException
    {

        // cmd is null when the parameter is absent. Every comparison puts the literal first, so a
        // null cmd simply matches nothing.
        final String cmd = request.getParameter("cmd");
        if (log.isDebugEnabled())
            log.debug("Getting handler for: " + cmd);


        RequestHandler handler = null;

        // Creation errors are logged, and the handler stays null, so the request falls through to
        // the login error or the help page instead of failing here.
        try
        {
            handler = createHandler(cmd);
        } catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }

        // Set only when this method itself writes. When a handler writes the response, out stays
        // null and the finally block leaves the handler's writer alone.
        PrintWriter out = null;
        try
        {
            // The exemption is case-insensitive, like the matching in createHandler, so
            // "TrackInput" also passes without a user. getCurrentUser returns null only when the
            // authentication context has no user.
            if (getCurrentUser() == null && !"trackinput".equalsIgnoreCase(cmd))
            {
                out = response.getWriter();

                // Produces a body such as {"error":"<localized login-required title>"}. No HTTP
                // status is set here, so the response keeps its default status.
                String errorMsg = new JSONObject().put("error", this.i18nHelper.getText("login.required.title")).toString();
                out.println(errorMsg);

            } else
            {
                if (handler != null)
                {
                    // From here the handler owns the response, including content type and writer.
                    handler.handleRequest(request, response);
                } else
                {
                    // GenericServlet.log writes to the servlet context log, not to the log4j
                    // logger used elsewhere.
                    log("Handler is null!! ");
                    out = response.getWriter();
                    response.setContentType("text/html");
                    out.println("<h3>Welcome to The Amazing Self Documenting Web Service Thing</h3>");
                    out.println("<b>How to do stuff:</b><br>http://" + request.getServerName() +
                            ":" + request.getServerPort() + request.getRequestURI() +
                            "?cmd=<<i>command</i>>&amp;param1=value1&amp;param2=value2...");
                    out.println("<p><table border=\"1\">");
                    out.println("<tr><td><b>parameter</b></td><td><b>description</b></td></tr>");
                    out.println("<tr><td><a href=\"/plugins/servlet/mapdata?cmd=setup&getLicense\">" + "getLicense</a></td><td>Get plugin license info</td></tr>");
                    out.println("<tr><td><a href=\"/plugins/servlet/mapdata?cmd=customfields\">" + "customfields</a></td><td>Get custom fields</td></tr>");
                    out.println("<tr><td><a href=\"/plugins/servlet/mapdata?cmd=generalConfiguration&action=get\">" + "generalConfiguration get</a></td><td>Get GeneralConfiguration</td></tr>");
                    out.println("<tr><td><a href=\"/plugins/servlet/mapdata?cmd=generalConfiguration&action=set\">" + "generalConfiguration set</a></td><td>Save GeneralConfiguration</td></tr>");
                    out.println("<tr><td><a href=\"/plugins/servlet/mapdata?cmd=userPreferences&action=get\">" + "userpreferences get</a></td><td>Get user preferences</td></tr>");
                    out.println("<tr><td><a href=\"/plugins/servlet/mapdata?cmd=userPreferences&action=set_preference\">" + "userpreferences set</a></td><td>Save user preferences</td></tr>");
                    out.println("<tr><td><a href=\"/plugins/servlet/mapdata?cmd=trackinput\">" + "trackinput</a></td><td>Track Input</td></tr>");
                    out.println("<tr><td><a href=\"/plugins/servlet/mapdata?cmd=trackoutput\">" + "trackoutput</a></td><td>Track Output</td></tr>");
                    out.println("<tr><td><a href=\"/plugins/servlet/mapdata?cmd=jiragroups\">" + "jiragroups</a></td><td>Jira groups</td></tr>");
                    out.println("</table>");
                }
            }
        } catch (Exception ex)
        {
            // Any exception from the login check, the handler or the help page is rethrown as a
            // ServletException for the container to handle. The finally block still runs first.
            throw new ServletException(ex);
        } finally
        {
            // Flushes and closes only the writer obtained in this method.
            if (out != null)
            {
                out.flush();
                out.close();
            }
        }
    }

    /**
     * Matching is case-insensitive, and the first matching branch wins; for example "MAPDATA"
     * yields a MapDataHandler. A null or unrecognized cmd returns null. Each call builds a new
     * instance, so handlers hold no state between requests.
     */
    private RequestHandler createHandler(String cmd) throws Exception
    {
        RequestHandler handler = null;

        // SETUP handler
        if ("setup".equalsIgnoreCase(cmd))
        {
            handler = new SetupHandler(pluginLicenseManager, pluginAccessor);
        } else if ("customfields".equalsIgnoreCase(cmd))
        {
            handler = new CustomFieldsHandler(authenticationContext, customFieldManager, optionsManager);
        } else if ("userPreferences".equalsIgnoreCase(cmd)) // user preferences
        {
            handler = new UserPreferencesHandler(authenticationContext, this.userPreferencesManager, this.userHistoryManager);
        }
        // general configuration
        else if ("generalConfiguration".equalsIgnoreCase(cmd))
        {

            // This handler gets application properties plus the portlet, status and priority
            // managers for the general configuration command.
            handler = new GeneralConfigurationHandler(applicationProperties, portletConfigurationManager, statusManager,
                    priorityManager);
        } else if ("mapSettings".equalsIgnoreCase(cmd)) // map configuration handler
        {
            handler = new MapSettingsHandler(applicationProperties);
        }
        // map settings entity handler
        else if ("mapSettingsEntity".equalsIgnoreCase(cmd))
        {
            handler = new MapSettingsEntityHandler(mapEntityService);
        } else if ("mapdata".equalsIgnoreCase(cmd)) // map data
        {
            handler = new MapDataHandler();
        } else if ("jql".equalsIgnoreCase(cmd)) //process jql handler
        {
            // JQL processing needs the search, filter, issue, user and permission services
            // together.
            handler = new JQLHandler(applicationProperties, projectService,
                    searchRequestService, userManager, issueManager, searchProviderFactory, searchService, permissionManager);
        }
        // search handler
        else if ("search".equalsIgnoreCase(cmd))
        {
            // The servlet context and the current directory user are captured at construction
            // time. For an anonymous request that user is null, because creation precedes the
            // login check.
            handler = new SearchHandler(applicationProperties, getServletContext(), getCurrentUser(), projectService);
        }
        // tracking handler
        else if ("trackinput".equalsIgnoreCase(cmd))
        {
            // Takes no dependencies. This is the only command processRequest lets through without
            // a logged-in user.
            handler = new TrackInputHandler();
        } else if ("trackoutput".equalsIgnoreCase(cmd)) // output track handler
        {
            handler = new TrackOutputHandler(userManager);

        } else if ("areaupdater".equalsIgnoreCase(cmd)) //update area
        {
            // Unlike SearchHandler, this handler receives the ApplicationUser rather than the
            // directory User.
            handler = new UpdateAreaHandler(getApplicationUser(), projectService, projectPropertyService, issueService, searchService
                                        , customFieldManager, applicationProperties);

        } else if ("utils".equalsIgnoreCase(cmd)) // utils manager
        {
            handler = new UtilsHandler(pluginAccessor);
        }
        // map sources
        else if ("mapsource".equalsIgnoreCase(cmd)) {
            // The same class that registers sources at startup, here serving the "mapsource"
            // request command.
            handler = new MapSourceHandler(mapEntityService, pluginAccessor, applicationProperties);
        } else if("jiragroups".equalsIgnoreCase(cmd)) {
            handler = new JiraGroupsHandler(groupManager);
        } else if ("redirect".equalsIgnoreCase(cmd)) {
            handler = new RedirectHandler(applicationProperties, issueManager);
        } else if ("statuses".equalsIgnoreCase(cmd)) {
            handler = new StatusHandler(constantsManager);
        }

        return handler;
    }

    /**
     * GET and POST share processRequest, so both methods route and authenticate identically.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        processRequest(request, response);
    }

    /**
     * Returns null for an anonymous request; otherwise it converts the ApplicationUser to its
     * embedded directory User.
     */
    protected User getCurrentUser()
    {
		final ApplicationUser appUser = this.authenticationContext.getUser();

		if (appUser == null)
			return null;

      	return appUser.getDirectoryUser();
    }

    /**
     * Returns the authentication context's user directly, which is null when no one is logged in.
     */
    protected ApplicationUser getApplicationUser() {
        return this.authenticationContext.getUser();
    }
}
