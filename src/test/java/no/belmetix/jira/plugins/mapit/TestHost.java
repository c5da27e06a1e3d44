package no.belmetix.jira.plugins.mapit;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.Host;

/** One stand-in host for all tests (the geocoding URLs are read once), with the test data; users' passwords are their names. */
final class TestHost {
    static final String POSITION_FIELDS = "paramConfigCustomfieldLatitudeCoordinate=customfield_10000"
            + "&paramConfigCustomfieldLongitudeCoordinate=customfield_10001&paramConfigCustomfieldAddress=customfield_10002";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static Host host;

    static synchronized Host host() throws Exception {
        if (host == null) {
            host = new Host(new File("src/test/resources/test-data.json"), 0);
        }
        return host;
    }

    static HttpResponse<String> request(String user, String method, String path) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host().getBaseUrl() + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        if (user != null) {
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The servlet's answer to a GET with the query given. */
    static String servlet(String user, String query) throws Exception {
        return request(user, "GET", "/plugins/servlet/mapdata?" + query).body().trim();
    }

    /** Saves the general configuration: the position fields, no saved search config, and the settings given. */
    static void configure(String settings) throws Exception {
        servlet("admin", "cmd=generalConfiguration&action=set&paramConfigDefaultSearchConfig=&" + POSITION_FIELDS + "&" + settings);
    }
}
