/*
 * Answers two independent setup queries from the client. With getLicense present it writes
 * {"value": "true"} or {"value": "false"} from the plugin's license state; with getResourcesInfo
 * present it writes which companion modules are enabled. Both flags may be sent at once, which
 * gives two JSON lines in one response, and with neither flag the body is empty. True is returned
 * in every case.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SetupHandler extends GenericRequestHandler {
    
    private static final Logger log = Logger.getLogger(SetupHandler.class);

    private final PluginLicenseManager pluginLicenseManager;
    private final PluginAccessor pluginAccessor;
    
    public SetupHandler(final PluginLicenseManager pluginLicenseManager,
            final PluginAccessor pluginAccessor) throws Exception {
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginAccessor = pluginAccessor;
    }

    public String[] validParameterNames() {
        
        // Returns a single empty name.
        return new String[] {""};
    }

    @Override
    public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        
        PrintWriter out = response.getWriter();
        response.setContentType("application/json");

        String licenseParam = request.getParameter("getLicense");
        if (licenseParam != null) {
            String license = "{\"value\": \"false\"}";
            // The license is taken from the optional only when it is defined; without a license
            // the answer stays false.
            PluginLicense pluginLicense = pluginLicenseManager.getLicense().isDefined()?(PluginLicense) pluginLicenseManager.getLicense().get() : null;
            if (pluginLicense != null) {
                if (log.isDebugEnabled()) {
                    log.debug("License details: " + pluginLicense.toString());
                }
                // Only four invalid cases keep the answer false: an expired evaluation license, or
                // a user, type or version mismatch. Any other state, including a valid license,
                // falls to the else branch and answers true.
                if (!pluginLicense.isValid() && pluginLicense.isEvaluation() && ((LicenseError) pluginLicense.getError().get()).equals(LicenseError.EXPIRED)) {
                    log.warn("License is not valid, has expired and is an evaluation license");
                } else if (!pluginLicense.isValid() && ((LicenseError) pluginLicense.getError().get()).equals(LicenseError.USER_MISMATCH)) {
                    log.warn("License is not valid, user mismatch");
                } else if (!pluginLicense.isValid() && ((LicenseError) pluginLicense.getError().get()).equals(LicenseError.TYPE_MISMATCH)) {
                    log.warn("License is not valid, type mismatch");
                } else if (!pluginLicense.isValid() && ((LicenseError) pluginLicense.getError().get()).equals(LicenseError.VERSION_MISMATCH)) {
                    log.warn("License is not valid, version mismatch");
                } else {
                    license = "{\"value\": \"true\"}";
                    log.debug("License is OK");
                }
            } else {
                log.debug("Plugin unlicensed");
            }
            out.println(license);
        }

        String resourcesInfoParam = request.getParameter("getResourcesInfo");
        if (resourcesInfoParam != null) {
            // The flags are written as JSON strings such as "true", not as JSON booleans.
            boolean isPowerCatchInstalled = isModuleInstalled("powercatch");
            boolean isBookingInstalled = isBookingInstalled();
            boolean isBookitInstalled = isBookitInstalled();
            String installedModules = new StringBuilder()
                    .append("{\"installed_modules\": {")
                    .append("\"powercatch\": ")
                    .append("\"" + isPowerCatchInstalled + "\",")
                    .append("\"booking\": ")
                    .append("\"" + isBookingInstalled + "\",")
                    .append("\"bookit\": ")
                    .append("\"" + isBookitInstalled + "\"")
                    .append("}}").toString();
            out.println(installedModules);
        }

        return true;
    }

    /**
     * Booking and bookit exclude each other: both check the same plugin, the one whose key
     * contains booking, and its name decides which of the two flags is set.
     */
    private boolean isBookingInstalled() {
        Plugin plugin = getPluginForModule("booking");
        return plugin != null && !isBookitInstalled();
    }

    private boolean isBookitInstalled() {
        Plugin plugin = getPluginForModule("booking");
        return plugin != null && plugin.getName().equalsIgnoreCase("bookit");
    }

    private boolean isModuleInstalled(String module) {
        return getPluginForModule(module) != null;
    }

    /**
     * Matches a substring of the keys of enabled plugins; when several match, the last one in the
     * collection's order wins, and null means none matched.
     */
    private Plugin getPluginForModule(String module) {
        Plugin foundPlugin = null;
        Collection<Plugin> plugins = pluginAccessor.getEnabledPlugins();
        for (Plugin plugin : plugins) {
            if (plugin.getKey().contains(module)) {
                foundPlugin = plugin;
            }
        }
        return foundPlugin;
    }
}
