/*
 * Admin action for the General configuration section. It accepts only GET requests and always
 * returns INPUT, so the view mapped to that result is rendered with no processing.
 */
package no.belmetix.jira.plugins.mapit.actions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;

/**
 * Shows the General section of the mapit Configuration Admin screen
 */
@SuppressWarnings("serial")
@SupportedMethods( {RequestMethod.GET})
public class GeneralConfigurationMapItAdmin extends JiraWebActionSupport
{

  @SupportedMethods( {RequestMethod.GET})
  public String doExecute() throws Exception
  {

    return INPUT;
  }

}
