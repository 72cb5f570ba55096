/*
 * Calls the account requests of ApiRequest from a bare activity and checks their JSON answers and
 * their effect on the backend's users table. A forgotten-password request returns a user id and a
 * code, a password change is stored, and an unknown user is answered with success false. A session
 * change returns the new session's data.
 */
package com.zennolix.networkOperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.prefs.UserPreferences;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import testutil.AppTest;

/** The account requests of ApiRequest, through the real ApiClient, against the backend replacement. */
public class AccountRequestsTest extends AppTest {

    /**
     * Turns a listener-based request into a returned JSON object: the listener stores the response
     * on success and the text failed otherwise, and the value is read once it is set. A failed
     * request therefore ends in a JSON parse error rather than a result.
     */
    private JSONObject call(java.util.function.Consumer<ApiRequest.ApiRequestListener> request) throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        request.accept((success, response) -> answer.set(success ? response : "failed"));
        waitFor("answer", () -> answer.get() != null);
        return new JSONObject((String) answer.get());
    }

    @Test
    public void forgotPasswordThenChangePasswordIsWhatTheServerChecks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The school code is sent in upper case here and in lower case in the change below, and
        // both succeed.
        JSONObject otp = call(l -> ApiRequest.forgotPassword(activity, "DPS01", "teacher", l));
        assertTrue(otp.getBoolean("success"));
        String userId = otp.getJSONObject("result").getString("user_id");
        assertFalse(otp.getJSONObject("result").getString("OTP").isEmpty());

        assertTrue(call(l -> ApiRequest.changePassword(activity, "dps01", "newpass1", userId, l)).getBoolean("success"));
        assertEquals("newpass1", backend.store().first("users", "user_name", "teacher").getString("password"));

        assertFalse(call(l -> ApiRequest.forgotPassword(activity, "dps01", "nobody", l)).getBoolean("success"));
    }

    @Test
    public void sessionChangeAnswersTheNewSessionsData() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserPreferences prefs = UserPreferences.getInstance(activity);
        prefs.setSchoolCode("dps01");
        // changeSession takes the preferences, so the school code and user id are set in them
        // first.
        prefs.setUserId(backend.store().first("users", "user_name", "teacher").getInt("id"));
        JSONObject answer = call(l -> ApiRequest.changeSession(activity, prefs, 1, l));
        assertTrue(answer.getBoolean("success"));
        assertEquals(1, answer.getJSONObject("result").getInt("session_id"));
        assertTrue(answer.getJSONObject("result").has("attendance_type"));
    }
}
