package com.atlassian.jira.portal;

import java.net.URI;

/** Stand-in for Jira's gadget on a dashboard (not served here): its URI. */
public class PortletConfiguration {
    private final URI gadgetURI;

    public PortletConfiguration(URI gadgetURI) {
        this.gadgetURI = gadgetURI;
    }

    public URI getGadgetURI() {
        return gadgetURI;
    }
}
