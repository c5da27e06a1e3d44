/*
 * Admin action for the Map Settings page. It is GET-only, does no work and always returns INPUT,
 * so the view bound to that result is rendered.
 */
package no.belmetix.jira.plugins.mapit.actions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;

/**
 * Shows the Map Settings Configuration Admin page of mapit
 */
@SuppressWarnings("serial")
@SupportedMethods( {RequestMethod.GET})
public class MapSettingsMapItAdmin extends JiraWebActionSupport
{

  @SupportedMethods( {RequestMethod.GET})
  public String doExecute() throws Exception
  {

    return INPUT;
  }

}
