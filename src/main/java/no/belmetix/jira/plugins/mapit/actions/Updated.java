/*
 * GET-only action that performs no processing and always returns SUCCESS, rendering the view
 * mapped to that result.
 */
package no.belmetix.jira.plugins.mapit.actions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;

@SuppressWarnings("serial")
@SupportedMethods( {RequestMethod.GET})
public class Updated extends JiraWebActionSupport
{

  @SupportedMethods( {RequestMethod.GET})
  protected String doExecute() throws Exception
  {
    return SUCCESS;
  }

}
