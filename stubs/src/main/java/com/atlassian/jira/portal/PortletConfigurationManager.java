package com.atlassian.jira.portal;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Stand-in for Jira's gadget store (not served here): the gadgets of each dashboard, by id. */
public class PortletConfigurationManager {
    private final Map<Long, List<PortletConfiguration>> dashboards;

    public PortletConfigurationManager(Map<Long, List<PortletConfiguration>> dashboards) {
        this.dashboards = dashboards;
    }

    public List<PortletConfiguration> getByPortalPage(Long portalPageId) {
        return dashboards.getOrDefault(portalPageId, Collections.emptyList());
    }
}
