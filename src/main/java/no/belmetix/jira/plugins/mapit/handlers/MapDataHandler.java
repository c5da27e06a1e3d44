/*
 * Proxies a GET to the address in the url request parameter and streams the remote reply back.
 * handleRequest appends the other non-empty request parameters to that address, with removeSpaces
 * and getBaseUrl encoding spaces in its query. It forwards most request headers and fetches with
 * an HttpClient whose host lookups go through resolveOutside. It then maps the remote status onto
 * the servlet response. resolveOutside refuses hosts in the server's own network apart from the
 * configured search-engine hosts, and that refusal, like any other failure of the fetch, ends as a
 * 502. flushAndCloseStreams runs in the finally block whatever the outcome.
 */
package no.belmetix.jira.plugins.mapit.handlers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;

import no.belmetix.jira.plugins.mapit.Constants;

public class MapDataHandler extends GenericRequestHandler {

    private Logger log = Logger.getLogger(MapDataHandler.class);


    /**
     * Name of the request parameter holding the target address; the parameter loop also skips
     * every parameter whose trimmed name contains this text, so names like imageurl are not
     * forwarded either.
     */
    public final static String URL = "url";
    public final static String METHOD = "Method";
	public final static String GET = "GET";
	public final static String CONTENT_TYPE = "Content-Type";
	/**
	 * Matched as a substring of every upstream response header value, not only Content-Type, to
	 * decide the JSON branch below.
	 */
	public final static String CONTENT_TYPE_APPLICATION = "application";

	
	public MapDataHandler() throws Exception {
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// proxies the request to the url given in the request parameters
		
        Calendar startTime = Calendar.getInstance();	    
        
        ServletOutputStream oStream = null;
        InputStream iStream = null;
        PrintWriter writer = null;
        boolean isJsonResponse = false;
		FileInputStream fis = null;
	    
	    // removeSpaces calls contains on this value, so a request without a url parameter throws
	    // there, before the try block that maps failures to 502.
	    String imageUrl = request.getParameter(URL);
	    logToDebug("#### Request imageUrl: " + imageUrl);
	    imageUrl = removeSpaces(imageUrl); 
	    

	    int counter = 0;        
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames != null && parameterNames.hasMoreElements()) {
            String parameterName = parameterNames.nextElement();
            String parameterValue = request.getParameter(parameterName);
            
            boolean paramHasValue = parameterValue != null && parameterValue.length() > 0;
            boolean isKeyUrl = parameterName.trim().contains(URL);

            if (!isKeyUrl && paramHasValue) {
            	logToDebug("#### Request ParameterName: " + parameterName +
					       " ParameterValue: " + parameterValue + 
					       " Counter: " + counter);

                // Only the value is checked here: a parameter whose value is exactly mapdata is
                // left out whatever its name.
                if (!parameterValue.equals("mapdata")) {
                	if (counter == 0 && !imageUrl.contains("?")) {
                		imageUrl = imageUrl + "?";
                	} else {
                		imageUrl = imageUrl + "&";
					}
                    // Only the value is form-encoded as UTF-8, so a space becomes '+'; the name is
                    // appended as received.
                    imageUrl = imageUrl + parameterName + "=" + URLEncoder.encode(parameterValue, "UTF-8");
                    counter++;
                }
            }
        }
        
        logToDebug("#### Populated imageUrl : " + imageUrl + " Parameter Counter: " + counter);

        try {
        	// Method: GET is sent as an ordinary header on both the servlet response and the
        	// outgoing request; the HTTP method itself is fixed by HttpGet.
        	response.setHeader(METHOD, GET);
            HttpEntity entity = null;

            // Every host lookup of this client goes through resolveOutside, so a refused host
            // surfaces as an UnknownHostException from execute and lands in the 502 branch.
            HttpClient http = HttpClientBuilder.create().setDnsResolver(this::resolveOutside).build();
            HttpGet get = new HttpGet(imageUrl);
            get.setHeader(METHOD, GET);
            
            // getHeader returns only the first value and setHeader replaces, so a header sent
            // several times is forwarded with its first value only.
            Enumeration<String> headerNames = request.getHeaderNames();
            if (headerNames != null) {
                while (headerNames.hasMoreElements()) {
                    String header = headerNames.nextElement();
                    // the user's session and login stay here, and the target host gets its own host header
                    if (header.equalsIgnoreCase("host") || header.equalsIgnoreCase("cookie") || header.equalsIgnoreCase("authorization")) {
                        continue;
                    }
                    String headerValue = request.getHeader(header);               
                    get.setHeader(header, headerValue);
                }
            }

            HttpResponse httpResponse = http.execute(get);
           
            String applicationContentType ="";
            
            // fetch data
            logToDebug("*** httpResponse.getStatusLine(): " + httpResponse.getStatusLine());
            
            if (HttpServletResponse.SC_OK == httpResponse.getStatusLine().getStatusCode()) {                                  
                Header[] allHeaders = httpResponse.getAllHeaders();

                // Each header whose value contains 'application' sets the JSON flag and is added
                // as a Content-Type header, so several matching headers give several Content-Type
                // entries.
                for (int i = 0; i < allHeaders.length; i++) {
                    Header header = allHeaders[i];
                    if(header != null && header.getValue().contains(CONTENT_TYPE_APPLICATION))
                    {
                    	isJsonResponse = true;
                    	applicationContentType = header.getValue();
                    	response.addHeader(CONTENT_TYPE, applicationContentType);
                    }
                }
                
                logToDebug("#### isJsonResponse: " + isJsonResponse);
                
                // Only when no header matched are all upstream headers copied, each replacing any
                // existing header of the same name.
                if (!isJsonResponse)
                {
                   	for (int i = 0; i < allHeaders.length; i++) {
                        Header header = allHeaders[i];
                        if (header != null) {
                            response.setHeader(header.getName(), header.getValue());
                        }
                    }	
                }
                entity = httpResponse.getEntity();
                
                iStream = entity.getContent();
                oStream = response.getOutputStream();
                // The body is copied in 1024-byte chunks until read returns -1, so no more than
                // one chunk is held at a time.
                byte[] buf = new byte[1024];
                int i = 0;
                while ((i = iStream.read(buf)) != -1) {
                    oStream.write(buf, 0, i);
                }
            } else if (HttpServletResponse.SC_NOT_MODIFIED == httpResponse.getStatusLine().getStatusCode()) {                            
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            } else {                        
            	log.warn("Response not ok: StatusCode: " + httpResponse.getStatusLine().getStatusCode() +
	        				   " ReasonPhrase: " + httpResponse.getStatusLine().getReasonPhrase() +
	        				   " URL that failed: " + imageUrl);
            	response.setStatus(httpResponse.getStatusLine().getStatusCode());
            }                
        } catch (Exception ex) {
        	log.error("Exception in MapDataHandler: " + ex.getMessage(), ex);
        	// This also covers errors while streaming the body, when part of it may already be
        	// written.
        	response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
        } finally {
        	flushAndCloseStreams(oStream, iStream, writer, fis);
        }

