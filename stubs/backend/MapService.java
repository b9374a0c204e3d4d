/*
 * Part of the small working replacement: the map web service's geocoder and place suggestions,
 * answered from the table of places in places.tsv (name, address, district, city, province,
 * latitude, longitude) by name match and by distance.
 */
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class MapService {

    /** How far from a location a place still counts as nearby. */
    private static final double NEARBY_KM = 50;

    private static class Place {
        String name;
        String address;
        String district;
        String city;
        String province;
        double latitude;
        double longitude;
    }

    private final List<Place> mPlaces = new ArrayList<Place>();

    MapService() throws IOException {
        String dir = System.getProperty("backend.dir", "stubs");
        for (String line : Files.readAllLines(Paths.get(dir, "places.tsv"), StandardCharsets.UTF_8)) {
            String[] columns = line.split("\t");
            if (columns.length < 7 || line.startsWith("#")) {
                continue;
            }
            Place place = new Place();
            place.name = columns[0];
            place.address = columns[1];
            place.district = columns[2];
            place.city = columns[3];
            place.province = columns[4];
            place.latitude = Double.parseDouble(columns[5]);
            place.longitude = Double.parseDouble(columns[6]);
            mPlaces.add(place);
        }
    }

    Reply handle(Request request) throws JSONException {
        JSONObject answer;
        // No key (the ak parameter) is checked here, while the Baidu web service refuses a request
        // that has no valid one.
        if (request.path.equals("/geocoder/v2/") && request.get("address") != null) {
            answer = geocode(request.get("address"));
        } else if (request.path.equals("/geocoder/v2/") && request.get("location") != null) {
            answer = reverseGeocode(request.get("location"));
        } else if (request.path.equals("/place/v2/suggestion") && request.get("query") != null) {
            answer = suggest(request.get("query"), request.get("region"));
        } else {
            answer = new JSONObject().put("status", 2).put("message", "parameter error");
        }
        String callback = request.get("callback");
        String body = callback == null ? answer.toString() : callback + "(" + answer + ")";
        return new Reply(200, "text/javascript; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject geocode(String address) throws JSONException {
        for (Place place : mPlaces) {
            if (address.contains(place.name) || place.name.contains(address)) {
                JSONObject location = new JSONObject().put("lng", place.longitude).put("lat", place.latitude);
                return new JSONObject().put("status", 0).put("result", new JSONObject().put("location", location));
            }
        }
        return new JSONObject().put("status", 1).put("msg", "no result");
    }

    private JSONObject reverseGeocode(String location) throws JSONException {
        String[] parts = location.split(",");
        final double latitude;
        final double longitude;
        try {
            latitude = Double.parseDouble(parts[0]);
            longitude = Double.parseDouble(parts[1]);
        } catch (RuntimeException e) {
            return new JSONObject().put("status", 2).put("message", "bad location");
        }
        List<Place> nearby = new ArrayList<Place>();
        for (Place place : mPlaces) {
            if (distanceKm(place, latitude, longitude) <= NEARBY_KM) {
                nearby.add(place);
            }
        }
        if (nearby.isEmpty()) {
            return new JSONObject().put("status", 1).put("msg", "no place nearby");
        }
        nearby.sort(Comparator.comparingDouble(place -> distanceKm(place, latitude, longitude)));
        // The stub always fills pois and counts places up to 50 km away; Baidu lists nearby places
        // only when pois=1 is asked for.
        JSONArray pois = new JSONArray();
        for (Place place : nearby) {
            pois.put(new JSONObject().put("name", place.name).put("addr", place.address));
        }
        Place nearest = nearby.get(0);
        JSONObject component = new JSONObject().put("province", nearest.province).put("city", nearest.city)
                .put("district", nearest.district);
        return new JSONObject().put("status", 0)
                .put("result", new JSONObject().put("addressComponent", component).put("pois", pois));
    }

    private JSONObject suggest(String query, String region) throws JSONException {
        JSONArray result = new JSONArray();
        for (Place place : mPlaces) {
            boolean inRegion = region == null || place.city.contains(region) || region.contains(place.city)
                    || place.province.contains(region);
            if (inRegion && (place.name.contains(query) || place.address.contains(query))) {
                result.put(new JSONObject().put("name", place.name).put("city", place.city).put("district", place.district));
            }
        }
        return new JSONObject().put("status", 0).put("message", "ok").put("result", result);
    }

    /** The great-circle distance in kilometres. */
    private static double distanceKm(Place place, double latitude, double longitude) {
        double dLat = Math.toRadians(place.latitude - latitude);
        double dLng = Math.toRadians(place.longitude - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(place.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
