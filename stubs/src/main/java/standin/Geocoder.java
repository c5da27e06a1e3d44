package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the three geocoding services the plug-in asks (they cannot be reached here): it
 * answers each one's request and JSON shape from the data file's addresses.
 * /osm/search?q=ADDRESS, /geonorge/sok?sok=ADDRESS and /geocodexyz/ADDRESS?json=1.
 */
public class Geocoder extends HttpServlet {
    private final Map<String, String[]> addresses;

    Geocoder(Map<String, String[]> addresses) {
        this.addresses = addresses;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        response.setContentType("application/json;charset=UTF-8");
        if (path.startsWith("/osm/search")) {
            // The format, addressdetails and limit parameters are ignored: at most one place comes
            // back, and without the address object that Nominatim adds for addressdetails=1.
            String[] position = addresses.get(key(request.getParameter("q")));
            JSONArray places = new JSONArray();
            if (position != null) {
                places.put(new JSONObject().put("lat", position[0]).put("lon", position[1]).put("display_name", request.getParameter("q")));
            }
            response.getWriter().print(places);
        } else if (path.startsWith("/geonorge/sok")) {
            String[] position = addresses.get(key(request.getParameter("sok")));
            JSONArray found = new JSONArray();
            if (position != null) {
                found.put(new JSONObject().put("adressetekst", request.getParameter("sok")).put("representasjonspunkt",
                        new JSONObject().put("epsg", "EPSG:4258").put("lat", Double.parseDouble(position[0]))
                                .put("lon", Double.parseDouble(position[1]))));
            }
            response.getWriter().print(new JSONObject().put("metadata", new JSONObject().put("totaltAntallTreff", found.length()))
                    .put("adresser", found));
        } else if (path.startsWith("/geocodexyz/")) {
            String address = URLDecoder.decode(path.substring("/geocodexyz/".length()), StandardCharsets.UTF_8);
            String[] position = addresses.getOrDefault(key(address), new String[] {"0.00000", "0.00000"});
            response.getWriter().print(new JSONObject().put("latt", position[0]).put("longt", position[1]));
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * An address is found only when it equals a data-file address after trimming and lower-casing,
     * whereas the real services search free text and also find partial or differently written
     * addresses.
     */
    private static String key(String address) {
        return address == null ? "" : address.trim().toLowerCase();
    }
}