        // Elapsed time in milliseconds, logged only at debug level.
        Calendar endTime = Calendar.getInstance();
        long difference = endTime.getTimeInMillis() - startTime.getTimeInMillis();
        logToDebug("Calling " + imageUrl + " took: " + difference + " ms");
	    
        return true;
	}
	
	/**
	 * Resolves the host to fetch from. Addresses in this server's own network (loopback,
	 * site-local, link-local or any-local) are refused, unless the host is one of the search
	 * engines the plug-in is set up to use.
	 */
	private InetAddress[] resolveOutside(String host) throws UnknownHostException {
		// All addresses are resolved first; a host with one local address among several is still
		// refused.
		InetAddress[] addresses = InetAddress.getAllByName(host);
		// The host is compared case-insensitively with the host part of each configured
		// search-engine URL, and a match returns the addresses without the local-network check.
		for (String searchEngineUrl : new String[] {Constants.SEARCHENGINE_URL_OSM, Constants.SEARCHENGINE_URL_GEONORGE, Constants.SEARCHENGINE_URL_GEOCODE_XYZ}) {
			if (host.equalsIgnoreCase(URI.create(searchEngineUrl).getHost())) {
				return addresses;
			}
		}
		for (InetAddress address : addresses) {
			if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()) {
				throw new UnknownHostException(host + " is in the server's own network");
			}
		}
		return addresses;
	}

	private void flushAndCloseStreams(ServletOutputStream oStream, InputStream iStream, PrintWriter writer, FileInputStream fis) {
    	// One try covers all closes, so an exception on one skips those after it and is logged
    	// only at info level.
    	try {
        	
	    	if (iStream != null) {
	            iStream.close();
	        }
	
	        if (oStream != null) {
	            oStream.flush();
	            oStream.close();
	        }
	
	        if (writer != null) {
	            writer.flush();
	            writer.close();
	        }
	        
	        if (fis != null) {
	            fis.close();
	        }
    	} catch (Exception ignore) {
    		log.info("Could not close or flush streams: " + ignore.getMessage());
    	}
	}
	
	/**
	 * Encodes the spaces in the parameter part of the url.
	 * Logic follows:
	 * 1) Find out where the url ends and where the params-string begin.
	 * 2) Read the params
	 * 3) Replace the spaces with %20
	 * 4) Rebuild the baseUrl + params
	 */
	private String removeSpaces(String imageUrl) {
		logToDebug("removeSpaces -> ImageUrl is: " + imageUrl);
		String params = "";
		
		if (!imageUrl.contains(" ")) {
			return imageUrl;
		}
		
		int startIndex = imageUrl.lastIndexOf("?");
		params = imageUrl.substring(startIndex + 1, imageUrl.length());

		logToDebug("getParamsForEncoding -> params is: " + params);
		params = params.replace(" ", "%20");
		
		// without a query string the whole url is in params
		if (startIndex < 0) {
			return params;
		}
		
		return getBaseUrl(imageUrl) + params; 
	}

	private String getBaseUrl(String imageUrl) {
		logToDebug("getBaseUrl -> ImageUrl is: " + imageUrl);
		
		if (!imageUrl.contains("?")) {
			logToDebug("getBaseUrl ->? not found, returning: "  + imageUrl);
			return imageUrl;
		}
		
		int startIndex = imageUrl.lastIndexOf("?");
		logToDebug("getBaseUrl ->? found on index: "  + startIndex);
		
		// The prefix keeps the '?', so removeSpaces appends the params with no separator.
		String url = imageUrl.substring(0, startIndex + 1);
		logToDebug("getBaseUrl -> baseurl is: " + url);
		
		return url; 
	}
	
	private void logToDebug(String logMessage) {
		// Only the level is checked here; callers build the message string before the call.
		if (log.isDebugEnabled()) {
			log.debug(logMessage);
		}
	}

}
