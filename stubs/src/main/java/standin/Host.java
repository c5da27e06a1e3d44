package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.query.LuceneQueryBuilder;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.UserHistoryManager;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.HSQLDatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.hsqldb.jdbc.JDBCDataSource;
import org.w3c.dom.Element;

/**
 * The stand-in host: it does Jira's part for the plug-in. It reads the data file, builds the
 * stand-in services and registers them in ComponentAccessor, reads atlassian-plugin.xml, creates
 * the plug-in's components, servlet, actions and workflow functions, and serves them with
 * embedded Tomcat on 127.0.0.1 under the context /jira, with the geocoding stand-in at /geocoder.
 */
public class Host {
    private final Tomcat tomcat = new Tomcat();
    private final int port;

    @SuppressWarnings("unchecked")
    public Host(File dataFile, int port) throws Exception {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.WARN);
        }
        JiraData data = new JiraData(dataFile);
        IssueIndex index = new IssueIndex(data);
        PluginDescriptor descriptor = new PluginDescriptor();

        UserManager userManager = register(UserManager.class, new UserManager(data.users));
        JiraAuthenticationContext authenticationContext = register(JiraAuthenticationContext.class, new JiraAuthenticationContext());
        register(ApplicationProperties.class, new ApplicationProperties());
        Properties texts = new Properties();
        try (InputStream in = Host.class.getResourceAsStream("/jira-i18n.properties")) {
            texts.load(in);
        }
        register(I18nHelper.class, new I18nHelper(texts));
        register(UserPreferencesManager.class, new UserPreferencesManager());
        register(UserHistoryManager.class, new UserHistoryManager(data.history));
        register(GroupManager.class, new GroupManager(userManager));
        register(GroupPickerSearchService.class, new GroupPickerSearchService(data.groups));
        StatusManager statusManager = register(StatusManager.class, new StatusManager(data.statuses));
        register(ConstantsManager.class, new ConstantsManager(statusManager));
        register(PriorityManager.class, new PriorityManager(data.priorities));
        register(PortletConfigurationManager.class, new PortletConfigurationManager(data.dashboards));
        CustomFieldManager customFieldManager = register(CustomFieldManager.class, new CustomFieldManager(data.customFields));
        register(OptionsManager.class, new OptionsManager());
        List<Plugin> plugins = new ArrayList<>(data.plugins);
        plugins.add(0, new Plugin(descriptor.key, descriptor.name, descriptor.version));
        register(PluginAccessor.class, new PluginAccessor(plugins));
        register(PluginLicenseManager.class, new PluginLicenseManager());
        IssueManager issueManager = register(IssueManager.class, new IssueManager(data.issues));
        ProjectService projectService = register(ProjectService.class, new ProjectService(data.projects));
        register(ProjectPropertyService.class, new ProjectPropertyService(projectService));
        register(PermissionManager.class, new PermissionManager());
        register(IssueService.class, new IssueService(issueManager, customFieldManager, index::reindex));
        register(AttachmentManager.class, new AttachmentManager());
        SearchRequestManager searchRequestManager = register(SearchRequestManager.class, new SearchRequestManager(data.filters));
        register(SearchRequestService.class, new SearchRequestService(searchRequestManager));
        SearchProviderFactory searchProviderFactory = register(SearchProviderFactory.class, new SearchProviderFactory(index::reader));
        LuceneQueryBuilder luceneQueryBuilder = register(LuceneQueryBuilder.class, new LuceneQueryBuilder(index));
        register(SearchService.class, new SearchService(searchProviderFactory, luceneQueryBuilder, issueManager));
        register(ActiveObjects.class, new ActiveObjects(entityManager(descriptor.entities())));
        for (Element component : PluginDescriptor.all(descriptor.root, "component")) {
            Class<Object> type = (Class<Object>) Class.forName(PluginDescriptor.text(component, "interface"));
            ComponentAccessor.register(type, PluginDescriptor.create(component.getAttribute("class")));
        }

        tomcat.setBaseDir(Files.createTempDirectory("standin-tomcat").toString());
        tomcat.getConnector().setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        File classes = new File(Host.class.getResource("/search-config.json").toURI()).getParentFile();
        Context jira = tomcat.addContext("/jira", classes.getAbsolutePath());
        jira.setRequestCharacterEncoding("UTF-8");
        jira.setResponseCharacterEncoding("UTF-8");
        StandardManager sessions = new StandardManager();
        sessions.setPathname(null);
        jira.setManager(sessions);
        FilterDef filter = new FilterDef();
        filter.setFilterName("auth");
        filter.setFilter(new AuthFilter(userManager, authenticationContext));
        jira.addFilterDef(filter);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("auth");
        filterMap.addURLPattern("/*");
        jira.addFilterMap(filterMap);
        for (Element servlet : PluginDescriptor.all(descriptor.root, "servlet")) {
            String name = servlet.getAttribute("key");
            Tomcat.addServlet(jira, name, (HttpServlet) PluginDescriptor.create(servlet.getAttribute("class")));
            PluginDescriptor.all(servlet, "url-pattern").forEach(p -> jira.addServletMappingDecoded("/plugins/servlet" + p.getTextContent().trim(), name));
        }
        Views views = new Views();
        Tomcat.addServlet(jira, "actions", new ActionServlet(descriptor.actions(), authenticationContext, views));
        // Actions answer only under /secure/admin/, whereas Jira's dispatcher finds an action by
        // its alias under other paths ending in .jspa too, such as /secure/ALIAS.jspa.
        jira.addServletMappingDecoded("/secure/admin/*", "actions");
        Tomcat.addServlet(jira, "workflow", new WorkflowServlet(descriptor.workflowFunctions(), issueManager, index::reindex, views));
        jira.addServletMappingDecoded("/secure/WorkflowTransition", "workflow");
        jira.addServletMappingDecoded("/secure/WorkflowFunctionView", "workflow");
        Context geocoder = tomcat.addContext("/geocoder", classes.getAbsolutePath());
        Tomcat.addServlet(geocoder, "geocoder", new Geocoder(data.addresses));
        geocoder.addServletMappingDecoded("/*", "geocoder");
        tomcat.start();
        this.port = tomcat.getConnector().getLocalPort();
        String geocoderUrl = "http://127.0.0.1:" + this.port + "/geocoder/";
        System.setProperty("mapit.searchengine.url.osm", geocoderUrl + "osm/search?format=json&addressdetails=1&referer=Mapit&limit=1&q=");
        System.setProperty("mapit.searchengine.url.geonorge", geocoderUrl + "geonorge/sok?sok=");
        System.setProperty("mapit.searchengine.url.geocodexyz", geocoderUrl + "geocodexyz/");
    }

    private static <T> T register(Class<T> type, T component) {
        ComponentAccessor.register(type, component);
        return component;
    }

    /** activeobjects-core's EntityManager on an in-memory HSQLDB, with the descriptor's entities migrated. */
    @SuppressWarnings("unchecked")
    private static EntityManager entityManager(List<String> entities) throws Exception {
        JDBCDataSource hsqldb = new JDBCDataSource();
        // The database lives only in memory, under a name made new on each start from nanoTime, so
        // whatever is stored through ActiveObjects is gone when the process ends, unlike in Jira,
        // whose ActiveObjects tables live in its own database.
        hsqldb.setUrl("jdbc:hsqldb:mem:mapit" + System.nanoTime());
        hsqldb.setUser("SA");
        DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {DisposableDataSource.class},
                (proxy, method, args) -> method.getName().equals("dispose") ? null : method.invoke(hsqldb, args));
        NameConverters names = new NameConverters() {
            public TableNameConverter getTableNameConverter() {
                // The table prefix is fixed here, where Jira's ActiveObjects derives each
                // plug-in's prefix from that plug-in's key.
                return new AtlassianTableNameConverter(name -> "AO_4AEACD_" + name);
            }

            public FieldNameConverter getFieldNameConverter() {
                return new AtlassianFieldNameConverter();
            }

            public SequenceNameConverter getSequenceNameConverter() {
                return new AtlassianSequenceNameConverter();
            }

            public TriggerNameConverter getTriggerNameConverter() {
                return new AtlassianTriggerNameConverter();
            }

            public IndexNameConverter getIndexNameConverter() {
                return new AtlassianIndexNameConverter();
            }

            public UniqueNameConverter getUniqueNameConverter() {
                return new AtlassianUniqueNameConverter();
            }
        };
        EntityManager manager = new EntityManager(new HSQLDatabaseProvider(dataSource), new EntityManagerConfiguration() {
            public boolean useWeakCache() {
                return false;
            }

            public NameConverters getNameConverters() {
                return names;
            }

            public SchemaConfiguration getSchemaConfiguration() {
                return new DefaultSchemaConfiguration();
            }

            public EntityInfoResolverFactory getEntityInfoResolverFactory() {
                return new SimpleEntityInfoResolverFactory();
            }
        });
        List<Class<? extends RawEntity<?>>> types = new ArrayList<>();
        for (String entity : entities) {
            types.add((Class<? extends RawEntity<?>>) Class.forName(entity));
        }
        manager.migrate(types.toArray(new Class[0]));
        return manager;
    }

    public int getPort() {
        return port;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port + "/jira";
    }

    public void stop() throws LifecycleException {
        tomcat.stop();
        tomcat.destroy();
    }

    /** Starts the host with the data file given (port: system property standin.port, else 2990). */
    public static void main(String[] args) throws Exception {
        Host host = new Host(new File(args.length > 0 ? args[0] : "stubs/jira-data.json"), Integer.getInteger("standin.port", 2990));
        System.out.println("Stand-in Jira with the plug-in: " + host.getBaseUrl() + "/plugins/servlet/mapdata");
        host.tomcat.getServer().await();
    }
}
