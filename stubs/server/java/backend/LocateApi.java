package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Routes, vehicles and their live positions (endpoints.md §2.14), and the three third-party GPS
 * providers that a route's service_url may name (data/locate.json "gps_providers": route_id,
 * get_service_status 1, 2 or 3, device). A vehicle row holds its position (lat, lng, gps_bearing);
 * every read of a position first drives the vehicle one step along its route's stops, the way a
 * bus moves between two polls.
 */
final class LocateApi {
    /** How far a vehicle moves between two reads, in degrees. */
    static final double STEP = 0.002;

    static void register(Api api) {
        api.get("routes/get_stopage/{route}", LocateApi::stopage);
        api.get("vechicles/vehicles", LocateApi::vehicles);
        api.get("vechicles/vehicleLocation", r -> vehicleLocation(r, r.store().find("vehicles", r.intParam("vehicle_id", 0))));
        api.get("locations/current_location_for_parent/{route or child}", LocateApi::parentLocation);
        api.get("gps/ws/{device}", LocateApi::provider1);
        api.get("gps/fleet/{school}", LocateApi::provider2);
        api.post("gps/track/{device}", LocateApi::provider3);
    }

    /** The route of the school with its stops and, when it has one, its GPS provider's URL. */
    static JSONObject stopage(Req r) throws JSONException {
        JSONObject route = r.store().find("routes", Req.toInt(r.pathParam(0), 0));
        if (route == null || route.optInt("school_id") != r.school().optInt("id")) return Api.fail("Route not found");
        JSONObject out = new JSONObject().put("name", route.getString("name")).put("stops", route.getJSONArray("stops"))
                .put("get_service_status", 0).put("service_url", "");
        JSONObject provider = r.store().first("gps_providers", "route_id", route.getInt("id"));
        if (provider != null) {
            int status = provider.getInt("get_service_status");
            String path = status == 1 ? "gps/ws/" + provider.getString("device")
                    : status == 2 ? "gps/fleet/" + route.getInt("school_id") : "gps/track/" + provider.getString("device");
            out.put("get_service_status", status).put("service_url", r.url(path));
        }
        return Api.ok(new JSONObject().put("Routes", new JSONArray().put(out)), "OK");
    }

    static JSONObject vehicles(Req r) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject v : r.store().select("vehicles", v -> v.optInt("school_id") == r.school().optInt("id"))) {
            list.put(new JSONObject().put("id", v.getInt("id")).put("vechicle_no", v.getString("vechicle_no"))
                    .put("contact_person", v.getString("contact_person")).put("contact_no", v.getString("contact_no")));
        }
        return Api.ok(list, "OK");
    }

    /** The vehicle's next position: {latitude, logitude (sic), gps_bearing, createdDate}. */
    static JSONObject vehicleLocation(Req r, JSONObject vehicle) throws JSONException {
        if (vehicle == null) return Api.fail("Vehicle location not found");
        drive(r.store(), vehicle);
        return Api.ok(new JSONObject().put("latitude", vehicle.getDouble("lat")).put("logitude", vehicle.getDouble("lng"))
                .put("gps_bearing", vehicle.getInt("gps_bearing")).put("createdDate", vehicle.getString("updated")), "OK");
    }

    /** The segment is a route id (teachers) or a child's full name (parents). */
    static JSONObject parentLocation(Req r) throws JSONException {
        String seg = r.pathParam(0).trim();
        int routeId = seg.matches("\\d+") ? Integer.parseInt(seg) : 0;
        for (JSONObject st : r.store().select("students", st -> st.optInt("school_id") == r.school().optInt("id")
                && (st.optString("first_name") + " " + st.optString("last_name")).equalsIgnoreCase(seg))) {
            routeId = st.optInt("route_id");
        }
        JSONObject route = r.store().find("routes", routeId);
        return vehicleLocation(r, route == null ? null : r.store().find("vehicles", route.optInt("vehicle_id")));
    }

    /** Provider format 1 (GET): the device's location in a SOAP-style result. */
    static JSONObject provider1(Req r) throws JSONException {
        JSONObject v = deviceVehicle(r.store(), r.pathParam(0), 1);
        JSONObject result = new JSONObject().put("resultField", v == null ? "NO DATA" : "SUCCESS");
        if (v != null) {
            drive(r.store(), v);
            result.put("locationField", new JSONArray().put(new JSONObject().put("latitudeField", v.getDouble("lat"))
                    .put("longitudeField", v.getDouble("lng"))));
        }
        return new JSONObject().put("WS_LocationDataByDeviceNameResult", result);
    }

    /** Provider format 2 (GET): every vehicle of the school's routes, named by its route's name. */
    static JSONObject provider2(Req r) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject route : r.store().select("routes", rt -> rt.optInt("school_id") == Req.toInt(r.pathParam(0), 0))) {
            JSONObject v = r.store().find("vehicles", route.optInt("vehicle_id"));
            if (v == null) continue;
            drive(r.store(), v);
            data.put(new JSONObject().put("VehicleName", route.getString("name")).put("Latitude", v.getDouble("lat"))
                    .put("Longitude", v.getDouble("lng")));
        }
        return new JSONObject().put("totalRecords", data.length()).put("data", data);
    }

    /** Provider format 3 (empty POST): {status, data:{latitude, longitude}}. */
    static JSONObject provider3(Req r) throws JSONException {
        JSONObject v = deviceVehicle(r.store(), r.pathParam(0), 3);
        if (v == null) return new JSONObject().put("status", false).put("message", "Device not found");
        drive(r.store(), v);
        return new JSONObject().put("status", true)
                .put("data", new JSONObject().put("latitude", v.getDouble("lat")).put("longitude", v.getDouble("lng")));
    }

    /** The vehicle of the route whose provider of this format has this device name, or null. */
    private static JSONObject deviceVehicle(Store s, String device, int status) {
        for (JSONObject p : s.select("gps_providers", p -> p.optString("device").equalsIgnoreCase(device)
                && p.optInt("get_service_status") == status)) {
            JSONObject route = s.find("routes", p.optInt("route_id"));
            if (route != null) return s.find("vehicles", route.optInt("vehicle_id"));
        }
        return null;
    }

    /**
     * Moves the vehicle STEP degrees towards the next stop of its route (stored as "next_stop"),
     * turning to face it; on reaching a stop it heads for the following one, round the route.
     */
    static void drive(Store s, JSONObject v) throws JSONException {
        JSONObject route = s.find("routes", v.optInt("route_id"));
        JSONArray stops = route == null ? new JSONArray() : route.getJSONArray("stops");
        if (stops.length() > 0) {
            int next = v.optInt("next_stop") % stops.length();
            JSONObject stop = stops.getJSONObject(next);
            double dLat = stop.getDouble("lat") - v.getDouble("lat"), dLng = stop.getDouble("lng") - v.getDouble("lng");
            double dist = Math.hypot(dLat, dLng);
            if (dist <= STEP) {
                v.put("lat", stop.getDouble("lat")).put("lng", stop.getDouble("lng")).put("next_stop", (next + 1) % stops.length());
            } else {
                v.put("lat", v.getDouble("lat") + dLat * STEP / dist).put("lng", v.getDouble("lng") + dLng * STEP / dist);
            }
            v.put("gps_bearing", (int) ((Math.toDegrees(Math.atan2(dLng, dLat)) + 360) % 360));
        }
        v.put("updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }
}
