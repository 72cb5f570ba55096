/*
 * Fetches a vehicle position from the server by one of three requests and pushes it into the view.
 * The constructor posts refreshTask once after 30 seconds. The task calls view.fetchLocation,
 * which picks a fetch method. The parent and service fetches repost the task one second after each
 * request finishes, so those modes poll continuously. The vehicle-id fetch does not repost. detach
 * nulls the view, which makes the task and every success callback return early.
 */
package com.zennolix.activities.locate_vehicle;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.zennolix.common.SchoolCache;
import com.zennolix.common.StudentCache;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ResultCallback;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehiclePresenter {

    /**
     * Null after detach; the refresh task and success callbacks check it before use.
     */
    LocateVehicleView view;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built the
     * presenter, which is the activity's onCreate thread.
     */
    Handler handler;
    //asks the view for a fresh location while it is attached
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (view == null) return;
            view.fetchLocation();
        }
    };

    VehiclePresenter(LocateVehicleView locateVehicleView) {
        this.view = locateVehicleView;
        handler = new Handler();
        handler.postDelayed(refreshTask, 30000);
    }

    /**
     * A successful response needs success true and a result with latitude, logitude and
     * gps_bearing; createdDate is optional and sets the subtitle. Keys are read exactly as the
     * server names them.
     */
    void fetchParentLocation() {
        if (view == null) return;
        FormBody formBody = new FormBody.Builder().build();
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(Object jsonTxt) {
                try {
                    if (view == null) return;
                    JSONObject object = new JSONObject((String) jsonTxt);
                    if (object.getBoolean("success")) {
                        JSONObject result = object.getJSONObject("result");
                        view.setLocation(new LatLng(result.getDouble("latitude"), result.getDouble("logitude")), result.getInt("gps_bearing"));
                        if (result.has("createdDate")) {
                            view.setSubTitle("Last update: " + result.getString("createdDate"));
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response only logs; onFinished still schedules the next poll.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {
                handler.postDelayed(refreshTask, 1000);
            }
        };
        ApiClient client = new ApiClient(view.getActivity(), callback);
        UserPreferences userInfo = view.getActivity().userInfo;
        // Role 4 puts the route id in the URL path; other roles use the current student's name,
        // which StudentCache keeps in rollNo.
        String childName = userInfo.getRoleId() == 4 ? "" + userInfo.getRouteId() : StudentCache.getInstance(userInfo).getCurrentStudent().getRollNo();
        String url = "locations/current_location_for_parent/" + childName + "?session_id=" + userInfo.getSessionId();
        client.sendRequest(url, view.getActivity().userInfo.getSchoolCode(), formBody, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Unlike the other fetches, this accepts a result when success is false, as long as result is
     * not null. It requires createdDate and defaults the bearing to 0. Any exception drops the
     * update silently.
     */
    public void fetchVehicleLocation(int id) {
        FormBody formBody = new FormBody.Builder().build();
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onSuccess(Object jsonTxt) {
                if (view == null) return;
                try {
                    JSONObject object = new JSONObject((String) jsonTxt);
                    if (object.getBoolean("success") || !object.isNull("result")) {
                        JSONObject result = object.getJSONObject("result");
                        view.setLocation(new LatLng(result.getDouble("latitude"), result.getDouble("logitude")), result.optInt("gps_bearing", 0));
                        view.setSubTitle("Last update: " + result.getString("createdDate"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Nothing is posted here, so in vehicle-id mode the refresh task runs only from the
            // constructor's single 30-second post.
            @Override
            public void onFinished() {

            }
        };
        ApiClient client = new ApiClient(view.getActivity(), callback);
        UserPreferences userInfo = view.getActivity().userInfo;
        // Role 100 uses the school selected in SchoolCache; every other role uses the user's own
        // school code.
        client.sendRequest("vechicles/vehicleLocation?vehicle_id=" + id, userInfo.getRoleId() == 100 ? SchoolCache.getInstance(userInfo).getSelectedSchool().schoolCode : userInfo.getSchoolCode(), formBody, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * The URL is sent as given. The response shape depends on the status: 2 is a list matched by
     * vehicle name, 3 is a status flag with a data object, and any other value uses the
     * WS_LocationDataByDeviceNameResult wrapper. Every branch passes a bearing of 0.
     */
    void fetchServiceLocation(final String url, final int get_service_status, final String vehicle_name) {

        if (view == null) return;
        FormBody formBody = new FormBody.Builder().build();
        ResultCallback callback = new ResultCallback() {

            @Override
            public void onFailure() {

            }

            @Override
            public void onSuccess(Object response_text) {
                try {
                    if (view == null) return;
                    JSONObject jsonObject = new JSONObject((String) response_text);

                    if (get_service_status == 2) {
                        if (TextUtils.isEmpty(vehicle_name)) {
                            MessageUtils.showToast(view.getActivity(), "Vehicle name not configured.");
                            // Returning here skips the lookup, but onFinished still reposts, so
                            // the toast can repeat on every poll.
                            return;
                        }

                        // A missing or zero totalRecords shows the toast. Otherwise the first
                        // case-insensitive VehicleName match wins, and no match leaves the map
                        // unchanged.
                        if (jsonObject.optInt("totalRecords") > 0) {
                            JSONArray data_array = jsonObject.getJSONArray("data");
                            for (int i = 0; i < data_array.length(); i++) {
                                JSONObject vehicle_object = data_array.getJSONObject(i);
                                if (vehicle_name.equalsIgnoreCase(vehicle_object.getString("VehicleName"))) {
                                    view.setLocation(new LatLng(vehicle_object.getDouble("Latitude"), vehicle_object.getDouble("Longitude")), 0);
                                    return;
                                }
                            }
                        } else {
                            MessageUtils.showToast(view.getActivity(), "Vehicle data not found.");
                        }
                    } else {
                        if (get_service_status == 3) {
                            if (jsonObject.getBoolean("status")) {
                                JSONObject data_object = jsonObject.getJSONObject("data");
                                view.setLocation(new LatLng(data_object.getDouble("latitude"), data_object.getDouble("longitude")), 0);
                            }
                        } else {
                            //default format
                            JSONObject result_jsonObject = jsonObject.getJSONObject("WS_LocationDataByDeviceNameResult");
                            if (result_jsonObject.getString("resultField").equalsIgnoreCase("SUCCESS")) {
                                // Only the first element of locationField is used.
                                JSONObject location_object = result_jsonObject.getJSONArray("locationField").getJSONObject(0);
                                view.setLocation(new LatLng(location_object.getDouble("latitudeField"), location_object.getDouble("longitudeField")), 0);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {
                handler.postDelayed(refreshTask, 1000);
            }
        };
        ApiClient client = new ApiClient(view.getActivity(), callback);
        // The boolean passed to sendRequest is false only for status 3, and these requests go to
        // the TINYURL target rather than APP1.
        client.sendRequest(url, view.getActivity().userInfo.getSchoolCode(), formBody, get_service_status != 3, ApiClient.RequestTarget.TINYURL);
    }

    void detach() {
        view = null;
    }

}
