package standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The stand-in host's login: HTTP Basic against the data file's users. The user stays logged in
 * for the HTTP session; without credentials or session the request goes on anonymous. The user is
 * the JiraAuthenticationContext's logged-in user and the request's principal and remote user.
 */
public class AuthFilter implements Filter {
    static final String SESSION_USER = "standin.user";

    private final UserManager userManager;
    private final JiraAuthenticationContext authenticationContext;

    AuthFilter(UserManager userManager, JiraAuthenticationContext authenticationContext) {
        this.userManager = userManager;
        this.authenticationContext = authenticationContext;
    }

    public void init(FilterConfig config) {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String header = request.getHeader("Authorization");
        ApplicationUser user = null;
        if (header != null && header.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            user = userManager.getUserByName(credentials[0]);
            if (user == null || credentials.length < 2 || !user.checkPassword(credentials[1])) {
                challenge((HttpServletResponse) res);
                return;
            }
            request.getSession(true).setAttribute(SESSION_USER, user.getName());
        } else {
            HttpSession session = request.getSession(false);
            if (session != null) {
                user = userManager.getUserByName((String) session.getAttribute(SESSION_USER));
            }
        }
        ApplicationUser loggedIn = user;
        authenticationContext.setLoggedInUser(loggedIn);
        try {
            chain.doFilter(loggedIn == null ? request : new HttpServletRequestWrapper(request) {
                public Principal getUserPrincipal() {
                    return loggedIn::getName;
                }

                public String getRemoteUser() {
                    return loggedIn.getName();
                }
            }, res);
        } finally {
            authenticationContext.setLoggedInUser(null);
        }
    }

    static void challenge(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
